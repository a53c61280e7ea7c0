/*
 * Shows the settings screen from R.xml.preferences on a black background and pushes some setting
 * changes to the server. onCreate loads the XML and builds two helpers, an AiBotPreferences and an
 * InstrumentSymbolsPreference bound to the instrument_symbols checkbox. It then registers this
 * fragment as a shared-preferences listener and adds it to the activity's fragment list. onPause
 * cancels both helpers, onResume reloads only the AiBot one, and onDestroy unregisters the
 * listener. Every change calls activity.refreshService, and changes to odswiezanie_espi or
 * odswiezanie_alerty are also sent to the server in the background.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
	private Start activity;
	private AiBotPreferences aiBot;
	private InstrumentSymbolsPreference instrumentSymbols;

	   @Override
	   public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
		   activity = (Start) getActivity();
	       // Must come before the helpers are built, since findPreference finds the
	       // instrument_symbols checkbox only once the XML is loaded.
	       addPreferencesFromResource(R.xml.preferences);
	       aiBot = new AiBotPreferences(this, activity);
	       reloadInstrumentSymbolsPreference();
	       PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
	       activity.fragList.add(this);
	       activity.invalidateOptionsMenu();
	   }

	   @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		    View v = super.onCreateView(inflater, container, savedInstanceState);
		    v.setBackgroundColor(getResources().
		    getColor(R.color.black));
		    return v;
		}

	@Override
	public void onResume() {
		super.onResume();
		aiBot.reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		aiBot.cancel();
		instrumentSymbols.cancel();
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/** Loads the shown portfolio's symbols switch from the server again. */
	void reloadInstrumentSymbolsPreference() {
		// Cancels the previous helper so only one symbols helper stays active at a time.
		if (instrumentSymbols != null) instrumentSymbols.cancel();
		instrumentSymbols = new InstrumentSymbolsPreference(this, activity, (CheckBoxPreference) findPreference("instrument_symbols"));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
        Log.i("Shared prefs","changed:"+key);
        
		if(key.equals("odswiezanie_espi") || key.equals("odswiezanie_alerty")){
			saveSettings(key);
			Log.i("Shared prefs","changed:"+key);
		}
        activity.refreshService();
	}
	
	private void saveSettings(final String key){
	    AsyncTask<String, Void, String> saveSettings = new AsyncTask<String, Void, String>(){
		
				@Override
				protected String doInBackground(
						String... params) {
					
					HttpClient httpclient = new DefaultHttpClient();
					SharedPreferences appData = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
				    String sesId = appData.getString("SES_ID", "");
				    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				    // Sends 1 or 0, and a key missing from the preferences counts as true.
				    String keyValue = (prefs.getBoolean(key, true))?"1":"0";

				    String url = "https://portfolio-app.example/mobileAppSaveSettings_v11.php?SesId="+sesId+"&key="+key+"&key_value="+keyValue+"&os=Android";
				    HttpGet httpget = new HttpGet(AppLanguage.apiUrl(url));
				    // the session id is left out of the log
				    Log.i("saveSettings: ","key="+key+"&key_value="+keyValue);
				    try{
				    // The response is not read and any failure is dropped; the shutdown in finally
				    // releases the client's connections either way.
				    httpclient.execute(httpget);
				    }catch(Exception e){
				    }finally{
				    	httpclient.getConnectionManager().shutdown();
				    }
				    return null;
				}
		
			};
			// The key reaches the task through the captured final parameter, so the execute
			// arguments carry nothing.
			saveSettings.execute(null,null,null);	
	}
}
