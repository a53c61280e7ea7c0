/*
 * Runs a home-screen widget that shows portfolio figures and a list for each placed instance.
 * onUpdate and the UPDATE_ONE/UPDATE_FORCE branch of onReceive read the session id and each
 * widget's stored portfel name, show the progress bar, and start one GetPortfel task per widget.
 * Those tasks are kept in the static portfelObjs list, which updateWidgetListView later reads by
 * widget id when DATA_FETCHED arrives. A repeating alarm fires UPDATE_ONE, and those scheduled
 * refreshes run only inside the configured hours and allowed days. UPDATE_FORCE and the FORCE
 * extra skip that check. Static fields hold the context, manager, session id and timing settings
 * shared across calls.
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

public class Widget4x4 extends AppWidgetProvider {
	public static final String UPDATE_ONE = "pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x4";
	public static final String UPDATE_FORCE = "pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET_4x4";
	public static final String DATA_FETCHED = "pl.fenrator.myfundpl20.DATA_FETCHED_4x4";
	public static final String DATA_PREFS = "pl.fenrator.myfundpl20.DATA_PREFS_4x4";
	/**
	 * Tasks for all widgets, matched to a widget by their appWidgetId; updateWidgetListView scans
	 * every entry for an id, so stale entries are removed before new ones are added.
	 */
	public static ArrayList<GetPortfel> portfelObjs = new ArrayList<GetPortfel>();
	private static Context context;
	private static String SesId = "";
	private static CharSequence portfel = "";
	/**
	 * Refresh interval in minutes, read from a string preference; the default "15" gives an alarm
	 * period of 15 * 1000 * 60 = 900000 ms.
	 */
	private static int delay;
	private static String startTime = "";
	private static String stopTime = "";
	private static Boolean refresh_weekend = false;
	static AppWidgetManager appWidgetManager = null;

	AlarmManager alarmManager = null;

	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		context = ctxt;
		// Assigns the static field, which startProgressBar and stopProgressBar use later.
		this.appWidgetManager = appWidgetManager;
        
        SharedPreferences settings = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        SesId = settings.getString("SES_ID", "");
		// Only tasks of the widgets in appWidgetIds are dropped.
		for (int id : appWidgetIds) {
			for (int j = 0; j < portfelObjs.size(); j++) {
				if (portfelObjs.get(j).appWidgetId == id) {
					// The post-decrement keeps j on the element that shifted into the removed
					// slot, so adjacent entries for the same id are all removed.
					portfelObjs.remove(j--);
				}
			}
		}
		// Each widget gets a fresh task after its progress bar is shown; the task is added to
		// portfelObjs before execute, so the list holds it while it runs.
		for (int i = 0, n = appWidgetIds.length; i < n; i++) {

				if(Boolean.TRUE) {
				portfel = Widget4x4ConfigureActivity.loadTitlePref(
						context, appWidgetIds[i]);
				
				startProgressBar(appWidgetIds[i]);
				
				GetPortfel portfelObj = new GetPortfel("Widget4x4",context,SesId, portfel,appWidgetIds[i]);
				portfelObjs.add(portfelObj);
				
				portfelObjs.get(portfelObjs.size() - 1).execute(
						new String[] { "" });
			}

		}

		// The repeating alarm is set only while this instance's alarmManager is null and at least
		// one id arrived; it first fires 30 s from now and then every delay minutes.
		if (alarmManager == null && appWidgetIds.length > 0) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctxt);
			// Integer.valueOf throws NumberFormatException if the stored value is not a number.
			delay = Integer.valueOf(prefs.getString("odswiezanie_widget",
					"15"));
			startTime = prefs.getString("godzina_start", "00:00");
			stopTime = prefs.getString("godzina_stop", "23:59");
			refresh_weekend = prefs.getBoolean("refresh_weekend", false);

			Intent intentUpdatePortfele = new Intent(ctxt, Widget4x4.class);
			intentUpdatePortfele.setAction(UPDATE_ONE);
			// Request code 0 and the UPDATE_ONE action must match the PendingIntent built in
			// cancelAram, since AlarmManager.cancel finds the alarm by an equal PendingIntent.
			PendingIntent pendingIntentPortfele = PendingIntent
					.getBroadcast(ctxt, 0, intentUpdatePortfele,
							PendingIntent.FLAG_UPDATE_CURRENT);

			alarmManager = (AlarmManager) ctxt
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					30000 + System.currentTimeMillis(), delay * 1000 * 60,
					pendingIntentPortfele);

		}
		super.onUpdate(ctxt, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		// Removes the stored portfel name and all tasks of each deleted widget, using the same
		// post-decrement removal as onUpdate.
		for (int i = 0, n = appWidgetIds.length; i < n; i++) {
			Widget4x4ConfigureActivity.deleteTitlePref(context, appWidgetIds[i]);
			for (int p = 0; p < portfelObjs.size(); p++) {
				if(portfelObjs.get(p).appWidgetId == appWidgetIds[i]){
					portfelObjs.remove(p--);
				}
			}
		}
		
		// The alarm is cancelled only when no widget is left.
		if(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget4x4.class)).length == 0){
			cancelAram(context);
		}
	}
	/**
	 * Rebuilds an Intent equal to the scheduled one (same component, action and request code 0) so
	 * cancel stops that alarm, then clears alarmManager so a later onUpdate can schedule again.
	 */
	private void cancelAram(Context ctxt) {
		AlarmManager am = (AlarmManager) ctxt
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctxt, Widget4x4.class);
		i.setAction(UPDATE_ONE);

		PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
		alarmManager = null;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		this.context = context;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		delay = Integer.valueOf(prefs.getString("odswiezanie_widget", "15"));
		startTime = prefs.getString("godzina_start", "00:00");
		stopTime = prefs.getString("godzina_stop", "23:59");
		refresh_weekend = prefs.getBoolean("refresh_weekend", false);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		this.context = ctxt;
		
		if(appWidgetManager == null){
			appWidgetManager = AppWidgetManager.getInstance(ctxt);
		}
		super.onReceive(ctxt, intent);

		 ComponentName thisWidget = new ComponentName(ctxt,Widget4x4.class);
		
		// DATA_FETCHED carries the widget id in EXTRA_APPWIDGET_ID, which defaults to 0 when
		// absent; the progress bar is hidden and the widget is redrawn from its task's results.
		if (intent.getAction().equals(DATA_FETCHED)) {
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			
			stopProgressBar(appWidgetId);

			RemoteViews updateViews = updateWidgetListView(ctxt, appWidgetId);
						
            int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			// Finds the position of appWidgetId among this provider's ids; if it is absent,
			// widget_number stays -1 and the list is not told to reload, but updateAppWidget still
			// runs.
			int widget_number = -1;

			for (int i = 0; i < widgetIds.length; i++){
				if(appWidgetManager.getAppWidgetIds(thisWidget)[i] == appWidgetId){
					widget_number = i;
				}								
			}	
				
           if(widget_number != -1){
            	appWidgetManager.notifyAppWidgetViewDataChanged(
            			appWidgetManager.getAppWidgetIds(thisWidget)[widget_number], R.id.listViewWidget);
            }
            
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			
		}

		// Scheduled (UPDATE_ONE) and manual (UPDATE_FORCE) refreshes share this path; the start
		// status line is written to every widget before the window check.
		if (intent.getAction().equals(UPDATE_ONE)
				|| intent.getAction().equals(UPDATE_FORCE)) {
		
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");

			Date time_now = new Date();
			Date current_start = new Date();
			Date current_stop = new Date();
			
			Date now = new Date();
			String currentDateTimeString = dateFormat.format(now.getTime());

			updateRefreshInfo(context,"Odświeżenie start: "+currentDateTimeString);
			
			Boolean force = intent.getBooleanExtra("FORCE", false);
			
			CharSequence text = DateFormat.format("yyyy-MM-dd ", time_now.getTime());
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			startTime = prefs.getString("godzina_start", "00:00");
			stopTime = prefs.getString("godzina_stop", "23:59");
			refresh_weekend = prefs.getBoolean("refresh_weekend", false);
			
			// Today's date plus the "HH:mm" settings is parsed into start and stop instants, so
			// "09:00" and "17:00" with the current time at 12:30 pass the check. A parse failure
			// forces the refresh instead of skipping it.
			try {
				current_start = dateFormat.parse(text+startTime);
				current_stop = dateFormat.parse(text+stopTime);	
			} catch (ParseException e) {
				force = true;
				Log.e("Error", ""+e);
			}
			
            Boolean is_weekend = false;
            
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_WEEK);
            
            // is_weekend ends true when weekend refresh is enabled or today is Monday to Friday;
            // it stays false only on Saturday or Sunday with the option off.
            if(refresh_weekend == true || (refresh_weekend == false && (day != Calendar.SUNDAY && day != Calendar.SATURDAY))){
            	is_weekend = true;
            }
            
			// Both bounds are exclusive, so a tick exactly at the start or stop time is skipped;
			// the FORCE extra, a parse failure or the UPDATE_FORCE action bypass the window test
			// entirely.
			if ((time_now.after(current_start) && time_now.before(current_stop) && is_weekend == true) || force == true || intent.getAction().equals(UPDATE_FORCE)) {

			// All tasks are dropped, and one new task is started for each current widget, with the
			// session id reread from settings.
			portfelObjs.clear();
			
			SharedPreferences settings = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        	SesId = settings.getString("SES_ID", "");
			
        	 int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int i = 0, n = appWidgetIds.length; i < n; i++) {

				if(Boolean.TRUE) {
					portfel = Widget4x4ConfigureActivity.loadTitlePref(ctxt, appWidgetIds[i]);
					
					startProgressBar(appWidgetIds[i]);

					GetPortfel portfelObj = new GetPortfel("Widget4x4",context,SesId, portfel,appWidgetIds[i]);
					portfelObjs.add(portfelObj);
					
					portfelObjs.get(portfelObjs.size() - 1).execute(
							new String[] { "" });
				}
			}

			} else {
				// Outside the window only the status line changes, and no data is fetched.
				updateRefreshInfo(context,"Odświeżenie wyłączone: "+currentDateTimeString);
			}

		}

		// DATA_PREFS supplies new settings as extras; a missing or non-numeric refreshTime makes
		// Integer.valueOf throw, and all four values then fall back to 15 minutes, 00:00, 23:59
		// and no weekend refresh.
		if (intent.getAction().equals(DATA_PREFS)) {
			
			
			int currDelay = delay; 
			try {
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

			// The alarm is rebuilt only when the interval is positive and has changed; for
			// example, 15 to 30 gives a period of 1800000 ms starting 30 s from now. Hour changes
			// alone wait for the next tick, which rereads them from preferences.
			if (delay > 0 && currDelay != delay) {
				cancelAram(context);
				
				Intent newIntent = new Intent(ctxt, Widget4x4.class);
				newIntent.setAction(UPDATE_ONE);

				PendingIntent newPendingIntent = PendingIntent
						.getBroadcast(ctxt, 0, newIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				alarmManager = (AlarmManager) ctxt
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						30000 + System.currentTimeMillis(), delay * 1000 * 60,
						newPendingIntent);

			}
		}
	}

	/**
	 * Redraws every widget with a full view from updateWidgetListView, then overwrites its status
	 * line with text.
	 */
	private void updateRefreshInfo(Context ctxt, String text) {
         int[] widgets = appWidgetManager.getAppWidgetIds(new ComponentName(
                ctxt, Widget4x4.class));
        for (int widgetID : widgets) {
            RemoteViews remoteViews = updateWidgetListView(ctxt, widgetID);
            remoteViews.setTextViewText(R.id.lastRefreshed, text);                     
            appWidgetManager.updateAppWidget(widgetID, remoteViews);
        }
		
	}

	/**
	 * Starts the fetch for one widget; the configure activity calls it after saving the choice,
	 * and unlike onUpdate it neither removes older tasks for the id nor shows the progress bar.
	 */
	public static void updateAppWidget(Context ctxt, AppWidgetManager manager,
			int appWidgetId) {
		portfel = Widget4x4ConfigureActivity.loadTitlePref(ctxt,
				appWidgetId);
		SharedPreferences settings = ctxt.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        SesId = settings.getString("SES_ID", "");
        
        GetPortfel portfelObj = new GetPortfel("Widget4x4",ctxt,SesId, portfel,appWidgetId);
		portfelObjs.add(portfelObj);
		
		portfelObjs.get(portfelObjs.size() - 1).execute(new String[] { "" });
	}

	/**
	 * Builds the complete widget view: a list backed by WidgetService4x4, the click targets, the
	 * figures from this widget's tasks, the portfel name and a refresh time.
	 */
	private static RemoteViews updateWidgetListView(Context ctxt,
			int appWidgetId) {
		RemoteViews remoteViews = null;

		remoteViews = new RemoteViews(ctxt.getPackageName(),
				R.layout.widget_portfel);

		Intent svcIntent = new Intent(ctxt, WidgetService4x4.class);

		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent equality ignores extras, so putting the intent's own URI in its data makes each
		// widget's adapter intent distinct.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		remoteViews.setRemoteAdapter(R.id.listViewWidget, svcIntent);
		
		portfel = Widget4x4ConfigureActivity.loadTitlePref(ctxt,
				appWidgetId);
		
		Intent listPortfel = new Intent(ctxt, Start.class);
		listPortfel.putExtra("PORTFEL", portfel);
		// Adding portfel to the action keeps PendingIntents for different portfolios distinct
		// despite the shared request code 0, so each keeps its own PORTFEL extra.
		listPortfel.setAction("pl.fenrator.myfundpl20.PORTFEL_INTENT" + portfel);
		final PendingIntent listportfelPending = PendingIntent.getActivity(
				ctxt, 0, listPortfel, 0);
		remoteViews.setOnClickPendingIntent(R.id.portfelName, listportfelPending);
		remoteViews.setOnClickPendingIntent(R.id.empty_view, listportfelPending);
		
		Intent refreshIntent = new Intent(ctxt, Widget4x4.class);
		refreshIntent.setAction(UPDATE_FORCE);
		refreshIntent.putExtra("FORCE", true);

		final PendingIntent pendingRefreshIntent = PendingIntent.getBroadcast(ctxt, 0, refreshIntent, 0);

		remoteViews.setOnClickPendingIntent(R.id.refreshWidget,pendingRefreshIntent);
		
		// Only tasks with a non-empty portfelList set the figures, and a raised error flag then
		// blanks them; if several entries match, the last one wins.
		for (int p = 0; p < portfelObjs.size(); p++) {
			if(portfelObjs.get(p).appWidgetId == appWidgetId){
				if(portfelObjs.get(p).portfelList.size() > 0){
					remoteViews.setTextViewText(R.id.portfelZmiana, ""+portfelObjs.get(p).zmianaDziennaPortfela+"%");
					remoteViews.setTextViewText(R.id.portfelWartosc, portfelObjs.get(p).wartoscPortfela);
					remoteViews.setTextViewText(R.id.portfelZysk, portfelObjs.get(p).zyskPortfela);
					
					// The colour follows the sign after scaling by 100 and rounding: 0.004 gives
					// round(0.4) = 0 and stays white, 0.006 gives 1 and turns green, and -0.006
					// gives -1 and turns red.
					if(Math.round(Double.valueOf(portfelObjs.get(p).zmianaDziennaPortfela)*100) > 0){
						remoteViews.setTextColor(R.id.portfelZmiana, ctxt.getResources().getColor(R.color.green));
					}
					else if(Math.round(Double.valueOf(portfelObjs.get(p).zmianaDziennaPortfela)*100) < 0){
						remoteViews.setTextColor(R.id.portfelZmiana, ctxt.getResources().getColor(R.color.red));
					}
					else{
						remoteViews.setTextColor(R.id.portfelZmiana, ctxt.getResources().getColor(R.color.white));
					}
					
					if(Math.round(Double.valueOf(portfelObjs.get(p).zyskPortfela)*100) > 0){
						remoteViews.setTextColor(R.id.portfelZysk, ctxt.getResources().getColor(R.color.green));
					}
					else if(Math.round(Double.valueOf(portfelObjs.get(p).zyskPortfela)*100) < 0){
						remoteViews.setTextColor(R.id.portfelZysk, ctxt.getResources().getColor(R.color.red));
					}
					else{
						remoteViews.setTextColor(R.id.portfelZysk, ctxt.getResources().getColor(R.color.white));
					}
					
					Intent startActivity = new Intent(ctxt, Start.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(ctxt,
							0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setPendingIntentTemplate(R.id.listViewWidget,
							pendingIntent);
				}
				if(portfelObjs.get(p).error == true){
					remoteViews.setTextViewText(R.id.portfelZmiana, "");
					remoteViews.setTextViewText(R.id.portfelWartosc, "");
					remoteViews.setTextViewText(R.id.portfelZysk, "");
				}
			}
		}
		
		// Set after the loop, using portfel as reloaded above for this widget.
		remoteViews.setTextViewText(R.id.portfelName, ""+portfel);
		
		Date dn = new Date();
		String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(dn.getTime());
	    remoteViews.setTextViewText(R.id.lastRefreshed, "Odświeżenie: "+currentDateTimeString);
	    
		// empty_view is shown while the list adapter has no items.
		remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);

		return remoteViews;
	}
	
	/**
	 * Relies on the static context and appWidgetManager having been set by an earlier callback;
	 * the views it sends set only the progress bar's visibility.
	 */
	public static void startProgressBar(int id)
	{
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_portfel);
	    views.setViewVisibility(R.id.progressBar,View.VISIBLE);
	    appWidgetManager.updateAppWidget(id, views);
	}

	/**
	 * Counterpart of startProgressBar, called when DATA_FETCHED arrives for the widget.
	 */
	public void stopProgressBar(int id)
	{
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_portfel);
	    views.setViewVisibility(R.id.progressBar,View.GONE);
	    appWidgetManager.updateAppWidget(id, views);
	}
}
