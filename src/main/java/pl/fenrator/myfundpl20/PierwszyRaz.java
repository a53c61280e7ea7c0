/*
 * Fragment shown to a user who is not logged in. It offers login, registration and
 * temporary-account buttons, plus a row of five shortcut icons that call navigation methods on the
 * hosting Start activity. The temporary-account button starts CheckSettings, which sends the
 * device's Android ID to a login-check endpoint on a background thread and passes the raw reply to
 * onPostExecute on the UI thread. That method parses the reply, writes USERNAME, SES_ID and LOGGED
 * (and on some paths PASSWORD) to shared preferences, copies the flag into the activity's logged
 * field, and refreshes widgets and the portfolio menu. The task reads the activity field that
 * onCreateView sets, so it relies on the view having been created first.
 */
package pl.fenrator.myfundpl20;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as the click listener for its own three layout buttons and assumes its host activity is a
 * Start; any other host fails with a ClassCastException when the view is created.
 */
public class PierwszyRaz extends Fragment implements View.OnClickListener {

	/**
	 * Cached host, set in onCreateView and used by CheckSettings both on its background thread and
	 * on the UI thread.
	 */
	private Start activity;
	private static final String ARG_SECTION_NUMBER = "section_number";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pierwszy_raz, container, false);
		// All three buttons share this fragment's onClick, which tells them apart by view id.
		Button btnLogin = (Button) rootView.findViewById(R.id.btnToLogin);
		btnLogin.setOnClickListener(this);
		Button btnReg = (Button) rootView.findViewById(R.id.btnToReg);
		btnReg.setOnClickListener(this);
		Button btnKontoTymczasowe = (Button) rootView.findViewById(R.id.btnToKontoTymczasowe);
		btnKontoTymczasowe.setOnClickListener(this);

		getFragmentManager();
		activity = (Start)getActivity();
		
		// Shortcut buttons, each sized to 42dp
		LinearLayout shortcutLayout = (LinearLayout)rootView.findViewById(R.id.shortcuts);
		// One LayoutParams instance is shared by all five shortcut buttons, so changing it here
		// resizes every shortcut.
		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins( 0, 0, 0, 0);
        // Converts 42dp to pixels, rounding to nearest: at density 2.0, 42*2.0+0.5 = 84.5
        // truncates to 84 px; at density 1.5, 63.5 becomes 63 px.
        int x =  (int) (42 * getResources().getDisplayMetrics().density + 0.5f);
        layoutParams.height = x;
        layoutParams.width = x;
        
        // Each shortcut handler calls getActivity() again at click time instead of using the
        // cached activity field.
        final ImageButton navDrawer = new ImageButton(activity);
        navDrawer.setImageResource(R.drawable.ic_action_menu);
        navDrawer.setLayoutParams(layoutParams);
        navDrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Start main = (Start)getActivity();
				main.mNavigationDrawerFragment.openMenu();
			}
		});
        // Shortcuts appear in the order they are added to the layout, starting with this menu
        // button.
        shortcutLayout.addView(navDrawer);
        
        final ImageButton navDNARynkow = new ImageButton(activity);
        navDNARynkow.setImageResource(R.drawable.ic_action_dna);
        navDNARynkow.setLayoutParams(layoutParams);
        navDNARynkow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Start main = (Start)getActivity();
				main.showDNARynkow();
			}
		});
        shortcutLayout.addView(navDNARynkow);
        
        final ImageButton navAnalizy = new ImageButton(activity);
        navAnalizy.setImageResource(R.drawable.ic_action_analizy);
        navAnalizy.setLayoutParams(layoutParams);
        navAnalizy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Start main = (Start)getActivity();
				main.showAnalizy();
			}
		});
        shortcutLayout.addView(navAnalizy);

        final ImageButton NavForum = new ImageButton(activity);
        NavForum.setImageResource(R.drawable.ic_action_forum);
        NavForum.setLayoutParams(layoutParams);
        NavForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Start main = (Start)getActivity();
				main.showForum();
			}
		});
        shortcutLayout.addView(NavForum);
        
        final ImageButton NavPuls = new ImageButton(activity);
        NavPuls.setImageResource(R.drawable.ic_action_puls);
        NavPuls.setLayoutParams(layoutParams);
        NavPuls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Start main = (Start)getActivity();
				main.showPulsRynku();
			}
		});
        shortcutLayout.addView(NavPuls);
        
		// Registers this fragment in the activity's fragList, then forces the options menu to be
		// rebuilt.
		activity.fragList.add(this);
		activity.invalidateOptionsMenu();

		return rootView;
	}

	@Override
	public void onClick(View v) {
		// This local variable hides the cached field of the same name for the rest of the method.
		final Start activity = (Start) getActivity();

		int id = v.getId();
		switch (id) {
		case R.id.btnToLogin: // button login
			activity.showLogin();
			break;
		case R.id.btnToReg: // button rejestracja
			activity.showRegister();
			break;
		case R.id.btnToKontoTymczasowe: // button konto tymczasowe
			// The progress indicator stays on until CheckSettings.onPostExecute turns it off.
			activity.setProgressBarIndeterminateVisibility(true);
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
			// Hides the soft keyboard, using the clicked button's window token.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    		 (new CheckSettings()).execute();
			break;
		default:
			break;
		}
		
	}
   
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    
	/**
	 * Returns either the server body or a string prefixed with "<LoginError>" or "<Error>".
	 * onPostExecute branches on these prefixes, so they must match exactly.
	 */
	private class CheckSettings  extends AsyncTask <String, Void, String> {
		private String devID = "";
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... arg0) {
    		StringBuilder builder = new StringBuilder();
    		HttpClient client = new DefaultHttpClient();
    		// Read on the background thread through the cached activity; the ID is appended to the
    		// query string unchanged.
    		devID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	    HttpGet httpGet = new HttpGet(AppLanguage.apiUrl("http://service.example/mobileAppLoginCheck_v11.php?devId="+devID));
    	    try{
    	      HttpResponse response = client.execute(httpGet);
    	      StatusLine statusLine = response.getStatusLine();
    	      int statusCode = statusLine.getStatusCode();
    	      // Only a 200 response body is read. Its lines are joined with no separator, so a
    	      // two-line reply "OK" and ";1" becomes "OK;1".
    	      if(statusCode == 200){
    	        HttpEntity entity = response.getEntity();
    	        InputStream content = entity.getContent();
    	        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
    	        String line;
    	        while((line = reader.readLine()) != null){
    	          builder.append(line);
    	        }
    	        reader.close();
    	      } else {
    	        // A non-200 status maps to the "<LoginError>" branch in onPostExecute.
    	        return "<LoginError> Błąd połączenia z serwisem service.example ";
    	      }
    	    } catch(ClientProtocolException e){
    	    	// Every exception becomes "<Error>" plus its message, which sends it to the
    	    	// no-connection branch.
    	    	return "<Error> "+e.getMessage();

    	    } catch(IOException e){
    	    	return "<Error> "+e.getMessage();
    	    } catch(Exception e){
    	    	return "<Error> "+e.getMessage();
    	    } finally {
    	    	// The finally block runs on every exit, including the early error returns, so the
    	    	// client's connections are always shut down.
    	    	client.getConnectionManager().shutdown();
    	    }

    		return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Turning the indicator off is wrapped so that an exception here cannot stop the
				// login handling below.
				activity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A successful reply is semicolon separated: field 1 is the status, field 2 the
			// username (or the error text), and field 4 the session id. For example,
			// "OK;1;u1;x;s9" stores USERNAME u1 and SES_ID s9.
			if (result.startsWith("OK")) {
				String[] params = null;
				params = result.split(";");
				// compareTo returning 0 means field 1 is exactly "1"; any other value, such as
				// "0", takes the failure path.
				if (params[1].compareTo("1") == 0) {
					// The dialog is shown before the preferences are written.
					activity.dialogInfo("Logowanie", "Zostałeś prawidłowo zalogowany!", 0, true, false);
					SharedPreferences prefs = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("USERNAME", params[2]);
					editor.putString("SES_ID", params[4]);
					editor.putBoolean("LOGGED", true);
					editor.commit();
					activity.logged = true;
				}else{
					// This failure path shows field 2 to the user and clears the username and
					// session. Unlike the non-OK branches below, it leaves PASSWORD untouched.
					activity.dialogInfo("Logowanie", params[2], 0, false, false);
					SharedPreferences prefs = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("USERNAME", "");
					editor.putString("SES_ID", "");
					editor.putBoolean("LOGGED", false);
					editor.commit();
					activity.logged = false;
				}
				// Sends explicit broadcasts to the three widget providers, each with its own
				// action and FORCE set to true, so they redraw with the new login state.
				Intent id = new Intent(activity, Widget4x1.class);
				id.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET");
				id.putExtra("FORCE", true);
				activity.sendBroadcast(id);
				id = new Intent(activity, Widget4x2.class);
				id.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x2");
				id.putExtra("FORCE", true);
				activity.sendBroadcast(id);
				id = new Intent(activity, Widget4x4.class);
				id.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x4");
				id.putExtra("FORCE", true);
				activity.sendBroadcast(id);
				// This runs only after the preferences have been committed, on both the success
				// and the failure path of an OK reply.
				activity.getDeviceToken();
				activity.refreshPortfelMenu();
			} else {
				// Non-200 reply: clears username, password and session and marks the user as
				// logged out.
				if (result.startsWith("<LoginError>", 0)) {
					activity.dialogInfo("Logowanie","Autoryzacja nieudana! \nBłąd połączenia z serwisem service.example\nNie jesteś zalogowany do service.example!", 1, false, false);
					SharedPreferences prefs = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("USERNAME", "");
					editor.putString("PASSWORD", "");
					editor.putString("SES_ID", "");
					editor.putBoolean("LOGGED", false);
					activity.logged = false;
					editor.commit();
					activity.refreshPortfelMenu();
				}else{
					// Network or other exception: same cleanup as above, with a message asking the
					// user to check mobile data.
					if (result.startsWith("<Error>", 0)) {
						activity.dialogInfo("Logowanie","Brak połączenia z service.example!\nSprawdź czy masz włączoną transmisję danych.", 1, false, false);
						SharedPreferences prefs = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("USERNAME", "");
						editor.putString("PASSWORD", "");
						editor.putString("SES_ID", "");
						editor.putBoolean("LOGGED", false);
						activity.logged = false;
						editor.commit();
						activity.refreshPortfelMenu();
					}else{
						// Any other reply text is shown to the user as it is, and the stored login
						// is cleared.
						activity.dialogInfo("Logowanie",result, 1, false, false);
						SharedPreferences prefs = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("USERNAME", "");
						editor.putString("PASSWORD", "");
						editor.putString("SES_ID", "");
						editor.putBoolean("LOGGED", false);
						activity.logged = false;
						editor.commit();
						activity.refreshPortfelMenu();
					}
				}
			}
		}
	}


}
