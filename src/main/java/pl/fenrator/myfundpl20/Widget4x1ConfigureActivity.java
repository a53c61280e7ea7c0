/*
 * Lets the user pick which of their saved portfolios a newly placed widget shows. onCreate reads
 * the names stored under "portfeleUser"; if there are none it shows a logged-out layout, otherwise
 * a spinner of the names in sorted order. The add button saves the choice for the widget id,
 * starts the first fetch through Widget4x1.updateAppWidget and returns RESULT_OK. Widget4x1 uses
 * the same static helpers to read and delete each widget's portfolio name.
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

/**
 * The configuration screen for the {@link Widget4x1 Widget4x1} AppWidget.
 */
public class Widget4x1ConfigureActivity extends Activity {

    private static final String PREFS_NAME = "pl.fenrator.myfundpl20.Widget4x1";
    /**
     * Keys are the prefix plus the widget id, e.g. id 42 gives "appwidget_42".
     */
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private Spinner spinnerPortfele;
    /**
     * Read from the launching intent's extras; widgetID reads the same extra and is the id
     * returned to the host.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private int widgetID;
	public ArrayList<String> portfeleUser = new ArrayList();

    // Write the selected portfel name to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        // commit writes synchronously, so the name is stored before updateAppWidget reads it.
        prefs.commit();
    }

    // Read the portfel name from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
    	SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }
    
    @SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Setting CANCELED first means that backing out or finishing early leads the host to drop
    	// the new widget.
    	setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if(widgetID == AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
        }
    	
		Set<String> portfel = getSharedPreferences("com.fenrator.android.MySettingFile", MODE_PRIVATE).getStringSet("portfeleUser", null);
		Boolean login = false;
		// A missing or empty set counts as logged out and selects the logout layout.
		if (portfel != null && portfel.size() > 0) {
			login = true;
		}
		if(login) { 
		    setContentView(R.layout.widget4x1_configure);
	        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);
            // Find the widget id from the intent. 
            Intent intent1 = getIntent();
            Bundle extras = intent1.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, 
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
            //Add user portfolio to Spinner
            portfeleUser.addAll(portfel);
            // The names come from a Set, so they are copied and sorted for the spinner.
            Collections.sort(portfeleUser);
            spinnerPortfele = (Spinner) findViewById(R.id.widgetSpinner);
            ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.spinner, portfeleUser);
            spinnerPortfele.setAdapter(adapter);
		} else {
			setContentView(R.layout.widget4x1_configure_logout);
		}
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = Widget4x1ConfigureActivity.this;
            // The login check ensures the spinner has at least one item, so a selection exists.
            String widgetText = spinnerPortfele.getSelectedItem().toString();
            // When the button is clicked, store the string locally 
            saveTitlePref(context, mAppWidgetId, widgetText);
            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Widget4x1.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };
}
