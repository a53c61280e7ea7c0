/*
 * Draws a portfolio's profit over time as a line chart and shows both the latest profit and its
 * change over the chosen window. onCreateView keeps the root in v. onViewCreated takes the Start
 * activity and saves the default text colors of the period text; when the last fragment is a
 * PortfelPager, it also makes that pager the listener of all ten period buttons. update sorts the
 * points, derives a cutoff from activity.okresWCzasie and thins long series. It plots points after
 * the cutoff, remembers the last sampled point before it, and then colors the latest value and its
 * difference from that earlier point red or green. setButtonColors highlights one period button.
 */
package pl.fenrator.myfundpl20;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PortfelViewZyskWCzasie extends Fragment{
	/**
	 * Hosting activity, set in onViewCreated; update draws nothing while it is null.
	 */
	private Start activity;
    /**
     * Root view from onCreateView, used for every widget lookup in update and setButtonColors.
     */
    private View v;
    private int okresWCzasie;
    /**
     * Default colors of the period text, captured in onViewCreated before any update recolors it,
     * so update can restore them for a zero change.
     */
    private ColorStateList okresDefaultColors;

	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {
		  // attachToRoot is false because the fragment manager adds the returned view to container
		  // itself.
		  v = inflater.inflate(R.layout.portfel_view_zysk_w_czasie, container, false);
		  Log.i("PortfelViewZyskWCzasie", "onCreateView "+ v);
		  
		return v;
	}

	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
	     super.onViewCreated(view, savedInstanceState);
	    	// The cast assumes the host is always Start; any other activity throws
	    	// ClassCastException here.
	    	activity = (Start) getActivity();
	    	// Must be read before the first update; read later, it could save red or green as the
	    	// default.
	    	okresDefaultColors = ((TextView) v.findViewById(R.id.ZyskOkres_Text)).getTextColors();
	    	// The buttons get a listener only when the pager is the last fragment; one pager
	    	// instance then serves all ten.
	    	if(activity.getLastFragment() instanceof PortfelPager){

	    		PortfelPager mFragment = (PortfelPager) activity.getLastFragment();
	    		Button btZ7D = (Button) v.findViewById (R.id.btZ7D);
	    		btZ7D.setOnClickListener(mFragment);
		  	  
		  	  	Button btZ2T = (Button) v.findViewById (R.id.btZ2T);
		  	 	btZ2T.setOnClickListener(mFragment);
		  	  
		  	  	Button btZ1M = (Button) v.findViewById (R.id.btZ1M);
		  	  	btZ1M.setOnClickListener(mFragment);
		  	  
		  	  	Button btZ3M = (Button) v.findViewById (R.id.btZ3M);
		  	  	btZ3M.setOnClickListener(mFragment);
		  	  
		  	  	Button btZ6M = (Button) v.findViewById (R.id.btZ6M);
		  	  	btZ6M.setOnClickListener(mFragment);
		  	  
		  	  	Button btZ1R = (Button) v.findViewById (R.id.btZ1R);
		  	  	btZ1R.setOnClickListener(mFragment);
		  	  
		  	  	Button btZRdD = (Button) v.findViewById (R.id.btZRdD);
		  	  	btZRdD.setOnClickListener(mFragment);
		  	  
		  	  	Button btZ3R = (Button) v.findViewById (R.id.btZ3R);
		  	  	btZ3R.setOnClickListener(mFragment);
		  	  
		  	  	Button btZ5R = (Button) v.findViewById (R.id.btZ5R);
		  	  	btZ5R.setOnClickListener(mFragment);
		  	  
		  	  	Button btZInf = (Button) v.findViewById (R.id.btZInf);
		  	  	btZInf.setOnClickListener(mFragment);
	    	}
	    }
	 /**
	  * Rebuilds the chart and both profit texts from the given points, sorting the caller's list
	  * in place. Each element gives a label via getData, a Date via getDataTime and a numeric
	  * string via getWartosc, which Float.parseFloat must accept.
	  */
	 public void update(List<WartoscWCzasie> DataWartoscWCzasie){
		   if(activity != null){  
		       	int orientation = activity.getResources().getConfiguration().orientation; 
		       	// Sorting comes first because entry x values and axis labels both use the index in
		       	// this sorted order.
		       	Collections.sort(DataWartoscWCzasie,new ComparatorWartoscWCzasie()); 
		       	LineChart chart = (LineChart) v.findViewById(R.id.chartZyskWCzasie);
        		chart.getLegend().setEnabled(false);
        		chart.getDescription().setEnabled(false);
        		chart.setNoDataText("Brak danych dla wykresu");
		       	
		       	// Default window of 365 days, kept for any period code outside 1 to 10.
		       	int MaxOfDaysBack = 365;

		    	switch (activity.okresWCzasie){
		    		case 1:
		    			MaxOfDaysBack	=	7;
		    			break;
		    		case 2:
		    			MaxOfDaysBack	=	14;
		    			break;
		    		case 3:
		    			MaxOfDaysBack	=	30;
		    			break;
		    		case 4:
		    			MaxOfDaysBack	=	92;
		    			break;
		    		case 5:
		    			MaxOfDaysBack	=	182;
		    			break;
		    		case 10:
		    			MaxOfDaysBack	=	40000;
		    			break;
		    		case 6:
		    			MaxOfDaysBack	=	365;
		    			break;
		    		// Day of the year as the day count puts the cutoff on the last day of the
		    		// previous year; on 5 February that is 36 days back.
		    		case 7:
		    			Calendar now = Calendar.getInstance();
		    			MaxOfDaysBack = now.get(Calendar.DAY_OF_YEAR);
		    			Log.i("daysBack",String.valueOf(MaxOfDaysBack));
		    			break;
		    		case 8:
		    			MaxOfDaysBack	=	1095;
		    			break;
		    		case 9:
		    			MaxOfDaysBack	=	1825;
		    			break;
		    	}
		
		        List<Entry> entriesZyskWCzasie = new ArrayList<Entry>();
		        final ArrayList<String> xVals = new ArrayList<String>();


		        // i ends as the last plotted value, and previousWartosc as the last sampled value
		        // at or before the cutoff; their difference is the change over the window.
		        float i = 0, previousWartosc = 0;
		        
		        Date now = new Date();
		        Date newDate = new Date();

		        Calendar calendar = Calendar.getInstance();
		        calendar.setTime(newDate);

		        // Cutoff moment: only points strictly after it are plotted. Code 10's 40000 days
		        // reach back about 109 years.
		        calendar.add(Calendar.DATE, -1*Integer.valueOf(MaxOfDaysBack));

		        newDate = calendar.getTime();

		        Log.i("minDate ",newDate.toString());
		        
		        float bloki;
		        if(DataWartoscWCzasie.size()>0){
		
		             if(MaxOfDaysBack>300 &&DataWartoscWCzasie.size()>300){
		             	// Stride for more than 300 points in a window longer than 300 days. For
		             	// example, 2000 points with 40000 days gives ceil(2000/300) = 7, and 400
		             	// points with 1825 days gives ceil(400/300) = 2.
		             	bloki = (DataWartoscWCzasie.size()<MaxOfDaysBack)?((float)Math.ceil(((float)DataWartoscWCzasie.size()/ 300))):((float)Math.ceil(((float)MaxOfDaysBack/ 300)));
		             }
		            
		             else{
		             	bloki = 1; 
		             }
		             // Narrowed to int by +=. With stride 4 the taken indices are 0, 4, 8 and so
		             // on, and the first and last always pass.
		             int step = 0;
                     for (int u=0; u<DataWartoscWCzasie.size();u++){                           

                     	String d = DataWartoscWCzasie.get(u).getData();   

                     	if(u == 0 || u == DataWartoscWCzasie.size()-1 || u>=step){
                     	   // Points after the cutoff are drawn and update the latest value; older
                     	   // sampled points feed only the baseline.
                     	   if(DataWartoscWCzasie.get(u).getDataTime().after(newDate)){
                     		// x is the index u in the sorted list, keeping each entry aligned with
                     		// its label in xVals.
                     		entriesZyskWCzasie.add(new Entry(u, Float.parseFloat(DataWartoscWCzasie.get(u).getWartosc())));
                     		i = Float.parseFloat(DataWartoscWCzasie.get(u).getWartosc());  
                     	}
                     	else{
                     		// Only sampled points reach here, so with a stride above 1 the
                     		// baseline can be a point some indices before the cutoff. If no
                     		// sampled point is at or before the cutoff, the baseline stays 0 and
                     		// the change equals the latest value.
                     		previousWartosc =  Float.parseFloat(DataWartoscWCzasie.get(u).getWartosc());
                     	}
                     	step += bloki;
                     	}
                     	// Every point's label is added, sampled or not, so index u in xVals always
                     	// matches the Entry with x = u.
                     	xVals.add(d);
                        
                     	
                     }

		          LineDataSet setComp = new LineDataSet(entriesZyskWCzasie, "Zysk w czasie");
		          setComp.setColor(Color.parseColor("#F00000"));
		          setComp.setDrawCircles(false);
		          setComp.setDrawValues(false);
		          setComp.setLineWidth(1.5f);

		          ValueFormatter xAxisFormatter = new ValueFormatter(){
	                
		        	public String getAxisLabel(float value, AxisBase axis) {
		        	   String data="";
		        	   try{
		        	   // Rounds the axis position to the nearest index. A position outside the
		        	   // list throws, the exception is swallowed, and the label stays empty.
		        	   data = xVals.get(Math.round(value));
		        	   }
		        	   catch(Exception e){} 
	                   return data;
	                }
					
		    	};
	
		    	XAxis xAxis = chart.getXAxis();
		    	xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
		    	xAxis.setValueFormatter(xAxisFormatter);
		    	xAxis.setTextColor(Color.WHITE);
		    	xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		    	
		    	double angle = 45;
		    	
		    	xAxis.setLabelRotationAngle((float) (0 - angle));
		    	// true forces exactly ten evenly spaced labels, which the formatter rounds to the
		    	// nearest index.
		    	xAxis.setLabelCount(10,true);
				chart.getAxisLeft().setTextColor(Color.WHITE);
				chart.getAxisRight().setTextColor(Color.WHITE);
		    	 LineData datSeter = new LineData(setComp);
		    	 chart.setData(datSeter);
		
		    	 chart.notifyDataSetChanged(); // let the chart know it's data has changed
		    	 chart.invalidate(); // refresh
		        }else
		        {
		        	// Empty input clears the chart so its no-data text shows.
		        	chart.clear();
		        	chart.invalidate();
		        	// Both values are set to zero so the total and the change print 0.00.
		        	i=0;
		        	previousWartosc=0;
		        }
		
		        TextView zyskTextView= (TextView) v.findViewById(R.id.ZyskAll_Text);
		        String formattedZiskAll = String.format("%,.2f", i);
		        // Negative values turn red except exactly -100, and positive values turn green;
		        // this code sets no color for zero or -100.
		        if(i<0 && i!=-100)zyskTextView.setTextColor(activity.getResources().getColor(R.color.red));
		        if(i>0)zyskTextView.setTextColor(activity.getResources().getColor(R.color.green));
		        zyskTextView.setText(formattedZiskAll);
		        // Change over the window: a latest value of 150 over a baseline of 100 gives 50.00
		        // in green, and a latest value of 80 gives -20.00 in red.
		        float zyskWOkresie = i-previousWartosc;
		        TextView zyskTextViewWokresie= (TextView) v.findViewById(R.id.ZyskOkres_Text);
		        String formattedZiskWokresie = String.format("%,.2f", zyskWOkresie);
		        // Restored first so a zero or -100 change shows the default color instead of the
		        // red or green left by an earlier call.
		        if(okresDefaultColors!=null)zyskTextViewWokresie.setTextColor(okresDefaultColors);
		        if(zyskWOkresie<0 && zyskWOkresie!=-100)zyskTextViewWokresie.setTextColor(activity.getResources().getColor(R.color.red));
		        if(zyskWOkresie>0)zyskTextViewWokresie.setTextColor(activity.getResources().getColor(R.color.green));
		        zyskTextViewWokresie.setText(formattedZiskWokresie);
				try{
					TextView progressView= (TextView) v.findViewById(R.id.wait);
					// Hides the waiting label once either the chart or the empty state is in
					// place.
					progressView.setVisibility(View.GONE);
				}catch(Exception e){
					e.printStackTrace();
				}
		}
		
		try{
			// Stops the activity's indeterminate progress indicator at the end of every call,
			// whether or not a chart was drawn.
			activity.setProgressBarIndeterminateVisibility(false);
			}
		catch(Exception e){
			e.printStackTrace();
		}
     }
    /**
     * Marks the selected period button. All ten are first reset to the plain shape, then the one
     * for df (1 to 10, in the order wired in onViewCreated) gets the selected shape; any other df
     * leaves none selected.
     */
    public void setButtonColors(int df){
    	if(v !=  null){
    		Log.i("null",String.valueOf(v));
    		View res = v.findViewById(R.id.btZ7D);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZ2T);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZ1M);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZ3M);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZ6M);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZ1R);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZRdD);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZ3R);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZ5R);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    res = v.findViewById(R.id.btZInf);
		    res.setBackgroundResource(R.drawable.buttonshape);
		    switch(df)
			  {
			  	case 1:
			  		Button btz7d =  (Button) v.findViewById(R.id.btZ7D);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 2:
			  		btz7d =  (Button) v.findViewById(R.id.btZ2T);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 3:
			  		btz7d =  (Button) v.findViewById(R.id.btZ1M);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 4:
			  		btz7d =  (Button) v.findViewById(R.id.btZ3M);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 5:
			  		btz7d =  (Button) v.findViewById(R.id.btZ6M);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 6:
			  		btz7d =  (Button) v.findViewById(R.id.btZ1R);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 7:
			  		btz7d =  (Button) v.findViewById(R.id.btZRdD);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 8:
			  		btz7d =  (Button) v.findViewById(R.id.btZ3R);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 9:
			  		btz7d =  (Button) v.findViewById(R.id.btZ5R);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  	case 10:
			  		btz7d =  (Button) v.findViewById(R.id.btZInf);
			  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
			  		break;
			  }
		}
    }
}
