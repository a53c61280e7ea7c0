/*
 * Lets the user pick which stored portfolio a newly placed widget shows, and keeps that choice per
 * widget id in private preferences. The spinner lists the sorted names from the "portfeleUser"
 * set; when that set is missing or empty, a logout layout is shown instead. Confirming saves the
 * name, starts the widget's first fetch through Widget4x4.updateAppWidget, and returns RESULT_OK
 * with the widget id. Widget4x4 reads and deletes the stored names through the static helpers.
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

public class Widget4x4ConfigureActivity extends Activity {
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public ArrayList<String> portfeleUser = new ArrayList<String>();
    private Spinner spinnerPortfele;
    private static final String PREFS_NAME = "pl.fenrator.myfundpl20.Widget4x4";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private int widgetID;
       
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Set first, so leaving the activity by any route before confirming reports
        // RESULT_CANCELED to the widget host.
        setResult(RESULT_CANCELED);
        
        Intent intent = getIntent();
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
        // finish() only schedules the close and onCreate continues; on the portfolio path the
        // later check on mAppWidgetId returns early.
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        SharedPreferences settings2 = getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        Set<String> portfeleUser2 = settings2.getStringSet("portfeleUser", null);
        
        Boolean show_portfolio = false;
        
        if(portfeleUser2 != null && portfeleUser2.size() > 0){
        	show_portfolio = true;
        }
        if(show_portfolio){
            setContentView(R.layout.widget4x4_configure);
            findViewById(R.id.add_button_4x4).setOnClickListener(mOnClickListener);
            
            Intent intentvar = getIntent();
            Bundle extras = intentvar.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
			
            // The stored set has no defined order, so the names are copied into the list and
            // sorted for the spinner.
            portfeleUser.addAll(portfeleUser2);
            Collections.sort(portfeleUser);
            
            spinnerPortfele = (Spinner) findViewById(R.id.widgetSpinner);          
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner, portfeleUser);
            spinnerPortfele.setAdapter(dataAdapter);
            
        } else {
        	setContentView(R.layout.widget4x1_configure_logout);
        }
        
    }
 
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = Widget4x4ConfigureActivity.this;
            
            // The button exists only on the portfolio layout, where the spinner holds at least one
            // name.
            String portfel = spinnerPortfele.getSelectedItem().toString();
            
            saveTitlePref(context, mAppWidgetId, portfel);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Widget4x4.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };
    
    /**
     * Stores the name under "appwidget_" plus the id, e.g. key "appwidget_42"; commit writes
     * synchronously, so the fetch started next reads the new value.
     */
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    /**
     * Returns "" instead of null for an unknown id, so callers always receive a string.
     */
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }
    
	/**
	 * Removes the key that saveTitlePref wrote; later loads for that id return "".
	 */
	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}
}
