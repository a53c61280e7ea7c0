/*
 * Polls a remote alert endpoint on a repeating timer and turns each returned alert into a system
 * notification. The refresh interval in minutes, the daily time window, vibration and weekend
 * checks come first from the default shared preferences in onCreate and are then replaced by
 * extras on each start command. Every start command cancels the previous timer and, when the
 * interval is positive, posts a Runnable on the main-thread Handler that, inside the window,
 * launches the GetAlerty task. That task downloads JSON in the background, rebuilds the shared
 * alert list on the main thread and calls showAlerty, which posts one notification per alert.
 */
package pl.fenrator.myfundpl20;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AlarmService extends Service {
    IBinder mBinder;      // interface for clients that bind
    boolean mAllowRebind; // indicates whether onRebind should be used
    int mStartMode;

private Context ctx;
    //odswiezanie czasu dla alertów
    private int delay=15;	//odswiezanie czasu aplikacji prog alertów domyslnie 15 min
    /**
     * Clock times in "HH:mm" form; each timer tick appends them to today's date to build the
     * window bounds.
     */
    private String startTime = "",stopTime ="";
    private Boolean vibrate = false,refresh_weekend=false;
    /**
     * Shared between GetAlerty.onPostExecute, which rebuilds it, and showAlerty, which reads it;
     * both run on the main thread.
     */
    private List<Alert> alertyList = new ArrayList<Alert>();
    private Handler handler = new Handler();
    /**
     * Keeps the currently scheduled tick so a later start command or onDestroy can cancel it.
     */
    private Runnable runnable = null;
    /**
     * Taken from the last successful response and passed as the "RunAlerts" extra of the
     * notification's tap intent.
     */
    private String lastVisitMobileAppAlerty ="";
    public AlarmService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ctx = this;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        // As in Start.refreshService: the "Alerty" switch (odswiezanie_alerty) off stops the
        // check (0 minutes), on keeps the 15-minute default.
        delay = sharedPref.getBoolean("odswiezanie_alerty", true) ? 15 : 0;
        startTime  = sharedPref.getString("godzina_start","00:00");
        stopTime  = sharedPref.getString("godzina_stop","23:59");
        vibrate = sharedPref.getBoolean("alert_wibtacja",false);
        refresh_weekend = sharedPref.getBoolean("refresh_weekend",false);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // If the intent is null (as after a sticky restart) or "refreshTime" is missing, this
            // line throws and the catch below leaves all five fields at their earlier values; a
            // failure on a later line keeps only the fields already assigned.
            delay = Integer.valueOf(intent.getStringExtra("refreshTime"));
            startTime  = intent.getStringExtra("godzina_start");
            stopTime  = intent.getStringExtra("godzina_stop");
            vibrate = intent.getBooleanExtra("alert_wibtacja",false);
            refresh_weekend = intent.getBooleanExtra("refresh_weekend",false);
        }catch(Exception e)
        {
            e.printStackTrace();
        }


        // Removing the old tick first stops repeated start commands from running several polling
        // loops at once.
        if(runnable != null)
            handler.removeCallbacks(runnable);
        // An interval of 0 or less schedules nothing, so combined with the removal above it
        // switches polling off.
        if(delay >0) {
        runnable = new Runnable() {
            public void run() {

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date dateStart = new Date();
                Date dateStop = new Date();
                 Date now = new Date();
                // Produces today's date with a trailing space, so appending "09:00" gives a string
                // in the formatter's "yyyy-MM-dd HH:mm" pattern.
                CharSequence dateCS = DateFormat.format("yyyy-MM-dd ", now.getTime());
                try {

                    dateStart = formatter.parse(dateCS+startTime);
                    dateStop = formatter.parse(dateCS+stopTime);
                } catch (ParseException e) {
                    // On a parse failure dateStop keeps the instant it was created, which is not
                    // after now, so the window test below fails and this tick does no check.
                    Log.e("Error",""+e);
                }

                // Both bounds are exclusive: with start "09:00" and stop "17:00", a tick at 08:59
                // or at 17:30 skips the check, one at 12:00 runs it.
                if(now.after(dateStart) && now.before(dateStop)) {
                    Calendar calendar = Calendar.getInstance();
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                    // With refresh_weekend on, checks run every day; with it off, only Monday to
                    // Friday.
                    if (refresh_weekend || (!refresh_weekend && dayOfWeek != calendar.SATURDAY && dayOfWeek != calendar.SUNDAY)) {

                    new GetAlerty().execute("");
                    }


                }
                // The tick reposts itself whatever the outcome, so the loop runs until cancelled;
                // a delay of 15 gives 15*1000*60 = 900000 ms.
                handler.postDelayed(this, delay*1000*60);
            }
        };
        // The first tick comes one minute after the start command, not after the full interval.
        handler.postDelayed(runnable, 60*1000);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which can
        // deliver a null intent to this method.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return mAllowRebind;
    }
    @Override
    public void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending tick stops the Handler from running the loop after the service is
        // gone.
        if(runnable != null)
            handler.removeCallbacks(runnable);
        super.onDestroy();
    }


    public void showAlerty() {



        // The list index is the notification id, so each refresh replaces the notifications at the
        // same positions instead of adding new ones.
        for(int i=0;i<alertyList.size();i++) {
        showNotification(i,alertyList.get(i).getNazwa(),alertyList.get(i).getTyp()+"\n aktualna cena: "+alertyList.get(i).getWartoscAktualna(), R.drawable.ic_warning_icon);
        }
        // Vibrates once per refresh, not once per alert, and only if there was at least one alert.
        if(alertyList.size()>0 && vibrate==true)
        {
            Vibrator v = (Vibrator) ctx.getSystemService(ctx.VIBRATOR_SERVICE);
            long[] pattern = {0, 200,200,200,200,200,200,800};
    // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
            v.vibrate(pattern, -1);

            }

    }

    /**
     * Builds and posts one auto-cancelling notification whose expanded text is contentText,
     * replacing any earlier notification with the same id.
     */
    public void showNotification(int id,String contentTitle, String contentText, int icon ) {

        // prepare intent which is triggered if the
        // notification is selected
        String tickerText = "Alert portfolio.example - "+contentTitle;
        // Use the Notification.Builder class to create the Notification.
        NotificationCompat.Builder myNotification = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)

                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)

                .setTicker(tickerText);

        Intent intent1 = new Intent(getBaseContext(), Start.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Carries the last-visit value from the latest response to the activity opened by a tap.
        intent1.putExtra("RunAlerts", lastVisitMobileAppAlerty);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
// Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(Start.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent1);

        Context context = getApplicationContext();
        intent1.setAction("");
        intent1.addCategory(Intent.CATEGORY_LAUNCHER);

        // All notifications use request code 0 and the same intent apart from extras, so they
        // share one PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras to the latest
        // last-visit value.
        myNotification.setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification toast = myNotification.build();
        toast.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, toast);
    }

    /**
     * Runs the HTTP request off the main thread and parses the reply in onPostExecute on the main
     * thread, where alertyList is changed.
     */
    private class GetAlerty extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {


            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            SharedPreferences settings;
            // MODE_MULTI_PROCESS is used on API 11 and later so values written by another process
            // are re-read.
            if(Build.VERSION.SDK_INT >= 11)
                settings = getSharedPreferences("com.fenrator.android.MySettingFile" , Context.MODE_MULTI_PROCESS);
            else
                settings = getSharedPreferences("com.fenrator.android.MySettingFile" , Context.MODE_PRIVATE);
            String SES_ID = settings.getString("SES_ID","");
            Boolean logged = settings.getBoolean("LOGGED",false);
            Boolean abook = settings.getBoolean("ABOOK",false);

                // The request is made only when the stored flags say the user is logged in and
                // "ABOOK" is set; otherwise an empty string is returned and onPostExecute does
                // nothing.
                if(logged && abook) {
                    String url = "https://portfolio.example/mobileAppGetAlerty_v11.php?SesId="  + SES_ID;

                    // The query URL is passed through AppLanguage.apiUrl before the request is
                    // built.
                    HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));

                    try {
                        HttpResponse response = client.execute(httpGet);

                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        if (statusCode == 200) {
                            HttpEntity entity = response.getEntity();
                            InputStream content = entity.getContent();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                            try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            } finally {
                                reader.close();
                            }
                        } else {
                            // Non-200 replies and exceptions below return marker strings starting
                            // with "<LoginError>" or "<Error>" instead of JSON.
                            return "<LoginError> Błąd połączenia z serwisem portfolio.example ";
                        }
                    } catch (ClientProtocolException e) {
                        return "<Error> " + e.getMessage();
                    } catch (IOException e) {
                        return "<Error> " + e.getMessage();
                    } catch (Exception e) {
                        return "<Error> " + e.getMessage();
                    } finally {
                        // Runs on every path, including the early returns, so the client's
                        // connections are shut down after each request.
                        client.getConnectionManager().shutdown();
                    }

                    return (builder.toString());
                }
            return "";

        }

        @Override
        protected void onPostExecute(String result) {

            if (result.startsWith("<LoginError>", 0) || result.startsWith("<Error>")) {
            }if (result.startsWith("<AutorisationError>")) {
            }

            // Marker strings pass this test too; they clear the list and then fail JSON parsing,
            // which only gets logged.
            if (result.length() != 0) {
                JSONObject jObject;

                // The list is cleared before parsing, so a reply that fails to parse leaves it
                // empty or partly filled, and showAlerty is not called.
                alertyList.clear();


                try {
                    jObject = new JSONObject(result);

                    JSONObject status = jObject.getJSONObject("status");
                    String code = status.getString("code");
                    String text = status.getString("text");

                    // Only status code "0" fills the list; the other codes are accepted without
                    // action.
                    if(code.equals("0")) //ok
                    {
                        String alertAktywne = jObject.getString("dataAlertyLiczba");
                        String visit = jObject.getString("lastVisitMobileAppAlerty");
                        lastVisitMobileAppAlerty = visit;
                        // A count of "0" skips the "dataAlerty" object, and showAlerty then posts
                        // nothing.
                        if(!alertAktywne.equals("0")) {

                            JSONObject depoAll = jObject.getJSONObject("dataAlerty");
                            Iterator<String> it = depoAll.keys();

                            // Each value under "dataAlerty" must be an object with all twelve
                            // string keys read below; a missing key throws and ends parsing.
                            while (it.hasNext()) {

                                JSONObject depo = depoAll.getJSONObject(it.next());

                                String data = depo.getString("dataAdd");
                                String wartoscAlertu = depo.getString("wartoscAlertu");
                                String wartoscAktualna = depo.getString("wartoscAktualna");
                                String typ = depo.getString("typ");
                                String nazwa = depo.getString("nazwa");
                                String ticker = depo.getString("ticker");
                                String cosid = depo.getString("id");
                                String aktywny = depo.getString("aktywny");
                                String opis = depo.getString("opis");
                                String value = depo.getString("value");
                                String typOrg = depo.getString("typOrg");
                                String dataStart = depo.getString("dataStart");
                                Alert depoItem = new Alert(cosid,data, nazwa, wartoscAlertu, wartoscAktualna, typ, ticker, aktywny, opis,value,typOrg,dataStart);
                                alertyList.add(depoItem);
                            }
                        }

                        // Called after the whole list is built, so notifications reflect this
                        // reply only.
                        showAlerty();
                    } else if(code.equals("1"))
                    {

                    }
                    else if(code.equals("2"))
                    {

                    }
                    else if(code.equals("3"))
                    {

                    }
                    else if(code.equals("4"))
                    {



                    }
                    else if(code.equals("5"))
                    {

                    }


                } catch (Exception e) {
                    // Any JSON or key error is only logged; no notification or retry follows until
                    // the next tick.
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }


            }
        }


    }


}
