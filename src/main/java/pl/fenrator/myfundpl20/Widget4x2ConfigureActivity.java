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
 * The configuration screen for the {@link Widget4x2 Widget4x2} AppWidget.
 */
public class Widget4x2ConfigureActivity extends Activity {

    /**
     * Each widget's portfolio is stored under PREF_PREFIX_KEY + id, e.g. id 42 gives
     * "appwidget_42".
     */
    private static final String PREFS_NAME = "pl.fenrator.myfundpl20.Widget4x2";
    private static final String PREF_PREFIX_KEY = "appwidget_";    

	private Spinner spinnerPortfele;
    public  ArrayList<String> portfeleUser = new ArrayList<String>();
    private int widgetID;    
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = Widget4x2ConfigureActivity.this;

            // When the button is clicked, save the selected portfolio in our prefs and return that they
            // clicked OK.
            String widgetText = spinnerPortfele.getSelectedItem().toString();         
            // Must run before updateAppWidget, which reads the name back through loadTitlePref.
            saveTitlePref(context, mAppWidgetId, widgetText);           

            // Start fetching the portfolio for the configured widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Widget4x2.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId first
    		Intent result = new Intent();
    		// The host keeps the placed widget only if the result is OK and carries its id.
    		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
    		setResult(RESULT_OK, result);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        
        Intent intent = getIntent();
		// An invalid id closes the screen with the CANCELED result set above.
		widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);  
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
        }

		// Returns null when no portfolio names are stored.
		Set<String> set = getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE).getStringSet("portfeleUser", null); 
		
		Boolean show = false;
		// A missing or empty set shows the logout layout instead of the picker.
		if(set != null && set.size() > 0) {
			show = true;
		} 
		if (show) {
			setContentView(R.layout.widget4x2_configure);
	        findViewById(R.id.add_button_4x2).setOnClickListener(mOnClickListener);
	
	        // Find the widget id from the intent. 
	        Intent intent1 = getIntent();
	        Bundle extras1 = intent1.getExtras();
	        if (extras1 != null) {
	            mAppWidgetId = extras1.getInt(
	                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        }
	
	        // If they gave us an intent without the widget id, just bail.
	        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	            finish();
	            return;
	        }
	        
	        portfeleUser.addAll(set); 
			// Set order is unspecified, so names are sorted for a stable spinner order.
			Collections.sort(portfeleUser);
			spinnerPortfele = (Spinner)findViewById(R.id.widgetSpinner);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner, portfeleUser);
			spinnerPortfele.setAdapter(dataAdapter);
			
		} else {
			setContentView(R.layout.widget4x1_configure_logout);
		}
        
        
    }
    
    // Write the selected portfolio name to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        // commit writes synchronously, so the immediate loadTitlePref sees the value.
        prefs.commit();
    }

    // Read the portfolio name from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A widget with no saved portfolio yields "".
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    /**
     * Called from onDeleted for each removed widget id.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }

}
