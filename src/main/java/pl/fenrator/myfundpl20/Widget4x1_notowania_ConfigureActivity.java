/*
 * Lets the user choose which portfolio a newly placed notowania widget shows and stores that
 * choice per widget id. onCreate keeps RESULT_CANCELED until the user confirms, fills a spinner
 * with the portfolio names stored under "portfeleNotowania", or shows a logged-out layout when
 * there are none. The add button saves the choice, starts the first data load through
 * Widget4x1_notowania.updateAppWidget and returns RESULT_OK with the widget id. The static load,
 * save and delete helpers key each name by prefix plus widget id and are shared with the provider.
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
 * The configuration screen for the {@link Widget4x1_notowania Widget4x1_notowania} AppWidget.
 */
public class Widget4x1_notowania_ConfigureActivity extends Activity {

    /**
     * Widget id read straight from the launch intent; this is the value returned in the result.
     */
    private int widgetID;
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private static final String PREFS_NAME = "pl.fenrator.myfundpl20.Widget4x1_notowania";
    private static final String PREF_PREFIX_KEY = "appwidget_";

    private Spinner spinnerPortfele;
    public ArrayList<String> portfeleUser = new ArrayList<String>();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // With RESULT_CANCELED as the default, leaving without confirming makes the launcher
        // discard the new widget.
        setResult(RESULT_CANCELED);

        Intent intentPortfel = getIntent();
        widgetID = intentPortfel.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Boolean logged = false;

        SharedPreferences settings = getSharedPreferences("com.fenrator.android.MySettingFile", MODE_PRIVATE);
        // Null when the key is absent; a null or empty set both lead to the logged-out layout.
        Set<String> portfeleAll = settings.getStringSet("portfeleNotowania" ,null);

        if(portfeleAll!=null && portfeleAll.size()>0){
            logged=true;
        }

        if (logged) {
            setContentView(R.layout.widget4x1_notowania_configure);

            findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

            // Find the widget id from the intent.
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Reads the same widget id extra again; mAppWidgetId is the id whose portfolio
                // gets saved.
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // If this activity was started with an intent without an app widget ID, finish with an error.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            portfeleUser.addAll(portfeleAll);
            // The stored set has no order, so the names are sorted alphabetically for the spinner.
            Collections.sort(portfeleUser);
            ArrayAdapter<String> adapterPort;

            spinnerPortfele = (Spinner) findViewById(R.id.widgetSpinner);
            adapterPort = new ArrayAdapter<String>(this, R.layout.spinner, portfeleUser);
            spinnerPortfele.setAdapter(adapterPort);

        } else {
            setContentView(R.layout.widget4x1_configure_logout);
        }
    }


    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            final Context context = Widget4x1_notowania_ConfigureActivity.this;
            // The spinner and the add button exist only in the logged-in layout, so this listener
            // always has a spinner to read.
            final String spinnerString = spinnerPortfele.getSelectedItem().toString();

            String widgetText2 = spinnerString;
            // Saved before the update so the provider's loadTitlePref finds the name.
            saveTitlePref(context, mAppWidgetId, widgetText2);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Widget4x1_notowania.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };


    // Write the prefix to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // The key is the prefix plus the id, e.g. widget 42 gives "appwidget_42"; commit writes
        // synchronously before the widget is updated.
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    // Read the prefix from the SharedPreferences object for this widget.
    // If there is no preferencecc yet, return the default
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A widget with no saved name gets "" instead of null.
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Removing a key that was never saved leaves the file unchanged.
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }

}
