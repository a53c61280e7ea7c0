/*
 * Drives a home-screen list widget that shows quotation counts for a chosen portfolio. On update
 * or on an alarm tick it starts one GetNotowania task per widget, keeps the tasks in the static
 * portfelObjs list, and redraws a widget's RemoteViews when a DATA_FETCHED broadcast names that
 * widget. A repeating RTC_WAKEUP alarm sends UPDATE_ONE every delay minutes. UPDATE_ONE refreshes
 * only inside the startTime–stopTime window on allowed days, while UPDATE_FORCE (the refresh
 * button) always refreshes, and DATA_PREFS carries new settings and reschedules the alarm when the
 * interval changes. Settings, session id and portfolio name live in static fields shared by all
 * widgets, and the static appWidgetManager must be set before the progress-bar helpers run.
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

public class Widget4x1_notowania extends AppWidgetProvider {

    public static final String DATA_FETCHED = "pl.fenrator.myfundpl20.DATA_FETCHED";
    public static final String DATA_PREFS = "pl.fenrator.myfundpl20.DATA_PREFS";
    public static final String UPDATE_ONE = "pl.fenrator.myfundpl20.UPDATE_ONE_WIDGET";
    public static final String UPDATE_FORCE = "pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET";
    /**
     * Refresh interval in minutes, read as a string preference with default "15" and turned into
     * the alarm period by multiplying by 60000, so 15 gives 900000 ms.
     */
    private static int delay;
    private static Context context;
    /**
     * One entry per running fetch, matched to a widget through its appWidgetId;
     * updateWidgetListView reads the counts from the entry whose id matches.
     */
    public static ArrayList<GetNotowania> portfelObjs = new ArrayList<GetNotowania>();
    private static String username = "", SesId = "";
    /**
     * Holds only the most recently loaded portfolio name; each loop overwrites it per widget, so
     * it is valid only right after loadTitlePref.
     */
    private static CharSequence portfel = "";
    /**
     * Times in "HH:mm" form, later appended to today's date to build the refresh window.
     */
    private static String startTime = "00:00", stopTime = "23:59";
    private static Boolean refresh_weekend = false;

    /**
     * Static so that the static helpers startProgressBar and updateAppWidget can reach it without
     * a provider instance.
     */
    static AppWidgetManager appWidgetManager = null;
    /**
     * Instance field, so it is null in any provider object that has not scheduled the alarm
     * itself; setRepeating with the same PendingIntent replaces an existing alarm rather than
     * adding one.
     */
    AlarmManager alarmManager = null;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        this.context=context;
        this.appWidgetManager = appWidgetManager;

        // The session id from the private settings file is what the fetch tasks receive; username
        // is stored but not passed on.
        SharedPreferences settings = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        username = settings.getString("USERNAME", "");
        SesId = settings.getString("SES_ID", "");


        // Only tasks of the widgets in appWidgetIds are dropped.
        for (int id : appWidgetIds) {
            // The j-- after remove keeps the index on the element that shifted into slot j: with
            // ids [5,5,7] and id 5, removing index 0 moves the second 5 to index 0, which is then
            // checked again.
            for (int j = 0; j < portfelObjs.size(); j++) {
                if (portfelObjs.get(j).appWidgetId == id) {
                    portfelObjs.remove(j--);
                }
            }
        }

        final int N = appWidgetIds.length;



        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            Boolean isRunning = true;

            if(isRunning) {
                // The progress bar is shown before the task starts and hidden again by
                // stopProgressBar when DATA_FETCHED arrives.
                startProgressBar(context, appWidgetId);

                // Returns "" for a widget that was never configured.
                portfel = Widget4x1_notowania_ConfigureActivity.loadTitlePref(context, appWidgetId);

                GetNotowania getNotowania = new GetNotowania("Widget4x1",context, SesId, portfel, appWidgetId);
                portfelObjs.add(getNotowania);
                // The task is added to the list before it runs, so a DATA_FETCHED redraw can find
                // it by widget id.
                portfelObjs.get(portfelObjs.size()-1).execute("");
            }
        }

        // N > 0 avoids scheduling an alarm when the update names no widgets.
        if(alarmManager == null && N > 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The interval preference is stored as a string, so "30" becomes 30 minutes and a
            // 1800000 ms period.
            delay = Integer.valueOf(sharedPref.getString("odswiezanie_widget", "15"));

            startTime = sharedPref.getString("godzina_start", "00:00");
            stopTime = sharedPref.getString("godzina_stop", "23:59");

            refresh_weekend = sharedPref.getBoolean("refresh_weekend", false);

            Intent _intent = new Intent(context, Widget4x1_notowania.class);
            _intent.setAction(UPDATE_ONE);

            // Request code 0 and the UPDATE_ONE action give the same PendingIntent that cancelAram
            // rebuilds, which is what lets it cancel this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            // The first tick fires 30 seconds from now, then every delay minutes.
            alarmManager.setRepeating(alarmManager.RTC_WAKEUP,System.currentTimeMillis()+1000*30, delay * 1000 * 60, pendingIntent );    //+1000*30-opóźnienie widgeta
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

     @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        final int N = appWidgetIds.length;

        for (int i=0; i < N; i++) {
            // Drops the stored portfolio name so a reused widget id starts unconfigured.
            Widget4x1_notowania_ConfigureActivity.deleteTitlePref(context, appWidgetIds[i]);

            // Same j-- pattern as in onUpdate, so consecutive entries for one widget are all
            // removed.
            for(int j=0; j < portfelObjs.size(); j++){
                if(portfelObjs.get(j).appWidgetId == appWidgetIds[i]) {
                    portfelObjs.remove(j);
                    j--;
                }
            }
        }

        // The repeating alarm is cancelled only once no widget remains.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget4x1_notowania.class)).length==0) {
            cancelAram(context);
        }


    }

    /**
     * Rebuilds an intent equal to the scheduled one (same component, action and request code 0),
     * because AlarmManager cancels by PendingIntent equality; extras play no part in that match.
     * Clearing alarmManager lets a later onUpdate schedule again.
     */
    private void cancelAram(Context context) {
        AlarmManager alarm =
                (AlarmManager)context.getSystemService(
                        Context.ALARM_SERVICE);

        Intent i = new Intent(context, Widget4x1_notowania.class);
        i.setAction(UPDATE_ONE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarm.cancel(pi);
        alarmManager = null;
    }

    @Override
    public void onEnabled(Context context) {
        this.context = context;
        super.onEnabled(context);
        // Loads the refresh settings when the first widget is placed; no alarm is set here, that
        // happens in onUpdate.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        delay = Integer.valueOf(sharedPref.getString("odswiezanie_widget", "15"));

        startTime = sharedPref.getString("godzina_start", "00:00");
        stopTime = sharedPref.getString("godzina_stop", "23:59");

        refresh_weekend = sharedPref.getBoolean("refresh_weekend", false);
    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // Filled lazily because a broadcast can arrive in a provider object before any onUpdate
        // has run.
        if(appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(context);

        // The base class routes the standard widget broadcasts to onUpdate, onDeleted and the
        // others; the custom actions are handled by the checks below.
        super.onReceive(context, intent);
        ComponentName cn;
        cn = new ComponentName(context, Widget4x1_notowania.class);


        if(intent.getAction().equals(DATA_FETCHED)) {

            // Falls back to 0 when the broadcast carries no widget id.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            stopProgressBar(appWidgetId);

            RemoteViews views = updateWidgetListView(context, appWidgetId);

            // The loop finds the position of appWidgetId among this provider's current ids, so the
            // notify below runs only while the widget is still bound; the id at that position is
            // appWidgetId itself.
            int [] widgetIds = appWidgetManager.getAppWidgetIds(cn);
            int widgetId=-1;
            for(int i=0; i < widgetIds.length; i++){
                int currentId = appWidgetManager.getAppWidgetIds(cn)[i];
                if(currentId == appWidgetId)
                    widgetId = i;
            }

            if (widgetId!=-1)
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(cn)[widgetId], R.id.listViewWidget);

            // Pushes the full rebuilt layout after the list data change has been signalled.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        if(intent.getAction().equals(UPDATE_ONE) || intent.getAction().equals(UPDATE_FORCE)) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date start=new Date();
            Date stop=new Date();
            Date current=new Date();

            // Today's date with a trailing space, so joining it with startTime gives a full
            // timestamp such as "<today> 08:00" that sdf can parse.
            CharSequence s  = DateFormat.format("yyyy-MM-dd ", current.getTime());

            String currently = sdf.format(new Date().getTime());

            // Every widget is redrawn with the start stamp before the window check decides whether
            // to fetch.
            updateRefreshInfo(context, "Odświeżenie start: " + currently);

            // True only when the refresh button's intent, which puts FORCE, triggered this.
            Boolean refresh = intent.getBooleanExtra("FORCE", false);
            // The window settings are reread on every tick, so changes take effect without a
            // DATA_PREFS broadcast.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            startTime = sharedPref.getString("godzina_start", "00:00");
            stopTime = sharedPref.getString("godzina_stop", "23:59");
            refresh_weekend = sharedPref.getBoolean("refresh_weekend", false);

            try
            {
                start = sdf.parse(s + startTime);
                stop = sdf.parse(s+stopTime);
            }
            catch (ParseException e) {
                // An unparsable start or stop time forces a refresh instead of blocking all
                // updates.
                refresh = true;
                Log.e("Error", ""+e);
            }

            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_WEEK);
            Boolean valid_day_to_refresh = false;
            // Reduces to: weekends allowed, or today is Monday to Friday.
            if (refresh_weekend || (!refresh_weekend && (day != Calendar.SUNDAY && day != Calendar.SATURDAY)))
                valid_day_to_refresh = true;

            // Both bounds are exclusive: with start 08:00 and stop 16:00, a tick at 08:00:30
            // refreshes and one at 16:00:30 does not; refresh or UPDATE_FORCE bypass the window
            // and the day check.
            if ((current.after(start) && current.before(stop) && valid_day_to_refresh) || refresh || intent.getAction().equals(UPDATE_FORCE)){

                // All old tasks are dropped because a new one is created below for every widget of
                // this provider.
                portfelObjs.clear();

                SharedPreferences settings = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
                username = settings.getString("USERNAME", "");
                SesId = settings.getString("SES_ID", "");

                int [] widgetIds = appWidgetManager.getAppWidgetIds(cn);

                for(int i =0; i<widgetIds.length;i++){
                    Boolean isRunning = true;

                    if(isRunning) {
                        portfel = Widget4x1_notowania_ConfigureActivity.loadTitlePref(context, widgetIds[i]);

                        startProgressBar(context, widgetIds[i]);

                        GetNotowania getNotowania = new GetNotowania("Widget4x1",context, SesId, portfel, widgetIds[i]);

                        portfelObjs.add(getNotowania);

                        portfelObjs.get(portfelObjs.size()-1).execute("");
                    }

                }

            } else {
                // Outside the window only the status text changes; no task is started.
                updateRefreshInfo(context, "Odświeżenie wyłączone: " + currently);
            }


        }


        if(intent.getAction().equals(DATA_PREFS)) {

            // Kept to detect whether the interval really changed.
            int oldDelay = Widget4x1_notowania.delay;

            try {
                // A missing or non-numeric "refreshTime" throws, and the catch resets all four
                // settings to their defaults.
                Widget4x1_notowania.delay = Integer.valueOf(intent.getStringExtra("refreshTime"));
                this.startTime = intent.getStringExtra("godzina_start");
                this.stopTime = intent.getStringExtra("godzina_stop");
                this.refresh_weekend = intent.getBooleanExtra("refresh_weekend", false);
            } catch (Exception e) {
                Widget4x1_notowania.delay=15;
                this.startTime = "00:00";
                this.stopTime = "23:59";
                this.refresh_weekend = false;
                e.printStackTrace();
            }

            // The alarm is rescheduled only for a positive, changed interval; new start or stop
            // hours alone need no new alarm because each tick rereads them.
            if(Widget4x1_notowania.delay > 0 && oldDelay != Widget4x1_notowania.delay) {
                // Cancels first so the alarm is set afresh with the new period.
                cancelAram(context);

                Intent _intent = new Intent(context, Widget4x1_notowania.class);
                _intent.setAction(UPDATE_ONE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                alarmManager.setRepeating(alarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 30, Widget4x1_notowania.delay * 1000 * 60, pendingIntent);    //+1000*30-opóźnienie widgeta
            }

        }

    }

    /**
     * Rebuilds each widget's full views, then overrides the lastRefreshed text that
     * updateWidgetListView set with the given message.
     */
    private void updateRefreshInfo(Context context, String currently) {
        ComponentName cn;
        cn = new ComponentName(context, Widget4x1_notowania.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);

        for(int appWidgetId:appWidgetIds){
            RemoteViews views = updateWidgetListView(context, appWidgetId);
            views.setTextViewText(R.id.lastRefreshed ,currently);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Starts a fetch for one widget from outside the provider; startProgressBar uses the static
     * appWidgetManager, not the parameter passed here.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        portfel = Widget4x1_notowania_ConfigureActivity.loadTitlePref(context, appWidgetId);

        SharedPreferences settings = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        username = settings.getString("USERNAME", "");
        SesId = settings.getString("SES_ID", "");

        startProgressBar(context, appWidgetId);

        GetNotowania getNotowania = new GetNotowania("Widget4x1", context, SesId, portfel, appWidgetId);
        portfelObjs.add(getNotowania);
        portfelObjs.get(portfelObjs.size()-1).execute("");
    }


    /**
     * Builds the complete layout for one widget: list adapter, click targets, counts from its
     * fetch task, title and refresh stamp.
     */
    private static RemoteViews updateWidgetListView(Context context, int appWidgetId){

        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_notowania);

        Intent listViewIntent = new Intent(context, WidgetService4x1_notowania.class);
        listViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);     // pass the appWidgetId to the RemoteViewsService
        // Setting the intent's own URI as its data makes the intents for different widgets
        // unequal, since Intent equality ignores extras; otherwise the system could reuse one list
        // factory for every widget.
        listViewIntent.setData(Uri.parse(listViewIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // set the local RemoteViewsService.RemoteViewsFactory
        remoteViews.setRemoteAdapter(R.id.listViewWidget, listViewIntent);


        portfel = Widget4x1_notowania_ConfigureActivity.loadTitlePref(context, appWidgetId);

        Intent intent = new Intent(context, Start.class);
        intent.putExtra("PORTFEL", portfel);
        // Putting the portfolio name in the action keeps the PendingIntents for different
        // portfolios apart; with request code 0 and flags 0 an existing matching PendingIntent is
        // reused unchanged.
        intent.setAction("pl.fenrator.myfundpl20.NOTOWANIA_INTENT"+ portfel);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);



        // set portfolio title button listener
        remoteViews.setOnClickPendingIntent(R.id.portfelName, pendingIntent);

        //listView
        remoteViews.setOnClickPendingIntent(R.id.empty_view, pendingIntent);


        //refresh widget button
        Intent refreshIntent = new Intent(context, Widget4x1_notowania.class);
        refreshIntent.setAction(UPDATE_FORCE);
        refreshIntent.putExtra("FORCE", true);
        // FORCE is read back in onReceive; the same PendingIntent serves every widget's button.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.refreshWidget,refreshPendingIntent);

        // The counts are set only when this widget's task has a non-empty list; otherwise the
        // layout's own text stays.
        for(int i=0; i<portfelObjs.size();i++){
            if(portfelObjs.get(i).appWidgetId == appWidgetId){
                if(portfelObjs.get(i).notowaniaList.size()>0) {
                    remoteViews.setTextViewText(R.id.portfelWzrost, portfelObjs.get(i).countUp.toString());
                    remoteViews.setTextViewText(R.id.portfelSpadek, portfelObjs.get(i).countDown.toString());
                    remoteViews.setTextViewText(R.id.portfelNaZero, portfelObjs.get(i).countZero.toString());

                    // set the PendingIntent template for the collection items
                    Intent notowaniaIntent = new Intent(context, Start.class);
                    // Template that the list's item click intents are filled into.
                    PendingIntent notowaniaPendingIntent = PendingIntent.getActivity(context, 0, notowaniaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setPendingIntentTemplate(R.id.listViewWidget, notowaniaPendingIntent);
                }
            }
        }
        remoteViews.setTextViewText(R.id.portfelName,portfel + "");
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        remoteViews.setTextViewText(R.id.lastRefreshed ,"Odświeżenie: " + sdf.format(currentDate.getTime()));
        // empty_view is shown while the list adapter has no items.
        remoteViews.setEmptyView(R.id.listViewWidget,R.id.empty_view);

        return remoteViews;
    }

    /**
     * Sends a fresh layout with only the progress bar made visible; the full views are set again
     * when DATA_FETCHED arrives.
     */
    public static void startProgressBar(Context context, int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_notowania);
        remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Uses the static context set in onReceive, so it must run after that assignment.
     */
    public void stopProgressBar(int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_notowania);
        remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
