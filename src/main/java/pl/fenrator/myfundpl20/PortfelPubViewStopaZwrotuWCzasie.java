/*
 * Draws the portfolio's return over time as a line chart for a chosen period, with the total
 * return and the period's return shown as coloured percentages. onViewCreated hands the period
 * buttons' clicks to the hosting PortfelPubPager. update reads the selected period from the
 * activity's okresWCzasie, sorts the series, drops points before the period start, thins long
 * series, and fills the chart and both labels. setButtonColors highlights the button for the same
 * period number, 1 to 10.
 */
package pl.fenrator.myfundpl20;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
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
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PortfelPubViewStopaZwrotuWCzasie extends Fragment {

	private View v;
	private Start activity;
	/**
	 * Colours the period label had in the layout, kept so each update can reset the label before
	 * applying red or green.
	 */
	private ColorStateList okresDefaultColors;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		v = inflater.inflate(R.layout.portfel_pub_view_stopa_zwrotu_w_czasie, container, false);
	
	    return v;
	  }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		activity = (Start) getActivity();
		// Read here, before any update recolours the label, so the layout's own colours are
		// captured.
		okresDefaultColors = ((TextView) v.findViewById(R.id.StopaZwrotuOkres_Pub_Text)).getTextColors();

		// The buttons get listeners only when the activity's last fragment is that pager;
		// otherwise taps do nothing.
		if (activity.getLastFragment() instanceof PortfelPubPager) {
			PortfelPubPager frag = (PortfelPubPager) activity.getLastFragment();
			((Button) v.findViewById(R.id.btS7D)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btS2T)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btS1M)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btS3M)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btS6M)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btS1R)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btSRdD)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btS3R)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btS5R)).setOnClickListener(frag);
			((Button) v.findViewById(R.id.btSInf)).setOnClickListener(frag);
		}
		
	}

	public void update(List<WartoscWCzasie> w, String suma7D, String suma2T, String sumaMdD, String suma2M,
			String suma1M, String suma3M, String suma6M, String sumaRdD, String suma1R, String suma3R,
			String suma5R, String sumaInf) {

		// activity is set in onViewCreated, so a call made before the view exists skips all
		// drawing.
		if (activity != null) {
	
			Configuration config = activity.getResources().getConfiguration();
			int screenOrientation=config.orientation;
			
			// Points are sorted before plotting, and each point's index after sorting becomes its
			// x value.
			ComparatorWartoscWCzasie comparator=new ComparatorWartoscWCzasie();
			Collections.sort(w, comparator);
			
			activity.setProgressBarIndeterminateVisibility(true);
			LineChart chart = (LineChart) v.findViewById(R.id.chartStopaZwrotuWCzasie);
			
			chart.getLegend().setEnabled(false);
			chart.getDescription().setEnabled(false);
			chart.setNoDataText("Brak danych dla wykresu");

			// Periods 1 to 10 choose how many days back the chart starts and which precomputed
			// return is shown for the period. Any other value keeps 365 days and "0". Period 7
			// counts from the turn of the year. Period 10 reaches back over the whole series and
			// uses "-" to fall back to the charted value.
			int daysBack=365;
			String selectedSuma="0";
			switch(activity.okresWCzasie) {
				case 1:
					daysBack=7;
					selectedSuma=suma7D;
					break;
				case 2:
					daysBack=14;
					selectedSuma=suma2T;
					break;
				case 3:
					daysBack=30;
					selectedSuma=suma1M;
					break;
				case 4:
					daysBack=92;
					selectedSuma=suma3M;
					break;
				case 5:
					daysBack=182;
					selectedSuma=suma6M;
					break;
				case 6:
					daysBack=365;
					selectedSuma=suma1R;
					break;
				case 7:
					Calendar c = Calendar.getInstance();  
					daysBack=c.get(Calendar.DAY_OF_YEAR);
					selectedSuma=sumaRdD;
					break;
				case 8:
					daysBack=1095;
					selectedSuma=suma3R;
					break;
				case 9:
					daysBack=1825;
					selectedSuma=suma5R;
					break;
				case 10:
					daysBack=40000;
					selectedSuma="-";
					break;
			}
			
			final List<String> labels=new ArrayList<String>();
			
			ArrayList <Entry> entries = new ArrayList <Entry> ();
			Date day=new Date();
			Date dateNew=new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateNew);
			// The cutoff is now minus daysBack days, and only points strictly after it are
			// plotted.
			cal.add(Calendar.DATE, Integer.valueOf(daysBack) * -1);
			dateNew = cal.getTime();
			Log.i("minDate ", dateNew.toString());
			int x=0;
			float suma=0;
			float step=1;

			if (w.size()>0) {
				
				// thin out long series to roughly 300 points
				if (daysBack>300 && w.size()>300) {
					// Divides the smaller of the point count and the day count. Example: 1825 days
					// with 1000 points gives ceil(1000/300) = 4, about every fourth point, while
					// 400 days with 2000 points gives ceil(400/300) = 2.
					if (w.size() < daysBack) {
						step = (float) Math.ceil(w.size()/(float)300);
					} else {
						step = (float) Math.ceil(daysBack/(float)300);
					}
				}
				Log.i("step ", String.valueOf(step)+" daysBack "+String.valueOf(daysBack));

				float p=0;
				for (int i = 0; i < w.size(); i++) {
					String key = w.get(i).getData();

					// The first and last points are always considered. p grows by step each time a
					// point is taken. Example with step 2: indexes 0, 2, 4, 6 are taken.
					if (i==0 || i==w.size()-1 || i>=p) {			
						// Points at or before the cutoff are not drawn but still advance p, so
						// thinning stays evenly spaced over the whole series.
						if (w.get(i).getDataTime().after(dateNew)) {
							// suma ends as the last plotted value, which is the series' final
							// point whenever that point lies after the cutoff.
							suma=Float.parseFloat(w.get(i).getWartosc());
							entries.add(new Entry(x, suma));
						} else {
							Float.parseFloat(w.get(i).getWartosc());
						}
						p+=step;
					}
					// Every point adds a label and advances x, even when it isn't plotted, so an
					// entry's x is its index in labels.
					labels.add(key);
					x++;
				}
			
				LineDataSet dataSet = new LineDataSet(entries, "Stopa zwrotu w czasie"); 
				dataSet.setColor(Color.parseColor("#5CBBFF"));
				dataSet.setDrawCircles(false);
				dataSet.setDrawValues(false);
				dataSet.setLineWidth(1.5f);

				LineData lineData = new LineData(dataSet);
			    
				ValueFormatter formatter = new ValueFormatter() {

				    @Override
				    public String getAxisLabel(float value, AxisBase axis) {
				    	String label="";
				    	try {
				    		// The axis value is rounded to an index into labels, and values
				    		// outside the list give an empty label instead of failing.
				    		label=labels.get(Math.round(value));
				    	} catch (Exception e) {

				    	}
				        return label;
				    }
				    
				};
			    
			    XAxis xAxis = chart.getXAxis();
			    xAxis.setGranularity(1f);
			    xAxis.setValueFormatter(formatter);
			    xAxis.setTextColor(0xffffffff);
			    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
				xAxis.setLabelRotationAngle(-45);
				// Forces exactly ten evenly spaced labels, whatever the number of points.
				xAxis.setLabelCount(10, true);
				
				YAxis YAxisLeft = chart.getAxisLeft();
				YAxis YAxisRight = chart.getAxisRight();
				
			    YAxisLeft.setTextColor(0xffffffff);
			    YAxisRight.setTextColor(0xffffffff);
			    
				chart.setData(lineData);
				chart.notifyDataSetChanged();
				chart.invalidate();
				
			} else {
				// With no points the chart shows its no-data text and the total return becomes
				// zero.
				chart.clear();
				chart.invalidate();
				suma=0;
			}

			float sumaOkres=0;
			String selectedSumaStr=String.format("%,.2f",suma)+" %";
			// "-" or "-100.00" means no precomputed return for the period, so the last charted
			// value is shown instead. Example: period 10 with a final point of 12.5 shows 12.5
			// with two decimals in both labels.
			if (selectedSuma.equals("-") || selectedSuma.equals("-100.00")) {
				selectedSumaStr=String.format("%,.2f",suma)+" %";
				sumaOkres=suma;
			} else {
				sumaOkres=Float.valueOf(selectedSuma);
				selectedSumaStr=String.format("%,.2f",sumaOkres)+" %";
			}
			TextView txtAll =(TextView) v.findViewById(R.id.StopaZwrotuAll_Pub_Text);
			txtAll.setText(String.format("%,.2f",suma)+" %");
			// Exactly -100 is left uncoloured, and zero also keeps its current colour.
			if (suma < 0 && suma!=-100) {
				txtAll.setTextColor(activity.getResources().getColor(R.color.red));
			}
			if (suma > 0) {
				txtAll.setTextColor(activity.getResources().getColor(R.color.green));
			}
			TextView txtOkres =(TextView) v.findViewById(R.id.StopaZwrotuOkres_Pub_Text);
			txtOkres.setText(selectedSumaStr);
			// Reset first so that a period moving from a loss to zero doesn't stay red.
			if (okresDefaultColors != null) {
				txtOkres.setTextColor(okresDefaultColors);
			}
			if (sumaOkres < 0 && sumaOkres!=-100) {
				txtOkres.setTextColor(activity.getResources().getColor(R.color.red));
			}
			if (sumaOkres > 0) {
				txtOkres.setTextColor(activity.getResources().getColor(R.color.green));
			}
	
			try {
				// Hides the waiting text once the chart has been filled.
				TextView txtTemp =(TextView) v.findViewById(R.id.wait);
				txtTemp.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}	

		try {
			// Runs even when activity is null, in which case the exception is caught and printed.
			activity.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }	
	
    /**
     * Resets all ten buttons to the normal shape, then marks the one for okres, using the same
     * numbering as update. Values outside 1 to 10 leave no button marked.
     */
    public void setButtonColors(int okres) {
    	if (v!=null) {
    		((Button) v.findViewById(R.id.btS7D)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btS2T)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btS1M)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btS3M)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btS6M)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btS1R)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btSRdD)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btS3R)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btS5R)).setBackgroundResource(R.drawable.buttonshape);
    		((Button) v.findViewById(R.id.btSInf)).setBackgroundResource(R.drawable.buttonshape);
	    	
	    	switch(okres) {
		    	case 1:
		    		((Button) v.findViewById(R.id.btS7D)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 2:
		    		((Button) v.findViewById(R.id.btS2T)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 3:
		    	    ((Button) v.findViewById(R.id.btS1M)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 4:
		    		((Button) v.findViewById(R.id.btS3M)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 5:
		    		((Button) v.findViewById(R.id.btS6M)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 6:
		    		((Button) v.findViewById(R.id.btS1R)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 7:
		    		((Button) v.findViewById(R.id.btSRdD)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 8:
		    		((Button) v.findViewById(R.id.btS3R)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 9:
		    		((Button) v.findViewById(R.id.btS5R)).setBackgroundResource(R.drawable.buttonshape_sel);
		    	    break;
		    	case 10:
		    		((Button) v.findViewById(R.id.btSInf)).setBackgroundResource(R.drawable.buttonshape_sel);
	    	    	break;
	    	}
	    }
    }	
	
}
