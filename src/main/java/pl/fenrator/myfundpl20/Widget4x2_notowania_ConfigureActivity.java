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
 * The configuration screen for the {@link Widget4x2_notowania Widget4x2_notowania} AppWidget.
 */
public class Widget4x2_notowania_ConfigureActivity extends Activity {

	private static final String PREFS_NAME = "pl.fenrator.myfundpl20.Widget4x2_notowania";
	private static final String PREF_PREFIX_KEY = "appwidget_";
	/**
	 * The spinner is read by the click listener. It belongs to this activity instance.
	 */
	private Spinner spinnerPortfele;
	private int widgetID;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public ArrayList<String> portfeleUser = new ArrayList<String>();


	View.OnClickListener mOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					final Context context = Widget4x2_notowania_ConfigureActivity.this;
					// When the button is clicked, store the string locally
					String portfel = spinnerPortfele.getSelectedItem().toString();
					// commit writes synchronously, so loadTitlePref inside updateAppWidget sees
					// the new name.
					saveTitlePref(context, mAppWidgetId, portfel);
					// It is the responsibility of the configuration activity to update the app widget
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					Widget4x2_notowania.updateAppWidget(context, appWidgetManager, mAppWidgetId);

					Intent resultValue = new Intent();
					// widgetID and mAppWidgetId are read from the same extra.
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
					setResult(RESULT_OK, resultValue);
					finish();
				}
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The result stays canceled unless the add button is pressed, so backing out drops the
		// pending widget.
		setResult(RESULT_CANCELED);
		
        Intent intent = getIntent();
        // A missing extra leaves 0, the invalid id. finish() does not return, so onCreate keeps
        // running.
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        if (widgetID == 0) {
            finish();
        }
		
        SharedPreferences preferencesPortfele = getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		// The set returned by getStringSet is copied into the list and sorted there, not modified
		// in place.
		Set<String> portfeleList = preferencesPortfele.getStringSet("portfeleNotowania", null);
		
		if(portfeleList!=null && portfeleList.size()>0)
		{
		
		setContentView(R.layout.widget4x2_notowania_configure);
		
		
		findViewById(R.id.add_button_4x2).setOnClickListener(mOnClickListener);

		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

				
		portfeleUser.addAll(portfeleList);		
		Collections.sort(portfeleUser);
		
		spinnerPortfele = (Spinner) findViewById(R.id.widgetSpinner);
			
		ArrayAdapter<String> listViewportfele = new ArrayAdapter<String>(this, R.layout.spinner, portfeleUser);
		spinnerPortfele.setAdapter(listViewportfele);			
		
		} else {
			// When no portfolios are stored, no add button is wired and the result stays canceled.
			setContentView(R.layout.widget4x1_configure_logout);
		}

	}

	// Write the portfolio name to the SharedPreferences object for this widget
	static void saveTitlePref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		// There is one key per widget; for example, id 12 gives "appwidget_12".
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		prefs.commit();
	}

	// Read the portfolio name from the SharedPreferences object for this widget.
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
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}

}
