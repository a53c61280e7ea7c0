/*
 * Records the purchase of a security through a form for ticker, price, quantity, commission, date,
 * portfolio and accounts. The form is prefilled from the fragment arguments and from the account
 * lists held by the Start activity. Changing the portfolio, an account, the ticker, the quantity,
 * the price or the value starts GetProwizja. That task asks the server for a commission and writes
 * it into the commission field. The buy button starts CheckKupno, which sends every field as a
 * query parameter and shows the server's JSON status in the activity's dialog. Both tasks read the
 * static widget fields, so onCreateView must have run before either task starts.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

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
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WalorKup extends Fragment implements View.OnClickListener {
	private View rootView;
	private Start activity;
	private Bundle bundle;
	
	private String  ticker="";

	/**
	 * These are static so that DataPickerFragment, a static nested class, can write dataEdit. Each
	 * onCreateView call overwrites them with the widgets of the newest view.
	 */
	private static Spinner spinnerKontoGot;
	private static Spinner spinnerKontoInv;
	private static Spinner spinnerPortfele;
	private static EditText prowizjaEdit;
	private static EditText cenaEdit;
	private static EditText iloscEdit;
	private static CheckBox addMoneyEdit;
	private static EditText dataEdit;
	private static AutoCompleteTextView spinnerWalory;

	/**
	 * Holds one String[] of account names per portfolio, indexed by the position in the portfolio
	 * spinner. These lists must therefore follow the order of the CUR_PAGE_PORTFELE list.
	 */
	List<String[]> kontaGot=  new ArrayList<String[]>();
	List<String[]> kontaInv= new ArrayList<String[]>();

	private int day;
	private int month;
	private int year;
	private DatePicker dpResult;
	
	

/**
 * The same listener is attached to the portfolio spinner and to both account spinners. Only a
 * portfolio change rebuilds the account spinners, but any selection requests a new commission.
 */
public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {


			
			if (parent.getId() == R.id.portfelSpinner) {
				spinnerKontoGot = (Spinner) rootView
						.findViewById(R.id.kontoGotSpinner);
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						activity, R.layout.spinner, kontaGot.get(pos));
				spinnerKontoGot.setAdapter(spinnerArrayAdapter);
				spinnerKontoGot.setOnItemSelectedListener(new CustomOnItemSelectedListener());
				// The cash account always starts at its first entry. The investment account below
				// is matched against the bundle.
				spinnerKontoGot.setSelection(0);
				
				// With a single account the row is hidden, but the spinner still holds that one
				// entry, so CheckKupno still reads a value from it.
				if ( kontaGot.get(pos).length >=2 ){
					rootView.findViewById(R.id.viewKontoGot).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.viewKontoGot).setVisibility(View.GONE);
				}
				
				spinnerKontoInv = (Spinner) rootView
						.findViewById(R.id.kontoInvSpinner);
				spinnerArrayAdapter = new ArrayAdapter<String>(
						activity, R.layout.spinner, kontaInv.get(pos));
				spinnerKontoInv.setAdapter(spinnerArrayAdapter);
				spinnerKontoInv.setOnItemSelectedListener(new CustomOnItemSelectedListener());
				int position_konto=0;
				// The last entry equal to the bundle's CUR_PAGE_KONTO_INV is selected. With no
				// match the selection stays at 0.
				for ( int j = 0; j <kontaInv.get(pos).length; j++ ){
					if ( kontaInv.get(pos)[j].equals(bundle.getString(Start.CUR_PAGE_KONTO_INV)) ){
						position_konto=j;
					}
				}
				spinnerKontoInv.setSelection(position_konto);
				
				if ( kontaInv.get(pos).length >=2 ){
					rootView.findViewById(R.id.viewKontoInv).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.viewKontoInv).setVisibility(View.GONE);
				}
				
			} 
			// Runs for every selection on any of the three spinners, so a portfolio change and the
			// account selections it triggers can each start a request.
			new GetProwizja().execute("");

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

/**
 * Shows a date picker that opens on today's date. The chosen date is written into the static
 * dataEdit as year-MM-dd.
 */
public static class DataPickerFragment extends DialogFragment
implements DatePickerDialog.OnDateSetListener {

	@Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the current date as the default date in the picker
      
			final Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, like the month that DatePickerDialog expects, so the +1
			// here and the -1 below cancel out.
			int month = calendar.get(Calendar.MONTH)+1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month-1, day);
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
      
		  // The month arrives 0-based, so 1 is added before zero-padding. For example, month index
		  // 8 and day 7 give "-09-07".
		  dataEdit.setText (year + "-" + (((month+1)<10)?"0":"") + (month+1) + "-" + ((day<10)?"0":"")  + day);
  }
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.walor_kup, container, false);

		activity = (Start) getActivity();
		// The field initialisers are replaced by copies of the activity's lists, so later changes
		// to the activity's outer lists do not reach this form.
		kontaGot=  new ArrayList<String[]>();
		kontaInv= new ArrayList<String[]>();
		kontaGot = new ArrayList<String[]>(activity.kontaGot);
		kontaInv = new ArrayList<String[]>(activity.kontaInv);
		
		bundle = this.getArguments();
		
		spinnerWalory = (AutoCompleteTextView) rootView
				.findViewById(R.id.walorNazwa);
		// Shows the display name, while the ticker value itself comes from CUR_PAGE_TICKER below.
		spinnerWalory.setText(bundle.getString(Start.CUR_PAGE_TICKER_NAZWA));

		// The session id read here is passed to the autocomplete adapter. CheckKupno reads it
		// again from the same preferences file.
		final SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		String sesId=settings.getString("SES_ID", "");
	    final TickerAutoCompleteAdaprer adapter2 = new TickerAutoCompleteAdaprer(activity,
	            R.layout.spinnerall, R.id.item,sesId,1);
		spinnerWalory.setAdapter(adapter2);
		spinnerWalory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// After a suggestion is picked, the field's text becomes the ticker that
				// GetProwizja sends.
				ticker = spinnerWalory.getText().toString();
				new GetProwizja().execute("");
			}
		});
		
		// This ticker is used until the user picks a suggestion. CheckKupno always replaces it
		// with the field text before sending.
		ticker = bundle.getString(Start.CUR_PAGE_TICKER);
		String cenaStr = bundle.getString(Start.CUR_PAGE_TICKER_CLOSE);
		bundle.getString(Start.CUR_PAGE_KONTO_INV);
		
		
		
		cenaEdit = (EditText) rootView.findViewById(R.id.walorKupCena);
		prowizjaEdit = (EditText) rootView.findViewById(R.id.walorKupProwizja);
		iloscEdit = (EditText) rootView.findViewById(R.id.walorKupIlosc);
		dataEdit = (EditText) rootView.findViewById(R.id.walorKupData);
		addMoneyEdit = (CheckBox) rootView.findViewById(R.id.walorKupAddMoney);
		
		
		cenaEdit.setText(cenaStr);

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		dataEdit = (EditText) rootView.findViewById(R.id.walorKupData);
		// Prefills today's date with the month and day zero-padded, the same format that onDateSet
		// writes.
		dataEdit.setText (year + "-" + ((month<10)?"0":"") + month + "-" + ((day<10)?"0":"")  + day);
		
		// The picker opens each time the field gains focus, not on each tap.
		dataEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DialogFragment newFragment = new DataPickerFragment();
              		newFragment.show(activity.getSupportFragmentManager(), "datePicker");

                }
            }
        });

		spinnerPortfele = (Spinner) rootView
				.findViewById(R.id.portfelSpinner);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				activity, R.layout.spinner, bundle.getStringArrayList(Start.CUR_PAGE_PORTFELE));
		spinnerPortfele.setAdapter(spinnerArrayAdapter);
		spinnerPortfele.setOnItemSelectedListener(new CustomOnItemSelectedListener());


		// Selects the last portfolio equal to CUR_PAGE_PORTFEL, or index 0 if none matches.
		// Setting the selection fires the listener, which fills the account spinners.
		int position_portfel=0;
		for ( int j = 0; j <bundle.getStringArrayList(Start.CUR_PAGE_PORTFELE).size(); j++ ){
			if ( bundle.getStringArrayList(Start.CUR_PAGE_PORTFELE).get(j).equals(bundle.getString(Start.CUR_PAGE_PORTFEL)) ){
				position_portfel=j;
			}
		}
		spinnerPortfele.setSelection(position_portfel);

		// This local refers to the same view as the static iloscEdit field.
		EditText iloscEdit = (EditText) rootView.findViewById(R.id.walorKupIlosc);
		iloscEdit.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Each keystroke starts a separate commission request.
		    	new GetProwizja().execute("");
		    }
		});
		EditText cenaEdit = (EditText) rootView.findViewById(R.id.walorKupCena);
		cenaEdit.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	new GetProwizja().execute("");
		    }
		});
		EditText wartoscEdit = (EditText) rootView.findViewById(R.id.walorKupWartosc);
		wartoscEdit.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// quantity derived from value minus commission, divided by price
		    	String iloscStr="0";
		    	EditText iloscEdit2 = (EditText) rootView.findViewById(R.id.walorKupIlosc);
		    	try{

		    	    String wartoscStr = ((EditText) rootView.findViewById(R.id.walorKupWartosc)).getText().toString();
		    	    String prowizjaStr = ((EditText) rootView.findViewById(R.id.walorKupProwizja)).getText().toString();
		    	    String cenaStr  = ((EditText) rootView.findViewById(R.id.walorKupCena)).getText().toString();

		    	    Float wartosc=(float) 0.0;
		    	    try{
		    	    	wartosc=Float.parseFloat(wartoscStr);
		    	    } catch (Exception e) {
		    	    	wartosc=(float) 0.0;
		    		}
		    	    Float prowizja=(float) 0.0;
		    	    try{
		    	    	prowizja=Float.parseFloat(prowizjaStr);
		    	    } catch (Exception e) {
		    	    	prowizja=(float) 0.0;
		    		}
		    	    Float cena=(float) 0.0;
		    	    try{
		    	    	cena=Float.parseFloat(cenaStr);
		    	    } catch (Exception e) {
		    	    	cena=(float) 0.0;
		    		}
		    	    Float ilosc=(float) 0.0;
		    	    // A price of zero, a negative price or an unparsable price leaves the quantity
		    	    // at 0.
		    	    if ( cena > 0. ){
		    		    try{
		    		    	ilosc=(wartosc-prowizja)/cena;

		    				} catch (Exception e) {

		    			}
		    	    }
		    		// Locale.US guarantees a dot as the separator, so the regexes can strip
		    		// trailing zeros and then a bare dot. For example, value 1000, commission 10
		    		// and price 20 give "49.500000", which becomes "49.5". Price 25 with no
		    		// commission gives "40.000000", which becomes "40".
		    		iloscStr = (String.format(Locale.US, "%.6f", ilosc));
		    		if ( iloscStr.indexOf(".")>=0 ){
			    		iloscStr = iloscStr.replaceAll("0*$","");
			    		iloscStr = iloscStr.replaceAll("\\.$","");
		    		}

		    	} catch (Exception e) {
				}
		    	// Setting the quantity fires the quantity field's own watcher as well. One edit of
		    	// the value therefore starts two GetProwizja requests.
		    	iloscEdit2.setText(iloscStr);
		    	new GetProwizja().execute("");
		    }
		});
		
		Button btnKup = (Button) rootView.findViewById(R.id.btnKup);
		btnKup.setOnClickListener(this);

		// Asks the activity to rebuild its options menu for this screen.
		activity.invalidateOptionsMenu();
     	
		// Adds this fragment to the activity's fragment list.
		activity.fragList.add(this);
		
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnKup:
    		// The indicator is switched off in CheckKupno.onPostExecute.
    		activity.setProgressBarIndeterminateVisibility(true);
			
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      getActivity().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				CheckKupno task = new CheckKupno();
			    task.execute("");
		    	
			break;
		}

	}	
	
	/**
	 * Sends the purchase to the server and turns the reply into a dialog. doInBackground returns
	 * either the response body or a string tagged "<LoginError>" or "<Error>", and onPostExecute
	 * branches on those tags.
	 */
	private class CheckKupno extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			
			final SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
			String sesId=settings.getString("SES_ID", "");
			
			String date=dataEdit.getText().toString();
			String cenaKupna=cenaEdit.getText().toString();
			String prowizja=prowizjaEdit.getText().toString();
			String ilosc=iloscEdit.getText().toString();
			String portfel=spinnerPortfele.getSelectedItem().toString();
			String konto=spinnerKontoGot.getSelectedItem().toString();
			String konto_inv=spinnerKontoInv.getSelectedItem().toString();

			// The portfolio's base id is looked up by the raw portfolio name, so this lookup must
			// happen before the name is URL-encoded below.
			String baza=activity.portfeleUserId.get(portfel);
			
			// The ticker sent is whatever text the autocomplete field holds, whether or not a
			// suggestion was picked.
			ticker = spinnerWalory.getText().toString();
			Boolean addMoney = addMoneyEdit.isChecked();
			
			String tickerParam = ticker;
			// A null ticker is sent as an empty parameter.
			try {
				 if (ticker !=null) tickerParam=URLEncoder.encode(ticker, "UTF-8");
				 else tickerParam = "";
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}
			
			try {
			  portfel=URLEncoder.encode(portfel, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}
			
			try {
			  date=URLEncoder.encode(date, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  cenaKupna=URLEncoder.encode(cenaKupna, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  ilosc =URLEncoder.encode(ilosc , "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  konto =URLEncoder.encode(konto , "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  konto_inv =URLEncoder.encode(konto_inv , "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  prowizja =URLEncoder.encode(prowizja , "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			String url = "http://walory.example/mobileAppZapiszKupno_v11.php?SesId="+sesId;
			url= url+ "&ticker="+tickerParam;
			url= url+ "&ilosc="+ilosc;
			url= url+ "&cena="+cenaKupna;
			url= url+ "&data="+date;
			url= url+ "&portfel="+portfel;
			url= url+ "&baza="+baza;
			// The parameters from here on are fixed values. opis is already percent-encoded, so it
			// is appended without URLEncoder.
			url= url+ "&checkprice="+"false";
			url= url+ "&prov_type="+"v";
			url= url+ "&opis="+"Operacja%20dodana%20z%20aplikacji%20mobilnej";
			url= url+ "&konto="+konto;
			url= url+ "&kontoInv="+konto_inv;
			url= url+ "&zobowiazanie="+"-1";
			url= url+ "&prowizja="+prowizja;
			url= url+ "&kontaName="+"1";
			url= url+ "&odsetkiObligacji="+"0";
			// The Boolean is appended by string concatenation, which gives "true" or "false".
			url= url+ "&addMoney="+ addMoney;
			
			
			HttpGet get = new HttpGet(AppLanguage.apiUrl(url));

			// The session id is masked before the URL is logged.
			Log.i("Walor Kup ", "url="+url.replace("SesId="+sesId, "SesId=***"));
	 
			try {
			    HttpResponse response = client.execute(get);
			    StatusLine statusLine = response.getStatusLine();
			    int statusCode = statusLine.getStatusCode();
			    // Any status other than 200 is reported as "<LoginError>", and any exception as
			    // "<Error>" followed by its message. On success the body lines are joined without
			    // newlines.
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
			        return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem walory.example ";
			    }
			} catch (ClientProtocolException e) {
			    return "<Error> " + e.getMessage();
			} catch (IOException e) {
			    return "<Error> " + e.getMessage();
			} catch (Exception e) {
				return "<Error> " + e.getMessage();
			} finally {
				// The connection manager is shut down on every path, including the early returns.
				client.getConnectionManager().shutdown();
			}
			return builder.toString();
		}
		@Override
	    protected void onPreExecute() {
	    	
	    }

	    @Override
	    protected void onPostExecute(String walue) {
	    	try{
	    		activity.setProgressBarIndeterminateVisibility(false);
	    	}
	    	catch(Exception e) {
	    	    e.printStackTrace();
	    	}

			// Each tagged error gets its own dialog here. doInBackground never builds the
			// "<AutorisationError>" prefix, so it can only come from the response body.
			if (walue.startsWith("<LoginError>", 0)) {
				activity.dialogInfo("Kupno waloru", 
						"B\u0142\u0105d po\u0142\u0105czenia z serwisem walory.example\nSpr\u00f3buj jeszcze raz za chwil\u0119.",
						1,
						false,
						false); 
			} else if (walue.startsWith("<Error>")) {
				activity.dialogInfo("Kupno waloru", 
						"Brak po\u0142\u0105czenia z walory.example!\nSprawd\u017a czy masz w\u0142\u0105czon\u0105 transmisj\u0119 danych.",
						1,
						false,
						false); 
			} else if (walue
					.startsWith("<AutorisationError>")) {
				activity.dialogInfo("Kupno waloru", 
						"B\u0142\u0119dna autoryzacja w serwisie walory.example!\nSpr\u00f3buj wylogowa\u0107 si\u0119 i zalogowa\u0107 ponownie.",
						1,
						false,
						false); 
			} 
			// Every non-empty reply, tagged ones included, is then tried as JSON of the form
			// {"status":{"code":..,"text":..}}.
			if (walue.length() != 0) {
				try {
					JSONObject jObj = new JSONObject(walue);
					JSONObject jStatus = jObj.getJSONObject("status");
					String code = jStatus.getString("code");
					String text = jStatus.getString("text");
					int status = 0;
					// Code "1" gives status 1 and no refresh. Any other code gives status 0 and a
					// refresh.
					if (code.equals("1")) status=1; 
					Boolean refrash=(code.equals("1"))?false:true; 

					activity.dialogInfo("Kupno waloru", 
							text,
							status,
							false,
							refrash); 
				} catch (Exception e) {
					Log.e("JSON Parser", "Error parsing data " + e.toString());
					// Tagged replies fail to parse as JSON. This check stops them from getting a
					// second dialog, while any other non-JSON reply is shown verbatim with status
					// 2.
					if (!walue.startsWith("<LoginError>") && !walue.startsWith("<Error>") && !walue.startsWith("<AutorisationError>"))
						activity.dialogInfo("Kupno waloru", walue, 2, false, false);
				}
			} else {
				// An empty reply still opens a dialog, with empty text and status 2.
				activity.dialogInfo("Kupno waloru", 
						walue,
						2,
						false,
						false); 
			}	    	
	    }		
	}
	
	/**
	 * Asks the server for a commission based on the ticker, quantity, price, date, base and
	 * investment account. It writes the first ';'-separated field of the reply into the commission
	 * field.
	 */
	private class GetProwizja extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			
			final SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
			
			String date=dataEdit.getText().toString();
			String cenaKupna=cenaEdit.getText().toString();
			String ilosc=iloscEdit.getText().toString();
			String portfel=spinnerPortfele.getSelectedItem().toString();
			String konto_inv=spinnerKontoInv.getSelectedItem().toString();

			String baza=activity.portfeleUserId.get(portfel);

			String tickerParam = ticker;
			try {
				 if (ticker !=null) tickerParam=URLEncoder.encode(ticker, "UTF-8");
				 else tickerParam = "";
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}
			
			try {
			  date=URLEncoder.encode(date, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  cenaKupna=URLEncoder.encode(cenaKupna, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  ilosc =URLEncoder.encode(ilosc , "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			try {
			  konto_inv =URLEncoder.encode(konto_inv , "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}

			// Unlike the purchase request, this URL carries no session id, so it is logged
			// unmasked.
			String url = "http://walory.example/mobileAppGetProwizja_v11.php?&ticker="+tickerParam;
			url= url+ "&ilosc="+ilosc;
			url= url+ "&cena="+cenaKupna;
			url= url+ "&data="+date;
			url= url+ "&baza="+baza;
			url= url+ "&kontoInv="+konto_inv;
			url= url+ "&odsetkiObligacji="+"0";

			
			HttpGet get = new HttpGet(AppLanguage.apiUrl(url));

			Log.i("Get prowizja ", "url="+url);
			try {
			    HttpResponse response = client.execute(get);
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
			        return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem walory.example ";
			    }
			} catch (ClientProtocolException e) {
			    return "<Error> " + e.getMessage();
			} catch (IOException e) {
			    return "<Error> " + e.getMessage();
			} catch (Exception e) {
				return "<Error> " + e.getMessage();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return builder.toString();
		}
		@Override
	    protected void onPreExecute() {
	    	
	    }

	    @Override
	    protected void onPostExecute(String walue) {
	    	try{
	    		// Also hides the indicator that onClick shows, so a finished commission request
	    		// can clear it while a purchase is still running.
	    		activity.setProgressBarIndeterminateVisibility(false);
	    	}
	    	catch(Exception e) {
	    	    e.printStackTrace();
	    	}

	    	if (walue.length() != 0){
				Log.i("Get prowizja ", "walue=" + walue);
				String [] prow_tab = walue.split(";");
				prowizjaEdit = (EditText) rootView.findViewById(R.id.walorKupProwizja);
				try {
					// Only a non-zero number replaces the commission. A zero leaves the field as
					// it is, and tagged error strings throw NumberFormatException.
					if ( Float.parseFloat(prow_tab[0]) != 0 )
							prowizjaEdit.setText (prow_tab[0]);
				} catch (NumberFormatException e) {
					// response is an error message, not a commission value
				}
	    	}
	    }		
	}
}
