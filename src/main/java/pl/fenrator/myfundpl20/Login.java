/*
 * Lets the user sign in to fenrator.pl, either with a typed login and password or with a temporary
 * account tied to the device's ANDROID_ID, and records the outcome in the shared preferences file
 * and on the Start activity. A button click sets loginType and starts CheckSettings, which sends
 * the credentials over HTTP GET off the main thread and then, on the UI thread, marks the user
 * logged in, asks for a second-factor code, or clears the session. When a code is needed, the
 * session id waits in SesId and the typed code in kod2FA until CheckKod2FA confirms them with the
 * server. Every answer starting with OK forces the three widget sizes to update and refreshes the
 * portfolio menu.
 */
package pl.fenrator.myfundpl20;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Login extends Fragment implements View.OnClickListener {
	private String html="";
	/**
	 * Set in onCreateView and used by both tasks on background and UI threads, so it must be
	 * assigned before any button can start a request.
	 */
	private Start activity; 
	private Tracker mTracker;
	/**
	 * Either "Normal" or "Tmp", set by onClick before CheckSettings starts; it decides whether a
	 * device id is sent and whether a "0" in the answer's second field is accepted.
	 */
	private String loginType="";
	/**
	 * Code typed into the dialog; it is written just before CheckKod2FA starts, and that task's
	 * doInBackground sends it.
	 */
	private String kod2FA="";
	/**
	 * Session id from the first server answer, held here while the second-factor check is pending
	 * and saved as SES_ID only after CheckKod2FA gets OK.
	 */
	private String SesId="";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login, container, false);
		((Button) v.findViewById(R.id.btnLogin)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btnToKontoTymczasowe)).setOnClickListener(this);
		activity = (Start) getActivity();
		mTracker = activity.getDefaultTracker();		
		// The saved USERNAME and PASSWORD prefill the fields, with an empty string when a key is
		// missing.
		SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);
		String login = settings.getString("USERNAME", "");
		String password = settings.getString("PASSWORD", "");

		EditText editText1= (EditText)v.findViewById(R.id.login);
		editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean isFocused) {
		    	// Hides the placeholder while the field has focus and puts it back when focus
		    	// leaves.
		    	if(isFocused == true){
		    		((EditText)v).setHint("");
		    	}else{
		    		((EditText)v).setHint("Login w fenrator.pl");
		    	}	        
		    }
		});
		
		EditText editText2= (EditText)v.findViewById(R.id.password);
		editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean isFocused) {
		    	// Same hint handling as the login field.
		    	if(isFocused == true){
		    		((EditText)v).setHint("");
		    	}else{
		    		((EditText)v).setHint("Has\u0142o w fenrator.pl");
		    	}	        
		    }
		});

		editText1.setText(login);
		editText2.setText(password);
		
		getFragmentManager();

		activity.fragList.add(this);
		
		return v;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView zapomnialemHasloLink = (TextView) view.findViewById(R.id.zapomnialemHasloLink);
		// LinkMovementMethod makes links in this TextView respond to taps instead of showing as
		// plain text.
		zapomnialemHasloLink.setMovementMethod(LinkMovementMethod.getInstance());

		Log.i("onPageSelected", "Analytics Login_A");
		// Each time the view is created, a screen view named Login_A and an Action/Share event are
		// sent to Analytics.
		mTracker.setScreenName("Login_A");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("Action")
		.setAction("Share")
		.build());
		
	}
	
	@Override
	public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Both buttons start the same request and differ only in loginType, which CheckSettings
		// reads later on its background thread.
		switch (v.getId()) {
			case R.id.btnLogin:
				loginType = "Normal";
				activity.setProgressBarIndeterminateVisibility(true);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				new CheckSettings().execute("");
				break;
			case R.id.btnToKontoTymczasowe:
				loginType = "Tmp";
				activity.setProgressBarIndeterminateVisibility(true);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        
		        new CheckSettings().execute("");
				break;
		}
	}
    
	/**
	 * Second step of a two-factor login: sends the saved username, the typed code and the pending
	 * SesId, then stores the session only if the server answers OK.
	 */
	private class CheckKod2FA extends AsyncTask<String, Void, String> 
    {
		@Override
		protected String doInBackground(String... args) 
        {
			HttpResponse response;
            final StringBuilder stringBuilder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();

    		SharedPreferences settings =activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);			
			// CheckSettings commits USERNAME before opening the code dialog, so this holds the
			// account name for the current login, whether typed or returned for a temporary
			// account.
			String usernameText = settings.getString("USERNAME", "");
			String urlusernameText="";
			String urlkod2FA="";
			try {
				// UTF-8 is always supported by Java, so this catch is not expected to run; if it
				// did, the parameter would be sent as an empty string.
				urlusernameText=URLEncoder.encode(usernameText, "UTF-8");
				urlkod2FA=URLEncoder.encode(kod2FA, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
            HttpGet   httppost = new HttpGet(AppLanguage.apiUrl("https://fenrator.pl/mobileAppLoginCheckKod2FA_v11.php?username="+urlusernameText+"&kod2FA="+urlkod2FA+"&SesId="+SesId));
			// Only the username part of the URL is logged, not the code or the session id.
			Log.i("Login post", "https://fenrator.pl/mobileAppLoginCheckKod2FA_v11.php?username="+urlusernameText);

            try {
            	response = client.execute(httppost);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) 
                {
                    final HttpEntity entity = response.getEntity();
                    final InputStream content = entity.getContent();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // with no separators.
                    while ((line = reader.readLine()) != null) 
                    {
                        stringBuilder.append(line);
                    }
                    return stringBuilder.toString();
                }
                else 
                {
                	// Any status other than 200 becomes a <LoginError> string, which onPostExecute
                	// tells apart from the <Error> prefix used for exceptions.
                	return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem fenrator.pl ";                	
                }
            } catch (final ClientProtocolException e) {
                return "<Error> " + e.getMessage();
            } catch (final IOException e) {
                return "<Error> " + e.getMessage();
			} catch (final Exception e) {
				return "<Error> " + e.getMessage();
			} finally {
				// A new client is created for each request, so its connection manager is shut down
				// on every path, including the returns above.
				client.getConnectionManager().shutdown();
			}
        }
        @Override
        protected void onPostExecute(String result) {
            try{
            	// A failure while hiding the progress indicator is printed and does not stop the
            	// result from being handled.
            	activity.setProgressBarIndeterminateVisibility(false);
            }catch(final Exception e){
                e.printStackTrace();
            }
            
        	// Only OK stores SesId as SES_ID and sets LOGGED; every other answer clears both, and
        	// an answer with no known prefix is shown to the user as is.
        	if  (result.startsWith("OK")) {

				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("SES_ID", SesId);
				editor.putBoolean("LOGGED",true);
				editor.commit();
				activity.logged = true;
				
				activity.dialogInfo("Logowanie", "Zosta\u0142e\u015b prawid\u0142owo zalogowany!", 0,true,false);
				
				// Forces each of the three widget sizes to update with the new session.
				Intent i = new Intent(activity, Widget4x1.class);
				i.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET");
				i.putExtra("FORCE", true);
				activity.sendBroadcast(i);
				Intent i2 = new Intent(activity, Widget4x2.class);
				i2.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x2");
				i2.putExtra("FORCE", true);
				activity.sendBroadcast(i2);
				Intent i3 = new Intent(activity, Widget4x4.class);
				i3.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x4");
				i3.putExtra("FORCE", true);
				activity.sendBroadcast(i3);
				activity.getDeviceToken();
				activity.refreshPortfelMenu();
        	}	
        	else if (result.startsWith("<LoginError>",0)) {
        		activity.dialogInfo("Logowanie", "Autoryzacja nieudana! \nB\u0142\u0105d po\u0142\u0105czenia z serwisem fenrator.pl\nNie jeste\u015b zalogowany do fenrator.pl!", 1,false,false);

				SharedPreferences settings =activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("SES_ID", "");
				editor.putBoolean("LOGGED",false);
				activity.logged = false;
				editor.commit();
				activity.refreshPortfelMenu();
        	}
        	else if (result.startsWith("<Error>")) {
        		activity.dialogInfo("Logowanie", "Brak po\u0142\u0105czenia z fenrator.pl!\nSprawd\u017a czy masz w\u0142\u0105czon\u0105 transmisj\u0119 danych.", 1,false,false);
				
				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("SES_ID", "");
				editor.putBoolean("LOGGED",false);
				activity.logged = false;
				editor.commit();
				activity.refreshPortfelMenu();
        	}
        	else {
        		activity.dialogInfo("Logowanie", result, 1,false,false);
				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);			
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("SES_ID", "");
				editor.putBoolean("LOGGED",false);
				activity.logged = false;
				editor.commit();
				activity.refreshPortfelMenu();
        	}
        }
		@Override
		protected void onPreExecute() {
		}		
    }

	
	
	
		
	/**
	 * First login step: reads the fields, hashes the password with Start.md5, sends it with the
	 * username and, for temporary accounts, the device id, then acts on the answer.
	 */
	private class CheckSettings extends AsyncTask<String, Void, String> 
    {
		private String usernameText="";
		private String passwordText="";
		private String devID="";
		@Override
		protected String doInBackground(String... args) 
        {
			HttpResponse response;
            final StringBuilder stringBuilder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            // The fields are read from the fragment the activity reports as last, not from this
            // fragment's own view, and this happens on the background thread.
            Fragment PreviousFragment = activity.getLastFragment();

			EditText mLogin = (EditText) PreviousFragment.getView().findViewById(R.id.login);
			EditText mPassword = (EditText) PreviousFragment.getView().findViewById(R.id.password);
			
			if (loginType.equals("Tmp")) {
				// Tmp logins send the ANDROID_ID as devId; Normal logins send devId empty.
				devID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);	
			}
			else{
				devID="";
			}
			
			// If the login field is not found, both username and password are sent empty.
			if(mLogin !=null) {
				usernameText = mLogin.getText().toString();
				passwordText = mPassword.getText().toString();
			}
			else {
				usernameText = "";
				passwordText = "";
			}
			
			String mPasswordMD5 = Start.md5(passwordText);
			
			String urlusernameText="";
			String urlpasswordMD5="";
			try {
			    urlusernameText=URLEncoder.encode(usernameText, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			try {
				urlpasswordMD5 = URLEncoder.encode(mPasswordMD5, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

            HttpGet   httppost = new HttpGet(AppLanguage.apiUrl("https://fenrator.pl/mobileAppLoginCheck_v11.php?username="+urlusernameText+"&password="+urlpasswordMD5+"&devId="+devID));
			// The logged URL leaves out the password hash.
			Log.i("Login post", "https://fenrator.pl/mobileAppLoginCheck_v11.php?username="+urlusernameText+"&devId="+devID);
            try {
            	response = client.execute(httppost);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) 
                {
                    final HttpEntity entity = response.getEntity();
                    final InputStream content = entity.getContent();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    
                    while ((line = reader.readLine()) != null) 
                    {
                        stringBuilder.append(line);
                    }
                    return stringBuilder.toString();
                }
                else 
                {
                	return "<LoginError> B\u0142\u0105d po\u0142\u0105czenia z serwisem fenrator.pl ";                	
                }
            } catch (final ClientProtocolException e) {
                return "<Error> " + e.getMessage();
            } catch (final IOException e) {
                return "<Error> " + e.getMessage();
			} catch (final Exception e) {
				return "<Error> " + e.getMessage();
			} finally {
				client.getConnectionManager().shutdown();
			}
        }
        @Override
        protected void onPostExecute(String result) {
            try{
            	activity.setProgressBarIndeterminateVisibility(false);
            }catch(final Exception e){
                e.printStackTrace();
            }
            
            
        	// Example: for a Normal login, OK;1;user1;x;abc123;0 gives seq[1]=1, seq[4]=abc123 and
        	// seq[5]=0, so USERNAME becomes the typed name, SES_ID becomes abc123 and LOGGED is
        	// set at once.
        	if  (result.startsWith("OK")) {	
        		// fields separated by ';': [4] session id, [5] "0" when no 2FA code is required
        		String[] seq =  result.split(";");

        		// Accepted when the second field is 1, or when it is 0 and the login was Normal; a
        		// 0 for a Tmp login falls to the else branch, which shows seq[2] and clears all
        		// saved credentials.
        		if (seq[1].compareTo("1")==0 || (seq[1].compareTo("0")==0 && loginType.equals("Normal"))){
    				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);				
    				SharedPreferences.Editor editor = settings.edit();
    				if (loginType.equals("Normal")){
    					editor.putString("USERNAME",usernameText);
        				editor.putString("SES_ID", seq[4]);
    				}
    				else{
    					// Temporary accounts store the username from the answer's third field
    					// rather than the typed text.
    					editor.putString("USERNAME",seq[2]);
        				editor.putString("SES_ID", seq[4]);
    				}
    				
    				// Any value other than "0" opens the code dialog instead of logging in.
    				if (seq[5].equals("0")){
						editor.putBoolean("LOGGED",true);
	    				editor.commit();
	    				activity.logged = true;
	    				activity.dialogInfo("Logowanie", "Zosta\u0142e\u015b prawid\u0142owo zalogowany!", 0,true,false);
    				}
    				else{
    					// The session id is kept only in SesId and SES_ID is blanked, so the app
    					// does not count as logged in until CheckKod2FA succeeds; USERNAME is
    					// still committed because CheckKod2FA reads it from preferences.
    					SesId = seq[4];
    					editor.putString("SES_ID", "");
	    				editor.commit();
	    				
	    				activity.dialogKod = new Dialog(activity);
	    				activity.dialogKod.requestWindowFeature(Window.FEATURE_NO_TITLE);
						activity.dialogKod.setContentView(R.layout.dialog_kod);
						TextView kodText = (TextView) activity.dialogKod.findViewById(R.id.kodText);
						// seq[6] is appended to the prompt text.
						kodText.setText("Podaj kod " + seq[6]);
						Button dialogButton = (Button) activity.dialogKod.findViewById(R.id.btnDialog_kod_ok);
						// submit the entered 2FA code and close the dialog
						dialogButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								EditText editText2= (EditText)activity.dialogKod.findViewById(R.id.kod2FA);
								// kod2FA must be set before the task starts, because its
								// doInBackground reads this field.
								kod2FA = editText2.getText().toString();
								new CheckKod2FA().execute("");
								activity.dialogKod.dismiss();
							}
						});
	    				activity.dialogKod.show();							
    				}
        		}		
        		else {
    				activity.dialogInfo("Logowanie", seq[2], 0,false,false);    				
    				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);	
    				SharedPreferences.Editor editor = settings.edit();		
    				editor.putString("USERNAME","");
    				editor.putString("PASSWORD","");
    				editor.putString("SES_ID","");
    				editor.putBoolean("LOGGED",false);
    				editor.commit();
    				activity.logged = false;
        		}
        		
    				// These broadcasts run for every OK answer, including rejected ones and those
    				// still waiting for a code.
    				Intent i = new Intent(activity, Widget4x1.class);
    				i.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET");
    				i.putExtra("FORCE", true);
    				activity.sendBroadcast(i);
    				Intent i2 = new Intent(activity, Widget4x2.class);
    				i2.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x2");
    				i2.putExtra("FORCE", true);
    				activity.sendBroadcast(i2);
    				Intent i3 = new Intent(activity, Widget4x4.class);
    				i3.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x4");
    				i3.putExtra("FORCE", true);
    				activity.sendBroadcast(i3);
    				activity.getDeviceToken();
            		activity.refreshPortfelMenu();
        	}
            	else if (result.startsWith("<LoginError>",0)) {
            		// Failure branches keep the typed username, which onCreateView will prefill
            		// next time, but clear PASSWORD, SES_ID and LOGGED.
            		activity.dialogInfo("Logowanie", "Autoryzacja nieudana! \nB\u0142\u0105d po\u0142\u0105czenia z serwisem fenrator.pl\nNie jeste\u015b zalogowany do fenrator.pl!", 1,false,false);
    				
    				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);				
    				SharedPreferences.Editor editor = settings.edit();
    				editor.putString("USERNAME", usernameText);
    				editor.putString("PASSWORD","");
    				editor.putString("SES_ID", "");
    				editor.putBoolean("LOGGED",false);
    				activity.logged = false;
    				editor.commit();
    				activity.refreshPortfelMenu();
            	}
            	else if (result.startsWith("<Error>")) {
            		activity.dialogInfo("Logowanie", "Brak po\u0142\u0105czenia z fenrator.pl!\nSprawd\u017a czy masz w\u0142\u0105czon\u0105 transmisj\u0119 danych.", 1,false,false);
    				
    				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);				
    				SharedPreferences.Editor editor = settings.edit();
    				editor.putString("USERNAME", usernameText);
    				editor.putString("PASSWORD","");
    				editor.putString("SES_ID", "");
    				editor.putBoolean("LOGGED",false);
    				activity.logged = false;
    				editor.commit();
    				activity.refreshPortfelMenu();
            	}
            	else {
            		// Any answer without a known prefix is shown to the user verbatim.
            		activity.dialogInfo("Logowanie", result, 1,false,false);
    				SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);				
    				SharedPreferences.Editor editor = settings.edit();
    				
    				editor.putString("USERNAME", usernameText);
    				editor.putString("PASSWORD","");
    				editor.putString("SES_ID", "");
    				editor.putBoolean("LOGGED",false);
    				activity.logged = false;
    				editor.commit();
    				activity.refreshPortfelMenu();
            	}

        }
		@Override
		protected void onPreExecute() {
		}		
    }

	
	
}
