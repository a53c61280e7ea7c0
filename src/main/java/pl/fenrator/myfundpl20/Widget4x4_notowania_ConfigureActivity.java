/*
 * Lets the user choose which stored portfolio a newly placed widget shows. The names come from the
 * settings file. On confirmation the choice is saved under a key built from the widget id, a first
 * fetch starts through Widget4x4_notowania.updateAppWidget, and RESULT_OK is returned with the id.
 * With no stored names only the logged-out layout appears and the result stays cancelled. The
 * static save, load and delete helpers are also used by the widget provider.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class Widget4x4_notowania_ConfigureActivity extends Activity {

    /**
     * Read from the extras only on the logged-in path; the click handler saves under this id but
     * returns widgetID, and both come from the same EXTRA_APPWIDGET_ID extra.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Spinner spinnerPortfele;
	public ArrayList<String> portfeleUser = new ArrayList<String>();
    private int widgetID;
    private static final String PREFS_NAME = "pl.fenrator.myfundpl20.Widget4x4_notowania";
    /**
     * Each widget's choice is stored under this prefix plus its id, e.g. "appwidget_42".
     */
    private static final String PREF_PREFIX_KEY = "appwidget_";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);     
		
		// Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
              
        Intent i=getIntent();
        widgetID=i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
        	 // finish() only marks the activity to close; the rest of onCreate still runs.
        	 finish();    	
         }
              
     SharedPreferences sharedPrefs = getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
     // A null or empty set means there are no names to offer, which selects the logged-out layout.
     Set<String> portfeleFromPrefs = sharedPrefs.getStringSet("portfeleNotowania",null);
     Boolean loggedIn =false;
   	 if(portfeleFromPrefs!=null && portfeleFromPrefs.size()>0) loggedIn = true;
   	 
    if (loggedIn == true){    		
    	setContentView(R.layout.widget4x4_notowania_configure);
		findViewById(R.id.add_button_4x4).setOnClickListener(mOnClickListener);
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else {

			portfeleUser.addAll(portfeleFromPrefs);
			// A set has no defined order, so the names are sorted before filling the spinner.
			Collections.sort(portfeleUser);
	        
	        spinnerPortfele  = (Spinner) findViewById(R.id.widgetSpinner);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner, portfeleUser);
	        spinnerPortfele.setAdapter(adapter);
		}
    	
    } 
	else {
		setContentView(R.layout.widget4x1_configure_logout);

	}

		
	}

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = Widget4x4_notowania_ConfigureActivity.this;

            // The add button exists only in the logged-in layout, so spinnerPortfele has been set
            // whenever this runs.
            String portfelWybrany = spinnerPortfele.getSelectedItem().toString();
            
                                   
            saveTitlePref(context, mAppWidgetId, portfelWybrany);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);                  
            Widget4x4_notowania.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            		widgetID);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

 
    // Write the selected portfolio to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        // commit writes before returning, so the updateAppWidget call in the click handler reads
        // the new value.
        prefs.commit();
    }

    // Read the selected portfolio from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefix = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (prefix != null) {
            return prefix;
        } else {
            return "";
        }
    }

    /**
     * Called from the provider's onDeleted so a removed widget's key does not remain.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }

	
}
