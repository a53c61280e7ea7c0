/*
 * Draws a portfolio's value over time as a line chart, with period buttons that pick the time
 * window. onCreateView keeps the inflated root in v. onViewCreated takes the hosting Start
 * activity and, if its last fragment is a PortfelPager, makes that pager the click listener of all
 * ten period buttons. update sorts the supplied points and reads the period code from
 * activity.okresWCzasie. It then thins long series, plots the points newer than the cutoff and
 * shows the last plotted value as a total. update draws nothing until onViewCreated has set
 * activity, and setButtonColors does nothing until onCreateView has set v.
 */
package pl.fenrator.myfundpl20;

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

public class PortfelViewWartoscWCzasie extends Fragment {
        /**
         * Hosting activity, set in onViewCreated; update checks it for null to tell whether the
         * fragment is ready to draw.
         */
        private Start activity;
        /**
         * Root view kept from onCreateView; update and setButtonColors look up all their widgets
         * in it.
         */
        private View v;
       
        
	   @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
               // attachToRoot is false because the fragment manager adds the returned view to
               // container itself.
               v = inflater.inflate(R.layout.portfel_view_wartosc_w_czasie, container, false);
           
               return v;
       }
	   
	    @Override
	    public void onViewCreated(final View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	       	// The cast assumes the host is always Start; any other activity throws
	       	// ClassCastException here.
	       	activity = (Start) getActivity();
	        // The buttons get a listener only when the pager is the last fragment; otherwise this
	        // code leaves them without one.
	        if(activity.getLastFragment() instanceof PortfelPager){
	        	  PortfelPager mFragment = (PortfelPager) activity.getLastFragment();
	        	  Button btW7D = (Button) v.findViewById (R.id.btW7D);
	        	  // One PortfelPager instance serves all ten buttons; its onClick receives the
	        	  // clicked view, which is how a period is told apart.
	        	  btW7D.setOnClickListener(mFragment);
	        	  
	        	  Button btW2T = (Button) v.findViewById (R.id.btW2T);
	        	  btW2T.setOnClickListener(mFragment);
	        	  
	        	  Button btW1M = (Button) v.findViewById (R.id.btW1M);
	        	  btW1M.setOnClickListener(mFragment);
	        	  
	        	  Button btW3M = (Button) v.findViewById (R.id.btW3M);
	        	  btW3M.setOnClickListener(mFragment);
	        	  
	        	  Button btW6M = (Button) v.findViewById (R.id.btW6M);
	        	  btW6M.setOnClickListener(mFragment);
	        	  
	        	  Button btW1R = (Button) v.findViewById (R.id.btW1R);
	        	  btW1R.setOnClickListener(mFragment);
	        	  
	        	  Button btWRdD = (Button) v.findViewById (R.id.btWRdD);
	        	  btWRdD.setOnClickListener(mFragment);
	        	  
	        	  Button btW3R = (Button) v.findViewById (R.id.btW3R);
	        	  btW3R.setOnClickListener(mFragment);
	        	  
	        	  Button btW5R = (Button) v.findViewById (R.id.btW5R);
	        	  btW5R.setOnClickListener(mFragment);
	        	  
	        	  Button btWInf = (Button) v.findViewById (R.id.btWInf);
	        	  btWInf.setOnClickListener(mFragment);
	        	  
	        }
	    }
	    
	    /**
	     * Rebuilds the chart from the given points and sorts the list in place, so the caller's
	     * order changes. Each element gives a label via getData, a Date via getDataTime and a
	     * numeric string via getWartosc, which Float.parseFloat must accept.
	     */
	    public void update(List<WartoscWCzasie> DataWartoscWCzasie){
		       if (activity != null){
		        	int orientation = activity.getResources().getConfiguration().orientation; 

		       	// Sorting comes first because entry x values and axis labels both use the index in
		       	// this sorted order.
		       	Collections.sort(DataWartoscWCzasie,new ComparatorWartoscWCzasie()); 
		       	LineChart chart = (LineChart) v.findViewById(R.id.chartWartoscWCzasie);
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
		    		case 7:
		    			// Uses today's day of the year as the day count, so the cutoff lands on
		    			// the last day of the previous year at the current time. On 5 February
		    			// that is 36 days back, to 31 December.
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

		    	List<Entry> entriesWartoscWCzasie = new ArrayList<Entry>();
		    	Date now = new Date();
		    	Date newDate = new Date();
		        Calendar calendar = Calendar.getInstance();
		        calendar.setTime(newDate);
		        // Cutoff moment: only points strictly after it are plotted. Code 10 gives 40000
		        // days, which reaches back about 109 years.
		        calendar.add(Calendar.DATE, -1*Integer.valueOf(MaxOfDaysBack));
		        newDate = calendar.getTime();
		        Log.i("minDate ",newDate.toString());
		        // Ends as the value of the last plotted point, which becomes the total text; stays
		        // 0 when nothing is plotted.
		        float i = 0;
		        final ArrayList<String> xAxisDates = new ArrayList<String>();
		        float bloki;
		        if(DataWartoscWCzasie.size()>0){
		        if(MaxOfDaysBack>300 &&DataWartoscWCzasie.size()>300){
				             	// Stride for long windows with more than 300 points. For example,
				             	// 1000 points with 1095 days gives ceil(1000/300) = 4, while 1000
				             	// points with 365 days gives ceil(365/300) = 2, since the smaller
				             	// of the two counts decides.
				             	bloki = (DataWartoscWCzasie.size()<MaxOfDaysBack)?((float)Math.ceil(((float)DataWartoscWCzasie.size()/ 300))):((float)Math.ceil(((float)MaxOfDaysBack/ 300)));
				             }
				            
				             else{
				             	bloki = 1; 
				             }
				             // The compound += narrows the float stride to int. A point is taken
				             // once u reaches step, so with stride 4 the taken indices are 0, 4, 8,
				             // 12 and so on; the first and last always pass. step advances even
				             // when the taken point falls before the cutoff.
				             int step = 0;
				            
				                 for (int u=0; u<DataWartoscWCzasie.size();u++){

				                     
				                 	String d = DataWartoscWCzasie.get(u).getData(); 
				                 	
				                 	if(u == 0 || u == DataWartoscWCzasie.size()-1 || u>=step){   

				                 	   // Points at or before the cutoff still use up stride and
				                 	   // get labels but are not drawn, so with older points
				                 	   // present the plotted x values do not start at 0.
				                 	   if(DataWartoscWCzasie.get(u).getDataTime().after(newDate)){
				                 		// x is the index u in the sorted list, not a count of
				                 		// plotted points, which keeps it aligned with xAxisDates.
				                 		entriesWartoscWCzasie.add(new Entry(u, Float.parseFloat(DataWartoscWCzasie.get(u).getWartosc())));
				                 		i = Float.parseFloat(DataWartoscWCzasie.get(u).getWartosc());  
				                 	}
				                 	step += bloki;
				                 	}
				                 	// Every point's label is added, sampled or not, so index u in
				                 	// xAxisDates always matches the Entry with x = u.
				                 	xAxisDates.add(d);
				                    
				                 	
				                 }
		            
		        LineDataSet setComp1 = new LineDataSet(entriesWartoscWCzasie, "Wartość w czasie");
		        setComp1.setColor(Color.parseColor("#00F000"));
		        setComp1.setDrawCircles(false);
		        setComp1.setDrawValues(false);
		        setComp1.setLineWidth(1.5f);
		        
		        ValueFormatter xAxisFormatter = new ValueFormatter(){
	                
		        	public String getAxisLabel(float value, AxisBase axis) {
		        	    String data="";
		        	    try{
		        	    // Rounds the axis position to the nearest index. A position outside the
		        	    // list throws, the exception is swallowed, and the label stays empty.
		        	    data = xAxisDates.get(Math.round(value));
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
		    	// true forces exactly ten evenly spaced labels, so they can fall between entries
		    	// and are rounded to the nearest index by the formatter.
		    	xAxis.setLabelCount(10,true);
				chart.getAxisLeft().setTextColor(Color.WHITE);
				chart.getAxisRight().setTextColor(Color.WHITE);
		    	
		    	 LineData datSetter = new LineData(setComp1);
		    	 chart.setData(datSetter);
		    	 chart.notifyDataSetChanged(); // let the chart know it's data has changed
		    	 chart.invalidate(); // refresh
		        }
		        else
		        {
		        	// Empty input clears the chart so its no-data text shows, and the total below
		        	// prints 0.00.
		        	chart.clear();
		        	chart.invalidate();
		        }
		        TextView wartoscTextView= (TextView) v.findViewById(R.id.WartoscAll_Text);
		        // Grouping separators and two decimals in the default locale; for example, 12345.6
		        // prints as 12,345.60 under an English locale.
		        String formattedWartoscAll = String.format("%,.2f", i);
		        wartoscTextView.setText(formattedWartoscAll);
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
	     * Marks the selected period button. All ten are first reset to the plain shape, then the
	     * one for df (1 to 10, in the order the buttons are wired in onViewCreated) gets the
	     * selected shape; any other df leaves none selected.
	     */
	    public void setButtonColors(int df){
	    	if(v != null){
	    		View res = v.findViewById(R.id.btW7D);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btW2T);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btW1M);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btW3M);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btW6M);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btW1R);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btWRdD);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btW3R);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btW5R);
			    res.setBackgroundResource(R.drawable.buttonshape);
			    res = v.findViewById(R.id.btWInf);
			    res.setBackgroundResource(R.drawable.buttonshape);
			  
			  
			  switch(df)
				  {
				  	case 1:
				  		Button btz7d =  (Button) v.findViewById(R.id.btW7D);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 2:
				  		btz7d =  (Button) v.findViewById(R.id.btW2T);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 3:
				  		btz7d =  (Button) v.findViewById(R.id.btW1M);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 4:
				  		btz7d =  (Button) v.findViewById(R.id.btW3M);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 5:
				  		btz7d =  (Button) v.findViewById(R.id.btW6M);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 6:
				  		btz7d =  (Button) v.findViewById(R.id.btW1R);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 7:
				  		btz7d =  (Button) v.findViewById(R.id.btWRdD);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 8:
				  		btz7d =  (Button) v.findViewById(R.id.btW3R);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 9:
				  		btz7d =  (Button) v.findViewById(R.id.btW5R);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  	case 10:
				  		btz7d =  (Button) v.findViewById(R.id.btWInf);
				  		btz7d.setBackgroundResource(R.drawable.buttonshape_sel);
				  		break;
				  }
	    	}
	     }
 }
