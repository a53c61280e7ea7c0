/*
 * Fragment with a form for adding or modifying a price alert on one instrument, filled from its
 * arguments bundle and the hosting Start activity's list of alert types. In add mode the value
 * field starts with the closing price and the date with today; focusing the date opens
 * DataPickerFragment. Picking an alert type switches the value between a PLN amount and a
 * percentage. The button starts CheckAlert, which sends the form to the add or modify endpoint as
 * an encoded GET query and shows the JSON status reply through activity.dialogInfo. The static
 * EditText and Spinner fields are shared with the static DataPickerFragment and the background
 * task.
 */
package pl.fenrator.myfundpl20;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WalorAlert extends Fragment implements View.OnClickListener {
	private Start activity;
	private Bundle bundle;
	private Boolean modyfikuj, start;
	private String ticker = "";
	/**
	 * Static so the static DataPickerFragment can write into dataEdit; each onCreateView
	 * overwrites them with the newest fragment's views.
	 */
	private static EditText cenaEdit;
	private static EditText opisEdit;
	private static EditText dataEdit;
	private static Spinner spinnerAlerty;
	private List<String> listAlertTyp = new ArrayList<String>();
	private View v;
	private DatePicker dpResult;
	/**
	 * Today's date in add mode, with month already 1-based (Calendar.MONTH + 1).
	 */
	private int year;
	private int month;
	private int day;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.walor_alert, container, false);
		activity = (Start) getActivity();
		
		// Every value below is read from this bundle, and the spinner listener later writes the
		// closing price back into it.
		bundle = this.getArguments();
		// The spinner calls onItemSelected once after its adapter and selection are set; this flag
		// makes the listener skip that first call so the pre-filled values survive.
		start = true;
		listAlertTyp = activity.listAlertTyp;

		TextView walorNazwa = (TextView) v.findViewById(R.id.walorNazwa);
		TextView nazwaText = (TextView) v.findViewById(R.id.walorNazwaText);
        walorNazwa.setText(bundle.getString(activity.CUR_PAGE_TICKER_NAZWA));
        ticker = bundle.getString(activity.CUR_PAGE_TICKER);
 
	    Button btnAlert = (Button) v.findViewById(R.id.btnAlert);
	    btnAlert.setOnClickListener(this);
	    
	    modyfikuj = bundle.getBoolean(activity.CUR_PAGE_ALERT_MODYFIKUJ);

	    cenaEdit = (EditText) v.findViewById(R.id.walorAlertCena);
	    opisEdit = (EditText) v.findViewById(R.id.alertOpis);
	    dataEdit = (EditText) v.findViewById(R.id.walorAlertData);
	    
	    if (!modyfikuj) {
	    	btnAlert.setText("Dodaj alert");
			nazwaText.setText("Dodaj alert dla waloru");
			String closing = bundle.getString(activity.CUR_PAGE_TICKER_CLOSE);
			cenaEdit.setText(closing);

			final Calendar c = Calendar.getInstance();
            year  = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH)+1;
            day   = c.get(Calendar.DAY_OF_MONTH);
			// Zero-pads month and day, so month 3 and day 5 give "YYYY-03-05" after the year.
			dataEdit.setText(year+"-"+(month<10 ? "0" : "")+month+"-"+(day<10 ? "0" : "")+day);
			
			// Registered only in add mode, so when modifying, the date can be edited only as plain
			// text.
			dataEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {

	                if (hasFocus) {
	                  DialogFragment newFragment = new DataPickerFragment();
	                  newFragment.show(activity.getSupportFragmentManager(), "datePicker");
	                }
	            }
				
	        });
		}
	    else {
	    	nazwaText.setText("Modyfikuj alert dla waloru");
	    	cenaEdit.setText(bundle.getString(activity.CUR_PAGE_ALERT_VALUE));
	    	dataEdit.setText(bundle.getString(activity.CUR_PAGE_ALERT_DATE_START));
	        opisEdit.setText(bundle.getString(activity.CUR_PAGE_ALERT_OPIS));		

			TextView cenaTitle = (TextView) v.findViewById(R.id.walorKupCenaText);
			// The original alert type chooses the unit label: the two TP and SL types are amounts
			// in PLN, every other type is a percentage.
			if (bundle.getString(activity.CUR_PAGE_ALERT_TYP_ORG).equals("[TP] Cena wzro\u015bnie powy\u017cej kwoty") || 
					bundle.getString(activity.CUR_PAGE_ALERT_TYP_ORG).equals("[SL] Cena spadnie poni\u017cej kwoty"))
				cenaTitle.setText("Warto\u015b\u0107 [PLN]");
	        else
	        	cenaTitle.setText("Warto\u015b\u0107 [%]");

	        btnAlert.setText("Modyfikuj");
		}
	    
	    spinnerAlerty = (Spinner) v.findViewById(R.id.alertySpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinneralerty, listAlertTyp);
		spinnerAlerty.setAdapter(adapter);
        spinnerAlerty.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        // Preselects the entry equal to the original type; if none matches, nr stays 0 (first
        // entry), and if several match, the last one wins.
        if (modyfikuj) {
        	int nr = 0;
        	
        	for (int i=0; i<listAlertTyp.size(); i++) {
        		if (bundle.getString(activity.CUR_PAGE_ALERT_TYP_ORG).equals(listAlertTyp.get(i)))
        			nr = i;
        	}
        	spinnerAlerty.setSelection(nr);
        }
        
		activity.invalidateOptionsMenu();
        // Registers this fragment in the activity's fragList.
        activity.fragList.add(this);
		
	    return v;
	}
	
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			// Each call after the skipped first one switches the unit label to match the chosen
			// type.
			if (!start) {
				String item = parent.getItemAtPosition(pos).toString();
				TextView cenaTitle = (TextView) v.findViewById(R.id.walorKupCenaText);
				// Going to a percentage type stores the current text in the bundle under the
				// closing-price key and clears the field; going back to TP or SL restores it. For
				// example, 12.50 entered, then a % type, leaves the field empty, and choosing TP
				// again shows 12.50.
				if (item.equals("[TP] Cena wzro\u015bnie powy\u017cej kwoty") || item.equals("[SL] Cena spadnie poni\u017cej kwoty")) {
					cenaTitle.setText("Warto\u015b\u0107 [PLN]");
					cenaEdit.setText(bundle.getString(activity.CUR_PAGE_TICKER_CLOSE));
				}
				else {
					cenaTitle.setText("Warto\u015b\u0107 [%]");					
					bundle.putString(activity.CUR_PAGE_TICKER_CLOSE, cenaEdit.getText().toString());
					cenaEdit.setText("");				
				}	
			}
			else
				start = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// nie zrobi\u0107
		}
		
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {

		case R.id.btnAlert:
			// The progress indicator turned on here is turned off in CheckAlert.onPostExecute; the
			// keyboard is hidden before the request starts.
			activity.setProgressBarIndeterminateVisibility(true);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);					
			new CheckAlert().execute("");
		
		}	
	}
	
    /**
     * Always opens on today's date, not on the date already in dataEdit, and writes the picked
     * date into the static dataEdit.
     */
    public static class DataPickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
        	final Calendar c = Calendar.getInstance();
            int year  = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day   = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are 0-based, so month + 1 is shown: month 0 and day 7 give
            // "YYYY-01-07".
            dataEdit.setText(year+"-"+((month+1<10) ? "0" : "")+(month+1)+"-"+((day<10) ? "0" : "")+day);
        }
    }
	
    	
	/**
	 * Runs the request off the main thread and returns either the response body or a string
	 * starting with an error marker that onPostExecute checks.
	 */
	private class CheckAlert extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

		@Override
		protected String doInBackground(String... uri) {
			StringBuilder builder = new StringBuilder();

			HttpClient client = new DefaultHttpClient();
	        // The session id comes from the app's private preferences; if none is stored, an empty
	        // SesId is sent.
	        SharedPreferences prefs = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
	        String SES_ID = prefs.getString("SES_ID", "");
	        
			String data = dataEdit.getText().toString();
			String cena = cenaEdit.getText().toString();
			String opis = opisEdit.getText().toString();
			String alertID = bundle.getString(activity.CUR_PAGE_ALERT_ID);
			String alertType = spinnerAlerty.getSelectedItem().toString();
			String ticker = WalorAlert.this.ticker;
			
			// Every value is concatenated into the query string, so each one is URL-encoded first.
			// The ticker is copied to a local and only the copy is encoded.
			try { ticker = URLEncoder.encode(ticker, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
			try { alertType = URLEncoder.encode(alertType, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
			try { data = URLEncoder.encode(data, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
			try { cena = URLEncoder.encode(cena, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
			try { opis = URLEncoder.encode(opis, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

			String dodajLink = "https://portfolio.example/mobileAppDodajAlert_v11.php?";
			String modyfikujLink = "https://portfolio.example/mobileAppModyfikujAlert_v11.php?";
			String wywolaj = "";
			
			// Only the script differs between add and modify; both send the same parameters,
			// including alertID and the same fixed flag values.
			if (!modyfikuj)
				wywolaj = dodajLink + "SesId="+SES_ID + "&ticker="+ticker + 
						  "&wartosc="+cena + "&dataStart="+data + "&typAlertu="+alertType + "&aktywny=1&okno=0" + "&opis="+opis + "&alertID="+alertID + "&kontoInv=-1&tylkowportfelu=0&mail=1";
			else
				wywolaj = modyfikujLink + "SesId="+SES_ID + "&ticker="+ticker + 
						  "&wartosc="+cena + "&dataStart="+data + "&typAlertu="+alertType + "&aktywny=1&okno=0" + "&opis="+opis + "&alertID="+alertID + "&kontoInv=-1&tylkowportfelu=0&mail=1";
			
	        HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(wywolaj));
	        
	        try {
	      	  HttpResponse response = client.execute(httpGet);
	        	  StatusLine statusLine = response.getStatusLine();
	        	  int statusCode = statusLine.getStatusCode();
	        	  // Only status 200 reads the body, joining its lines without separators; any
	        	  // other status returns the "<LoginError>" marker.
	        	  if (statusCode == 200) {
		        		  HttpEntity entity = response.getEntity();
		        		  InputStream content = entity.getContent();
		        		  BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        		  String line;
		        		  while ((line = reader.readLine()) != null) {
		        			  builder.append(line);
		        		  }
		        		  reader.close();
	        	  } 
	        	  else {
	        		  return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem portfolio.example ";
	        	  }
	        } catch (ClientProtocolException e) {
	        	  return "<Error> "+e.getMessage();
	        } catch (IOException e) {
	        	  return "<Error> "+e.getMessage();
	        } catch (Exception e) {
	              return "<Error> "+e.getMessage();
	        } finally {
	              // Runs on every path, including the early returns, so the client's connections
	              // are always released.
	              client.getConnectionManager().shutdown();
	        }

	        return builder.toString();
		}

        @Override
        protected void onPostExecute(String result) {
        	// A failure while hiding the progress indicator is only printed, so the result is
        	// still handled.
        	try { activity.setProgressBarIndeterminateVisibility(false); } catch (Exception e) { e.printStackTrace(); }
    		
    		// A marker string is not empty, so it also goes on to the JSON parse below, which
    		// throws and is only logged; the user sees only the dialog chosen here.
    		if (result.startsWith("<LoginError>", 0)) {
    			activity.dialogInfo("Dodawanie alertu", "B\u0142\u0105d po\u0142\u0105czenia z serwisem portfolio.example\nSpr\u00f3buj jeszcze raz za chwil\u0119.", 1, false, false);
    		}
    		else if (result.startsWith("<Error>")) {
    			activity.dialogInfo("Dodawanie alertu", "Brak po\u0142\u0105czenia z portfolio.example!\nSprawd\u017a czy masz w\u0142\u0105czon\u0105 transmisj\u0119 danych.", 1, false, false);
    		}
    		else if (result.startsWith("<AutorisationError>")) {
    			activity.dialogInfo("Dodawanie alertu", "B\u0142\u0119dna autoryzacja w serwise portfolio.example!\nSpr\u00f3buj wylogowa\u0107 si\u0119 i zalogowa\u0107 ponownie.", 1, false, false);
    		}
    			
    		// An empty body shows a dialog with empty text and status 2.
    		if (result.length()!=0) {
			   try {
				   JSONObject jObj = new JSONObject(result);
				   JSONObject statusObj = jObj.getJSONObject("status");
				   
				   String kod = statusObj.getString("code");
				   String opis = statusObj.getString("text");
				   int status;
				   Boolean blad;
				   // Code "1" shows the server's text as a success (status 1); any other code
				   // shows it as an error (status 0, blad true).
				   if (kod.equals("1")) {
					   status = 1;
					   blad = false;
				   }
				   else {
					   status = 0;
					   blad = true;
				   }
				   
				   activity.dialogInfo("Dodawanie alertu", opis, status, false, blad);
			   
			   } catch (Exception e) {
				   // A reply that is not the expected JSON is only logged, with no dialog.
				   Log.e("JSON Parser", "Error parsing data "+e.toString());
			   }
    		}
    		else {
    			activity.dialogInfo("Dodawanie alertu", result, 2, false, false);
    		}	  
        }
		
	}
	
}
