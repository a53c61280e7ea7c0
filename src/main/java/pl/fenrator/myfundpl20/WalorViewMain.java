/*
 * Shows one ticker's price summary and draws its price, volume, RSI and MACD charts, and lets the
 * user switch whether the ticker is observed on a remote service. updateWalor takes the quote
 * strings and lists, fills the text views, then calls the draw methods picked by typ and okres;
 * onClick changes those two fields, passes them to the activity and redraws the same way. Each
 * draw method cuts the quotes to the last okres days, thins them out and fills a chart found in
 * rootView, so onCreateView must run before updateWalor or any draw call. The observe flag is
 * shared by the floating button, GetObserve, ChangeObserve and revertObserve.
 */
package pl.fenrator.myfundpl20;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Registered in onViewCreated as the click listener for thirteen buttons: nine period buttons,
 * three chart-type buttons and one indicator button. The click handlers and the AsyncTask
 * onPostExecute callbacks run on the main thread.
 */
public class WalorViewMain extends Fragment implements View.OnClickListener{
	
    /**
     * Set in onCreateView by casting the host activity. It holds the period and chart type, the
     * five indicator flags, autoRefresh, and the dialogInfo and progress methods that the rest of
     * the class calls.
     */
    private Start activity;
	
    /**
     * The inflated walor layout. updateWalor, onClick, revertObserve and every draw method look
     * their views up here, so none of them may run before onCreateView has set it.
     */
    private View rootView;
    
	/**
	 * Number of days back from the end of today that the charts cover, kept as a string and parsed
	 * with Integer.valueOf or Double.valueOf wherever it is used. onViewCreated replaces this
	 * default with the activity's value, and "40000" is what the widest period button sets.
	 */
	private String okres = "365";
	/**
	 * Chart type: "1" draws the line chart, while "2" and "3" both call drawChartSwiecowy. That
	 * method draws plain candles for "2" and Heikin-Ashi candles for any other value.
	 */
	private String typ = "1";
	/**
	 * Stored by updateWalor.
	 */
	private String nazwa = "";
	/**
	 * Set by updateWalor and URL-encoded into the query of both observe requests.
	 */
	private String ticker = "";
	/**
	 * "1" means the ticker is observed; any other value, including this initial empty string,
	 * counts as not observed. The floating button flips it, GetObserve overwrites it with the
	 * server's answer, and revertObserve flips it back.
	 */
	private String observe = "";
	private WebView mCharView;
	private String content;
	
	
	/**
	 * Quotes for the whole history. updateWalor replaces it by reference, and each draw method
	 * sorts it in place, so the caller's list gets reordered too.
	 */
	private List<NotowaniaWalor> notowaniaList = new ArrayList<NotowaniaWalor>();
	/**
	 * Second quote list, used instead of notowaniaList when okres is 14 or less and this list is
	 * not empty. Its date strings are cut with substring(0,16) or substring(5,16), so each one
	 * must be at least 16 characters long.
	 */
	private List<NotowaniaWalor> notowaniaListWeek = new ArrayList<NotowaniaWalor>();
	/**
	 * Operations that drawChart plots as buy, sell and dividend markers on the price line.
	 */
	private List<Operacja> operacjeList = new ArrayList<Operacja>();
	
	/**
	 * Stored by updateWalor.
	 */
	private WalorPager pager;

	
	


    /**
     * Inflates the layout and caches the host activity. The cast to Start throws
     * ClassCastException if the fragment is attached to any other activity.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.walor, container, false);
    	this.activity = ((Start)getActivity());
    	return rootView;
    }
    
    /**
     * Wires the buttons, copies the period and chart type from the activity, highlights the
     * matching buttons and installs the observe toggle. The charts are not drawn here; that waits
     * for updateWalor.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
	
		((Button) view.findViewById(R.id.btnWalor1D)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalor1T)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalor2T)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalor1M)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalor3M)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalor1R)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalor3R)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalor10R)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnWalorAll)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalorSwiecowy)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalorLiniowy)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalorHA)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnWalorAT)).setOnClickListener(this);
		
		// Takes the period and chart type held by the activity, the same fields that onClick
		// reports to it through setOkres and setTyp, so the highlighted buttons match the
		// activity's values.
		okres = activity.okres;
		typ = activity.typ;
		
		// A button is highlighted only on an exact string match, so a value outside these nine
		// leaves no period button selected.
		if(okres.equals("1")) ((Button) view.findViewById(R.id.btnWalor1D)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("7")) ((Button) view.findViewById(R.id.btnWalor1T)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("14")) ((Button) view.findViewById(R.id.btnWalor2T)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("30")) ((Button) view.findViewById(R.id.btnWalor1M)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("90")) ((Button) view.findViewById(R.id.btnWalor3M)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("365")) ((Button) view.findViewById(R.id.btnWalor1R)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("1095")) ((Button) view.findViewById(R.id.btnWalor3R)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("3653")) ((Button) view.findViewById(R.id.btnWalor10R)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(okres.equals("40000")) ((Button) view.findViewById(R.id.btnWalorAll)).setBackgroundResource(R.drawable.buttonshape_sel);
		
		// Same exact-match rule for the three chart types. typ values other than "1", "2" or "3"
		// highlight nothing.
		if(typ.equals("1")) ((Button) view.findViewById(R.id.btnWalorLiniowy)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(typ.equals("2")) ((Button) view.findViewById(R.id.btnWalorSwiecowy)).setBackgroundResource(R.drawable.buttonshape_sel);
		if(typ.equals("3")) ((Button) view.findViewById(R.id.btnWalorHA)).setBackgroundResource(R.drawable.buttonshape_sel);
		


         // Changes the displayed state first and then asks the server to store it. If
         // ChangeObserve does not confirm the change, it calls revertObserve, which flips the flag
         // and the tint back.
         FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.observe);
	     fab.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Any value other than "1", including the empty string observe starts with,
		    	// becomes "1". So the first tap before GetObserve has answered always asks for
		    	// "observed".
		    	if(observe.equals("1")) observe = "0";
		    		else observe = "1";
		    	
		    	// v is the clicked button itself. View.findViewById also checks the view it is
		    	// called on, so this returns that same button.
		    	FloatingActionButton fabObserve = (FloatingActionButton) v.findViewById(R.id.observe);
		    	if(observe.equals("1")) {
		    		// The same two tints are used in GetObserve.onPostExecute and revertObserve. A
		    		// change to one must be made in all three places, or the button will show a
		    		// wrong state.
		    		fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#87ceeb")));
		    	}  else {
		    		fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#808080")));
		    	}  
		    	
		    	
		    	
		    	// The progress indicator is turned off in ChangeObserve.onPostExecute. The empty
		    	// string passed to execute is never read by doInBackground.
		    	activity.setProgressBarIndeterminateVisibility(true);
		    	new ChangeObserve().execute("");
		    	
		    	
		    }
		});
		

	}

	
	/**
	 * Handles the three groups of registered buttons. A chart-type button changes typ, the AT
	 * button opens the indicator dialog, and any other button is treated as a period button. After
	 * that, every path reports okres and typ to the activity and redraws all charts.
	 */
	@Override
    public void onClick(final View view) {
		
		// Clears the highlight on all three type buttons before marking the clicked one, so
		// exactly one of them stays selected.
		if(view.getId() == R.id.btnWalorLiniowy || view.getId() == R.id.btnWalorHA || view.getId() == R.id.btnWalorSwiecowy) {
			((Button) rootView.findViewById(R.id.btnWalorLiniowy)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalorSwiecowy)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalorHA)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(view.getId())).setBackgroundResource(R.drawable.buttonshape_sel);
			
			switch (view.getId()) {
				case R.id.btnWalorHA: typ = "3"; break;
				case R.id.btnWalorLiniowy: typ = "1"; break;
				case R.id.btnWalorSwiecowy: typ = "2"; break;
			}
		
		} else if(view.getId() == R.id.btnWalorAT) {
		
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_at);
			
			Switch switchSMA30 = (Switch) dialog.findViewById(R.id.switchSMA30);
			Switch switchSMA200 = (Switch) dialog.findViewById(R.id.switchSMA200);
			Switch switchEMA30 = (Switch) dialog.findViewById(R.id.switchEMA30);
			Switch switchEMA200 = (Switch) dialog.findViewById(R.id.switchEMA200);
			Switch switchSAR = (Switch) dialog.findViewById(R.id.switchSAR);
			
			switchSMA30.setChecked(activity.showSMA30);
			switchSMA200.setChecked(activity.showSMA200);
			switchEMA30.setChecked(activity.showEMA30);
			switchEMA200.setChecked(activity.showEMA200);
			switchSAR.setChecked(activity.showSAR);
			
			
			Button btnDialog_at_ok = (Button) dialog.findViewById(R.id.btnDialog_at_ok);

			btnDialog_at_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The switches are looked up again from the dialog when OK is pressed, so
					// their current checked states are read rather than the ones they had when the
					// dialog opened.
					Switch switchSMA30 = (Switch) dialog.findViewById(R.id.switchSMA30);
					Switch switchSMA200 = (Switch) dialog.findViewById(R.id.switchSMA200);
					Switch switchEMA30 = (Switch) dialog.findViewById(R.id.switchEMA30);
					Switch switchEMA200 = (Switch) dialog.findViewById(R.id.switchEMA200);
					Switch switchSAR = (Switch) dialog.findViewById(R.id.switchSAR);
					
			
					// setAT receives the five states in this order: SMA30, SMA200, EMA30, EMA200,
					// SAR. drawChart later reads activity.showSMA30 and the other flags to choose
					// its series and its label.
					activity.setAT(switchSMA30.isChecked(),switchSMA200.isChecked(),switchEMA30.isChecked(),switchEMA200.isChecked(),switchSAR.isChecked());
		
					
					// Only the line chart shows the indicators, so the redraw is limited to typ
					// "1". The candle types ignore the flags.
					if(typ.equals("1")){
						drawChart();
					} 
					
					dialog.dismiss();
		
				}
			});

			// show() returns at once, so execution continues past this branch. The redraw at the
			// end of onClick therefore runs with the old indicator settings while the dialog is
			// still open.
			dialog.show();
		
		} else {
			((Button) rootView.findViewById(R.id.btnWalor1D)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalor1T)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalor2T)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalor1M)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalor3M)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalor1R)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalor3R)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(R.id.btnWalor10R)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btnWalorAll)).setBackgroundResource(R.drawable.buttonshape);
			((Button) rootView.findViewById(view.getId())).setBackgroundResource(R.drawable.buttonshape_sel);
			
			// The values are day counts that the draw methods subtract with Calendar.DATE. Any
			// button that reaches this else branch without matching a case leaves okres unchanged.
			switch (view.getId()) {
				case R.id.btnWalor1D: okres = "1"; break;
				case R.id.btnWalor1T: okres = "7"; break;
				case R.id.btnWalor2T: okres = "14"; break;
				case R.id.btnWalor1M: okres = "30"; break;
				case R.id.btnWalor3M: okres = "90"; break;
				case R.id.btnWalor1R: okres = "365"; break;
				case R.id.btnWalor3R: okres = "1095"; break;
				case R.id.btnWalor10R: okres = "3653"; break;
                case R.id.btnWalorAll: okres = "40000"; break;
			}
		}
		
		// Reports the new choice to the activity, which onViewCreated reads back as its starting
		// state. The progress indicator is hidden again at the end of each draw method.
		activity.setOkres(okres);
		activity.setTyp(typ);
		activity.setProgressBarIndeterminateVisibility(true);
		
		// "2" and "3" share drawChartSwiecowy, which reads typ itself to choose between plain and
		// Heikin-Ashi candles. Any other typ value draws no price chart but still leaves the
		// volume chart as it was.
		if(typ.equals("1")){
			drawChart();
			drawChartVol();
		} else if(typ.equals("2")){
			drawChartSwiecowy();
			drawChartVol();
		} else if(typ.equals("3")){
			drawChartSwiecowy();
			drawChartVol();
		}
		
		
		// The RSI and MACD panels are shown only for periods longer than two weeks. For example,
		// "14" hides them and "30" shows and redraws them. okres must be numeric, or
		// Double.valueOf throws NumberFormatException.
		if(Double.valueOf(okres)>14) {
			((LinearLayout) rootView.findViewById(R.id.RSI_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.MACD_layout_n)).setVisibility(View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.MACDHist_layout_n)).setVisibility(View.VISIBLE);
			
			drawChartRSI();
			drawChartMACD();
			drawChartMACDHist();
		} else {
			((LinearLayout) rootView.findViewById(R.id.RSI_layout)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.MACD_layout_n)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.MACDHist_layout_n)).setVisibility(View.GONE);
		}

	}
	
	/**
	 * Receives the formatted quote values from the caller and fills the summary. It then draws the
	 * charts for the current typ and okres and shows or hides the observe button by login state.
	 * It needs rootView, so onCreateView must already have run. The lists are kept by reference,
	 * not copied.
	 */
	public void updateWalor(String nazwa, String cena, String diff, String percent, String data, 
			String odniesienie, String open, String min, String max, String volume, String diffW,
			String diffM, String diff3M, String diffR, String diff3R, List<NotowaniaWalor> notowaniaList, 
			List<NotowaniaWalor> notowaniaListWeek, List<Operacja> operacjeList, 
			String content, String ticker, WalorPager pager) {
		
		this.notowaniaList  = notowaniaList;
		this.nazwa = nazwa;
		this.ticker = ticker;
		this.notowaniaListWeek = notowaniaListWeek;
		this.operacjeList = operacjeList;
		this.pager = pager;
		
		
		Log.i("updateWalor", "trap 1");
		
		((TextView) rootView.findViewById(R.id.walorWartosc)).setText(cena);

		Log.i("updateWalor", "trap 2");
		// "-100" marks a missing value here and is shown as "---". The period changes below test
		// the different marker string "-100.00".
		if(diff.equals("-100")) ((TextView) rootView.findViewById(R.id.walorZmianaPLN)).setText("---");
			else ((TextView) rootView.findViewById(R.id.walorZmianaPLN)).setText(diff);
		((TextView) rootView.findViewById(R.id.walorZmianaProc)).setText(percent + " %");
		
		// Green for a rise and red for a fall. A percent of exactly zero, such as "0.00", leaves
		// the colours as they were, which may be the colour from an earlier update. A non-numeric
		// percent throws NumberFormatException.
		if(Double.valueOf(percent)>0) {
			((TextView) rootView.findViewById(R.id.walorWartosc)).setTextColor(activity.getResources().getColor(R.color.green));
			((TextView) rootView.findViewById(R.id.walorZmianaPLN)).setTextColor(activity.getResources().getColor(R.color.green));
			((TextView) rootView.findViewById(R.id.walorZmianaProc)).setTextColor(activity.getResources().getColor(R.color.green));
		}
		if(Double.valueOf(percent)<0) {
			((TextView) rootView.findViewById(R.id.walorWartosc)).setTextColor(activity.getResources().getColor(R.color.red));
			((TextView) rootView.findViewById(R.id.walorZmianaPLN)).setTextColor(activity.getResources().getColor(R.color.red));
			((TextView) rootView.findViewById(R.id.walorZmianaProc)).setTextColor(activity.getResources().getColor(R.color.red));
		}
		
		((TextView) rootView.findViewById(R.id.walorData)).setText(data);
		((TextView) rootView.findViewById(R.id.odniesienie)).setText(odniesienie);
		((TextView) rootView.findViewById(R.id.open)).setText(open);
		((TextView) rootView.findViewById(R.id.min)).setText(min);
		((TextView) rootView.findViewById(R.id.max)).setText(max);
		((TextView) rootView.findViewById(R.id.obrot)).setText(volume);
		
		((TextView) rootView.findViewById(R.id.zmianaW)).setText(diffW.equals("-100.00") ? "---" : (diffW + " %"));
		((TextView) rootView.findViewById(R.id.zmianaM)).setText(diffM.equals("-100.00") ? "---" : (diffM + " %"));
		((TextView) rootView.findViewById(R.id.zmiana3M)).setText(diff3M.equals("-100.00") ? "---" : (diff3M + " %"));
		((TextView) rootView.findViewById(R.id.zmianaR)).setText(diffR.equals("-100.00") ? "---" : (diffR + " %"));
		((TextView) rootView.findViewById(R.id.zmiana3R)).setText(diff3R.equals("-100.00") ? "---" : (diff3R + " %"));
		
		// The marker value parses as negative, so it is excluded from red and keeps its previous
		// colour. Zero, as in "0.00", changes neither colour.
		if(Double.valueOf(diffW)<0 && !diffW.equals("-100.00")) ((TextView) rootView.findViewById(R.id.zmianaW)).setTextColor(activity.getResources().getColor(R.color.red));
		if(Double.valueOf(diffW)>0) ((TextView) rootView.findViewById(R.id.zmianaW)).setTextColor(activity.getResources().getColor(R.color.green));	
		if(Double.valueOf(diffM)<0 && !diffM.equals("-100.00")) ((TextView) rootView.findViewById(R.id.zmianaM)).setTextColor(activity.getResources().getColor(R.color.red));
		if(Double.valueOf(diffM)>0) ((TextView) rootView.findViewById(R.id.zmianaM)).setTextColor(activity.getResources().getColor(R.color.green));
		if(Double.valueOf(diff3M)<0 && !diff3M.equals("-100.00")) ((TextView) rootView.findViewById(R.id.zmiana3M)).setTextColor(activity.getResources().getColor(R.color.red));
		if(Double.valueOf(diff3M)>0) ((TextView) rootView.findViewById(R.id.zmiana3M)).setTextColor(activity.getResources().getColor(R.color.green));
		if(Double.valueOf(diffR)<0 && !diffR.equals("-100.00")) ((TextView) rootView.findViewById(R.id.zmianaR)).setTextColor(activity.getResources().getColor(R.color.red));
		if(Double.valueOf(diffR)>0) ((TextView) rootView.findViewById(R.id.zmianaR)).setTextColor(activity.getResources().getColor(R.color.green));
		if(Double.valueOf(diff3R)<0 && !diff3R.equals("-100.00")) ((TextView) rootView.findViewById(R.id.zmiana3R)).setTextColor(activity.getResources().getColor(R.color.red));
		if(Double.valueOf(diff3R)>0) ((TextView) rootView.findViewById(R.id.zmiana3R)).setTextColor(activity.getResources().getColor(R.color.green));
		
		
		
		// Same chart dispatch as at the end of onClick, so a data refresh redraws with the type
		// and period last chosen.
		if(typ.equals("1")){			
			drawChart();
			drawChartVol();	
		} else if(typ.equals("2")){
			drawChartSwiecowy();
			drawChartVol();
		} else if(typ.equals("3")){
			drawChartSwiecowy();
			drawChartVol();
		}
		
		// Same 14-day threshold as in onClick. For example, with okres "7" the three indicator
		// panels are hidden and their charts are not redrawn.
		if(Double.valueOf(okres)>14) {
			((LinearLayout) rootView.findViewById(R.id.RSI_layout)).setVisibility(View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.MACD_layout_n)).setVisibility(View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.MACDHist_layout_n)).setVisibility(View.VISIBLE);
			
			drawChartRSI();
			drawChartMACD();
			drawChartMACDHist();
		} else {
			((LinearLayout) rootView.findViewById(R.id.RSI_layout)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.MACD_layout_n)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.MACDHist_layout_n)).setVisibility(View.GONE);
	
		}
		
		
		
		FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.observe);
		// The same preferences file is read by GetObserve and ChangeObserve for SES_ID. Here only
		// USERNAME decides whether the observe button is offered.
		SharedPreferences sharedpreferences = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		String username = "";
    	if (sharedpreferences.contains("USERNAME")) {
    		username = sharedpreferences.getString("USERNAME", "");
    	}
    	
    	// With no stored username the button is hidden and no request is made. Otherwise
    	// GetObserve fetches the observed state and recolours the button when it answers.
    	if(username.equals("")){
    		Log.i("setVisibility", "GONE: ");
    		fab.setVisibility(View.GONE);
    	} else {
    		fab.setVisibility(View.VISIBLE);
    		new GetObserve().execute("");
    	}
		
	}

	
	
	
	/**
	 * Draws the volume bar chart. It shares the quote-selection steps of the other draw methods:
	 * an end-of-today window okres days long, a source list chosen by okres, a filtered copy
	 * sorted again, and at most about 500 plotted points.
	 */
	public void drawChartVol() {
		int i = 0;
		List<NotowaniaWalor> notowaniaListTmp = new ArrayList<NotowaniaWalor>();
		
		// Builds 23:59:59 of the current local day by formatting today's date and parsing it again
		// with that time. If parsing fails, maxDate stays at the current moment.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date maxDate = new Date();
	    try {
	    	maxDate = sdf2.parse(sdf1.format(new Date())+" 23:59:59");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    Date minDate;
		Calendar calendar = Calendar.getInstance();
	    calendar.setTime(maxDate);
	    // Moves back okres whole days. For example, okres "7" gives 23:59:59 seven days before
	    // today, and only quotes strictly after that instant are kept. "40000" reaches back about
	    // 109 years.
	    int dif = Integer.valueOf(okres)*-1;
	    calendar.add(Calendar.DATE, dif); 
	    minDate = calendar.getTime();
	    
	    
	    
	    // If minDate lies after the latest quote, it is moved back to just before that quote's day.
	    Date maxAvailableDate = getMaxData(notowaniaList);
	    
	    if(minDate.after(maxAvailableDate)) minDate = maxAvailableDate;
	    
		ComparatorNotowaniaWalor comparator = new ComparatorNotowaniaWalor();
		
		// Both shared lists are sorted in place on every draw call, using
		// ComparatorNotowaniaWalor. This also reorders the lists passed in to updateWalor.
		Collections.sort(notowaniaListWeek, comparator);
		Collections.sort(notowaniaList, comparator);
		
		// The full list is used for periods over 14 days or when the second list is empty.
		// Otherwise the second list is used, with each date cut to characters 5 to 15, which
		// throws if a date string is shorter than 16 characters.
		if(Double.valueOf(okres) > 14 || notowaniaListWeek.size() == 0) {
			
			
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaList.size(); i++) {
		    	// after() is strict, so a quote exactly at minDate is dropped. Each kept quote is
		    	// copied into a new NotowaniaWalor, so the chart code never changes the shared
		    	// list entries.
		    	if(notowaniaList.get(i).getDataTime().after(minDate)) {
	    			
		    			
		    			
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaList.get(i).getData(), 
		    					notowaniaList.get(i).getClose(), 
		    					notowaniaList.get(i).getOpen(), 
		    					notowaniaList.get(i).getHigh(), 
		    					notowaniaList.get(i).getLow(),
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaList.get(i).getRSI(),
		    					notowaniaList.get(i).getMACD(),
		    					notowaniaList.get(i).getMACDSig(),
		    					notowaniaList.get(i).getVol()));
		    		
		    	}
		    }
		} else {
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaListWeek.size(); i++) {
		    	if(notowaniaListWeek.get(i).getDataTime().after(minDate)) {
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaListWeek.get(i).getData().substring(5,16), 
		    					notowaniaListWeek.get(i).getClose(), 
		    					notowaniaListWeek.get(i).getOpen(), 
		    					notowaniaListWeek.get(i).getHigh(), 
		    					notowaniaListWeek.get(i).getLow(),
		    					notowaniaListWeek.get(i).getSMA30(),
		    					notowaniaListWeek.get(i).getSMA200(),
		    					notowaniaListWeek.get(i).getEMA30(),
		    					notowaniaListWeek.get(i).getEMA200(),
		    					notowaniaListWeek.get(i).getSAR(),
		    					notowaniaListWeek.get(i).getRSI(),
		    					notowaniaListWeek.get(i).getMACD(),
		    					notowaniaListWeek.get(i).getMACDSig(),
		    					notowaniaListWeek.get(i).getVol()));
		    	}
		    }	
		}
		
		
		// Sorts the filtered copy again with the same comparator. In the week branch the copies
		// carry cut date strings, unlike the sorted source list.
		Collections.sort(notowaniaListTmp, comparator);
		
		
		
    	TextView textChartWartosc = (TextView) rootView.findViewById(R.id.chartLabelWartosc);

    	
		BarChart chart = (BarChart) rootView.findViewById(R.id.chartWykresVol);
		
		
		chart.setVisibility(View.VISIBLE);
		
		Legend l = chart.getLegend();
		l.setEnabled(false);
		Description desc = chart.getDescription();
		desc.setEnabled(false);
		chart.setNoDataText("Brak danych dla wykresu");
		
		final ArrayList<String> dates = new ArrayList<String>();
		
		List<BarEntry> vols = new ArrayList<>();
		
		// With no quote in the window the chart is cleared, so it shows the no-data text set above
		// instead of the previous period's bars.
		if(notowaniaListTmp.size()>0) {
			int graphSize = notowaniaListTmp.size();
			float lastVol = 0;
			// Plots every n-th quote so that at most about 500 bars are drawn. For example, 1200
			// quotes give n = ceil(2.4) = 3 and 400 bars, 500 quotes give n = 1, and 501 give n =
			// 2.
			int skipGraphPoints = (int) Math.ceil(graphSize/500d);
			int count = 0;
			for (i=0; i<notowaniaListTmp.size(); i=i+skipGraphPoints) {
				
				String datetmp = notowaniaListTmp.get(i).getData();
				float volFloat = Float.parseFloat(notowaniaListTmp.get(i).getVol());
				// volume is cumulative; a drop means the counter was reset
				if(volFloat>=lastVol) {
					// Only sampled quotes are compared, so with n above 1 a bar sums the volume of
					// several quotes. For example, sampled values 100, 250, 40 give bars 100, 150,
					// 40. The first bar is always the full value, because lastVol starts at 0.
					vols.add(new BarEntry(count, volFloat - lastVol));
				} else {
					vols.add(new BarEntry(count, volFloat));
				}
				lastVol = volFloat;
				dates.add(datetmp);
				count++;
			}

			BarDataSet volSet = new BarDataSet(vols,"");
			ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
			
			volSet.setColor(Color.parseColor("#c0c0c0"));
			volSet.setDrawValues(false); // removes the number that was printing above each circle.
			
			//set X Labels
			ValueFormatter formatter = new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					String xLabel = ""; 
					try{
						xLabel = dates.get((int) value);
					} catch(Exception e) {  }
			        
			        return xLabel;
			    }
			};
			
			XAxis xAxis = chart.getXAxis();
			xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
			xAxis.setValueFormatter(formatter);
			xAxis.setTextColor(Color.WHITE);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setLabelRotationAngle(-45);
			// Forces exactly ten labels whatever the number of points. The positions may fall
			// between indices, and the int cast then truncates them to the nearest lower date.
			xAxis.setLabelCount(10, true);
			
			chart.getAxisLeft().setTextColor(Color.WHITE);
			chart.getAxisRight().setTextColor(Color.WHITE);
			
			dataSets.add(volSet);
			
			BarData data = new BarData(dataSets);
			chart.setData(data);
			chart.invalidate(); // refresh
			
			
		} else {
			chart.clear();
			chart.invalidate();
		}
			
		
		// Hides the waiting text and the progress indicator after each chart. Since several draw
		// methods run one after another, the first one to finish already hides them. A missing
		// view only prints a stack trace.
		try {
			TextView textViewWait = (TextView) rootView.findViewById(R.id.wait);
			textViewWait.setVisibility(View.GONE);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			activity.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {e.printStackTrace();}
	}
		
	
	/**
	 * Draws the RSI line with fixed guide lines at 30 and 70. It selects and thins the quotes in
	 * the same way as drawChartVol. updateWalor and onClick call it only when okres is over 14, so
	 * in practice it reads the full list.
	 */
	public void drawChartRSI() {
		int i = 0;
		List<NotowaniaWalor> notowaniaListTmp = new ArrayList<NotowaniaWalor>();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date maxDate = new Date();
	    try {
	    	maxDate = sdf2.parse(sdf1.format(new Date())+" 23:59:59");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    Date minDate;
		Calendar calendar = Calendar.getInstance();
	    calendar.setTime(maxDate);
	    int dif = Integer.valueOf(okres)*-1;
	    calendar.add(Calendar.DATE, dif); 
	    minDate = calendar.getTime();
	    
	    
	    Date maxAvailableDate = getMaxData(notowaniaList);
	    
	    if(minDate.after(maxAvailableDate)) minDate = maxAvailableDate;
	    
		ComparatorNotowaniaWalor comparator = new ComparatorNotowaniaWalor();
		
		Collections.sort(notowaniaListWeek, comparator);
		Collections.sort(notowaniaList, comparator);
		
		if(Double.valueOf(okres) > 14 || notowaniaListWeek.size() == 0) {
			
			
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaList.size(); i++) {
		    	if(notowaniaList.get(i).getDataTime().after(minDate)) {
	    				    			
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaList.get(i).getData(), 
		    					notowaniaList.get(i).getClose(), 
		    					notowaniaList.get(i).getOpen(), 
		    					notowaniaList.get(i).getHigh(), 
		    					notowaniaList.get(i).getLow(),
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaList.get(i).getRSI(),
		    					notowaniaList.get(i).getMACD(),
		    					notowaniaList.get(i).getMACDSig(),
		    					notowaniaList.get(i).getVol()));
		    		
		    	}
		    }
		} else {
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaListWeek.size(); i++) {
		    	if(notowaniaListWeek.get(i).getDataTime().after(minDate)) {
		    			// Dates from the second list are cut to characters 5 to 15 here, the same
		    			// as in drawChartVol.
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaListWeek.get(i).getData().substring(5,16), 
		    					notowaniaListWeek.get(i).getClose(), 
		    					notowaniaListWeek.get(i).getOpen(), 
		    					notowaniaListWeek.get(i).getHigh(), 
		    					notowaniaListWeek.get(i).getLow(),
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaListWeek.get(i).getRSI(),
		    					notowaniaListWeek.get(i).getMACD(),
		    					notowaniaListWeek.get(i).getMACDSig(),
		    					notowaniaListWeek.get(i).getVol()));
		    	}
		    }	
		}
		
		Log.i("notowaniaWaloru","2. okres" + okres);
		
		
		Collections.sort(notowaniaListTmp, comparator);
		
		
		
    	TextView textChartWartosc = (TextView) rootView.findViewById(R.id.chartLabelWartosc);

    	
		LineChart chart = (LineChart) rootView.findViewById(R.id.chartWykresRSI);
		
		
		chart.setVisibility(View.VISIBLE);
		
		Legend l = chart.getLegend();
		l.setEnabled(false);
		Description desc = chart.getDescription();
		desc.setEnabled(false);
		chart.setNoDataText("Brak danych dla wykresu");
		
		final ArrayList<String> dates = new ArrayList<String>();
		
		

		
		List<Entry> RSI = new ArrayList<>();
		
		List<Entry> RSI_30 = new ArrayList<>();
		List<Entry> RSI_70 = new ArrayList<>();
		
		Log.i("notowaniaWaloru","3. okres" + okres);
		
		if(notowaniaListTmp.size()>0) {
			int graphSize = notowaniaListTmp.size();
			int skipGraphPoints = (int) Math.ceil(graphSize/500d);
			int count = 0;
			
			for (i=0; i<notowaniaListTmp.size(); i=i+skipGraphPoints) {
				
				String datetmp = notowaniaListTmp.get(i).getData();
				// Each RSI value must be a parseable number; otherwise Float.parseFloat throws and
				// nothing below runs for this chart.
				float RSIFloat = Float.parseFloat(notowaniaListTmp.get(i).getRSI());
				

				RSI.add(new Entry(count, RSIFloat));	
				
				// The 30 and 70 levels get one point per plotted x, so the guide lines span
				// exactly the same x range as the RSI line.
				RSI_30.add(new Entry(count, 30));
				RSI_70.add(new Entry(count, 70));
				
				
				dates.add(datetmp);
				count++;
				
				
				
				
			}

			LineDataSet setRSI = new LineDataSet(RSI,"");
			LineDataSet setRSI30 = new LineDataSet(RSI_30,"");
			LineDataSet setRSI70 = new LineDataSet(RSI_70,"");
			
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			
			//set RSI
			setRSI.setColor(Color.parseColor("#7085ff"));
			setRSI.setDrawCircles(false);
			setRSI.setDrawValues(false); // removes the number that was printing above each circle.
			setRSI.setLineWidth(1.5f); // set the width of the line
			
			
			//set RSI_30
			setRSI30.setColor(Color.parseColor("#9e9eda"));
			setRSI30.setDrawCircles(false);
			setRSI30.setDrawValues(false);
			//set RSI_70
			setRSI70.setColor(Color.parseColor("#9e9eda"));
			setRSI70.setDrawCircles(false);
			setRSI70.setDrawValues(false);
			
		
			//set X Labels
			ValueFormatter formatter = new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					String xLabel = ""; 
					try{
						xLabel = dates.get((int) value);
					} catch(Exception e) {  }
			        
			        return xLabel;
			    }
			};
			
			XAxis xAxis = chart.getXAxis();
			xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
			xAxis.setValueFormatter(formatter);
			xAxis.setTextColor(Color.WHITE);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setLabelRotationAngle(-45);
			xAxis.setLabelCount(10, true);
			
			chart.getAxisLeft().setTextColor(Color.WHITE);
			chart.getAxisRight().setTextColor(Color.WHITE);
			
			dataSets.add(setRSI);
			dataSets.add(setRSI30);
			dataSets.add(setRSI70);
			
			LineData data = new LineData(dataSets);
			chart.setData(data);
			chart.invalidate(); // refresh
			
			
		} else {
			chart.clear();
			chart.invalidate();
		}
			
		
		try {
			TextView textViewWait = (TextView) rootView.findViewById(R.id.wait);
			textViewWait.setVisibility(View.GONE);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			activity.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Fetches from the server whether the ticker is observed and recolours the button to match. It
	 * is started by updateWalor when a username is stored. doInBackground never throws; it returns
	 * either the response body or a string starting with an error tag.
	 */
	private class GetObserve extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
           
        }
        @Override
        protected String doInBackground(String... urls) {
        	StringBuilder finalResult;
    		finalResult = new StringBuilder();
    		HttpClient httpClient = new DefaultHttpClient();

    		// Reads the session id on the background thread. If SES_ID is missing, an empty SesId
    		// is sent.
    		SharedPreferences sharedPreferences = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
							    
			String SESID = "";
			if (sharedPreferences.contains("SES_ID")) {
				SESID = sharedPreferences.getString("SES_ID", "");
			}
			
			
			// If encoding fails, ticker_enc stays empty and the request is still sent with an
			// empty ticker.
			String ticker_enc = "";
			try {
    			ticker_enc = URLEncoder.encode(ticker, "UTF-8");
    		} catch (UnsupportedEncodingException e1) {
    			e1.printStackTrace();
    		}
			
			// A random UUID in the dumb parameter gives each request a different query string.
			String uuid = UUID.randomUUID().toString();
			String URLLogin = "https://investhub.example/mobileAppUlubGetObserve_v11.php?ticker="+ticker_enc+"&observe=" + observe+"&SesId="+SESID+"&dumb="+uuid;
			HttpGet getRequest = new HttpGet(AppLanguage.apiUrl(URLLogin));
			// the session id is left out of the log
			Log.i("URL: ",URLLogin.substring(0, URLLogin.indexOf("&SesId=")));
				
    		try {
    			HttpResponse getResponse = httpClient.execute(getRequest);
    			final int statusCode = getResponse.getStatusLine().getStatusCode();
    			// Any status other than 200 returns a "<LoginError>" string instead of throwing,
    			// and onPostExecute turns that into a dialog.
    			if (statusCode != HttpStatus.SC_OK) { 
    				return "<LoginError> Błąd połączenia z serwisem investhub.example ";
    		     } 
    			HttpEntity getResponseEntity = getResponse.getEntity();
    			InputStream httpResponseStream = getResponseEntity.getContent();
    			BufferedReader bufferedReader = new BufferedReader(
    					new InputStreamReader(httpResponseStream));
    			String line = null;
    			// Lines are joined without separators. The JSON parse below does not depend on
    			// line breaks between tokens.
    			while ((line = bufferedReader.readLine()) != null) {
    				finalResult.append(line);
    			}
    			bufferedReader.close();
	        } catch (ClientProtocolException e) { 
	        	return "<Error> " + e.getMessage();
	        } catch (IOException e) {
	            return "<Error> " + e.getMessage();
	        } catch (Exception e) {
	            return "<Error> " + e.getMessage();
	       	} finally {
	       		httpClient.getConnectionManager().shutdown();
	       	}
    		return finalResult.toString();
        }
        @Override
        protected void onPostExecute(String result) {
        	try {
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {e.printStackTrace();}
        	
        	// Each error tag leads to a dialog, unless activity.autoRefresh is set; in that case
        	// the failure passes silently and the button keeps its current tint.
        	if(result.startsWith("<LoginError>", 0)) {
        		if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych","Błąd połączenia z serwisem investhub.example\nSpróbuj odświeżyć za chwilę.",1,false,false);
        		
        	} else if(result.startsWith("<Error>")) {
        		if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych","Brak połączenia z investhub.example!\nSprawdź czy masz włączoną transmisję danych.",1,false,false); 
        	} else if(result.startsWith("<AutorisationError>")) {
        		if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych","Błędna autoryzacja w serwise investhub.example!\nSpróbuj wylogować się i zalogować ponownie.",1,false,false);	
        	} else {
        		
        		// An empty body opens the dialog with an empty message.
        		if(result.length() == 0) {
        			if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych",result,1,false,false);
        		} else {			
		    		try{
		    			// Expects an object with status.code, status.text and observe. A status
		    			// code of "1" leaves the button and the flag unchanged. Any other code
		    			// applies the returned observe value. Parse errors are only logged.
		    			JSONObject main_object = new JSONObject(result);
		    			JSONObject status_object = main_object.getJSONObject("status");
		    			String status = status_object.getString("code");
		    			String text = status_object.getString("text");
		    			if(!status.equals("1")) {
		    				String observe = main_object.getString("observe");
		    				FloatingActionButton fabObserve = (FloatingActionButton) rootView.findViewById(R.id.observe);
					    	if(observe.equals("1")) {
					    		fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#87ceeb")));
					    	}  else {
					    		fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#808080")));
					    	}  
		    				// The local observe shadows the field, so the outer instance is named
		    				// explicitly to store the server's value.
		    				WalorViewMain.this.observe = observe;	    		 
		    			}
		    		} catch (Exception e) {
		    		 	Log.e("JSON Parser", "Error parsing data " + e.toString());
		    		}
        		}
        	}
        }
 	}
	
	/**
	 * Sends the observe value that the button click has already flipped. The change stands only
	 * when the server answers with valid JSON and a status code other than "1"; every other
	 * outcome, network errors and parse errors included, ends in revertObserve.
	 */
	private class ChangeObserve extends AsyncTask<String, Void, String> {
		/**
		 * Set only on a confirmed change and read at the end of onPostExecute to decide whether
		 * the optimistic flip is undone.
		 */
		private boolean changed = false;
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
        	StringBuilder finalResult;
    		finalResult = new StringBuilder();
    		HttpClient httpClient = new DefaultHttpClient();

    		// The same preferences and session id lookup as in GetObserve. A missing SES_ID sends
    		// an empty value.
    		SharedPreferences sharedPreferences = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
							    
			String SESID = "";
			if (sharedPreferences.contains("SES_ID")) {
				SESID = sharedPreferences.getString("SES_ID", "");
			}
			
			String ticker_enc = "";
			try {
    			ticker_enc = URLEncoder.encode(ticker, "UTF-8");
    		} catch (UnsupportedEncodingException e1) {
    			e1.printStackTrace();
    		}
			
			String uuid = UUID.randomUUID().toString();
			// observe is read from the outer field on the background thread, after the click
			// handler changed it on the main thread just before execute.
			String URLLogin = "https://investhub.example/mobileAppUlubChangeObserve_v11.php?ticker="+ticker_enc+"&observe=" + observe+"&SesId="+SESID+"&dumb="+uuid;
			HttpGet getRequest = new HttpGet(AppLanguage.apiUrl(URLLogin));
			// the session id is left out of the log
			Log.i("URL: ",URLLogin.substring(0, URLLogin.indexOf("&SesId=")));
				
    		try {
    			HttpResponse getResponse = httpClient.execute(getRequest);
    			final int statusCode = getResponse.getStatusLine().getStatusCode();
    			// A non-200 status becomes "<LoginError>", which ends in a dialog and, because
    			// changed stays false, in revertObserve.
    			if (statusCode != HttpStatus.SC_OK) { 
    				return "<LoginError> Błąd połączenia z serwisem investhub.example ";
    		     } 
    			HttpEntity getResponseEntity = getResponse.getEntity();
    			InputStream httpResponseStream = getResponseEntity.getContent();
    			BufferedReader bufferedReader = new BufferedReader(
    					new InputStreamReader(httpResponseStream));
    			String line = null;
    			while ((line = bufferedReader.readLine()) != null) {
    				finalResult.append(line);
    			}
    			bufferedReader.close();
	        } catch (ClientProtocolException e) { 
	        	return "<Error> " + e.getMessage();
	        } catch (IOException e) {
	            return "<Error> " + e.getMessage();
	        } catch (Exception e) {
	            return "<Error> " + e.getMessage();
	       	} finally {
	       		httpClient.getConnectionManager().shutdown();
	       	}
    		return finalResult.toString();
        }
        @Override
        protected void onPostExecute(String result) {
        	try {
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {e.printStackTrace();}
        	
        	// The dialogs are skipped when activity.autoRefresh is set, but the revert at the end
        	// still runs, so the button always returns to its earlier state on failure.
        	if(result.startsWith("<LoginError>", 0)) {
        		if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych","Błąd połączenia z serwisem investhub.example\nSpróbuj odświeżyć za chwilę.",1,false,false);
        		
        	} else if(result.startsWith("<Error>")) {
        		if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych","Brak połączenia z investhub.example!\nSprawdź czy masz włączoną transmisję danych.",1,false,false); 
        	} else if(result.startsWith("<AutorisationError>")) {
        		if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych","Błędna autoryzacja w serwise investhub.example!\nSpróbuj wylogować się i zalogować ponownie.",1,false,false);	
        	} else {
        		
        		if(result.length() == 0) {
        			if(!activity.autoRefresh) activity.dialogInfo("Zapisywanie do obserwowanych",result,1,false,false);
        		} else {			
		    		try{
		    			JSONObject main_object = new JSONObject(result);
		    			JSONObject status_object = main_object.getJSONObject("status");
		    			String status = status_object.getString("code");
		    			String text = status_object.getString("text");
		    			
		    			// Status code "1" is handled as a refusal: the server's text is shown in a
		    			// dialog and changed stays false. Any other code counts as success, shows
		    			// the text as a toast and keeps the new state.
		    			int show_toast = 0;
		    			if(status.equals("1")) {
		    				show_toast = 1;
		    			}  
		    			
		    			if(show_toast == 1) {
		    				
		    				activity.dialogInfo("Zapisywaie do obserwowanych",text,show_toast,false,false);
		    			} else {
		    				// changed is set before the toast is built, so an exception from the
		    				// toast is logged and the new state is still kept.
		    				changed = true;
		    				Toast.makeText(getActivity(),
		    						text,
		    						Toast.LENGTH_LONG).show();
		    			}

		    		} catch (Exception e) {
		    		 	Log.e("JSON Parser", "Error parsing data " + e.toString());
		    		}
        		}
        	}
        	// For example, tapping an unobserved ticker sets observe to "1" at once. If the server
        	// returns an error, this call sets it back to "0" and restores the unobserved tint.
        	if(!changed) revertObserve();
        }
 	}
	
	/**
	 * Draws the MACD line and its signal line. Quote selection and thinning work as in
	 * drawChartVol, and it is only called for periods over 14 days.
	 */
	public void drawChartMACD() {
		int i = 0;
		List<NotowaniaWalor> notowaniaListTmp = new ArrayList<NotowaniaWalor>();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date maxDate = new Date();
	    try {
	    	maxDate = sdf2.parse(sdf1.format(new Date())+" 23:59:59");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    Date minDate;
		Calendar calendar = Calendar.getInstance();
	    calendar.setTime(maxDate);
	    int dif = Integer.valueOf(okres)*-1;
	    Log.i("notowaniaWaloru","dif aaa"+dif);
	    calendar.add(Calendar.DATE, dif); 
	    minDate = calendar.getTime();
	    
	    
	    Date maxAvailableDate = getMaxData(notowaniaList);
	    
	    if(minDate.after(maxAvailableDate)) minDate = maxAvailableDate;
	    
	    Log.i("notowaniaWaloru","1");
	    
		ComparatorNotowaniaWalor comparator = new ComparatorNotowaniaWalor();
		
		Collections.sort(notowaniaListWeek, comparator);
		Collections.sort(notowaniaList, comparator);
		
		
		Log.i("notowaniaWaloru","1. okres" + okres);
		
		if(Double.valueOf(okres) > 14 || notowaniaListWeek.size() == 0) {
			
			
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaList.size(); i++) {
		    	if(notowaniaList.get(i).getDataTime().after(minDate)) {
	    				    			
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaList.get(i).getData(), 
		    					notowaniaList.get(i).getClose(), 
		    					notowaniaList.get(i).getOpen(), 
		    					notowaniaList.get(i).getHigh(), 
		    					notowaniaList.get(i).getLow(),
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaList.get(i).getRSI(),
		    					notowaniaList.get(i).getMACD(),
		    					notowaniaList.get(i).getMACDSig(),
		    					notowaniaList.get(i).getVol()));
		    		
		    	}
		    }
		} else {
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaListWeek.size(); i++) {
		    	if(notowaniaListWeek.get(i).getDataTime().after(minDate)) {
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaListWeek.get(i).getData().substring(5,16), 
		    					notowaniaListWeek.get(i).getClose(), 
		    					notowaniaListWeek.get(i).getOpen(), 
		    					notowaniaListWeek.get(i).getHigh(), 
		    					notowaniaListWeek.get(i).getLow(),
		    					notowaniaListWeek.get(i).getSMA30(),
		    					notowaniaListWeek.get(i).getSMA200(),
		    					notowaniaListWeek.get(i).getEMA30(),
		    					notowaniaListWeek.get(i).getEMA200(),
		    					notowaniaListWeek.get(i).getSAR(),
		    					notowaniaListWeek.get(i).getRSI(),
		    					notowaniaListWeek.get(i).getMACD(),
		    					notowaniaListWeek.get(i).getMACDSig(),
		    					notowaniaListWeek.get(i).getVol()));
		    	}
		    }	
		}
		
		Log.i("notowaniaWaloru","2. okres" + okres);
		
		
		Collections.sort(notowaniaListTmp, comparator);
		
		
		
    	TextView textChartWartosc = (TextView) rootView.findViewById(R.id.chartLabelWartosc);

    	
		LineChart chart = (LineChart) rootView.findViewById(R.id.chartWykresMACD);
		
		
		chart.setVisibility(View.VISIBLE);
		
		Legend l = chart.getLegend();
		l.setEnabled(false);
		Description desc = chart.getDescription();
		desc.setEnabled(false);
		chart.setNoDataText("Brak danych dla wykresu");
		
		final ArrayList<String> dates = new ArrayList<String>();
		
		

		
		List<Entry> MACD = new ArrayList<>();
		List<Entry> MACDSig = new ArrayList<>();
		
		Log.i("notowaniaWaloru","3. okres" + okres);
		
		if(notowaniaListTmp.size()>0) {
			int graphSize = notowaniaListTmp.size();
			int skipGraphPoints = (int) Math.ceil(graphSize/500d);
			int count = 0;
			
			for (i=0; i<notowaniaListTmp.size(); i=i+skipGraphPoints) {
				
				String datetmp = notowaniaListTmp.get(i).getData();
				// Both values must parse as numbers. Both series use the same count, so a MACD
				// point and its signal point always share an x index.
				float MACDFloat = Float.parseFloat(notowaniaListTmp.get(i).getMACD());
				float MACDSigFloat = Float.parseFloat(notowaniaListTmp.get(i).getMACDSig());
				
				MACD.add(new Entry(count, MACDFloat));
				MACDSig.add(new Entry(count, MACDSigFloat));	
				
				dates.add(datetmp);
				count++;
				
				
				
				
			}

			LineDataSet setMACD = new LineDataSet(MACD,"");
			LineDataSet setMACDSig = new LineDataSet(MACDSig,"");
			
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			
			//set MACD
			setMACD.setColor(Color.parseColor("#00F000"));
			setMACD.setDrawCircles(false);
			setMACD.setDrawValues(false); // removes the number that was printing above each circle.
			setMACD.setLineWidth(1.5f); // set the width of the line
			
			
			//set MACDSig
			setMACDSig.setColor(Color.parseColor("#888888"));
			setMACDSig.setDrawCircles(false);
			setMACDSig.setDrawValues(false);

			
			//set X Labels
			ValueFormatter formatter = new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					String xLabel = ""; 
					try{
						xLabel = dates.get((int) value);
					} catch(Exception e) {  }
			        
			        return xLabel;
			    }
			};
			
			XAxis xAxis = chart.getXAxis();
			xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
			xAxis.setValueFormatter(formatter);
			xAxis.setTextColor(Color.WHITE);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setLabelRotationAngle(-45);
			xAxis.setLabelCount(10, true);
			
			chart.getAxisLeft().setTextColor(Color.WHITE);
			chart.getAxisRight().setTextColor(Color.WHITE);
			
	
			dataSets.add(setMACD);
			dataSets.add(setMACDSig);
			
			
			LineData data = new LineData(dataSets);
			chart.setData(data);
			chart.invalidate(); // refresh
			
			
		} else {
			chart.clear();
			chart.invalidate();
		}
			
		
		try {
			TextView textViewWait = (TextView) rootView.findViewById(R.id.wait);
			textViewWait.setVisibility(View.GONE);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			activity.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Draws the MACD histogram as a line of MACD minus signal, coloured by sign, next to a flat
	 * zero line. It selects and thins the quotes in the same way as drawChartMACD.
	 */
	public void drawChartMACDHist() {
		int i = 0;
		List<NotowaniaWalor> notowaniaListTmp = new ArrayList<NotowaniaWalor>();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date maxDate = new Date();
	    try {
	    	maxDate = sdf2.parse(sdf1.format(new Date())+" 23:59:59");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    Date minDate;
		Calendar calendar = Calendar.getInstance();
	    calendar.setTime(maxDate);
	    int dif = Integer.valueOf(okres)*-1;
	    Log.i("notowaniaWaloru","dif aaa"+dif);
	    calendar.add(Calendar.DATE, dif); 
	    minDate = calendar.getTime();
	    
	    Date maxAvailableDate = getMaxData(notowaniaList);
	    
	    if(minDate.after(maxAvailableDate)) minDate = maxAvailableDate;
	    
	    Log.i("notowaniaWaloru","1");
	    
		ComparatorNotowaniaWalor comparator = new ComparatorNotowaniaWalor();
		
		Collections.sort(notowaniaListWeek, comparator);
		Collections.sort(notowaniaList, comparator);
		
		
		Log.i("notowaniaWaloru","1. okres" + okres);
		
		if(Double.valueOf(okres) > 14 || notowaniaListWeek.size() == 0) {
			
			
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaList.size(); i++) {
		    	if(notowaniaList.get(i).getDataTime().after(minDate)) {
	    				    			
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaList.get(i).getData(), 
		    					notowaniaList.get(i).getClose(), 
		    					notowaniaList.get(i).getOpen(), 
		    					notowaniaList.get(i).getHigh(), 
		    					notowaniaList.get(i).getLow(),
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaList.get(i).getRSI(),
		    					notowaniaList.get(i).getMACD(),
		    					notowaniaList.get(i).getMACDSig(),
		    					notowaniaList.get(i).getVol()));
		    		
		    	}
		    }
		} else {
			
			Date refDay = new Date();  
		    for(i=0; i<notowaniaListWeek.size(); i++) {
		    	if(notowaniaListWeek.get(i).getDataTime().after(minDate)) {
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaListWeek.get(i).getData().substring(5,16), 
		    					notowaniaListWeek.get(i).getClose(), 
		    					notowaniaListWeek.get(i).getOpen(), 
		    					notowaniaListWeek.get(i).getHigh(), 
		    					notowaniaListWeek.get(i).getLow(),
		    					notowaniaListWeek.get(i).getSMA30(),
		    					notowaniaListWeek.get(i).getSMA200(),
		    					notowaniaListWeek.get(i).getEMA30(),
		    					notowaniaListWeek.get(i).getEMA200(),
		    					notowaniaListWeek.get(i).getSAR(),
		    					notowaniaListWeek.get(i).getRSI(),
		    					notowaniaListWeek.get(i).getMACD(),
		    					notowaniaListWeek.get(i).getMACDSig(),
		    					notowaniaListWeek.get(i).getVol()));
		    	}
		    }	
		}
		
		Log.i("notowaniaWaloru","2. okres" + okres);
		
		
		Collections.sort(notowaniaListTmp, comparator);
		
		
		
    	TextView textChartWartosc = (TextView) rootView.findViewById(R.id.chartLabelWartosc);

    	
		LineChart chart = (LineChart) rootView.findViewById(R.id.chartWykresMACDHist);
		
		
		chart.setVisibility(View.VISIBLE);
		
		Legend l = chart.getLegend();
		l.setEnabled(false);
		Description desc = chart.getDescription();
		desc.setEnabled(false);
		chart.setNoDataText("Brak danych dla wykresu");
		
		final ArrayList<String> dates = new ArrayList<String>();
		
		  
		
		List<Entry> MACDHist = new ArrayList<>();
		List<Entry> MACDHistAvg = new ArrayList<>();
		
		ArrayList<Integer> pointColors = new ArrayList<>();
		
		Log.i("notowaniaWaloru","3. okres" + okres);
		
		if(notowaniaListTmp.size()>0) {
			int graphSize = notowaniaListTmp.size();
			int skipGraphPoints = (int) Math.ceil(graphSize/500d);
			int count = 0;
			
			for (i=0; i<notowaniaListTmp.size(); i=i+skipGraphPoints) {
				
				String datetmp = notowaniaListTmp.get(i).getData();
				float MACDFloat = Float.parseFloat(notowaniaListTmp.get(i).getMACD());
				float MACDSigFloat = Float.parseFloat(notowaniaListTmp.get(i).getMACDSig());
				// For example, MACD 0.8 with signal 1.0 gives -0.2, which is stored with the red
				// colour. A difference of exactly 0 counts as green.
				float MACDHistFloat = MACDFloat-MACDSigFloat;
				
				MACDHist.add(new Entry(count, MACDHistFloat));
				// A constant 0 at every x draws a zero line across the full width of the
				// histogram.
				MACDHistAvg.add(new Entry(count, 0));	
				
				if(MACDHistFloat>=0) {
					pointColors.add(Color.rgb(0, 200, 0));
				} else {
					pointColors.add(Color.rgb(200, 0, 0));
				}
				
				
				dates.add(datetmp);
				count++;
				
				
				
				
			}

			LineDataSet setMACDHist = new LineDataSet(MACDHist,"");
			LineDataSet setMACDHistAvg = new LineDataSet(MACDHistAvg,"");
			
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			
			//set MACDHist
			setMACDHist.setColor(Color.parseColor("#00F080"));
			setMACDHist.setDrawCircles(false);
			setMACDHist.setDrawValues(false); // removes the number that was printing above each circle.
			setMACDHist.setLineWidth(1.5f); // set the width of the line
			
			
			//set MACDHistAvg
			setMACDHistAvg.setColor(Color.parseColor("#dcd531"));
			setMACDHistAvg.setDrawCircles(false);
			setMACDHistAvg.setDrawValues(false);

			
			// Replaces the single colour set above with one colour per entry, in entry order, so
			// the line segments show the sign of the histogram at each point.
			setMACDHist.setColors(pointColors);
			
			//set X Labels
			ValueFormatter formatter = new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					String xLabel = ""; 
					try{
						xLabel = dates.get((int) value);
					} catch(Exception e) {  }
			        
			        return xLabel;
			    }
			};
			
			XAxis xAxis = chart.getXAxis();
			xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
			xAxis.setValueFormatter(formatter);
			xAxis.setTextColor(Color.WHITE);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setLabelRotationAngle(-45);
			xAxis.setLabelCount(10, true);
			
			chart.getAxisLeft().setTextColor(Color.WHITE);
			chart.getAxisRight().setTextColor(Color.WHITE);
			
	
			dataSets.add(setMACDHist);
			dataSets.add(setMACDHistAvg);
			
			
			LineData data = new LineData(dataSets);
			chart.setData(data);
			chart.invalidate(); // refresh
			
			
		} else {
			chart.clear();
			chart.invalidate();
		}
			
		
		try {
			TextView textViewWait = (TextView) rootView.findViewById(R.id.wait);
			textViewWait.setVisibility(View.GONE);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			activity.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Draws the price line with optional SMA, EMA and SAR series and markers for the user's
	 * operations. Unlike the other line charts, it visits every quote in the window, so operations
	 * that fall between two thinned-out points still add to the next plotted point.
	 */
	public void drawChart() {
		
		Log.i("drawChart Start","");
		int i = 0;
		List<NotowaniaWalor> notowaniaListTmp = new ArrayList<NotowaniaWalor>();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date maxDate = new Date();
	    try {
	    	maxDate = sdf2.parse(sdf1.format(new Date())+" 23:59:59");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    Date minDate;
		Calendar calendar = Calendar.getInstance();
	    calendar.setTime(maxDate);
	    int dif = Integer.valueOf(okres)*-1;
	    Log.i("notowaniaWaloru","dif aaa"+dif);
	    calendar.add(Calendar.DATE, dif); 
	    
	    minDate = calendar.getTime();
	    
	    Date maxAvailableDate = getMaxData(notowaniaList);
	    
	    if(minDate.after(maxAvailableDate)) minDate = maxAvailableDate;

	    
	    Log.i("notowaniaWaloru","minDate " + minDate.toString());
	    
		ComparatorNotowaniaWalor comparator = new ComparatorNotowaniaWalor();
		
		Collections.sort(notowaniaListWeek, comparator);
		Collections.sort(notowaniaList, comparator);
		
		// Records which source list was used, because operations are matched against two quote
		// dates for the second list and against one date for the full list.
		boolean useWeek;
		if(Double.valueOf(okres) > 14 || notowaniaListWeek.size() == 0) {
			
			
			useWeek = false;
			Date refDay = new Date();  
		    for(i=0; i<notowaniaList.size(); i++) {
		    	if(notowaniaList.get(i).getDataTime().after(minDate)) {

		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaList.get(i).getData(), 
		    					notowaniaList.get(i).getClose(), 
		    					notowaniaList.get(i).getOpen(), 
		    					notowaniaList.get(i).getHigh(), 
		    					notowaniaList.get(i).getLow(),
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaList.get(i).getRSI(),
		    					notowaniaList.get(i).getMACD(),
		    					notowaniaList.get(i).getMACDSig(),
		    					notowaniaList.get(i).getVol()));
		    		
		    	}
		    }
		} else {
			
			useWeek = true;
			Date refDay = new Date();  
			Log.i("notowaniaListWeek",""+notowaniaListWeek.size());
		    for(i=0; i<notowaniaListWeek.size(); i++) {
		    	if(notowaniaListWeek.get(i).getDataTime().after(minDate)) {
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaListWeek.get(i).getData().substring(0,16),
		    					notowaniaListWeek.get(i).getClose(), 
		    					notowaniaListWeek.get(i).getOpen(), 
		    					notowaniaListWeek.get(i).getHigh(), 
		    					notowaniaListWeek.get(i).getLow(),
		    					notowaniaListWeek.get(i).getSMA30(),
		    					notowaniaListWeek.get(i).getSMA200(),
		    					notowaniaListWeek.get(i).getEMA30(),
		    					notowaniaListWeek.get(i).getEMA200(),
		    					notowaniaListWeek.get(i).getSAR(),
		    					notowaniaListWeek.get(i).getRSI(),
		    					notowaniaListWeek.get(i).getMACD(),
		    					notowaniaListWeek.get(i).getMACDSig(),
		    					notowaniaListWeek.get(i).getVol()));
		    	}
		    }	
		}
		
		Log.i("notowaniaWaloru","2. okres" + okres);
		
		

		   

		Collections.sort(notowaniaListTmp, comparator);
		
    	TextView textChartWartosc = (TextView) rootView.findViewById(R.id.chartLabelWartosc);
    	
    	// For example, with SMA30 and SAR enabled the label reads "Cena, SMA30, PSAR". The label
    	// is built even when okres is 14 or less, though those series are then left out of the
    	// chart.
    	String string_wykres = "Cena";
    	
    	if(activity.showSMA30) string_wykres += ", SMA30";
    	if(activity.showSMA200) string_wykres += ", SMA200";
    	if(activity.showEMA30) string_wykres += ", EMA30";
    	if(activity.showEMA200) string_wykres += ", EMA200";
    	if(activity.showSAR) string_wykres += ", PSAR"; 
    	
    	textChartWartosc.setText(string_wykres);
    	

		LineChart chart = (LineChart) rootView.findViewById(R.id.chartWykres);
		chart.setVisibility(View.VISIBLE);
		// The line chart and the candle chart share the same space. Each price-drawing method
		// shows its own chart and hides the other one.
		CandleStickChart chartOHLC = (CandleStickChart) rootView.findViewById(R.id.chartWykresOHLC);
		chartOHLC.setVisibility(View.GONE);
		
		
		Legend l = chart.getLegend();
		l.setEnabled(false);
		Description desc = chart.getDescription();
		desc.setEnabled(false);
		chart.setNoDataText("Brak danych dla wykresu");
		
		final ArrayList<String> dates = new ArrayList<String>();
		
		
		
		List<Entry> closes = new ArrayList<>();
		List<Entry> SMA30s = new ArrayList<>();
		List<Entry> SMA200s = new ArrayList<>();
		List<Entry> EMA30s = new ArrayList<>();
		List<Entry> EMA200s = new ArrayList<>();
		List<Entry> SARs = new ArrayList<>();
		List<Entry> BuyOperacje = new ArrayList<>();
		List<Entry> SellOperacje = new ArrayList<>();
		List<Entry> DividendOperacja = new ArrayList<>();
		
		if(notowaniaListTmp.size()>0) {
			int graphSize = notowaniaListTmp.size();
			int skipGraphPoints = (int) Math.ceil(graphSize/500d);
			int count = 0;
			
			// Running sums and counts of buy, sell and dividend prices since the last plotted
			// point. They are reset to zero each time a point is plotted.
			int iterBuy = 0;
			int iterSell = 0;
			int iterDividend = 0;
			float cenaBuy = 0;
			float cenaSell = 0;
			float cenaDividend = 0;
			String dateTmp = "";
			
			for (i=0; i<notowaniaListTmp.size(); i++) {
				String datetmp = notowaniaListTmp.get(i).getData();
				
				// The first ten characters of the quote date are matched against the first ten of
				// each operation date, so only same-day operations go on to the type checks.
				String operacjaDate = notowaniaListTmp.get(i).getData().substring(0, 10); 
		    	
				String dateActual = notowaniaListTmp.get(i).getData();
				// The previous quote's date string, or empty for the first quote. It is passed
				// with the current date to Operacja.isDateType in the week branch.
				String dateBefore = dateTmp;
				
				
				// operations are summed up until the next plotted point, then averaged
				if(useWeek) {
					// Each operation is tested once for each of the three type labels, and every
					// match adds its parsed price to that type's sum. A price that does not parse
					// throws and stops the drawing.
					for (Operacja operacja : operacjeList) {
						if(operacja.getData().substring(0, 10).equals(operacjaDate)) {
							boolean result = false;
							result = operacja.isDateType(dateActual, dateBefore, "Kupno");
							if(result==true){
								cenaBuy = cenaBuy + Float.parseFloat(operacja.getCena());
								iterBuy++;
							}
							result = operacja.isDateType(dateActual, dateBefore, "Sprzedaż");
							if(result==true){
								cenaSell = cenaSell + Float.parseFloat(operacja.getCena());
								iterSell++;
							}
							result = operacja.isDateType(dateActual, dateBefore, "Dywidenda");
							if(result==true){
								cenaDividend = cenaDividend + Float.parseFloat(operacja.getCena());
								iterDividend++;
							}
						}
					}
				} else {
					// For the full list, only the current quote date and the type label are
					// passed, through isDateTypeDay.
					for (Operacja operacja : operacjeList) {
						if(operacja.getData().substring(0, 10).equals(operacjaDate)) {
							boolean result = false;
							result = operacja.isDateTypeDay(dateActual, "Kupno");
							if(result==true){
								cenaBuy = cenaBuy + Float.parseFloat(operacja.getCena());
								iterBuy++;
							}
							result = operacja.isDateTypeDay(dateActual, "Sprzedaż");
							if(result==true){
								cenaSell = cenaSell + Float.parseFloat(operacja.getCena());
								iterSell++;
							}
							result = operacja.isDateTypeDay(dateActual, "Dywidenda");
							if(result==true){
								cenaDividend = cenaDividend + Float.parseFloat(operacja.getCena());
								iterDividend++;
							}
						}
					}
				}
				
		    	
				// A point is plotted at the first quote, the last quote and every n-th index. For
				// example, 1200 quotes with n = 3 plot indices 0, 3, …, 1197 and also 1199, giving
				// 401 points.
				if(i==0 || (i==(notowaniaListTmp.size()-1)) || i%skipGraphPoints==0) {
					
					float cenaFloat = Float.parseFloat(notowaniaListTmp.get(i).getClose());
					float SMA30Float = Float.parseFloat(notowaniaListTmp.get(i).getSMA30());
					float SMA200Float = Float.parseFloat(notowaniaListTmp.get(i).getSMA200());
					float EMA30Float = Float.parseFloat(notowaniaListTmp.get(i).getEMA30());
					float EMA200Float = Float.parseFloat(notowaniaListTmp.get(i).getEMA200());
					float SARFloat = Float.parseFloat(notowaniaListTmp.get(i).getSAR());

					closes.add(new Entry(count, cenaFloat));	
					SMA30s.add(new Entry(count, SMA30Float));	
					SMA200s.add(new Entry(count, SMA200Float));	
					EMA30s.add(new Entry(count, EMA30Float));
					EMA200s.add(new Entry(count, EMA200Float));
					SARs.add(new Entry(count, SARFloat));
					
					// Operations collected since the last point appear as one marker at this x
					// with their average price. For example, buys at 10 and 12 give one buy marker
					// at 11.
					if(iterBuy>0) BuyOperacje.add(new Entry(count, cenaBuy/iterBuy));
					if(iterSell>0) SellOperacje.add(new Entry(count, cenaSell/iterSell));
					if(iterDividend>0) DividendOperacja.add(new Entry(count, cenaDividend/iterDividend));
					
					dates.add(datetmp);
					count++;
					
					iterBuy = 0;
					iterSell = 0;
					iterDividend = 0;
					cenaBuy = 0;
					cenaSell = 0;
					cenaDividend = 0;
					
				}
				
				dateTmp = dateActual;
			}

			Log.i("notowaniaListTmp","count: "+ notowaniaListTmp.size());
			Log.i("entries", "count: "+closes.size());
			LineDataSet cenaSet = new LineDataSet(closes,"");
			LineDataSet SMA30Set = new LineDataSet(SMA30s,"");
			LineDataSet SMA200Set = new LineDataSet(SMA200s,"");
			LineDataSet EMA30Set = new LineDataSet(EMA30s,"");
			LineDataSet EMA200Set = new LineDataSet(EMA200s,"");
			LineDataSet SARSet = new LineDataSet(SARs,"");
			LineDataSet BuyOper = new LineDataSet(BuyOperacje,"");
			LineDataSet SellOper = new LineDataSet(SellOperacje,"");
			LineDataSet DividendOper = new LineDataSet(DividendOperacja,"");
			
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			
			//set cena
			cenaSet.setColor(Color.parseColor("#8c63f1"));
			cenaSet.setDrawCircles(false);
			cenaSet.setDrawValues(false); // removes the number that was printing above each circle.
			cenaSet.setLineWidth(1.5f); // set the width of the line
			
			
			//set SMA30
			SMA30Set.setColor(Color.parseColor("#84bbd0"));
			SMA30Set.setDrawCircles(false);
			SMA30Set.setDrawValues(false);
			
			//set SMA200
			SMA200Set.setColor(Color.parseColor("#bfd9e2"));
			SMA200Set.setDrawCircles(false);
			SMA200Set.setDrawValues(false);
			
			//set EMA30
			EMA30Set.setColor(Color.parseColor("#ceb794"));
			EMA30Set.setDrawCircles(false);
			EMA30Set.setDrawValues(false);

			//set EMA200
			EMA200Set.setColor(Color.parseColor("#e0d8cc"));
			EMA200Set.setDrawCircles(false);
			EMA200Set.setDrawValues(false);	
			
			//set SAR
			SARSet.setColor(Color.TRANSPARENT);
			SARSet.setCircleColor(Color.parseColor("#d46f6f"));
			SARSet.setCircleHoleColor(Color.parseColor("#d46f6f"));
			SARSet.setDrawCircles(true); 
            SARSet.setDrawValues(false); 
            SARSet.setCircleRadius(1.5f); 
            SARSet.setLineWidth(0f);
            
            
            //set Operacja Buy
			BuyOper.setColor(Color.TRANSPARENT);
            BuyOper.setDrawCircles(true); 
            BuyOper.setCircleColor(Color.parseColor("#00c000"));
            BuyOper.setCircleHoleColor(Color.parseColor("#00c000"));
            BuyOper.setDrawValues(false); 
            BuyOper.setLineWidth(0.5f); 
            BuyOper.setCircleRadius(2.5f); 
            
          //set Operacja Sell
			SellOper.setColor(Color.TRANSPARENT);
			SellOper.setDrawCircles(true); 
			SellOper.setCircleColor(Color.parseColor("#c00000"));
			SellOper.setCircleHoleColor(Color.parseColor("#c00000"));
			SellOper.setDrawValues(false);
			SellOper.setLineWidth(0.5f); 
			SellOper.setCircleRadius(2.5f); 
			
		  //set Operacja Dividend
			DividendOper.setColor(Color.TRANSPARENT);
			DividendOper.setDrawCircles(true); 
			DividendOper.setCircleColor(Color.parseColor("#ffff00"));
			DividendOper.setCircleHoleColor(Color.parseColor("#ffff00"));
			DividendOper.setDrawValues(false); 
			DividendOper.setLineWidth(0.5f); 
			DividendOper.setCircleRadius(2.5f); 
			
			
			//set X Labels
			ValueFormatter formatter = new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					String xLabel = ""; 
					try{
						xLabel = dates.get((int) value);
					} catch(Exception e) {  }
			        
			        return xLabel;
			    }
			};
			
			XAxis xAxis = chart.getXAxis();
			xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
			xAxis.setValueFormatter(formatter);
			xAxis.setTextColor(Color.WHITE);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setLabelRotationAngle(-45);
			xAxis.setTextSize(8f);
			xAxis.setLabelCount(10, true);
			
			chart.getAxisLeft().setTextColor(Color.WHITE);
			chart.getAxisRight().setTextColor(Color.WHITE);
			
	
			dataSets.add(cenaSet);
			// Indicator series are added only for periods over 14 days, and only when enabled,
			// even though their points were collected above.
			if(Double.valueOf(okres)>14) {
				if(activity.showSMA30) dataSets.add(SMA30Set);
				if(activity.showSMA200) dataSets.add(SMA200Set);
				if(activity.showEMA30) dataSets.add(EMA30Set);
				if(activity.showEMA200) dataSets.add(EMA200Set);
				if(activity.showSAR) dataSets.add(SARSet);
			} 
			
			// Marker sets without points are left out. The price line is always the first data
			// set.
			if(BuyOperacje.size()>0) dataSets.add(BuyOper);
			if(SellOperacje.size()>0) dataSets.add(SellOper);
			if(DividendOperacja.size()>0) dataSets.add(DividendOper);
			
			LineData data = new LineData(dataSets);
			chart.setData(data);
			chart.invalidate(); // refresh
			
			
		} else {
			chart.clear();
			chart.invalidate();
		}
			
		
		try {
			TextView textViewWait = (TextView) rootView.findViewById(R.id.wait);
			textViewWait.setVisibility(View.GONE);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			activity.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	
	/**
	 * Draws candles from the full quote list only; the second list is never used here. Depending
	 * on okres, it groups the quotes into daily, weekly or monthly candles, with plain prices for
	 * typ "2" and Heikin-Ashi prices otherwise.
	 */
	public void drawChartSwiecowy() {
		int i = 0;
		List<NotowaniaWalor> notowaniaListTmp = new ArrayList<NotowaniaWalor>();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date maxDate = new Date();
	    try {
	    	maxDate = sdf2.parse(sdf1.format(new Date())+" 23:59:59");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    Date minDate;
		Calendar calendar = Calendar.getInstance();
	    calendar.setTime(maxDate);
	    int dif = Integer.valueOf(okres)*-1;
	    calendar.add(Calendar.DATE, dif); 
	    minDate = calendar.getTime();
	    
	    Date maxAvailableDate = getMaxData(notowaniaList);
	    
	    if(minDate.after(maxAvailableDate)) minDate = maxAvailableDate;
	    
	    Log.i("notowaniaWaloru","1");
	    
		ComparatorNotowaniaWalor comparator = new ComparatorNotowaniaWalor();
		
		Collections.sort(notowaniaListWeek, comparator);
		Collections.sort(notowaniaList, comparator);
		
		
		// typ "2" copies the quotes as they are. Any other value, in practice "3", builds
		// Heikin-Ashi values, each of which depends on the one before it.
		if(typ.equals("2")) {
			Date refDay = new Date();  
		    for(i=0; i<notowaniaList.size(); i++) {
		    	if(notowaniaList.get(i).getDataTime().after(minDate)) {
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaList.get(i).getData(), 
		    					notowaniaList.get(i).getClose(), 
		    					notowaniaList.get(i).getOpen(),
		    					notowaniaList.get(i).getHigh(), 
		    					notowaniaList.get(i).getLow(), 
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaList.get(i).getRSI(),
		    					notowaniaList.get(i).getMACD(),
		    					notowaniaList.get(i).getMACDSig(),
		    					notowaniaList.get(i).getVol()));
		    	}
		    }	
		} else {
			
			// Heikin-Ashi candles
			float last_open = 0;
			float last_close = 0;
			
			Date refDay = new Date();  
			boolean firstNotowanie = true;
		    for(i=0; i<notowaniaList.size(); i++) {
		    	if(notowaniaList.get(i).getDataTime().after(minDate)) {

		    			// The Heikin-Ashi close is the average of the four prices. For example,
		    			// open 10, high 14, low 8 and close 12 give 11.
		    			float cenaFloat = (Float.parseFloat(notowaniaList.get(i).getClose())
		    					+ Float.parseFloat(notowaniaList.get(i).getOpen())
		    					+ Float.parseFloat(notowaniaList.get(i).getHigh())
		    					+ Float.parseFloat(notowaniaList.get(i).getLow()))/4;
		    			float openFloat = Float.parseFloat(notowaniaList.get(i).getOpen());
		    			// The first kept quote keeps its own open. Later quotes open at the
		    			// midpoint of the previous Heikin-Ashi candle's open and close, so a
		    			// previous 9/10 gives 9.5.
		    			if(firstNotowanie) {
		    				firstNotowanie = false;
		    			} else {
		    				openFloat = (last_open+last_close)/2;
		    			}
		    			float highFloat = Float.parseFloat(notowaniaList.get(i).getHigh());
		    			// The high is raised to at least the larger of the Heikin-Ashi open and
		    			// close. The negated test also replaces a NaN. For example, high 14 with
		    			// open 9.5 and close 11 stays 14.
		    			if(!(highFloat>openFloat)) highFloat = openFloat;
		    			if(!(highFloat>cenaFloat)) highFloat = cenaFloat;
		    			float lowFloat = Float.parseFloat(notowaniaList.get(i).getLow());
		    			// Mirrors the high: the low is lowered to at most the smaller of the
		    			// Heikin-Ashi open and close.
		    			if(!(lowFloat<openFloat)) lowFloat = openFloat;
		    			if(!(lowFloat<cenaFloat)) lowFloat = cenaFloat;

		    			
		    			notowaniaListTmp.add(new NotowaniaWalor(
		    					notowaniaList.get(i).getData(), 
		    					String.valueOf(cenaFloat), 
		    					String.valueOf(openFloat), 
		    					String.valueOf(highFloat),
		    					String.valueOf(lowFloat), 
		    					notowaniaList.get(i).getSMA30(),
		    					notowaniaList.get(i).getSMA200(),
		    					notowaniaList.get(i).getEMA30(),
		    					notowaniaList.get(i).getEMA200(),
		    					notowaniaList.get(i).getSAR(),
		    					notowaniaList.get(i).getRSI(),
		    					notowaniaList.get(i).getMACD(),
		    					notowaniaList.get(i).getMACDSig(),
		    					notowaniaList.get(i).getVol()));
		    			
		    			// These hold the Heikin-Ashi open and close computed above.
		    			last_open = openFloat;
		    			last_close = cenaFloat;
		    	}
		    }
		}
		
		
		

		   

		Collections.sort(notowaniaListTmp, comparator);
		
    	TextView textChartWartosc = (TextView) rootView.findViewById(R.id.chartLabelWartosc);
    	

    	textChartWartosc.setText("Kurs");
    	

		LineChart chart = (LineChart) rootView.findViewById(R.id.chartWykres);
		chart.setVisibility(View.GONE);
		CandleStickChart chartOHLC = (CandleStickChart) rootView.findViewById(R.id.chartWykresOHLC);
		chartOHLC.setVisibility(View.VISIBLE);
		
		
		Legend l = chartOHLC.getLegend();
		l.setEnabled(false);
		Description desc = chartOHLC.getDescription();
		desc.setEnabled(false);
		chartOHLC.setNoDataText("Brak danych dla wykresu");
		
		final ArrayList<String> dates = new ArrayList<String>();
		
		List<CandleEntry> closes = new ArrayList<>();
		
		
		
		
		
		
		if(notowaniaListTmp.size()>0) {
			int graphSize = notowaniaListTmp.size();
			int skipGraphPoints = (int) Math.ceil(graphSize/50d);
			if(skipGraphPoints ==0) skipGraphPoints =1;
			int realCount = 0;
			
			Calendar cal = Calendar.getInstance();
			
			// Open, low and high of the candle being built. open and the label date come from the
			// first quote of a group, and min and max widen with each further quote.
			float open = 0;
			float min = 0;
			float max = 0;
			
			String lastDate = "";
			int lastWeek = 0;
			String lastMonth = "-1";
			
			boolean firstEntry = true;
			
			
			float cenaFloat;
			
			// quotes are grouped into monthly (over 800 days), weekly (over 100 days) or daily candles
			for (i=0; i<notowaniaListTmp.size(); i++) {
				int mod = i%skipGraphPoints;
				
				String monthTmp = notowaniaListTmp.get(i).getData().substring(5, 7);
				
				
				
				// WEEK_OF_YEAR follows the default Calendar's locale rules for the first day of
				// the week, so the weekly grouping boundaries can move with the device locale.
				cal.setTime(notowaniaListTmp.get(i).getDataTime());
				int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);		
				
				
				
				
				// Starts a new candle from this quote's own open, high and low. For daily candles,
				// every quote starts and ends its own candle.
				if(firstEntry) {
					cenaFloat = Float.parseFloat(notowaniaListTmp.get(i).getClose());
					open = Float.parseFloat(notowaniaListTmp.get(i).getOpen());
					max = Float.parseFloat(notowaniaListTmp.get(i).getHigh());
					min = Float.parseFloat(notowaniaListTmp.get(i).getLow());
					
					firstEntry = false;
					lastDate = notowaniaListTmp.get(i).getData();
				}
				
				// A candle is emitted on each quote when okres is at most 100, on the last quote
				// of a month when okres is over 800, and on the last quote of a week otherwise,
				// judged by the next quote. The last quote always closes a candle. The emitted
				// candle closes at that quote's close and is labelled with lastDate, the date of
				// the quote that opened it.
				boolean lastQuote = i == notowaniaListTmp.size()-1;
				String monthNext = lastQuote ? monthTmp : notowaniaListTmp.get(i+1).getData().substring(5, 7);
				// Moves cal to the next quote to read its week number. On the last quote cal stays
				// on the current quote, but lastQuote already ends the candle.
				if(!lastQuote) cal.setTime(notowaniaListTmp.get(i+1).getDataTime());
				int weekNext = cal.get(Calendar.WEEK_OF_YEAR);
				// && binds tighter than ||, so there are four separate cases. For example, okres
				// "3653" gives monthly candles, "1095" weekly, and "90" daily. Months are compared
				// only by their MM digits.
				if(lastQuote || Integer.valueOf(okres) > 800 && !monthNext.equals(monthTmp) || Integer.valueOf(okres) > 100 && Integer.valueOf(okres) <= 800 && weekNext != weekOfYear || Integer.valueOf(okres) <= 100) {
					
					
					firstEntry=true;
					
					// The closing quote also widens the range. For example, lows of 9, 8 and 10
					// within a week give a candle low of 8.
					if(!(min<Float.parseFloat(notowaniaListTmp.get(i).getLow()))) min = Float.parseFloat(notowaniaListTmp.get(i).getLow());
					if(!(max>Float.parseFloat(notowaniaListTmp.get(i).getHigh()))) max = Float.parseFloat(notowaniaListTmp.get(i).getHigh());
					
					float cenaFloatAvg = Float.parseFloat(notowaniaListTmp.get(i).getClose());
					
					

					// CandleEntry takes the high, low, open and close in that order. The close
					// comes from the last quote in the group, so a week that opens at 10 and ends
					// at 12 draws a rising candle from 10 to 12.
					closes.add(new CandleEntry(realCount, max, min, open, cenaFloatAvg));	
					realCount++;
					
					
					

					// The x label is the date of the quote that opened the group, not the date of
					// the one that closed it.
					String datetmp = lastDate;
					
					dates.add(datetmp);
					
					lastMonth = monthTmp;
					lastWeek = weekOfYear;
				} else {
					if(!(min<Float.parseFloat(notowaniaListTmp.get(i).getLow()))) min = Float.parseFloat(notowaniaListTmp.get(i).getLow());
					if(!(max>Float.parseFloat(notowaniaListTmp.get(i).getHigh()))) max = Float.parseFloat(notowaniaListTmp.get(i).getHigh());
					cenaFloat = Float.parseFloat(notowaniaListTmp.get(i).getClose());
					
					firstEntry=false;
					
				}				
			}

			CandleDataSet cenaSet = new CandleDataSet(closes,"");

			cenaSet.setDrawIcons(false);
			cenaSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			
			//set cena
			if(typ.equals("2")) {
				cenaSet.setShadowColor(Color.GRAY);
				cenaSet.setShadowWidth(0.7f);
				cenaSet.setDecreasingColor(Color.DKGRAY);
				cenaSet.setDecreasingPaintStyle(Paint.Style.FILL);
				cenaSet.setIncreasingColor(Color.WHITE);
				cenaSet.setIncreasingPaintStyle(Paint.Style.FILL);
				cenaSet.setNeutralColor(Color.WHITE);
			} else {
				cenaSet.setShadowColor(Color.DKGRAY);
				cenaSet.setShadowWidth(0.7f);
				cenaSet.setDecreasingColor(Color.RED);
				cenaSet.setDecreasingPaintStyle(Paint.Style.FILL);
				cenaSet.setIncreasingColor(Color.GREEN);
				cenaSet.setIncreasingPaintStyle(Paint.Style.FILL);
				cenaSet.setNeutralColor(Color.WHITE);
			}
	
			cenaSet.setDrawValues(false); // removes the number that was printing above each circle.
			
			
			
			
			//set X Labels
			ValueFormatter formatter = new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					String xLabel = ""; 
					try{
						xLabel = dates.get((int) value);
					} catch(Exception e) {  }
			        
			        return xLabel;
			    }
			};
			
			XAxis xAxis = chartOHLC.getXAxis();
			xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
			xAxis.setValueFormatter(formatter);
			xAxis.setTextColor(Color.WHITE);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setLabelRotationAngle(-45);
			xAxis.setLabelCount(10, true);

			
			chartOHLC.getAxisLeft().setTextColor(Color.WHITE);
			chartOHLC.getAxisRight().setTextColor(Color.WHITE);
			
	
			// Only one data set is drawn, so an empty candle list cannot happen here; that case is
			// handled by the size check above.
			CandleData data = new CandleData(cenaSet);
			chartOHLC.setData(data);
			chartOHLC.invalidate(); // refresh
			
			
		} else {
			chartOHLC.clear();
			chartOHLC.invalidate();
		}
			
		
		try {
			TextView textViewWait = (TextView) rootView.findViewById(R.id.wait);
			textViewWait.setVisibility(View.GONE);
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			activity.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	/**
	 * Returns a second before the latest quote time, so quotes of the latest day stay after it. An
	 * empty list returns now.
	 */
	private Date getMaxData(List<NotowaniaWalor> notowaniaListTmp2) {
		Date maxData = null;
		for(int i = 0; i<notowaniaListTmp2.size(); i++){
			Date temp = notowaniaListTmp2.get(i).getDataTime();
			// The first quote always sets maxData, and each later quote replaces it only if
			// strictly later, so the result does not depend on the list order.
			if(maxData==null || temp.after(maxData)) maxData = temp;
		}
		
		// For example, a latest quote at 17:00:00 gives 16:59:59. A minDate moved back to this
		// value still passes that quote through the strict after() filter.
		return maxData == null ? new Date() : new Date(maxData.getTime() - 1000);
	}
	
	/**
	 * Undoes the optimistic flip made by the observe button and restores the matching tint. It is
	 * called when ChangeObserve does not confirm the change. Applied twice in a row, it returns to
	 * the original state.
	 */
	private void revertObserve() {
		if(observe.equals("1")) observe = "0";
			else observe = "1";
		FloatingActionButton fabObserve = (FloatingActionButton) rootView.findViewById(R.id.observe);
		fabObserve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(observe.equals("1") ? "#87ceeb" : "#808080")));
	}
	

}
