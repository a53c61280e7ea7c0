/*
 * Registration form: the fragment inflates a sign-up layout and swaps field hints on focus. On the
 * register button it hides the keyboard, shows the activity's progress indicator and starts
 * CheckSettings. That task reads the form from the activity's last fragment, hashes both passwords
 * with Start.md5, URL-encodes login and email, and issues one HTTP GET. Its reply becomes a string
 * whose leading tag picks the dialog in onPostExecute. Only an <OK> reply marks the user logged
 * in, writes the preferences and asks the activity for a device token. The host activity must be
 * Start, since it is cast without a check.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Register extends Fragment implements View.OnClickListener {

	/**
	 * Host activity, set in onCreateView and read by onClick and by CheckSettings; it is null
	 * until the view is created.
	 */
	private Start activity;
	private Tracker mTracker;
	
	private String html = "";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.register, container, false);
		
		Button btnReg = (Button) view.findViewById(R.id.btnReg);
		btnReg.setOnClickListener(this);
		
		EditText et;
		et = (EditText) view.findViewById(R.id.loginReg);
		// Each of the four fields clears its hint while focused and restores its own prompt on
		// blur, so the hint never overlaps typed text.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					((EditText) v).setHint("");
				else
					((EditText) v).setHint("Wpisz login");
			}
		});

		et = (EditText) view.findViewById(R.id.emailReg);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					((EditText) v).setHint("");
				else
					((EditText) v).setHint("Wpisz email");
			}
		});

		et = (EditText) view.findViewById(R.id.passwordReg);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					((EditText) v).setHint("");
				else
					((EditText) v).setHint("Wpisz hasło");
			}
		});
		
		et = (EditText) view.findViewById(R.id.password2Reg);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					((EditText) v).setHint("");
				else
					((EditText) v).setHint("Powtórz hasło");
			}
		});
		
		
		activity = (Start) getActivity();
		
		mTracker = activity.getDefaultTracker();
		
		getFragmentManager();
		// Registers this fragment in the activity's list; CheckSettings later finds the form
		// through activity.getLastFragment(), so this must happen before the button can be
		// pressed.
		activity.fragList.add(this);
		
		return view;
	}
 
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	  
		super.onViewCreated(view, savedInstanceState);
		
		TextView tv = (TextView) view.findViewById(R.id.regulaminLink);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
	    // Runs after onCreateView, so mTracker is already set; sends one screen view named
	    // Register_A and one Action/Share event.
	    Log.i("onPageSelected", "Analytics Register_A");
	    mTracker.setScreenName("Register_A");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    mTracker.send(new HitBuilders.EventBuilder()
        .setCategory("Action")
        .setAction("Share")
        .build());
	}

	@Override
	public void onClick(View v) {
		
		// Only the register button is wired to this listener; the keyboard is hidden with the
		// button's window token before the task starts.
		if (v.getId() == R.id.btnReg)
		{
			activity.setProgressBarIndeterminateVisibility(true);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			(new CheckSettings()).execute("");
		}
	}
	
	private class CheckSettings extends AsyncTask<String, Void, String> {

		/**
		 * Form values captured on the worker thread; usernameText is read again in onPostExecute,
		 * after it has been URL-encoded.
		 */
		private Boolean regVal = false;
		private String emailtext = "";
		private String usernameText = "";
		private String passwordText = "";
		private String password2Text = "";
		private String devID = "";
		
		protected String doInBackground(String... s) {

			StringBuilder builder = new StringBuilder();		
			HttpClient client = new DefaultHttpClient();
			
			// Reads the inputs from the most recently registered fragment's view, not from this
			// fragment directly.
			Fragment fragment = activity.getLastFragment();
			EditText emailT = (EditText) fragment.getView().findViewById(R.id.emailReg);
			EditText usernameT = (EditText) fragment.getView().findViewById(R.id.loginReg);
			EditText passwordT = (EditText) fragment.getView().findViewById(R.id.passwordReg);
			EditText password2T = (EditText) fragment.getView().findViewById(R.id.password2Reg);
			CheckBox cb = (CheckBox) fragment.getView().findViewById(R.id.checkBoxReg);
			devID = Settings.Secure.getString(activity.getContentResolver(),
		              Settings.Secure.ANDROID_ID);
			
			// Without the checkbox the request still goes out, with every field empty and
			// regulamin=false.
			if (cb != null)
			{	
				regVal = cb.isChecked();
				emailtext = emailT.getText().toString();
				usernameText = usernameT.getText().toString();
				passwordText = passwordT.getText().toString();
				password2Text = password2T.getText().toString();
			}
			else
			{
				regVal = false;
				emailtext = "";
				usernameText = "";
				passwordText = "";
				password2Text = "";
			}
			
			// Both passwords are hashed and sent, so comparing the two is left to the server.
			String pm5 = Start.md5(passwordText);
			String p2m5 = Start.md5(password2Text);
     	     
			try {
				// UTF-8 is a charset every Java platform must support, so these catch blocks are
				// not expected to run.
				usernameText = URLEncoder.encode(usernameText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			try {
				emailtext = URLEncoder.encode(emailtext, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
			// regVal prints as true or false; the hashes and devID are appended as they are,
			// without encoding.
			String urlText = "https://invest.example/mobileAppRegCheck_v11.php?username="+ usernameText + "&password=" + pm5 + "&password2=" + p2m5 + "&email=" + emailtext + "&regulamin=" + regVal + "&devId=" + devID;
			
			
			HttpGet get = new HttpGet(AppLanguage.apiUrl(urlText));
						
			try {
		    	
				HttpResponse response = client.execute(get);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 reply has its body read; lines are joined with no separator, so the
				// tag must sit at the very start of the body.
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
					// Every failure path returns a string tagged <Error>, which onPostExecute maps
					// to the no-connection dialog.
					return "<Error> Błąd połączenia z serwisem invest.example ";
				}

			} catch (ClientProtocolException e) {
				return "<Error> " + e.getMessage();
			} catch (IOException e) {
				return "<Error> " + e.getMessage();
			} catch (Exception e) {
				return "<Error> " + e.getMessage();
			} finally {
				// Runs on every exit, including the early returns above, so the client's
				// connections are released each time.
				client.getConnectionManager().shutdown();
			}
			

			return builder.toString();
		}

		protected void onPreExecute() {

		}

		/**
		 * Runs on the UI thread with doInBackground's string; the tags are tested in a fixed order
		 * and anything unmatched falls through to the unknown-error dialog.
		 */
		protected void onPostExecute(String result) {
			
			try
			{
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
	
			if (result.startsWith("<OK>", 0))
			{
				activity.dialogInfo("Rejestracja","Twoje konto w invest.example zostało założone pomyślnie!\n Możesz korzystać z wszystkich funkcji aplikacji i serwisu invest.example.", 0, true, false);
				
        		SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);  
	    		SharedPreferences.Editor editor = settings.edit(); 
        		
	    		// Stores the URL-encoded login ("jan+kowalski" for "jan kowalski") and an empty
	    		// password; commit writes synchronously, before the menu is refreshed.
	    		editor.putString("USERNAME", usernameText);
	    		editor.putString("PASSWORD", "");   	    		
	    		editor.putBoolean("LOGGED", true);
	    		activity.logged = true;
	    		activity.abonamentOK = true;
	    		
	    		editor.commit(); 	
	    		activity.refreshPortfelMenu();
	    		
	    		activity.getDeviceToken();
				return;
			}
			if (result.startsWith("<LoginError>", 0))
			{
				activity.dialogInfo("Rejestracja", "Rejestracja nieudana! \nBłąd połączenia z serwisem invest.example",1, false, false);
				activity.logged = false;
				activity.refreshPortfelMenu();
				return;
			}
			
			if (result.startsWith("<Error>", 0))
			{
				activity.dialogInfo("Rejestracja", "Brak połączenia z invest.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
				activity.logged = false;
				activity.refreshPortfelMenu();
				return;
			}
			
			if (result.startsWith("<RegError>", 0))
			{
				// replace removes every occurrence of the tag, so "<RegError>msg" shows as "msg"
				// after the failure line.
				result = result.replace("<RegError>", "");

				activity.dialogInfo("Rejestracja","Rejestracja nieudana!\n" + result, 1, false, false);
				activity.logged = false;
				activity.refreshPortfelMenu();				
				return;
			}
			
			
			activity.dialogInfo("Rejestracja", "Nieznany błąd. " + result, 2, false, false);
			activity.logged = false;
			activity.refreshPortfelMenu();
		}

	}
	

}
