/*
 * Drives a home-screen widget that shows one chosen portfolio per widget instance. onUpdate, the
 * alarm action UPDATE_ONE and the refresh-button action UPDATE_FORCE each show a progress bar and
 * start one GetPortfel task per widget id, kept in the static portfelObjs list. A DATA_FETCHED
 * broadcast carrying a widget id hides that bar and rebuilds the views from the matching task's
 * fields through updateWidgetListView. A repeating AlarmManager alarm sends UPDATE_ONE every delay
 * minutes, and a tick only refreshes inside the configured start/stop hours and, unless
 * refresh_weekend is set, on weekdays. Static context and appWidgetManager must be set before
 * startProgressBar or stopProgressBar run.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Widget4x2 extends AppWidgetProvider {
	/**
	 * Set in onUpdate, or on first need in onReceive; the static helpers and updateRefreshInfo
	 * read it without a null check.
	 */
	static AppWidgetManager appWidgetManager = null;   
	/**
	 * Instance field, so it only records whether this object armed the alarm; onUpdate re-arms
	 * whenever it is null.
	 */
	AlarmManager am = null;
	private int progressStatus = 0;	
	private ProgressBar progressBar;
	private Handler handler = new Handler();
	/**
	 * Read by startProgressBar and stopProgressBar to build RemoteViews; reassigned on every
	 * onUpdate, onEnabled and onReceive.
	 */
	private static Context context;	
    private static String SesId = "";
	private static CharSequence portfel = "";	
	/**
	 * Refresh interval in minutes, taken from the "odswiezanie_widget" preference (default 15) or
	 * from a DATA_PREFS broadcast.
	 */
	private static int delay;
	/**
	 * "HH:mm" strings that onReceive joins with today's date to bound the refresh window.
	 */
	private static String startTime = "";
	private static String stopTime = "";
	private static Boolean refresh_weekend = false;
	
    /**
     * Matched by appWidgetId in updateWidgetListView; if several entries share an id, each is
     * applied in turn, so the last one's values remain.
     */
    public static ArrayList<GetPortfel> portfelObjs = new ArrayList<GetPortfel>();
    /**
     * Handled in onReceive; the intent is read for EXTRA_APPWIDGET_ID, defaulting to 0.
     */
    public static final String DATA_FETCHED = "pl.fenrator.myfundpl20.DATA_FETCHED_4x2";
	public static final String DATA_PREFS = "pl.fenrator.myfundpl20.DATA_PREFS_4x2";
	public static final String UPDATE_ONE = "pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x2";
	public static final String UPDATE_FORCE = "pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET_4x2";
	
	@Override
	public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context = context;
		Widget4x2.appWidgetManager = appWidgetManager; 
		SharedPreferences settingKonta = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		SesId = settingKonta.getString("SES_ID", "");
		// Only tasks of the widgets in appWidgetIds are dropped.
		for (int id : appWidgetIds) {
			for (int j = 0; j < portfelObjs.size(); j++) {
				if (portfelObjs.get(j).appWidgetId == id) {
					// The post-decrement keeps j on the element that shifted into the removed
					// slot: with two entries for id 5, removing index 0 sets j to -1, the loop
					// raises it to 0 and the second entry is checked too.
					portfelObjs.remove(j--);
				}
			}
		}
		// There may be multiple widgets active, so update all of them
		
		final int N = appWidgetIds.length;
		
		for (int i=0; i<N; i++) {

			Boolean isWidgetActive = true;			
			
			if(isWidgetActive) {
				// Shown before the fetch starts; the DATA_FETCHED branch of onReceive hides it
				// again.
				startProgressBar(appWidgetIds[i]);
				portfel = Widget4x2ConfigureActivity.loadTitlePref(context, appWidgetIds[i]);
				/** Pobieranie portfela */		    	
				GetPortfel _gp = new GetPortfel("Widget4x2", context, SesId, portfel, appWidgetIds[i]);			    
			    portfelObjs.add(_gp);			    
			    // The last index is the task just appended, so this starts _gp.
			    portfelObjs.get(portfelObjs.size()-1).execute("");
			} 
			
		}
		
		// After the loop, portfelObjs is non-empty whenever N > 0, so the alarm is armed once
		// there is a widget and this instance holds no alarm.
		if(am == null && (portfelObjs.size() > 0 || N > 0)) {
			SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    delay = Integer.valueOf(Prefs.getString("odswiezanie_widget", "15"));
		    startTime = Prefs.getString("godzina_start", "00:00");
		    stopTime  = Prefs.getString("godzina_stop", "23:59");
		    refresh_weekend = Prefs.getBoolean("refresh_weekend", false);
			
			Intent i = new Intent(context, Widget4x2.class);
			i.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x2");
			// Request code 0 and the same action let cancelAram build an equal PendingIntent and
			// cancel this alarm.
			PendingIntent _giHourly = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

			am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	
			// First tick 30 s from now, then every delay minutes: delay 15 gives 15*1000*60 =
			// 900000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+30*1000, delay*1000*60, _giHourly);	
		}		
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}	
		
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {		
		super.onDeleted(context, appWidgetIds);
		final int N = appWidgetIds.length;
		
		for (int i=0; i<N; i++) {
			Widget4x2ConfigureActivity.deleteTitlePref(context, appWidgetIds[i]);
			for(int m=0 ; m < portfelObjs.size(); m++) {
				//delete from portfelObjs object of gp
				if(portfelObjs.get(m).appWidgetId == appWidgetIds[i]) {
					// Decrementing m after removal rechecks the index the next entry moved into.
					portfelObjs.remove(m);
					m--;
				}				
			}
		}
		
		// The alarm is cancelled only when no widget is left.
		if(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget4x2.class)).length == 0) {
			cancelAram(context);
		}  
	}
	
	/**
	 * Rebuilds the PendingIntent exactly as onUpdate and DATA_PREFS do, because AlarmManager
	 * cancels by matching an equal PendingIntent.
	 */
	private void cancelAram(Context context) {		
		// Cancel the periodic refresh alarm
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, Widget4x2.class);
		i.setAction("pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET_4x2");
		PendingIntent _giHourly = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);			    
		am.cancel(_giHourly);	
		// Clears this instance's reference so a later onUpdate on it arms a new alarm.
		this.am = null;
	}
	
	@Override
	public void onEnabled(Context context) {	
		Widget4x2.context = context;
		super.onEnabled(context);
		
		SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    delay = Integer.valueOf(Prefs.getString("odswiezanie_widget", "15"));
	    startTime = Prefs.getString("godzina_start", "00:00");
	    stopTime  = Prefs.getString("godzina_stop", "23:59");
	    refresh_weekend = Prefs.getBoolean("refresh_weekend", false);
	}
	@Override
	public void onDisabled(Context context) {		
		super.onDisabled(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {	
		Widget4x2.context = context;
		
		super.onReceive(context, intent);
		// Covers broadcasts that arrive before any onUpdate has set the static manager.
		if (Widget4x2.appWidgetManager == null) {
			Widget4x2.appWidgetManager = AppWidgetManager.getInstance(context);
		}
		
		
		ComponentName thisWidget = new ComponentName(context, Widget4x2.class);		
		
		if (intent.getAction().equals(DATA_FETCHED)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            stopProgressBar(appWidgetId);
           
			
			RemoteViews views = updateWidgetListView(context, appWidgetId);
			
			// Finds where the fetched widget sits in the current id list; -1 means it is no longer
			// placed, so no list reload is requested.
			int positioncount = -1;
			for (int i=0; i<appWidgetManager.getAppWidgetIds(thisWidget).length;i++) {
				if (appWidgetManager.getAppWidgetIds(thisWidget)[i] == appWidgetId) {
					positioncount = i;
				}
			}
			
			if (positioncount!=-1) {			
				// Makes the list's RemoteViewsService adapter reload the rows for this widget.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget)[positioncount], R.id.listViewWidget);
			}
			
	        // Replaces the progress-bar-only update with the full layout built from the task's
	        // results.
	        appWidgetManager.updateAppWidget(appWidgetId, views);
        }
       
		if (intent.getAction().equals(UPDATE_ONE) || 
			intent.getAction().equals(UPDATE_FORCE)) {
						
			// Matches the "yyyy-MM-dd " prefix from DateFormat below plus an "HH:mm" time, e.g.
			// today's date followed by "08:30".
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
			Date dateStart = new Date();
			Date dateStop  = new Date();
			Date dateNow   = new Date();
			
			Long _lDate = new Date().getTime();    			    			
			String sDate = formatter.format(_lDate);	
			// Status text is written on every tick, before deciding whether to refresh.
			updateRefreshInfo(context, "Odświeżenie start: " + sDate);	
			
					
			// Set only by the refresh button's intent built in updateWidgetListView.
			Boolean force = intent.getBooleanExtra("FORCE", false);	
			
			//Czy jesteśmy w godzinach od start do stop aby aktualizować liste, chyba ze update jest wymuszony (naciśnięciem)						
			CharSequence sDate1 = DateFormat.format("yyyy-MM-dd ", dateNow.getTime());
			SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Preferences are reread on each tick, overwriting any hours a DATA_PREFS broadcast
			// stored in the statics.
			startTime = Prefs.getString("godzina_start", "00:00");
			stopTime  = Prefs.getString("godzina_stop", "23:59");
			refresh_weekend = Prefs.getBoolean("refresh_weekend", false);
			
			try {
				dateStart = formatter.parse(sDate1 + startTime);
				dateStop  = formatter.parse(sDate1 + stopTime);
	        } catch (ParseException Exc) {
	        	// A start or stop time that cannot be parsed makes the tick refresh anyway.
	        	force = true;
	        	Log.e("Error", (new StringBuilder()).append("").append(Exc).toString());
	        }
			
			// Calendar uses 1 for Sunday and 7 for Saturday, so set is true on weekdays or on any
			// day when refresh_weekend is on.
			int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			Boolean set = false;
			if(refresh_weekend || (!refresh_weekend && dayOfWeek != 7 && dayOfWeek != 1)){
				set = true;
			}		
			// Bounds are strict: with 09:00–17:00 a Tuesday 12:34 tick refreshes, while with the
			// defaults 00:00–23:59 ticks from 23:59 to midnight do not unless forced.
			if ( (dateNow.after(dateStart) && dateNow.before(dateStop) && set) || force ||
				 intent.getAction().equals(UPDATE_FORCE)) {				
											
					// Every task is dropped, then one is started per widget id the manager
					// reports, so all placed widgets refresh.
					portfelObjs.clear();
			
					SharedPreferences settingKonta = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
					SesId = settingKonta.getString("SES_ID", ""); 
					
					int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
					final int N = ids.length;

					for (int i=0; i<N; i++) {
			
						Boolean isWidgetActive = true;
						
						if(isWidgetActive) {
							startProgressBar(ids[i]);
							portfel = Widget4x2ConfigureActivity.loadTitlePref(context, ids[i]);
							/** Pobieranie portfela */		    	
							GetPortfel _gp = new GetPortfel("Widget4x2", context, SesId, portfel, ids[i]);			    
						    portfelObjs.add(_gp);			    
						    portfelObjs.get(portfelObjs.size()-1).execute("");
						}			
						
					}
					Log.i("WidgetUpdate_Service2","getPortfel started" + " " + N);
					
			} else {
				// Outside the window only the status line changes and no fetch starts.
				updateRefreshInfo(context, "Odświeżenie wyłączone: " + sDate);
			}
		}			
		
		 if (intent.getAction().equals(DATA_PREFS)) {	
			 // Old interval kept to detect whether the alarm needs re-arming.
			 int temp = delay;
			 try {
				// Any exception here, such as a missing or non-numeric refreshTime, resets all
				// four values to their defaults.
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
			 
	
			// Re-arms only for a positive, changed interval: 15 to 30 cancels and sets a 30-minute
			// repeat, while a fallback to 15 from 15 leaves the alarm as is.
			if(delay > 0 && temp != delay) {
				cancelAram(context);
	
				Intent i = new Intent(context, Widget4x2.class);
				i.setAction(UPDATE_ONE);
				PendingIntent _giHourly = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	
				am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+30*1000, delay*1000*60, _giHourly);
			}
			
		 }  
	}
	
	@SuppressWarnings("deprecation")
	private void updateRefreshInfo(Context context, String info) {		
		Widget4x2.context =  context;
		ComponentName thisWidget = new ComponentName(context, Widget4x2.class);			
		
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(thisWidget)) {
			RemoteViews views = updateWidgetListView(context, appWidgetId);
			
			views.setTextViewText(R.id.lastRefreshed, info);
			 appWidgetManager.updateAppWidget(appWidgetId, views);	            
	    }		
	    
	}
	
	/**
	 * Called by the configure activity; it appends a task without removing older ones for the same
	 * id and shows no progress bar.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {	    
		portfel = Widget4x2ConfigureActivity.loadTitlePref(context, appWidgetId);
		SharedPreferences settingKonta = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		SesId = settingKonta.getString("SES_ID", ""); 
		
		GetPortfel _gp = new GetPortfel("Widget4x2", context, SesId, portfel, appWidgetId);	
	    portfelObjs.add(_gp); 
	    portfelObjs.get(portfelObjs.size()-1).execute("");
	}
	/**
	 * Builds the widget views once the portfolio data has been fetched
	 * 
	 */
	private static RemoteViews updateWidgetListView(Context context,
			int appWidgetId) {
		
	    //which layout to show on widget
	    RemoteViews remoteViews = new RemoteViews(
	            context.getPackageName(), R.layout.widget_portfel);
	        
	    //RemoteViews Service needed to provide adapter for ListView
	    Intent svcIntent = new Intent(context, WidgetService4x2.class);
	    
	    //passing app widget id to that RemoteViews Service
	    svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    
	    //setting a unique Uri to the intent
	    svcIntent.setData(Uri.parse(
	    svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
	    
	    //setting adapter to listview of the widget
	    remoteViews.setRemoteAdapter(R.id.listViewWidget, svcIntent);
	    
	    
	   
		// Overwrites the shared static portfel on each call.
		portfel = Widget4x2ConfigureActivity.loadTitlePref(context, appWidgetId);		
		
		Intent maintemplateintent = new Intent(context, Start.class);
		maintemplateintent.putExtra("PORTFEL", portfel);
		// The portfolio name in the action makes these PendingIntents differ per portfolio; with
		// request code 0 and equal intents they would share one PendingIntent and its first
		// extras.
		maintemplateintent.setAction("pl.fenrator.myfundpl20.PORTFEL_INTENT" + portfel);
		PendingIntent piMain = PendingIntent.getActivity(context, 0, maintemplateintent , 0);
		
		remoteViews.setOnClickPendingIntent(R.id.portfelName, piMain);
		remoteViews.setOnClickPendingIntent(R.id.empty_view, piMain);
		
		
		Intent i = new Intent(context, Widget4x2.class );
		i.setAction(UPDATE_FORCE);
		i.putExtra("FORCE", true);
		// Flags 0 keep any existing equal PendingIntent and its FORCE extra.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i , 0);	
		remoteViews.setOnClickPendingIntent(R.id.refreshWidget, pi);
		
		for (int ii=0; ii<portfelObjs.size(); ii++) {
			if (portfelObjs.get(ii).appWidgetId == appWidgetId) {
				// Value fields are only filled once the task has produced list rows.
				if (portfelObjs.get(ii).portfelList.size() > 0) {
				
					remoteViews.setTextViewText(R.id.portfelZmiana, portfelObjs.get(ii).zmianaDziennaPortfela + "%");
					remoteViews.setTextViewText(R.id.portfelWartosc, portfelObjs.get(ii).wartoscPortfela);
					remoteViews.setTextViewText(R.id.portfelZysk, portfelObjs.get(ii).zyskPortfela);		
					
					// Colour uses the value times 100, rounded: 0.006 gives 1 (green), 0.004 gives
					// 0 (white), and -0.005 gives -0.5, which Math.round turns into 0 (white).
					if(Math.round(Double.valueOf(portfelObjs.get(ii).zmianaDziennaPortfela) * 100) > 0) {
						remoteViews.setTextColor(R.id.portfelZmiana, context.getResources().getColor(R.color.green));
					} else if(Math.round(Double.valueOf(portfelObjs.get(ii).zmianaDziennaPortfela) * 100) < 0) {					
						remoteViews.setTextColor(R.id.portfelZmiana, context.getResources().getColor(R.color.red));	
					} else {					
						remoteViews.setTextColor(R.id.portfelZmiana, context.getResources().getColor(R.color.white));		
					}	    		    	
			   			
					if(Math.round(Double.valueOf(portfelObjs.get(ii).zyskPortfela) * 100) > 0) {
						remoteViews.setTextColor(R.id.portfelZysk, context.getResources().getColor(R.color.green));
					} else if(Math.round(Double.valueOf(portfelObjs.get(ii).zyskPortfela) * 100) < 0) {					
						remoteViews.setTextColor(R.id.portfelZysk, context.getResources().getColor(R.color.red));	
					} else {					
						remoteViews.setTextColor(R.id.portfelZysk, context.getResources().getColor(R.color.white));		
					}	 
		
					Intent templateintent = new Intent(context, Start.class);
					PendingIntent objTemplateintent = PendingIntent.getActivity(context, 0, templateintent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					//adding this PendingIntent to the template for listitem.xml
					remoteViews.setPendingIntentTemplate(R.id.listViewWidget, objTemplateintent);
				}
				
				// Runs after the fill above, so an errored task blanks the three fields even if it
				// had rows.
				if (portfelObjs.get(ii).error) {
					remoteViews.setTextViewText(R.id.portfelZmiana, "");
					remoteViews.setTextViewText(R.id.portfelWartosc, "");
					remoteViews.setTextViewText(R.id.portfelZysk, "");
				}
			}
		}
		
		// The name is shown whether or not any task for this widget exists.
		remoteViews.setTextViewText(R.id.portfelName, ""+portfel);  			    // Portfel Name
		
		Date now = new Date();
		remoteViews.setTextViewText(R.id.lastRefreshed, "Odświeżenie: " + ( new SimpleDateFormat ("yyyy-MM-dd HH:mm")).format(now.getTime()));		// Refresh timer
		
		// empty_view is shown whenever the list adapter has no rows.
		remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
		
	    return remoteViews;
	}
	
	
	
	/**
	 * Sends a RemoteViews holding only the visibility change, using the static context and
	 * appWidgetManager, which must already be set.
	 */
	public static void startProgressBar(int id) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_portfel);
		
		views.setViewVisibility(R.id.progressBar, ProgressBar.VISIBLE); 
		appWidgetManager.updateAppWidget(id, views);		
	}
	
	/**
	 * Counterpart of startProgressBar, called from the DATA_FETCHED branch before the full view is
	 * pushed.
	 */
	public void stopProgressBar(int id) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_portfel);
		
		views.setViewVisibility(R.id.progressBar, ProgressBar.GONE);	
		appWidgetManager.updateAppWidget(id, views);	
	}		
}
