/*
 * Drives a home-screen list widget. For each widget instance it reads the portfolio name saved by
 * the configure activity, shows a progress bar and starts a GetNotowania task, keeping the tasks
 * in the shared static portfelObjs list. A repeating alarm sends UPDATE_ONE broadcasts, which
 * refetch every instance only inside the configured hour window and on allowed days, while
 * UPDATE_FORCE from the refresh button refetches regardless. A DATA_FETCHED broadcast hides the
 * progress bar, rebuilds the views from the matching task's counters and asks the list to reload.
 * DATA_PREFS replaces the refresh settings and reschedules the alarm when the interval changes.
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
public class Widget4x2_notowania extends AppWidgetProvider {
	/**
	 * Static so that startProgressBar, stopProgressBar and updateRefreshInfo can use it; onUpdate
	 * or onReceive must assign it before any of them runs.
	 */
	static AppWidgetManager appWidgetManager = null;
	private static Context context;
	/**
	 * Shared by all instances and both entry points. Entries are dropped by widget id in onUpdate
	 * and onDeleted, and the whole list is cleared before a timed or forced refresh.
	 */
	public static ArrayList<GetNotowania> portfelObjs = new ArrayList<GetNotowania>();
	private static String username = "";
	private static String SesId = "";
	/**
	 * Overwritten for each widget in turn, so it only holds the name most recently loaded.
	 */
	private static CharSequence portfel = "";
	/**
	 * An instance field, so the null check in onUpdate only reflects what this object itself has
	 * scheduled or cancelled.
	 */
	AlarmManager alarmManager = null;
	/**
	 * Refresh interval in minutes; it is multiplied by 1000 * 60 when the alarm is set, so 15
	 * gives 900000 ms.
	 */
	private static int delay;
	private static String startTime = "00:00";
	private static String stopTime = "23:59";
	private static Boolean refresh_weekend = false;

	public static final String UPDATE_ONE = "pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET";
	public static final String UPDATE_FORCE = "pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET";
	public static final String DATA_FETCHED = "pl.fenrator.myfundpl20.DATA_FETCHED";
	public static final String DATA_PREFS = "pl.fenrator.myfundpl20.DATA_PREFS";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Widget4x2_notowania.context = context;
		Widget4x2_notowania.appWidgetManager = appWidgetManager;

		SharedPreferences preferencesUser = context.getSharedPreferences(
				"com.fenrator.android.MySettingFile", context.MODE_PRIVATE);
		username = preferencesUser.getString("USERNAME", "");
		SesId = preferencesUser.getString("SES_ID", "");

		// Only tasks of the widgets in appWidgetIds are dropped.
		for (int id : appWidgetIds) {
			// The index is stepped back after a removal so the element that shifts into slot j is
			// also checked; with ids [5, 5], both entries are removed.
			for (int j = 0; j < portfelObjs.size(); j++) {
				if (portfelObjs.get(j).appWidgetId == id) {
					portfelObjs.remove(j--);
				}
			}
		}
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Boolean logged = Boolean.valueOf(true);
			if (logged) {
				startProgressBar(context, appWidgetId);
				portfel = Widget4x2_notowania_ConfigureActivity
						.loadTitlePref(context, appWidgetIds[i]);

				GetNotowania notObj = new GetNotowania("Widget4x2", context,
						SesId, portfel, appWidgetId);
				portfelObjs.add(notObj);
				portfelObjs.get(portfelObjs.size() - 1).execute("");
			}

		}
		// The alarm is scheduled only when this object holds no manager and at least one widget id
		// came in; settings are re-read here because they may have changed since onEnabled.
		if ((alarmManager == null) && (N > 0)) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The setting is stored as a string and must parse as an integer, since
			// Integer.valueOf is not guarded here.
			delay = Integer.valueOf(preferences.getString("odswiezanie_widget",
					"15"));
			startTime = preferences.getString("godzina_start", "00:00");
			stopTime = preferences.getString("godzina_stop", "23:59");
			refresh_weekend = Boolean.valueOf(preferences.getBoolean(
					"refresh_weekend", false));

			Intent intentAlarm = new Intent(context, Widget4x2_notowania.class);
			intentAlarm.setAction(UPDATE_ONE);
			// Request code 0 and the UPDATE_ONE action must stay identical in cancelAram and in
			// the DATA_PREFS branch, or those calls will not match this alarm's PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// first refresh after 30 seconds, then every "delay" minutes
			alarmManager.setRepeating(
					AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
							+ 30000L,
					delay * 1000 * 60,
					pendingIntent);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// For each removed widget, its saved portfolio name and its queued tasks are discarded,
		// using the same step-back removal as in onUpdate.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			Widget4x2_notowania_ConfigureActivity.deleteTitlePref(context,
					appWidgetIds[i]);
			for (int e = 0; e < portfelObjs.size(); e++) {
				if (portfelObjs.get(e).appWidgetId == appWidgetIds[i])
					portfelObjs.remove(e--);
			}
		}
		// The alarm is cancelled only once no widget remains.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget4x2_notowania.class)).length == 0)
			cancelAram(context);
	}

	/**
	 * Rebuilds an intent with the same component, action and request code as the scheduled one so
	 * that the system finds the same PendingIntent and cancels that alarm. Clearing the field lets
	 * onUpdate on this object schedule again.
	 */
	private void cancelAram(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intentAlarm = new Intent(context, Widget4x2_notowania.class);
		intentAlarm.setAction(UPDATE_ONE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		this.alarmManager = null;
	}

	@Override
	public void onEnabled(Context context) {
		Widget4x2_notowania.context = context;
		super.onEnabled(context);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Only loads the refresh settings; the alarm itself is scheduled in onUpdate.
		delay = Integer.valueOf(preferences.getString("odswiezanie_widget",
				"15"));
		startTime = preferences.getString("godzina_start", "00:00");
		stopTime = preferences.getString("godzina_stop", "23:59");
		refresh_weekend = Boolean.valueOf(preferences.getBoolean(
				"refresh_weekend", false));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Widget4x2_notowania.context = context;

		// A broadcast can arrive before onUpdate has run, so the manager is fetched here to keep
		// the static helpers usable.
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
		}
		// The base class routes the standard widget actions to onUpdate, onDeleted, onEnabled and
		// onDisabled; the custom actions are handled below.
		super.onReceive(context, intent);
		ComponentName thisWidget = new ComponentName(context,
				Widget4x2_notowania.class);

		if (intent.getAction().equals(DATA_FETCHED)) {
			// A missing extra yields 0, which matches no real widget, so the notify step below is
			// skipped for it.
			int appWidgetId = intent
					.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			stopProgressBar(appWidgetId);
			RemoteViews views = updateWidgetListView(context, appWidgetId);

			// Looks the fetched id up among the currently placed widgets and only notifies the
			// list when the widget still exists.
			int widgetFetchedId = -1;
			final int N = appWidgetManager.getAppWidgetIds(thisWidget).length;
			for (int i = 0; i < N; i++) {
				if (appWidgetManager.getAppWidgetIds(thisWidget)[i] == appWidgetId) {
					widgetFetchedId = i;
				}
			}
			if (widgetFetchedId != -1) {
				appWidgetManager.notifyAppWidgetViewDataChanged(
						appWidgetManager.getAppWidgetIds(thisWidget)[widgetFetchedId],
						R.id.listViewWidget);
			}
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		if (intent.getAction().equals(UPDATE_ONE)
				|| intent.getAction().equals(UPDATE_FORCE)) {
			// Minute precision; today's date is joined with the HH:mm setting and parsed back to
			// get the window bounds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date dateStart = new Date();
			Date dateStop = new Date();
			Date now = new Date();
			long timeStamp = new Date().getTime();
			String time = sdf.format(Long.valueOf(timeStamp));
			updateRefreshInfo(context, "Odświeżenie start: " + time);
			// The refresh button sets FORCE; a parse failure below also forces the refresh, so a
			// malformed time setting never blocks it.
			Boolean forced = intent.getBooleanExtra("FORCE", false);
			// The trailing space matters: format + "09:00" must read as the date, a space, then
			// the time, to fit the sdf pattern.
			CharSequence format = DateFormat.format("yyyy-MM-dd ",
					now.getTime());
			Date dateNow = now;
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The current static values are the defaults, so keys missing from the preferences
			// keep what was last loaded.
			startTime = preferences.getString("godzina_start", startTime);
			stopTime = preferences.getString("godzina_stop", stopTime);
			refresh_weekend = Boolean.valueOf(preferences.getBoolean(
					"refresh_weekend", refresh_weekend));
			try {
				dateStart = sdf.parse(format + startTime);
				dateStop = sdf.parse(format + stopTime);
			} catch (ParseException e) {
				forced = true;
				Log.e("Error", "" + e);
			}
			Calendar c = Calendar.getInstance();
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			Boolean weekdays = false;
			// True either when weekend refresh is on or when today is Monday to Friday.
			if (refresh_weekend
					|| (!refresh_weekend && ((dayOfWeek != Calendar.SUNDAY) && (dayOfWeek != Calendar.SATURDAY))))
				weekdays = true;
			// Both bounds are strict. With a start of 09:00 and a stop of 17:00, a tick at
			// 17:00:30 is after dateStop, so it is skipped unless forced or UPDATE_FORCE.
			if ((dateNow.after(dateStart) && dateNow.before(dateStop) && weekdays)
					|| forced
					|| intent.getAction().equals(UPDATE_FORCE)) {
				// All tasks are dropped, then one new task is started for every placed widget,
				// since the ids come from the manager and not from the intent.
				Widget4x2_notowania.portfelObjs.clear();
				SharedPreferences preferencesUser = context
						.getSharedPreferences(
								"com.fenrator.android.MySettingFile",
								context.MODE_PRIVATE);
				username = preferencesUser.getString("USERNAME", "");
				SesId = preferencesUser.getString("SES_ID", "");

				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(thisWidget);
				final int N = appWidgetIds.length;
				for (int i = 0; i < N; i++) {
					int appWidgetId = appWidgetIds[i];
					Boolean logged = Boolean.valueOf(true);
					if (logged) {
						portfel = Widget4x2_notowania_ConfigureActivity
								.loadTitlePref(context, appWidgetIds[i]);
						startProgressBar(context, appWidgetId);
						GetNotowania notObj = new GetNotowania("Widget4x2",
								context, SesId, portfel, appWidgetId);
						portfelObjs.add(notObj);
						portfelObjs.get(portfelObjs.size() - 1).execute("");
					}

				}
			} else {
				updateRefreshInfo(context, "Odświeżenie wyłączone: " + time);
			}
		}

		// Settings arrive as extras. A missing or non-numeric refreshTime makes Integer.valueOf
		// throw, and the catch restores all four defaults.
		if (intent.getAction().equals(DATA_PREFS)) {
			int oldDelay = Widget4x2_notowania.delay;
			try {
				Widget4x2_notowania.delay = Integer.valueOf(intent
						.getStringExtra("refreshTime"));
				startTime = intent.getStringExtra("godzina_start");
				stopTime = intent.getStringExtra("godzina_stop");
				refresh_weekend = intent.getBooleanExtra("refresh_weekend",
						false);
			} catch (Exception e) {
				Widget4x2_notowania.delay = 15;
				startTime = "00:00";
				stopTime = "23:59";
				refresh_weekend = false;
				e.printStackTrace();
			}
			// Reschedules only for a positive interval that differs from the old one; zero or a
			// negative value leaves the current alarm in place.
			if (Widget4x2_notowania.delay > 0 && oldDelay != delay) {
				cancelAram(context);
				Intent intentAlarm = new Intent(context,
						Widget4x2_notowania.class);
				intentAlarm.setAction(UPDATE_ONE);
				PendingIntent pendingIntent = PendingIntent
						.getBroadcast(context, 0, intentAlarm,
								PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager
						.setRepeating(
								AlarmManager.RTC_WAKEUP,
								System.currentTimeMillis()
										+ 30000L,
								Widget4x2_notowania.delay
										* 1000
										* 60, pendingIntent);
			}
		}
	}

	/**
	 * Rebuilds each widget's full view, then replaces the timestamp set by updateWidgetListView
	 * with the given message.
	 */
	private void updateRefreshInfo(Context context, String time) {
		ComponentName thisWidget = new ComponentName(context,
				Widget4x2_notowania.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = updateWidgetListView(context, appWidgetId);
			views.setTextViewText(R.id.lastRefreshed, time);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Used by the configure activity after it saves the portfolio name. It appends a task without
	 * removing older entries for the same id.
	 */
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		portfel = Widget4x2_notowania_ConfigureActivity.loadTitlePref(context,
				appWidgetId);

		SharedPreferences preferencesUser = context.getSharedPreferences(
				"com.fenrator.android.MySettingFile", context.MODE_PRIVATE);
		username = preferencesUser.getString("USERNAME", "");
		SesId = preferencesUser.getString("SES_ID", "");
		startProgressBar(context, appWidgetId);
		GetNotowania notObj = new GetNotowania("Widget4x2", context, SesId,
				portfel, appWidgetId);
		portfelObjs.add(notObj);
		portfelObjs.get(portfelObjs.size() - 1).execute("");

	}

	/**
	 * Builds the complete view: the list adapter service, click targets, counters from the
	 * matching task and the refresh time.
	 */
	private static RemoteViews updateWidgetListView(Context context,
			int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_notowania);

		// RemoteViews Service needed to provide adapter for ListView
		Intent svcIntent = new Intent(context, WidgetService4x2_notowania.class);
		// passing app widget id to that RemoteViews Service
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// setting a unique Uri to the intent
		svcIntent.setData(Uri.parse(svcIntent
				.toUri(Intent.URI_INTENT_SCHEME)));
		// setting adapter to listview of the widget
		remoteViews.setRemoteAdapter(R.id.listViewWidget, svcIntent);
		// setting an empty view in case of no data
		remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
		// Re-read here so that the click intent and the title use this widget's own portfolio, not
		// the one left by another widget.
		portfel = Widget4x2_notowania_ConfigureActivity.loadTitlePref(context,
				appWidgetId);
		Intent activityIntent = new Intent(context, Start.class);
		activityIntent.putExtra("PORTFEL", portfel);
		// The portfolio name is part of the action, so each portfolio gets a distinct
		// PendingIntent even with request code 0 and no flags.
		activityIntent.setAction("pl.fenrator.myfundpl20.NOTOWANIA_INTENT"
				+ portfel);
		PendingIntent activityPendingIntent = PendingIntent.getActivity(
				context, 0, activityIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.portfelName,
				activityPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.empty_view,
				activityPendingIntent);
		// Tapping the refresh view sends UPDATE_FORCE with FORCE set, which bypasses the time and
		// day checks in onReceive.
		Intent holderIntent = new Intent(context, Widget4x2_notowania.class);
		holderIntent.setAction(UPDATE_FORCE);
		holderIntent.putExtra("FORCE", true);
		PendingIntent holderPendingIntent = PendingIntent.getBroadcast(context,
				0, holderIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.refreshWidget,
				holderPendingIntent);

		// Only a task for this widget with at least one entry fills the counters. If several
		// match, the last one wins; with none, the layout's own values stay.
		for (int i = 0; i < portfelObjs.size(); i++) {
			if (portfelObjs.get(i).appWidgetId == appWidgetId) {
				if (portfelObjs.get(i).notowaniaList.size() > 0) {
					remoteViews.setTextViewText(R.id.portfelWzrost,
							portfelObjs.get(i).countUp.toString());
					remoteViews.setTextViewText(R.id.portfelSpadek,
							portfelObjs.get(i).countDown.toString());
					remoteViews.setTextViewText(R.id.portfelNaZero,
							portfelObjs.get(i).countZero.toString());
					// Serves as the template that clicks on list items are merged into.
					Intent clickIntent = new Intent(context, Start.class);
					PendingIntent clickPendingIntent = PendingIntent
							.getActivity(context, 0, clickIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setPendingIntentTemplate(R.id.listViewWidget,
							clickPendingIntent);
				}
			}
		}

		remoteViews.setTextViewText(R.id.portfelName, portfel + "");
		Date now = new Date();
		remoteViews.setTextViewText(R.id.lastRefreshed,
				"Odświeżenie: "
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm")
								.format(Long.valueOf(now.getTime())));
		return remoteViews;
	}

	public static void startProgressBar(Context context, int appWidgetId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.widget_notowania);
		rv.setViewVisibility(R.id.progressBar, View.VISIBLE);
		appWidgetManager.updateAppWidget(appWidgetId, rv);
	}

	/**
	 * Relies on the static context, which onReceive sets before calling this method.
	 */
	public void stopProgressBar(int appWidgetId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.widget_notowania);
		rv.setViewVisibility(R.id.progressBar, View.GONE);
		appWidgetManager.updateAppWidget(appWidgetId, rv);
	}

	/**
	 * Nothing is released here; the alarm is cancelled in onDeleted once no widget remains.
	 */
	@Override
	public void onDisabled(Context context) {
	}
}
