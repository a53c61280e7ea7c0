/*
 * Adds a portfolio under a name the user types. onCreateView wires the button, reads the session
 * id from shared preferences and adds the fragment to activity.fragList. A click hides the
 * keyboard and starts CheckDodajPortfel, which reads and URL-encodes the name and sends it with
 * the session id in a GET request. The reply is either an error marker, shown as a dialog, or JSON
 * whose status code and text drive the result dialog, followed by a refresh of the portfolio menu.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

// Dodawanie nowych portfeli
public class DodajPortfel extends Fragment implements View.OnClickListener {
	
	private Start activity;
	private String html = "";
	/**
	 * Read once in onCreateView; a session id stored later is not seen by this fragment.
	 */
	private String SesId = "";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dodaj_portfel, container, false);
        //
        Button btnDodaj = (Button) rootView.findViewById(R.id.btnDodaj);
        btnDodaj.setOnClickListener(this);
        //
        activity = (Start) getActivity();
        // Parametry startowe pobrane z pliku
        SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		SesId = settings.getString("SES_ID", "");
		//

        //
        EditText txtPortfel = (EditText)rootView.findViewById(R.id.portfel);
		// The hint is cleared while the field has focus and set back to the prompt text when focus
		// leaves.
		txtPortfel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	((EditText) v).setHint("");
		        } else {
		        	((EditText) v).setHint("Podaj nazwę portfela");
		        }
		    }
		});

        getFragmentManager();
        // The background task finds the name field through activity.getLastFragment(), not through
        // this fragment's own view.
        activity.fragList.add(this); 
        
        //
        return rootView;
    }

    @Override
	public void onClick(View v) {
		//
	        switch (v.getId()) {
	        case R.id.btnDodaj:
	        	// The indicator shown here is hidden in onPostExecute, whatever the outcome.
	        	activity.setProgressBarIndeterminateVisibility(true);
				// скрываем клавиатуру
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
				// The button's window token is used to close the soft keyboard before the request
				// starts.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        	// connecting in backgroud
				new CheckDodajPortfel().execute("");
		        break;
		    }
	}
    
	private class CheckDodajPortfel extends
	AsyncTask<String, Void, String> {
		
		private String portfelText;
        @Override
        protected String doInBackground(String... lecimy) {
        	StringBuilder builder = new StringBuilder();
        	//
    		HttpClient client = new DefaultHttpClient();
    		
        	// The field is read inside doInBackground, off the main thread. If the view returned
        	// has no R.id.portfel field, an empty name is sent.
        	EditText textView = (EditText) activity.getLastFragment().getView().findViewById(R.id.portfel);
        	if (textView != null)
        		portfelText = textView.getText().toString();
        	else 
        		portfelText = "";
        	// ENCODE URL
        	try {
				// UTF-8 form encoding turns "Mój portfel" into "M%C3%B3j+portfel". If the
				// exception is thrown, the unencoded text is kept.
				portfelText = URLEncoder.encode(portfelText, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
    		
    		// Both the session id and the encoded name travel in the query string of a GET
    		// request.
    		String URL = "https://portfolio.example/mobileAppDodajPortfel_v11.php?SesId=" + SesId + "&portfel=" + portfelText;
    		
    		HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(URL));
            
    		try {
    		  	HttpResponse response = client.execute(httpGet);
    		  	
    		  	// Any status other than 200 returns the "<LoginError>" marker without reading the
    		  	// body.
    		  	if (response.getStatusLine().getStatusCode() == 200){
    			  HttpEntity entity = response.getEntity();
    			  InputStream content = entity.getContent();
    			  BufferedReader reader = new BufferedReader(
    			    new InputStreamReader(content));
    			  String line;
    			  while ((line = reader.readLine()) != null) {
    			    builder.append(line);
    			  }
    			  reader.close();
    		    }
    		    else return "<LoginError> Błąd połączenia z serwisem portfolio.example ";
    		  } catch (ClientProtocolException e) {
    			  return "<Error> " + e.getMessage();
    		  } catch (IOException e) {
    			  return "<Error> " + e.getMessage();
    		  } catch (Exception e) {
    			  return "<Error> " + e.getMessage();
    		  } finally {
    			  // Shuts down the connection manager on every path, including the early error
    			  // returns.
    			  client.getConnectionManager().shutdown();
    		  }
    		
			return builder.toString();    		
 
        }
        
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
        	// Индикатор загрузки
        	try
        	{
        		activity.setProgressBarIndeterminateVisibility(false);
        	} catch (Exception e) {
				e.printStackTrace();
			}
        
        	// Ошибка ответа сервера
        	 if (result.startsWith("<LoginError>", 0)) {
        		 activity.dialogInfo("Dodawanie portfela", "Błąd połączenia z serwisem portfolio.example\nSpróbuj jeszcze raz za chwilę.", 1, false, false);
        	 }
        	 // Проверка на наличие интернет соединения
        	 else if (result.startsWith("<Error>")) {
        		 activity.dialogInfo("Dodawanie portfela", "Brak połączenia z portfolio.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
        	 }
        	// Проверка на результат авторизации
        	 else if (result.startsWith("<AutorisationError>")) {
        		 activity.dialogInfo("Dodawanie portfela", "Błędna autoryzacja w serwise portfolio.example!\nSpróbuj wylogować się i zalogować ponownie.", 1, false, false);
        	 }
        
             // если все ОК продлжаем обработку JSON DATA
        	 else if (result.length() != 0) {
        		//  
        		String text = "";
        		// On success the reply is expected as an object whose "status" object holds string
        		// fields "code" and "text".
        		String code = "";
        		//
        		JSONObject jObj;
				try {
					jObj = new JSONObject(result);		
					// Answer
					JSONObject jSubObj = jObj.getJSONObject("status");
	        		
	        		code = jSubObj.getString("code");
	        		text = jSubObj.getString("text");
					
					int iconType = 1;
					// Code "1" gives icon 1 and backPressClose false. Any other code, such as "0",
					// gives icon 0 and backPressClose true.
					if (code.equals("1"))
						iconType = 1; // Воскл  знаки
					else
						iconType = 0;
					//true if backPressed allow to close app
					Boolean backPressClose = true; 
					if (code.equals("1"))
						backPressClose = false; 
					else
						backPressClose = true; 

					activity.dialogInfo("Dodawanie portfela", text, iconType, false, backPressClose);
					// The portfolio menu is refreshed after any status that parses, including code
					// "1".
					activity.refreshPortfelMenu();
				} catch (Exception e) {
					Log.e("JSON Parser", "Error parsing data " + e.toString());
					// Malformed JSON or a missing status field shows a generic failure dialog and
					// skips the menu refresh.
					activity.dialogInfo("Dodawanie portfela", "Nie udało się dodać portfela.\nSpróbuj jeszcze raz za chwilę.", 1, false, false);
				}
        			 
        	 }
        	 // Возвращаем текст ошибки чтение данных
        	 else {
        		 // Reached only for an empty body, so this dialog uses icon 2 with empty text.
        		 activity.dialogInfo("Dodawanie portfela", result, 2, false, false);
        	 }
       }
    }

	
}
