/*
 * Drives a home-screen widget that shows one portfolio per widget instance. onUpdate, and the
 * UPDATE_ONE and UPDATE_FORCE broadcasts, create a GetPortfel task for each widget id, keep it in
 * the static portfelObjs pool and start it while a progress bar is shown. When a DATA_FETCHED
 * broadcast arrives carrying a widget id, onReceive hides the bar and rebuilds that widget's
 * RemoteViews from the pooled task's fields. Settings, session id, context and manager sit in
 * static fields shared by all callbacks. DATA_PREFS reschedules the repeating alarm when the delay
 * changes, and deleting the last widget cancels it.
 */
package pl.fenrator.myfundpl20;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class Widget4x1 extends AppWidgetProvider {
	/**
	 * Pool of fetch tasks matched by their appWidgetId; updateWidgetListView fills a widget's
	 * header only from an entry found here.
	 */
	public static ArrayList<GetPortfel> portfelObjs = new ArrayList<GetPortfel>();
	/**
	 * Session id from the "SES_ID" entry of the settings file, re-read before each fetch round;
	 * empty when absent.
	 */
	private static String SesId = "";
	/**
	 * Name of the portfolio last loaded; it is overwritten in every loop and helper, so it is only
	 * meaningful right after loadTitlePref.
	 */
	private static CharSequence portfel = "";
	/**
	 * Last context seen; stopProgressBar has no context parameter and relies on this.
	 */
	private static Context context;
	/**
	 * Refresh interval in minutes; the alarm period is delay*60000 ms, e.g. 15 gives 900000 ms.
	 */
	private static int delay;
	public final static String DATA_FETCHED = "pl.fenrator.myfundpl20.DATA_FETCHED";
	public final static String DATA_PREFS = "pl.fenrator.myfundpl20.DATA_PREFS";
	/**
	 * Action of the repeating alarm; UPDATE_FORCE comes from the refresh button and bypasses the
	 * time-window check.
	 */
	public final static String UPDATE_ONE = "pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET";
	public final static String UPDATE_FORCE = "pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET";
	/**
	 * Bounds of the daily refresh window in "HH:mm", joined with today's date before parsing.
	 */
	private static String startTime = "";
	private static String stopTime = "";
	/**
	 * When false, alarm refreshes are skipped on Saturday and Sunday.
	 */
	private static Boolean refresh_weekend = false;
	/**
	 * Shared manager used by the static helpers; startProgressBar needs onUpdate or onReceive to
	 * have set it first.
	 */
	static AppWidgetManager appWidgetManager = null;
	//alarm for periodic refresh
	AlarmManager alarmManager = null;	
	
	/**
	 * Drops pooled tasks for the given ids, then for each id shows the progress bar and starts a
	 * new fetch for its saved portfolio, so one id does not keep an old and a new task together.
	 * It also schedules the repeating alarm when this instance holds none.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Widget4x1.context = context;
		Widget4x1.appWidgetManager = appWidgetManager;
		//sharedpreferences		
		SharedPreferences sp = context.getSharedPreferences("com.fenrator.android.MySettingFile", context.MODE_PRIVATE);
		SesId = sp.getString("SES_ID","");
		// Only tasks of the widgets in appWidgetIds are dropped.
		for (int id : appWidgetIds) {
			for (int j = 0; j < portfelObjs.size(); j++) {
				if (portfelObjs.get(j).appWidgetId == id) {
					// Stepping the index back makes the element shifted into slot j get checked
					// too.
					portfelObjs.remove(j--);
				}
			}
		}
		for (int appWidgetId : appWidgetIds) {
			if(true) {
				startProgressBar(context, appWidgetId);
				
				// An unconfigured widget yields "", so the fetch then runs with an empty name.
				portfel = Widget4x1ConfigureActivity.loadTitlePref(context, appWidgetId);
				GetPortfel widgetsPortfel = new GetPortfel("Widget4x1", context, SesId, portfel, appWidgetId);
				portfelObjs.add(widgetsPortfel);
				String[] s={""};
				portfelObjs.get(portfelObjs.size()-1).execute(s);
			}
		}
        if (alarmManager == null && appWidgetIds.length > 0) {
        	//sharedpreferences for refreash delay
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// The interval is stored as a string; a non-numeric value makes Integer.valueOf throw.
			delay = Integer.valueOf(sharedPref.getString("odswiezanie_widget", "15"));
			startTime = sharedPref.getString("godzina_start", "00:00");
			stopTime = sharedPref.getString("godzina_stop", "23:59");
			refresh_weekend = sharedPref.getBoolean("refresh_weekend", false);
			
			Intent intent = new Intent(context, Widget4x1.class);
			intent.setAction(UPDATE_ONE);
			// Request code 0 with this action and component gives the same PendingIntent identity
			// that cancelAram rebuilds, which is what lets cancel find this alarm.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			//after first 0,5min after that every $delay minutes
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000*30, delay*1000*60, pi);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Removes the stored portfolio name and pooled tasks of each deleted id.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		for (int appWidgetId : appWidgetIds) {
			Widget4x1ConfigureActivity.deleteTitlePref(context, appWidgetId);
			//remove portfel objects of the deleted widget from pool
			for(int i=0; i < portfelObjs.size();i++) {
				// Drops every pooled fetch for the deleted widget.
				if(portfelObjs.get(i).appWidgetId == appWidgetId) {
					portfelObjs.remove(i--);
				}
			}
		}
		//clear alarm if no widgets
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget4x1.class)).length == 0) {
			cancelAram(context);
		}
	}
	
	/**
	 * AlarmManager.cancel matches by PendingIntent equality, so an equal intent (same component,
	 * action and request code) is rebuilt here; clearing the field lets onUpdate schedule again.
	 */
	private void cancelAram(Context context) {
		AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, Widget4x1.class);
		intent.setAction(UPDATE_ONE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmService.cancel(pi);
		alarmManager = null;
	}
	
	/**
	 * Loads the refresh settings with defaults of 15 minutes, 00:00 to 23:59 and no weekends.
	 */
	@Override
	public void onEnabled(Context context) {
		// Enter relevant functionality for when the first widget is created
		Widget4x1.context = context;
		super.onEnabled(context);
		//sharedpreferences for refreash delay
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		delay = Integer.valueOf(sharedPref.getString("odswiezanie_widget", "15"));
		startTime = sharedPref.getString("godzina_start", "00:00");
		stopTime = sharedPref.getString("godzina_stop", "23:59");
		refresh_weekend = sharedPref.getBoolean("refresh_weekend", false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Widget4x1.context = context;
		if(appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
		}
		// AppWidgetProvider routes the standard widget broadcasts to onUpdate, onDeleted and
		// onEnabled here, before the custom actions below are checked.
		super.onReceive(context, intent);
		ComponentName thisWidget = new ComponentName(context, Widget4x1.class);
		if (intent.getAction().equals(DATA_FETCHED)) {
			// Falls back to id 0 when the extra is missing.
			int ai = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			stopProgressBar(ai);
			
			RemoteViews updateViews = updateWidgetListView(context, ai);
			int index = -1;
			// Looks for ai among the live widget ids, so the list is only told to reload for a
			// widget that still exists.
			for(int i =0; i < appWidgetManager.getAppWidgetIds(thisWidget).length; i++) {
				if(appWidgetManager.getAppWidgetIds(thisWidget)[i] == ai) {
					index=i;
				}
			}
			if(index != -1) {
				// Makes the remote list adapter re-query WidgetService4x1 for new rows.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget)[index], R.id.listViewWidget);
			}
			
			appWidgetManager.updateAppWidget(ai, updateViews);
		}
		if (intent.getAction().equals(UPDATE_ONE) || intent.getAction().equals(UPDATE_FORCE)) {
			//check if time to refresh
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date dateNow = new Date();
			Date startDate = new Date();
			Date stopDate = new Date();
			Long timeOfhit = new Date().getTime();
			String formattedTime = sdf.format(timeOfhit);
			//displahy last refresh time
			updateRefreshInfo(context, "Odświeżenie start: "+formattedTime);
			Boolean force = intent.getBooleanExtra("FORCE", false);
			// The trailing space makes today+startTime match the "yyyy-MM-dd HH:mm" pattern of
			// sdf.
			CharSequence today = DateFormat.format("yyyy-MM-dd ", dateNow.getTime());
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			startTime = sharedPref.getString("godzina_start", "00:00");
			stopTime = sharedPref.getString("godzina_stop", "23:59");
			refresh_weekend = sharedPref.getBoolean("refresh_weekend", false);
			try {
				startDate = sdf.parse(today+startTime);
				stopDate = sdf.parse(today+stopTime);
			} catch (ParseException e) {
				// An unparseable start or stop time forces the refresh instead of skipping it.
				force=true;
				Log.e("Error",""+ e);
			}
			
			// Calendar uses 1 for Sunday and 7 for Saturday, so with refresh_weekend false only
			// days 2 to 6 pass.
			int refresh_weekend_day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			
			Boolean refreash_weekend = false;
			
			if(refresh_weekend) {
				refreash_weekend = true;
			} else if(!refresh_weekend && (refresh_weekend_day != 1 && refresh_weekend_day != 7)) {
				refreash_weekend = true;			
			}

			// Bounds are strict and start at second zero: with start 08:00, 08:00:30 passes; with
			// stop 23:59, anything from 23:59:00 on is outside. The FORCE extra or the
			// UPDATE_FORCE action skips the window and day checks.
			if((dateNow.after(startDate) && dateNow.before(stopDate) && refreash_weekend) || force || intent.getAction().equals(UPDATE_FORCE)) {
				// The whole pool is emptied and rebuilt with one new task per current widget id.
				portfelObjs.clear();
				//sharedpreferences
				SharedPreferences sp = context.getSharedPreferences("com.fenrator.android.MySettingFile", context.MODE_PRIVATE);
				SesId = sp.getString("SES_ID","");
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
				
				for (int appWidgetId : appWidgetIds) {
					if(true) {
						portfel = Widget4x1ConfigureActivity.loadTitlePref(context, appWidgetId);
						startProgressBar(context, appWidgetId);
						GetPortfel widgetsPortfel = new GetPortfel("Widget4x1", context, SesId, portfel, appWidgetId);
						portfelObjs.add(widgetsPortfel);
						String[] s={""};
						portfelObjs.get(portfelObjs.size()-1).execute(s);
					}
				}
			} else {
				updateRefreshInfo(context, "Odświeżenie wyłączone: "+formattedTime);
			}

		}
		
		if (intent.getAction().equals(DATA_PREFS)) {
			// The old value is kept so the alarm is only rebuilt when the interval actually
			// changes.
			int currentDelay = delay;
			try {
				// Any failure, including a missing "refreshTime" (Integer.valueOf(null) throws),
				// resets all four settings to their defaults.
				delay = Integer.valueOf(intent.getStringExtra("refreshTime"));
				startTime = intent.getStringExtra("godzina_start");
				stopTime = intent.getStringExtra("godzina_stop");
				refresh_weekend = intent.getBooleanExtra("refresh_weekend", false);				
			} catch (Exception e) {
				delay = 15;
				startTime = "00:00";
				stopTime = "23:59";
				refresh_weekend = false;
				e.printStackTrace();
			}
			// A delay of zero or less leaves the current alarm as it is.
			if (delay>0 && currentDelay != delay) {
				cancelAram(context);
				Intent alarmIntent = new Intent(context, Widget4x1.class);
				alarmIntent.setAction(UPDATE_ONE);
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				//first refresh after 0,5m after that every $delay minutes
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000*30, delay*1000*60, pi);
			}
		}
	}
	
	/**
	 * Rebuilds the full views of every widget and then overrides only the refresh line with msg.
	 */
	private void updateRefreshInfo(Context context, String msg) {
		ComponentName thisWidget = new ComponentName(context, Widget4x1.class);
   		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
   		for (int wID : appWidgetIds) {
	   		// show the message in the refresh info of each widget
	   		RemoteViews views = updateWidgetListView(context, wID);
	   		views.setTextViewText(R.id.lastRefreshed, msg);
	   		appWidgetManager.updateAppWidget(wID, views);
   		}
	}

	/**
	 * Called by the configure activity once a portfolio is chosen; adds a new task without
	 * removing earlier entries for the id.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		//get prefs add new widget to portfelObject and fetch data
		portfel = Widget4x1ConfigureActivity.loadTitlePref(context, appWidgetId);
		//sharedpreferences
		SharedPreferences sp = context.getSharedPreferences("com.fenrator.android.MySettingFile", context.MODE_PRIVATE);
		SesId = sp.getString("SES_ID","");
		GetPortfel widgetsPortfel = new GetPortfel("Widget4x1", context, SesId, portfel, appWidgetId);
		portfelObjs.add(widgetsPortfel);
		String[] s={""};
		portfelObjs.get(portfelObjs.size()-1).execute(s);
	}

	/**
	 * Builds the complete layout for one widget: list adapter, click targets, header values from
	 * the pool, name and refresh time.
	 */
	private static RemoteViews updateWidgetListView(Context context,
			int appWidgetId) {

		//which layout to show on widget
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_portfel);

		//sets adapter (ListView) for widget, service for data binding
		Intent svcIntent = new Intent(context, WidgetService4x1.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent's own URI into its data makes the service intents of different widget
		// ids unequal, so the system keeps one list adapter per widget.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setRemoteAdapter(R.id.listViewWidget, svcIntent);

		portfel = Widget4x1ConfigureActivity.loadTitlePref(context, appWidgetId);
		
		// intent to launch the portfel
		Intent portfelIntent = new Intent(context, Start.class);
		portfelIntent.putExtra("PORTFEL",portfel);
		// Extras do not count in PendingIntent equality, so the portfolio name is added to the
		// action to keep each portfolio's launch intent distinct.
		portfelIntent.setAction("pl.fenrator.myfundpl20.PORTFEL_INTENT"+portfel);
		PendingIntent portfelPendingIntent = PendingIntent.getActivity(context, 0, portfelIntent, 0);
		//set onclick pending intent for header
		rv.setOnClickPendingIntent(R.id.portfelName, portfelPendingIntent);
		rv.setOnClickPendingIntent(R.id.empty_view, portfelPendingIntent);
		
		//set intent for refreash button
		Intent refreshIntent = new Intent(context, Widget4x1.class);
		refreshIntent.setAction(UPDATE_FORCE);
		refreshIntent.putExtra("FORCE", true);
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
		rv.setOnClickPendingIntent(R.id.refreshWidget, refreshPendingIntent);

       	// set header portfel zysk, zmiana udzien.
       	for(int i=0; i < portfelObjs.size();i++) {
       		if(portfelObjs.get(i).appWidgetId == appWidgetId) {
           		// Header values are set only when the task has loaded at least one row.
           		if(portfelObjs.get(i).portfelList.size() > 0) {
		           	rv.setTextViewText(R.id.portfelZmiana, portfelObjs.get(i).zmianaDziennaPortfela + "%");
		           	rv.setTextViewText(R.id.portfelWartosc, portfelObjs.get(i).wartoscPortfela);
		           	rv.setTextViewText(R.id.portfelZysk, portfelObjs.get(i).zyskPortfela);
		           	
		           	// set suma zysk / zmiana jedny dzien kolor
	           		// round to 2 miejsca po przecinku usuwa nuliki
	           		if(Math.round(Double.valueOf(portfelObjs.get(i).zmianaDziennaPortfela)*100) > 0) {
	           			rv.setTextColor(R.id.portfelZmiana, context.getResources().getColor(R.color.green));
	           		} else if(Math.round(Double.valueOf(portfelObjs.get(i).zmianaDziennaPortfela)*100) < 0) {
	           			rv.setTextColor(R.id.portfelZmiana, context.getResources().getColor(R.color.red));
	           		} else {
	           			rv.setTextColor(R.id.portfelZmiana, context.getResources().getColor(R.color.white));
	           		}
	           		if(Math.round(Double.valueOf(portfelObjs.get(i).zyskPortfela)*100) > 0) {
	           			rv.setTextColor(R.id.portfelZysk, context.getResources().getColor(R.color.green));
	           		} else if(Math.round(Double.valueOf(portfelObjs.get(i).zyskPortfela)*100) < 0) {
	           			rv.setTextColor(R.id.portfelZysk, context.getResources().getColor(R.color.red));
	           		} else {
	           			rv.setTextColor(R.id.portfelZysk, context.getResources().getColor(R.color.white));
	           		}
	           		// set template to listview
		           	Intent clickIntentTemplate = new Intent(context, Start.class);
		           	// List rows supply their own fill-in intents; this template sends those clicks
		           	// to Start.
		           	PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context,
		        	            0, clickIntentTemplate,
		        	            PendingIntent.FLAG_UPDATE_CURRENT);
		           	rv.setPendingIntentTemplate(R.id.listViewWidget, clickPendingIntentTemplate);	                    			
	           	}
	           	// An error blanks the three header values, even when they were set just above.
	           	if(portfelObjs.get(i).error) {
	           		rv.setTextViewText(R.id.portfelZmiana, "");
	           		rv.setTextViewText(R.id.portfelWartosc, "");
	           		rv.setTextViewText(R.id.portfelZysk, "");
	           	}
       		}
       	}
		// set portel name header
		rv.setTextViewText(R.id.portfelName,""+portfel);

	    //get device time
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String formattedTime = sdf.format(d.getTime());
		rv.setTextViewText(R.id.lastRefreshed, "Odświeżenie: "+formattedTime);
		//set layout to show when no data
		rv.setEmptyView(R.id.listViewWidget, R.id.empty_view);
        
		return rv;
	}
	
	/**
	 * Pushes a RemoteViews that only makes the progress bar visible; needs the static
	 * appWidgetManager to be set.
	 */
	public static void startProgressBar(Context context, int appWidgetId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_portfel);
		rv.setViewVisibility(R.id.progressBar, View.VISIBLE);
		appWidgetManager.updateAppWidget(appWidgetId, rv);   
	}
	
	/**
	 * Uses the static context, which onReceive sets before calling this.
	 */
	public void stopProgressBar(int appWidgetId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_portfel);
		rv.setViewVisibility(R.id.progressBar, View.GONE);
		appWidgetManager.updateAppWidget(appWidgetId, rv);	
	}

	/**
	 * Nothing to release here; the alarm is cancelled in onDeleted once no widgets remain.
	 */
	@Override
	public void onDisabled(Context context) {
	}
}
