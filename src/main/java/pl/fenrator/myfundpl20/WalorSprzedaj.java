/*
 * Fragment form for recording the sale of one holding: onCreateView fills the price, quantity,
 * date and account fields from the fragment arguments and wires their listeners, and the Sell
 * button sends the sale to the portfolio service. Edits to quantity, price or value, and a choice
 * in either account spinner, each start a GetProwizja task that asks the server for the commission
 * and writes it into the commission field. CheckSprzedaj reads the same fields, sends the sale
 * with the stored session id and reports the outcome through the hosting Start activity's dialogs.
 * The form widgets are static fields, which is what lets the static DataPickerFragment and both
 * tasks reach the same views.
 */
package pl.fenrator.myfundpl20;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WalorSprzedaj extends Fragment implements View.OnClickListener {
	private Start activity;
	/**
	 * The inflated root view; the value watcher and GetProwizja.onPostExecute look views up
	 * through it.
	 */
	private View v;
	private Bundle bundle;
	
	/**
	 * ticker and portfel hold the plain values from the arguments; portfelId is the id found in
	 * activity.portfeleUserId for the chosen portfolio, or empty if none matched.
	 */
	private String ticker = "";
	private String portfel = "";
	private String portfelId = "";
	/**
	 * Static, so every instance shares them: each onCreateView overwrites these fields, and the
	 * tasks and the date dialog reach only the most recently created form.
	 */
	private static Spinner spinnerKontoGot;
	private static Spinner spinnerKontoInv;
	
	private static EditText cenaEdit;
	private static EditText dataEdit;
	private static EditText iloscEdit;
	private static EditText prowizjaEdit;
	
    private DatePicker dpResult;
    /**
     * Today's date as first shown in the date field, with month stored one-based.
     */
    private int year;
    private int month;
    private int day;
	
    /**
     * The arguments must hold the ticker, its display name, the portfolio name, the list of
     * portfolio names, the last close, a quantity and both account arrays; a missing list or array
     * throws a NullPointerException here. The activity is cast to Start, so the fragment works
     * only inside that activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	v = inflater.inflate(R.layout.walor_sprzedaj, container, false);	
    	activity = (Start) getActivity(); 
    	
		bundle = this.getArguments();

		// Nazwa
		TextView walorNazwa = (TextView) v.findViewById(R.id.walorNazwa);
		walorNazwa.setText(bundle.getString(Start.CUR_PAGE_TICKER_NAZWA));
		this.ticker = bundle.getString(Start.CUR_PAGE_TICKER);      
		
		// Portfel
		TextView walorPortfel = (TextView) v.findViewById(R.id.walorPortfel);
		walorPortfel.setText(bundle.getString(Start.CUR_PAGE_PORTFEL));
		this.portfel = bundle.getString(Start.CUR_PAGE_PORTFEL);
		// Finds the chosen portfolio's position in the name list and uses that same position in
		// activity.portfeleUser to get the key for portfeleUserId, so both lists must be in the
		// same order; with no match portfelId stays empty, and with duplicate names the last match
		// wins.
		for (int i=0; i<bundle.getStringArrayList(Start.CUR_PAGE_PORTFELE).size(); i++) {
			if (bundle.getStringArrayList(Start.CUR_PAGE_PORTFELE).get(i).equals(bundle.getString(Start.CUR_PAGE_PORTFEL))) {
            	this.portfelId = activity.portfeleUserId.get(activity.portfeleUser.get(i));            	
			}
		}
		
		// Price and quantity are prefilled from the arguments; the user can overwrite both.
		String ostatniaCena = bundle.getString(Start.CUR_PAGE_TICKER_CLOSE);
		String ilosc= bundle.getString(Start.CUR_PAGE_TICKER_ILOSC);
		
		// Cena
		this.cenaEdit = (EditText) v.findViewById(R.id.walorKupCena);
		// Ilosc
		this.iloscEdit = (EditText) v.findViewById(R.id.walorKupIlosc);
		// Data
		this.dataEdit = (EditText) v.findViewById(R.id.walorKupData);
		// Prowizja
		this.prowizjaEdit = (EditText) v.findViewById(R.id.walorKupProwizja);
		
		cenaEdit.setText(ostatniaCena);
		iloscEdit.setText(ilosc);	
		
		// Spinner Konto Gotówkowe
		spinnerKontoGot = (Spinner) v.findViewById(R.id.kontoGotSpinner); 
		ArrayAdapter<String> adapterGot = new ArrayAdapter<String>(activity, R.layout.spinner, bundle.getStringArray(Start.CUR_PAGE_KONTA_GOT));
		spinnerKontoGot.setAdapter(adapterGot);
		spinnerKontoGot.setSelection(0);
		spinnerKontoGot.setOnItemSelectedListener(new CustomOnItemSelectedListener());
		// The cash-account row is shown only when there are at least two accounts to choose from;
		// with exactly one the row is hidden, but that entry is still selected and sent.
		if (bundle.getStringArray(Start.CUR_PAGE_KONTA_GOT).length >= 2) {
			v.findViewById(R.id.viewKontoGot).setVisibility(View.VISIBLE);
		} else
			v.findViewById(R.id.viewKontoGot).setVisibility(View.GONE);
		// Spinner Konto Inwestycji
		spinnerKontoInv = (Spinner) v.findViewById(R.id.kontoInvSpinner);			
		ArrayAdapter<String> adapterInv = new ArrayAdapter<String>(activity, R.layout.spinner, bundle.getStringArray(Start.CUR_PAGE_KONTA_INV));
		spinnerKontoInv.setAdapter(adapterInv);
		spinnerKontoInv.setOnItemSelectedListener(new CustomOnItemSelectedListener());	
		spinnerKontoInv.setSelection(0);
		// Same rule for investment accounts: a single entry means a hidden row whose value both
		// tasks still send.
		if (bundle.getStringArray(Start.CUR_PAGE_KONTA_INV).length >= 2) {
			v.findViewById(R.id.viewKontoInv).setVisibility(View.VISIBLE);
		} else
			v.findViewById(R.id.viewKontoInv).setVisibility(View.GONE);		
		
		
		
    	
    	// get a Calendar object with current time
    	Calendar cal = Calendar.getInstance();
    	this.year = cal.get(Calendar.YEAR);
    	// Calendar months start at 0, hence the +1; a single-digit month or day gets a leading
    	// zero, so month 3 and day 7 show as -03-07 after the year.
    	this.month = cal.get(Calendar.MONTH) + 1;
    	this.day = cal.get(Calendar.DAY_OF_MONTH);
    	// display current date
		dataEdit = (EditText) v.findViewById(R.id.walorKupData);
		dataEdit.setText(new StringBuilder().append(this.year).append("-").append(this.month < 10 ? "0" : "").append(this.month)
				.append("-").append(this.day < 10 ? "0" : "")
				.append(this.day));    	
    	// bind the date picker dialog to the date field
    	dataEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        // Only gaining focus opens the picker, and the picker writes its result back
		        // through the static dataEdit.
		        if (hasFocus) {
		          DialogFragment datePicker = new DataPickerFragment(); 
		          datePicker.show(activity.getSupportFragmentManager(), "datePicker");			        	
		        }
		    }			        	
    	});
    	
    	
    	
		// Get prowizja
    	EditText iloscEdit = (EditText) v.findViewById(R.id.walorKupIlosc);
  	  	// Every change to the quantity starts its own commission request with the field values at
  	  	// that moment; none of the earlier requests is cancelled.
  	  	iloscEdit.addTextChangedListener(new TextWatcher() {
  	    	public void afterTextChanged(Editable s) {   
  	    		
  	    	}
  	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
  	    		new GetProwizja().execute("");
  	    	 }
  	    });	 
    	EditText cenaEdit = (EditText) v.findViewById(R.id.walorKupCena);
  	  	// Price edits request the commission the same way.
  	  	cenaEdit.addTextChangedListener(new TextWatcher() {
  	    	public void afterTextChanged(Editable s) {   
  	    		
  	    	}
  	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
  	    		new GetProwizja().execute("");
  	    	 }
  	    });		  	  	
  	  	
  	    // Przeliczanie ilosci na podstawie wartosci, prowizji i ceny
  	  	EditText walorKupWartosc = (EditText) v.findViewById(R.id.walorKupWartosc);
  	  	walorKupWartosc.addTextChangedListener(new TextWatcher() {
  	    	public void afterTextChanged(Editable s) { }
  	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
  	    		// Works the quantity back from a target value: quantity = (value + commission) /
  	    		// price. With value 1000, commission 5 and price 20 that gives 50.25. A field that
  	    		// fails to parse counts as 0, and a price of 0 or less leaves the quantity at 0,
  	    		// written as "0".
  	    		String ilosc = "0";
      	    	EditText iloscEdit = (EditText) WalorSprzedaj.this.v.findViewById(R.id.walorKupIlosc);
      	    	try {
      	    		EditText wartoscEdit = (EditText) WalorSprzedaj.this.v.findViewById(R.id.walorKupWartosc);
      	    		EditText prowizjaEdit = (EditText) WalorSprzedaj.this.v.findViewById(R.id.walorKupProwizja);
      	    		EditText cenaEdit = (EditText) WalorSprzedaj.this.v.findViewById(R.id.walorKupCena);      	    		
      	    		      	    		
      	    		// Each field is parsed on its own, so one unreadable field zeroes only its own
      	    		// term.
      	    		Float wartosc = 0.0f;
      	    		try {
      	    			wartosc = Float.parseFloat(wartoscEdit.getText().toString()); 
      	    		} catch (Exception e) {      	    		
      	    		}
      	    		Float prowizja = 0.0f;
      	    		try {
      	    			prowizja = Float.parseFloat(prowizjaEdit.getText().toString());
      	    		} catch (Exception e) {      	    		
      	    		}
      	    		Float cena = 0.0f;
      	    		try {
      	    			cena = Float.parseFloat(cenaEdit.getText().toString());
      	    		} catch (Exception e) {      	    		
      	    		}
	    			Float iloscFloat = 0.0f;  	    			
      	    		if (cena > 0) {
      	    			try {
      	    				iloscFloat = (wartosc + prowizja)/cena;
      	    			} catch (Exception e) {      	    		
      	    			}
      	    		}
  	    			// Six decimals, then trailing zeros and a bare dot are cut: "50.250000"
  	    			// becomes "50.25" and "3.000000" becomes "3". The US locale keeps the
  	    			// separator a dot, so the cut always runs.
  	    			ilosc = String.format(java.util.Locale.US, "%.6f", iloscFloat);
  	    			if (ilosc.indexOf(".") >= 0) ilosc = ilosc.replaceAll("0*$", "").replaceAll("\\.$", "");
	    		} catch (Exception e) {      	    		
	    			
	    		}
    			// Writing the quantity also fires the quantity watcher above, so one more
    			// commission request starts besides the one below.
    			iloscEdit.setText(ilosc);
    			
  	    		new GetProwizja().execute("");
  	    	 }
  	    });		  	  	
  	    
		// Sprzedaj
    	Button sprzedaj = (Button) v.findViewById(R.id.btnSprzedaj);
    	sprzedaj.setOnClickListener(this);
    	
    	activity.invalidateOptionsMenu();
    	
		activity.fragList.add(this);
    	
    	return v;
    }

	/**
	 * Shows the activity's progress indicator, hides the keyboard for the clicked button's window
	 * and starts CheckSprzedaj. The indicator is turned off in onPostExecute of either task, so a
	 * commission reply can also clear it.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btnSprzedaj) {
			activity.setProgressBarIndeterminateVisibility(true);
			InputMethodManager inputManager = (InputMethodManager)
				this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
		    new CheckSprzedaj().execute("");		    
		}
	}		
	
	/**
	 * Fetches the commission for the current form values. doInBackground builds one GET query and
	 * returns the raw body, or a string starting with <LoginError> for a non-200 status or <Error>
	 * for an exception; onPostExecute takes the first semicolon-separated field as the commission.
	 */
	private class GetProwizja extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(final String... urls) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
	        activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
	        // Values are read when the task runs, not when it was created.
	        String data = dataEdit.getText().toString();        
	        String cena = cenaEdit.getText().toString();        
	        String ilosc = iloscEdit.getText().toString();
	        String kontoInw = spinnerKontoInv.getSelectedItem().toString();  
	        // Encoded below as a copy: the field keeps the plain ticker for the next request.
	        String ticker = WalorSprzedaj.this.ticker;
	        // baza is looked up in portfeleUserId by the portfolio name itself.
	        String baza = activity.portfeleUserId.get(portfel);
	        
	
	        try {
				// A null ticker is sent as an empty value; URLEncoder turns spaces into + and
				// escapes reserved characters such as & so they cannot split the query.
				if (ticker != null) ticker = java.net.URLEncoder.encode(ticker, "UTF-8");
				else ticker = "";
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        
	        try {
				data = java.net.URLEncoder.encode(data, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        
	        try {
				cena = java.net.URLEncoder.encode(cena, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        	        	        	        	        
	        try {
				ilosc = java.net.URLEncoder.encode(ilosc, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        
	        try {
				kontoInw = java.net.URLEncoder.encode(kontoInw, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}   
		
	        String url = "https://portfolio.example/mobileAppGetProwizja_v11.php?&ticker="+ticker;
	        url += "&ilosc="+ilosc+"&cena="+cena+"&data="+data+"&baza="+baza+"&kontoInv="+kontoInw+"&odsetkiObligacji=0";
	        HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));
			Log.i("Get prowizja ", "url="+url);

			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only status 200 is read; the body's lines are joined with no separator, so a
				// multi-line reply arrives as one string.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
							
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
				} else {
					return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem portfolio.example ";
				}
			} catch (ClientProtocolException e) {
				return "<Error> "+e.getMessage();
			} catch (IOException e) {
				return "<Error> "+e.getMessage();
			} catch (Exception e) {
				return "<Error> "+e.getMessage();
			} finally {
				// Runs on every path, including the early returns, so each task's client is shut
				// down after its single request.
				client.getConnectionManager().shutdown();
			}

			return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
        		
    		// No values returned
    		if (result.length() == 0) {
    			return;
    		}
    		
    		Log.i("Get prowizja ", "walue="+result);
    		// An error marker is not empty and so reaches the split; its first field fails
    		// parseFloat and is only logged, leaving the commission as it was. A reply starting
    		// "4.90;" puts 4.90 in the field, while a first field of 0 keeps the current value.
    		String parts[] = result.split(";");
    		prowizjaEdit = (EditText) v.findViewById(R.id.walorKupProwizja);    		
			try {
				if (Float.parseFloat(parts[0]) != 0) prowizjaEdit.setText(parts[0]);
			} catch (NumberFormatException e) {
				Log.e("Get prowizja ", "Error parsing value " + e.toString());
			}

			    		
		}
	}	 
	
	/**
	 * Saves the sale. doInBackground collects every form field plus the session id, encodes them
	 * and issues one GET; onPostExecute turns the reply into dialogs through Start.dialogInfo.
	 */
	private class CheckSprzedaj extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(final String... urls) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
	        SharedPreferences prefs = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
	        // The session id is read under SES_ID from the shared preferences file; without one an
	        // empty string is sent.
	        String sesId = prefs.getString("SES_ID", "");
	        String data = dataEdit.getText().toString();        
	        String prowizja = prowizjaEdit.getText().toString();
	        String cena = cenaEdit.getText().toString();        
	        String ilosc = iloscEdit.getText().toString();
	        // Both spinners must hold at least one account, since getSelectedItem is null on an
	        // empty adapter and toString would then throw here.
	        String kontoGot = spinnerKontoGot.getSelectedItem().toString();        
	        String kontoInw = spinnerKontoInv.getSelectedItem().toString(); 
	        // Encoded below as copies: the fields keep the plain names for the next attempt.
	        String ticker = WalorSprzedaj.this.ticker, portfel = WalorSprzedaj.this.portfel;
	        // The description is already percent-encoded, so it stays out of the encoding below;
	        // encoding it again would turn each %20 into %2520.
	        String opis = "Operacja%20dodana%20z%20aplikacji%20mobilnej";
	        
	
	        try {
				if (ticker != null) ticker = java.net.URLEncoder.encode(ticker, "UTF-8");
				else ticker = "";
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        
	        try {
				if (portfel != null) portfel = java.net.URLEncoder.encode(portfel, "UTF-8");
				else portfel = "";
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        
	        try {
				data = java.net.URLEncoder.encode(data, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        
	        try {
				cena = java.net.URLEncoder.encode(cena, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        	        	        	        	        
	        try {
				ilosc = java.net.URLEncoder.encode(ilosc, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	                    
	        try {
				kontoGot = java.net.URLEncoder.encode(kontoGot, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}
	        
	        try {
				kontoInw = java.net.URLEncoder.encode(kontoInw, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
			    e2.printStackTrace();
			}		       		
		
	        String url = "https://portfolio.example/mobileAppZapiszSprzedaz_v11.php?SesId="+sesId+"&ticker="+ticker;
	        // baza carries the portfelId resolved in onCreateView.
	        url += "&ilosc="+ilosc+"&cena="+cena+"&data="+data+"&podatek=0&baza="+portfelId+"&checkprice=false&prov_type=v";
	        url += "&opis="+opis;
	        url += "&konto="+kontoGot+"&kontoInv="+kontoInw+"&dep_type=v&prowizja="+prowizja+"&odsetkiObligacji=0&krotkaS=0&kontaName=1&depozyt=0";
	        HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));
			// Session id is masked in the log
			Log.i("Walor Sprzedaj ", "url="+url.replaceFirst("SesId=[^&]*", "SesId=***"));

			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
							
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
				} else {
					return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem portfolio.example ";
				}
			} catch (ClientProtocolException e) {
				return "<Error> "+e.getMessage();
			} catch (IOException e) {
				return "<Error> "+e.getMessage();
			} catch (Exception e) {
				return "<Error> "+e.getMessage();
			} finally {
				client.getConnectionManager().shutdown();
			}

			return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
        
    		// These marker branches show a dialog but do not return, so the marker string then
    		// goes on to the JSON parse below, which fails and is only logged.
    		if (result.startsWith("<LoginError>", 0)) {
    			activity.dialogInfo("Zapisywanie sprzeda\u017Cy", "Błąd połączenia z serwisem portfolio.example\nSpróbuj jeszcze raz za chwilę.", 1, false, false);
    		} else if (result.startsWith("<Error>")) {
    			activity.dialogInfo("Zapisywanie sprzeda\u017Cy", "Brak połączenia z portfolio.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
    		} else if (result.startsWith("<AutorisationError>", 0)) {
    			activity.dialogInfo("Zapisywanie sprzeda\u017Cy", "Błędna autoryzacja w serwise portfolio.example!\nSpróbuj wylogować się i zalogować ponownie.", 1, false, false);
    		}
    		
    		// No values returned
    		if (result.length() == 0) {
    			// An empty body becomes the dialog text, shown with type 2.
    			activity.dialogInfo("Zapisywanie sprzedaży", result, 2, false, false);
    			return;
    		}
    		
    		try {
    			// Expects {"status":{"code":..,"text":..}}. Code "1" is the server's refusal (error
    			// icon, the form stays); any other code counts as saved and closes the form. The
    			// server text is shown either way.
    			JSONObject json = new JSONObject(result);
    			JSONObject status = json.getJSONObject("status");
    			String code = status.getString("code");
    			String text = status.getString("text");
    			boolean error = !code.equals("1");
    			if (error) // Saved
    			{
    				activity.dialogInfo("Zapisywanie sprzeda\u017Cy", text, 0, false, true);
    			}
    			else // Refused by the server
    			{
    				activity.dialogInfo("Zapisywanie sprzeda\u017Cy", text, 1, false, false);
    			}
    		} catch (Exception ex) {
    			// A body that is not the expected JSON, including every error marker, is only
    			// logged; no further dialog is shown.
    			Log.e("JSON Parser", "Error parsing data " + ex.toString());
    		}			
			    		
		}
	}
	
	/**
	 * Date dialog for the date field; as a static nested class it reaches the form only through
	 * the static dataEdit field.
	 */
	public static class DataPickerFragment extends DialogFragment implements
	DatePickerDialog.OnDateSetListener {

		/**
		 * Always opens on today's date, not the date already in the field; the +1 and -1 cancel,
		 * so DatePickerDialog gets the zero-based month it expects.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month - 1, day);
		}

		/**
		 * month arrives zero-based, so month < 9 pads exactly the shown months 1 to 9: month 8
		 * gives "09" and month 9 gives "10"; day 5 gives "05".
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			dataEdit.setText(new StringBuilder().append(year).append("-").append(month < 9 ? "0" : "").append(month + 1)
					.append("-").append(day < 10 ? "0" : "")
					.append(day));
		}
	}
	
	/**
	 * Any choice in either account spinner requests the commission again, since the investment
	 * account is part of that query.
	 */
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		 
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			new GetProwizja().execute("");
		}
	 
		public void onNothingSelected(AdapterView<?> parent) {
		}
	 
	}	
    		
}
