/*
 * Logs the user out as soon as its view is created: it starts a background request to end the
 * saved session on fenrator.pl, then clears the stored username, session, group and logged-in
 * flag, forces the three widget sizes to update and refreshes the activity's menus. Its only
 * button leads back to the login screen.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Logout extends Fragment implements View.OnClickListener{
	/**
	 * Copy of SES_ID taken before preferences are cleared; LogoutDelSesId reads this field, not
	 * preferences.
	 */
	private String SesId="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.logout, container, false);
		Start activity = (Start) getActivity();	
		SharedPreferences settings =activity.getSharedPreferences("com.fenrator.android.MySettingFile",Context.MODE_PRIVATE);			
		SesId = settings.getString("SES_ID", "");
		// The clearing below does not affect this request, because SesId was captured first.
		new LogoutDelSesId().execute("");
				
		// Local state is cleared at once without waiting for the server, so the user is logged out
		// even if the request fails.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("USERNAME", "");
		editor.putString("SES_ID", "");
		editor.putString("GRUPA", "");
		editor.putBoolean("LOGGED",false);
		activity.grupa = "";
		activity.logged = false;
		editor.commit();				
				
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
		
		activity.refreshPortfelMenu();
        activity.invalidateOptionsMenu();
        
		((Button) v.findViewById(R.id.btnToLogin)).setOnClickListener(this);
		activity.fragList.add(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		Start activity = (Start) getActivity();	
		switch (v.getId()) {
			case R.id.btnToLogin:
				activity.showLogin();
			break;
		}
	}
	
	
	/**
	 * Fire-and-forget request: the status code is read but discarded and every exception is
	 * swallowed, so the result is always an empty string.
	 */
	private class LogoutDelSesId extends AsyncTask<String, Void, String> 
    {
		@Override
		protected String doInBackground(String... args) 
        {
			HttpResponse response;

            HttpClient client = new DefaultHttpClient();
            HttpGet   httppost = new HttpGet(AppLanguage.apiUrl("https://fenrator.pl/mobileAppLogout_v11.php?SesId="+SesId));
			// The session id is left out of the logged URL.
			Log.i("Login post", "https://fenrator.pl/mobileAppLogout_v11.php");
            try {
            	response = client.execute(httppost);
                response.getStatusLine().getStatusCode();
                return "";
            } catch (final ClientProtocolException e) {
                return "";
            } catch (final IOException e) {
                return "";
			} catch (final Exception e) {
				return "";
			} finally {
				// The per-request client's connection manager is shut down on every path.
				client.getConnectionManager().shutdown();
			}
        }
    }
}
