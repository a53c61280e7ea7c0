/*
 * Drives a home-screen quote widget by building one GetNotowania task per placed widget from the
 * stored session id and that widget's saved choice, keeping it in the static portfelObjs list, and
 * showing a progress bar until a DATA_FETCHED broadcast rebuilds the widget from that task. A
 * repeating alarm sends UPDATE_ONE every delay minutes, and those broadcasts fetch only inside the
 * start/stop window on allowed days. UPDATE_FORCE from the refresh button, or a FORCE extra, skips
 * that window. Context, manager, timing settings and the task list are static, so every callback
 * reads and overwrites the same values.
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

public class Widget4x4_notowania extends AppWidgetProvider {

	/**
	 * Action of the alarm's broadcast; cancelAram rebuilds an intent with this same action so its
	 * cancel matches the scheduled alarm.
	 */
	public static final String UPDATE_ONE = "pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET";
	public static final String UPDATE_FORCE = "pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET";
	public static final String DATA_FETCHED = "pl.fenrator.myfundpl20.DATA_FETCHED";
	public static final String DATA_PREFS = "pl.fenrator.myfundpl20.DATA_PREFS";
	/**
	 * Entries are matched to widgets by appWidgetId; updateWidgetListView reads counts from here,
	 * so an entry must stay until the next refresh replaces it.
	 */
	public static ArrayList<GetNotowania> portfelObjs = new ArrayList<GetNotowania>();
	private static String username = "";
	private static String SesId = "";
	/**
	 * Overwritten by each loop and view build with the choice of whichever widget was handled
	 * last; only read it right after loading it.
	 */
	private static CharSequence portfel = "";
	private static Context context;
	private static int delay;
	private static String startTime = "00:00";
	private static String stopTime = "23:59";
	private static Boolean refreshWeekend = false;
	static AppWidgetManager appWidgetManager = null;
	
	/**
	 * Instance field, unlike the static state, so a value set here is seen only by this provider
	 * object; while it is null, onUpdate schedules the alarm again.
	 */
	AlarmManager alarmManager = null;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		super.onDeleted(context, appWidgetIds);

		// Each deleted widget loses its saved choice and every task tied to it.
		int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			Widget4x4_notowania_ConfigureActivity.deleteTitlePref(context,appWidgetIds[i]);
			for (int j = 0; j < portfelObjs.size(); j++) {
				if (portfelObjs.get(j).appWidgetId == appWidgetIds[i]) {
					// Stepping j back after the removal makes the loop test the element that
					// shifted into slot j, so adjacent entries for one widget are all removed.
					portfelObjs.remove(j--);
				}
			}
		}

		// The alarm is cancelled only once no widget is left.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget4x4_notowania.class)).length == 0)
			cancelAram(context);
	}

	private void cancelAram(Context context) {
		// Request code 0, this component and action UPDATE_ONE match the PendingIntent built when
		// scheduling, and PendingIntent matching ignores extras, so this finds that alarm.
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, Widget4x4_notowania.class);
		intent.setAction(UPDATE_ONE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.cancel(pendingIntent);
		this.alarmManager = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The statics are set before super.onReceive because the callbacks it dispatches to
		// (onUpdate, onDeleted, onEnabled) and the progress-bar helpers read them.
		Widget4x4_notowania.context = context;

		if (appWidgetManager == null)
			appWidgetManager = AppWidgetManager.getInstance(context);

		super.onReceive(context, intent);

		ComponentName me = new ComponentName(context, Widget4x4_notowania.class);

		if (intent.getAction().equals(Widget4x4_notowania.DATA_FETCHED)) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// The progress bar is hidden first; the full layout from updateWidgetListView,
			// carrying the finished task's counts, is pushed afterwards.
			stopProgressBar(appWidgetId);
			RemoteViews remoteViews = updateWidgetListView(context, appWidgetId);
			int position = -1;
			// Finds where appWidgetId sits in the provider's id list; if that id is no longer
			// placed, position stays -1 and no list reload is requested.
			for (int i = 0; i < appWidgetManager.getAppWidgetIds(me).length; i++) {
				if (appWidgetManager.getAppWidgetIds(me)[i] == appWidgetId) {
					position = i; //pobranie pozycji wybranej aplikacji widget w liscie wszystkich tego typu widgetw
				}
			}

			if (position != -1){
				// Makes the list's RemoteViewsFactory run onDataSetChanged, so its rows are read
				// again.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(me)[position], R.id.listViewWidget);
			}
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

		}
		//Pojawienie sie intetnu send broadcast
		//AlarmManager uruchamia metode BroadcastReceiver ze specjalnym actionem
		if (intent.getAction().equals(Widget4x4_notowania.UPDATE_ONE)
				|| intent.getAction().equals(Widget4x4_notowania.UPDATE_FORCE)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date now = new Date();
			Date start = new Date();
			Date stop = new Date();
			String nowDate = sdf.format(new Date().getTime());
			updateRefreshInfo(context, "Odświeżenie start: " + nowDate);
			
			Boolean forceUpdate = intent.getBooleanExtra("FORCE",false);
			// date1 is today's date followed by a space, so with godzina_start "09:00" the parsed
			// start is today at 09:00.
			CharSequence date1 = DateFormat.format("yyyy-MM-dd ", now.getTime());		
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			startTime = preferences.getString("godzina_start", "00:00");
			stopTime = preferences.getString("godzina_stop", "23:59");
			// These are reloaded on every alarm, so values a DATA_PREFS broadcast put into
			// startTime, stopTime and refreshWeekend last only until the next UPDATE_ONE or
			// UPDATE_FORCE.
			refreshWeekend = preferences.getBoolean("refresh_weekend", false);
			
			try {
				start = sdf.parse(date1 + startTime);
				stop = sdf.parse(date1 + stopTime);			
			} catch (ParseException e) {
				// A time that does not parse as HH:mm leaves no usable window, so the refresh goes
				// ahead as if forced.
				forceUpdate = true;
				Log.e("Error",""+e);
			}

			//Sprawdzanie czy weekend
			Calendar c = Calendar.getInstance();			
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			// isWeekend holds whether refresh is allowed today: always when refresh_weekend is
			// set, otherwise only Monday to Friday.
			Boolean isWeekend = false;
			if(refreshWeekend)
				isWeekend = true;
			else if(!refreshWeekend && dayOfWeek!=Calendar.SATURDAY && dayOfWeek!=Calendar.SUNDAY)
				isWeekend = true;
			
			// Example: start 09:00, stop 17:00, refresh_weekend off; a Saturday alarm at 10:00
			// fails the day test and only shows the disabled text, while the refresh button still
			// fetches because it sends UPDATE_FORCE with FORCE true.
			if ( (now.after(start) && now.before(stop) && isWeekend ) || forceUpdate ||
					intent.getAction().equals(Widget4x4_notowania.UPDATE_FORCE)) {
				// All earlier tasks are dropped because every placed widget gets a new one in the
				// loop below.
				portfelObjs.clear();
				SharedPreferences sharedPrefs = context
						.getSharedPreferences("com.fenrator.android.MySettingFile",
								Context.MODE_PRIVATE);
				username = sharedPrefs.getString("USERNAME", "");
				SesId = sharedPrefs.getString("SES_ID", "");
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(me);
				for (int appWidgetId : appWidgetIds) {
					Boolean widgetLoggerIn = true;					
					if (widgetLoggerIn) {
						portfel = Widget4x4_notowania_ConfigureActivity.loadTitlePref(context,appWidgetId);
						startProgressBar(context, appWidgetId);				
						GetNotowania notowaniaWidget = new GetNotowania("Widget4x4", context, SesId, portfel, appWidgetId);
						// Execute the task	
						portfelObjs.add(notowaniaWidget);
						portfelObjs.get(portfelObjs.size()-1).execute(new String[] { "" });
					}
				}			
			}else{
				updateRefreshInfo(context, "Odświeżenie wyłączone: " + nowDate);				
			}
		}
		if (intent.getAction().equals(Widget4x4_notowania.DATA_PREFS)) {
			// oldDelay keeps the previous interval so the alarm is rebuilt only when the value
			// changes.
			int oldDelay = delay;
				try{
					// refreshTime arrives as a string; a missing or non-numeric value throws, and
					// the catch restores 15 minutes, 00:00 to 23:59 and no weekend refresh.
					delay = Integer.valueOf(intent.getStringExtra("refreshTime"));
					startTime = intent.getStringExtra("godzina_start");
					stopTime = intent.getStringExtra("godzina_stop");
					refreshWeekend = intent.getBooleanExtra("refresh_weekend", false);
				}catch(Exception e){	
					delay = 15;
					startTime = "00:00";
					stopTime = "23:59";
					refreshWeekend=false;
					e.printStackTrace();
				}		

			// Example: delay going from 15 to 30 cancels the old alarm and schedules one first
			// firing 30 s from now, then every 30 × 1000 × 60 = 1,800,000 ms. A zero, negative or
			// unchanged delay keeps the existing alarm.
			if (delay > 0 && oldDelay!=delay) {//restartowanie alarmu czasowego po zmianie wartosci
				cancelAram(context);
				Intent onetime = new Intent(context, Widget4x4_notowania.class);
				onetime.setAction(UPDATE_ONE);
				AlarmManager alarms = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				PendingIntent recurringUpdate = PendingIntent.getBroadcast(
						context, 0, onetime, PendingIntent.FLAG_UPDATE_CURRENT);
				alarms.setRepeating(AlarmManager.RTC_WAKEUP, System
						.currentTimeMillis() + 30000, delay * 1000 * 60,
						recurringUpdate);
				alarmManager = alarms;
			}

			
		}
	}

	/**
	 * Rebuilds every placed widget's full layout and replaces its last-refresh line with the given
	 * text, so adapter and click targets are reapplied on each call.
	 */
	private void updateRefreshInfo(Context context2, String string) {
		ComponentName me = new ComponentName(context2, Widget4x4_notowania.class);
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(me)){
			RemoteViews remoteViews = updateWidgetListView(context2, appWidgetId);
			remoteViews.setTextViewText(R.id.lastRefreshed, string);
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
		
		
	}

	@Override
	public void onEnabled(Context context) {		
		Widget4x4_notowania.context = context;
		super.onEnabled(context);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The interval is stored as a string preference; the alarm itself is scheduled in
		// onUpdate, which reads the same preference again.
		delay = Integer.valueOf(preferences.getString("odswiezanie_widget", "15"));
		startTime = preferences.getString("godzina_start", "00:00");
		stopTime = preferences.getString("godzina_stop", "23:59");
		refreshWeekend = preferences.getBoolean("refresh_weekend", false);
	}

	@Override
	public void onDisabled(Context ctxt) {

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Widget4x4_notowania.context = context;
		// Kept static so later broadcasts and the static helpers can draw without the manager
		// being passed in.
		Widget4x4_notowania.appWidgetManager = appWidgetManager;

		SharedPreferences sharedPrefs = context
				.getSharedPreferences("com.fenrator.android.MySettingFile",
						Context.MODE_PRIVATE);
		username = sharedPrefs.getString("USERNAME", "");
		SesId = sharedPrefs.getString("SES_ID", "");

		// Only tasks of the widgets in appWidgetIds are dropped.
		for (int id : appWidgetIds) {
			for (int j = 0; j < portfelObjs.size(); j++) {
				if (portfelObjs.get(j).appWidgetId == id) {
					portfelObjs.remove(j--);
				}
			}
		}
		// Each listed widget shows the progress bar and gets a new task stored in portfelObjs,
		// where updateWidgetListView later looks up its counts.
		final int N = appWidgetIds.length;
		
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		
			
				for (int i = 0; i < N; i++) {

					Boolean widgetToUpdate = true;
					if(widgetToUpdate) {
						startProgressBar(context, appWidgetIds[i]);
			
						portfel = Widget4x4_notowania_ConfigureActivity.loadTitlePref(context,appWidgetIds[i]);
		
						GetNotowania notowaniaWidget = new GetNotowania("Widget4x4",
								context, SesId, portfel, appWidgetIds[i]);
			
						// Execute the task
						portfelObjs.add(notowaniaWidget);
						portfelObjs.get(portfelObjs.size()-1).execute(new String[] { "" });
					}
				}

		
		// With the default "15" the interval is 15 × 60 × 1000 = 900,000 ms, first firing 30 s
		// after now; request code 0 with FLAG_UPDATE_CURRENT makes a reschedule replace the
		// earlier alarm rather than add one.
		if (alarmManager == null && N > 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			delay = Integer.valueOf(preferences.getString("odswiezanie_widget", "15"));
			startTime = preferences.getString("godzina_start", "00:00");
			stopTime = preferences.getString("godzina_stop", "23:59");
			refreshWeekend = preferences.getBoolean("refresh_weekend", false);
			Intent onetime = new Intent(context, Widget4x4_notowania.class);
			onetime.setAction(UPDATE_ONE);
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			PendingIntent recurringUpdate = PendingIntent.getBroadcast(context,
					0, onetime, PendingIntent.FLAG_UPDATE_CURRENT);
			alarms.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 30000, delay * 1000 * 60,
					recurringUpdate);
			alarmManager = alarms;

		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	// Fetch First Data
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		
			// The configure activity calls this right after saving the choice, so loadTitlePref
			// already returns it. The appWidgetManager parameter is unused; startProgressBar draws
			// through the static manager.
			portfel = Widget4x4_notowania_ConfigureActivity
					.loadTitlePref(context, appWidgetId);
			SharedPreferences sharedPrefs = context
					.getSharedPreferences("com.fenrator.android.MySettingFile",
							Context.MODE_PRIVATE);
			username = sharedPrefs.getString("USERNAME", "");
			SesId = sharedPrefs.getString("SES_ID", "");
			startProgressBar(context, appWidgetId);

			final GetNotowania notowaniaWidget = new GetNotowania("Widget4x4", context, SesId,
					portfel, appWidgetId);

			// Execute the task
			portfelObjs.add(notowaniaWidget);
			portfelObjs.get(portfelObjs.size()-1).execute(new String[] { "" });

	}

	/**
	 * Builds one widget's complete layout: list adapter, click targets, counts from its task and a
	 * time stamp; callers hand the result to updateAppWidget.
	 */
	private static RemoteViews updateWidgetListView(Context context,
			int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_notowania);

		// Set up the intent that starts the WidgetService4x4_notowania, which will
		// provide the views for this collection.
		Intent intent = new Intent(context, WidgetService4x4_notowania.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent's own URI into its data makes each widget's adapter intent differ,
		// because intent matching ignores extras and would otherwise treat all widget ids as one.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		
		remoteViews.setRemoteAdapter(R.id.listViewWidget, intent);

		// Ustawienie pustego textview
		portfel = Widget4x4_notowania_ConfigureActivity.loadTitlePref(context, appWidgetId);
		Intent intentPortfel = new Intent(context, Start.class);
		intentPortfel.putExtra("PORTFEL", portfel);
		// Appending portfel to the action keeps PendingIntents for different choices apart; with
		// request code 0 and flags 0, matching ones would share the first extras.
		intentPortfel.setAction("pl.fenrator.myfundpl20.NOTOWANIA_INTENT" + portfel);

		PendingIntent pendingPortfel= PendingIntent.getActivity(context, 0, intentPortfel, 0);
		remoteViews.setOnClickPendingIntent(R.id.portfelName, pendingPortfel);
		remoteViews.setOnClickPendingIntent(R.id.empty_view, pendingPortfel);
		
		Intent updateAll = new Intent(context, Widget4x4_notowania.class);
		updateAll.setAction(Widget4x4_notowania.UPDATE_FORCE);
		// Request code 0 and flags 0 give every widget the same PendingIntent; a press forces a
		// refresh of all placed widgets, not only the pressed one.
		updateAll.putExtra("FORCE", true);

		PendingIntent Pendingintent = PendingIntent.getBroadcast(context, 0, updateAll, 0);
		remoteViews.setOnClickPendingIntent(R.id.refreshWidget , Pendingintent);

		// Here we setup the a pending intent template. Individuals items of a collection
		// cannot setup their own pending intents, instead, the collection as a whole can
		// setup a pending intent template, and the individual items can set a fillInIntent
		// to create unique behavior on an item to item basis.

		for (int i = 0; i < portfelObjs.size(); i++) {
			// Counts are set only from this widget's task once its list holds quotes; until then
			// those fields are left unset in this build.
			if(portfelObjs.get(i).appWidgetId == appWidgetId && portfelObjs.get(i).notowaniaList.size()>0){

				remoteViews.setTextViewText(R.id.portfelWzrost,portfelObjs.get(i).countUp.toString());
				remoteViews.setTextViewText(R.id.portfelSpadek,portfelObjs.get(i).countDown.toString());
				remoteViews.setTextViewText(R.id.portfelNaZero,portfelObjs.get(i).countZero.toString());               
				
				Intent clickIntent = new Intent(context, Start.class);	             
				 
				PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setPendingIntentTemplate(R.id.listViewWidget, clickPI);				       
			}
			
		}
		
		remoteViews.setTextViewText(R.id.portfelName,""+portfel);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date now = new Date();
		// updateRefreshInfo replaces this stamp with its own text whenever it builds the view.
		remoteViews.setTextViewText(R.id.lastRefreshed, "Odświeżenie: " +sdf.format(now.getTime()));
		remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
		

		return remoteViews;

	}

	/**
	 * Sends a layout with only the progress bar made visible; the static appWidgetManager must
	 * already be set, which onReceive and onUpdate do.
	 */
	public static void startProgressBar(final Context context,
			final int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_notowania);
		remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

	}

	public void stopProgressBar(int appWidgetId) {

		// Uses the static context last set by onReceive, onEnabled or onUpdate, not a parameter.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_notowania);
		remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

	}

}
