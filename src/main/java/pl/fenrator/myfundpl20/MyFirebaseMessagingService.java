/*
 * Receives Firebase push data messages, turns them into system notifications that open the Start
 * activity, and uploads new device tokens to the server. onMessageReceived reads the vibration
 * preference into a field and then dispatches on the "t" code. Most codes go to sendNotification,
 * which picks intent extras and an action by type, makes sure the notification channel exists and
 * posts with a random id. Code "2" instead starts a background download of the user's alerts,
 * which fills alertyList and lastVisitMobileAppAlerty; showAlerty then posts one notification per
 * alert through showNotification. onNewToken sends the token with the session id and app version
 * on a background task.
 */
package pl.fenrator.myfundpl20;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    /**
     * Alerts from the latest server reply; onPostExecute clears and refills it and showAlerty
     * reads it, so it holds only the most recent batch.
     */
    private List<Alert> alertyList =  new ArrayList<Alert>();
    /**
     * Last-visit marker from the same reply; showNotification sends it as the RunAlerts extra, and
     * the parse sets it before showAlerty is called.
     */
    private String lastVisitMobileAppAlerty = "";
    /**
     * Vibration switch that both notification builders consult when choosing defaults; it is set
     * before either of them runs.
     */
    private Boolean vibrate = false;
    private Context ctx;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read fresh on every message so a changed setting applies to the next notification; an
        // unset key counts as off.
        vibrate = sharedPref.getBoolean("alert_wibtacja", false);
        ctx = this;

        // Only data payloads are handled; a message with an empty data map posts nothing.
        if (message.getData().size() > 0) {

            String m_t = message.getData().get("t");//typ (kod) wiadomości
            String m_m = message.getData().get("m");//message (tekst) wiadomości
            String m_w = message.getData().get("w");//title (tytuł) wiadomości
            String m_i = message.getData().get("i");//idTopic
            String m_p = message.getData().get("p");//id portfela
            String m_n = message.getData().get("n");//nazwa portfela

            Log.d("onMessageReceived", "Message data payload: " + message.getData());

            // Dispatch on the type code. Arguments are (type, title, message, portfolio id, name,
            // topic id); codes "5" and "6" pass the title in the name slot, so an Analizy message
            // titled "ABC" shows "Pojawiła się nowa analiza dla: ABC". Codes not listed here post
            // nothing.
            if ( m_t.equals("1") ){
                // For codes "1" and "5" a fixed header is prefixed to the message before it goes
                // into the intent extra; the shown text for DNA is fixed instead.
                sendNotification("DNA", m_w, "Message Received from Google GCM Server:\n\n"+ m_m, m_p, m_n, m_i);
            } else if ( m_t.equals("5") ) {
                sendNotification("Analizy", m_w, "Message Received from Google GCM Server:\n\n"+ m_m, m_p, m_w, m_i);
            } else if ( m_t.equals("7") ) {
                sendNotification("Kalendarium", m_w, m_m, m_p, m_n, m_i);
            } else if ( m_t.equals("8") ) {
                sendNotification("2FA", m_w, m_m, m_p, m_n, m_i);
            } else if ( m_t.equals("6") ) {
                sendNotification("Forum", m_w, m_m, m_p, m_w, m_i);
            } else if ( m_t.equals("2") ) {
                Log.d("onMessageReceived", "getAlerty: ");
                // Code "2" carries no alert content; the alerts are fetched from the server and
                // shown separately.
                getAlerty();
            } else if ( m_t.equals("3") ) {
                sendNotification("ESPI", m_w, m_m, m_p, m_n, m_i);
            } else if ( m_t.equals("4") ) {
                sendNotification("Sub", m_w, m_m, m_p, m_n, m_i);
            }
        }
    }

    /**
     * Builds and posts one notification for type t. The extras and action chosen by t tell Start
     * which screen to open; w is the title, m the body, and m_p, m_n and m_i carry portfolio id,
     * name and topic id. A t outside the handled names gets none of the type-specific settings.
     */
    private void sendNotification( String t, String w, String m, String m_p, String m_n, String m_i) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"fenrator.pl");
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        //uruchamianie activity o zadanym parametrze oraz id odbierającym
        Intent resultIntent  = new Intent(this, Start.class);
        // The random id in 0..9999 is both the PendingIntent request code and the notification id,
        // so successive notifications normally stack, and each keeps its own extras under
        // FLAG_UPDATE_CURRENT.
        Random r = new Random();
        int id_gen = r.nextInt(10000);

        if ( t.equals("DNA")) {
            resultIntent.putExtra("RunDNARynkow" , m);
            resultIntent.setAction("pl.fenrator.myfundpl20.DNARYNKOW_INTENT" );
        } else if ( t.equals("Analizy")) {
            resultIntent.putExtra("RunAnalizy" , m);
            resultIntent.setAction("pl.fenrator.myfundpl20.ANALIZY_INTENT" );
        } else if ( t.equals("Alerty")) {
            resultIntent.putExtra("RunAlerts" , m );
            resultIntent.setAction("" );
        } else if ( t.equals("2FA")) {
            Log.i("sendNotification", "2FA");
            resultIntent.putExtra("Run2FA" , m );
            resultIntent.setAction("pl.fenrator.myfundpl20.KOD_INTENT" );
        } else if ( t.equals("Forum")) {
            resultIntent.putExtra("RunForum" , m );
            resultIntent.putExtra("topicId" , m_i );
            resultIntent.setAction("pl.fenrator.myfundpl20.FORUM_INTENT" );
        } else if ( t.equals("Kalendarium")) {
            resultIntent.putExtra("RunKalendarium" , m );
            // For Kalendarium the title w is sent as the ticker and m_n as its name.
            resultIntent.putExtra("ticker" , w );
            resultIntent.putExtra("tickerName" , m_n );
            resultIntent.setAction("pl.fenrator.myfundpl20.KALENDARIUM_INTENT" );
        } else if ( t.equals("ESPI")) {
            Log.i("sendNotification", "ESPI:"+ w);
            // The random id is appended, so message "abc" with id 4321 gives "abc 4321"; this
            // makes the extra differ between ESPI notifications with the same text.
            resultIntent.putExtra("RunESPI" , m +" "+ id_gen );
            resultIntent.putExtra("ticker" , w );
            resultIntent.setAction("pl.fenrator.myfundpl20.ESPI_INTENT" );
        } else if ( t.equals("Kalendarium")) {
            resultIntent.putExtra("RunKalendarium" , m );
            resultIntent.putExtra("ticker" , w );
            resultIntent.setAction("pl.fenrator.myfundpl20.KALENDARIUM_INTENT" );
        } else if ( t.equals("Sub")) {
            resultIntent.putExtra("RunSub" , m + " "+ id_gen);
            resultIntent.putExtra("portfelId" , m_p );
            resultIntent.putExtra("portfelName" , m_n );
            resultIntent.setAction("pl.fenrator.myfundpl20.PUB_INTENT" );
        }

        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing Start instance on top of
        // the task instead of stacking a new copy.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent; the per-call
        // request code keeps different notifications from matching.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), id_gen, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);



        // Channels exist only from API 26, where a notification needs a registered channel; it is
        // created once if absent and reused, and its importance is fixed at creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("fenrator.pl");
            if (notificationChannel == null) {
                CharSequence name = "portfolio.example";
                String description = "portfolio.example";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel("fenrator.pl", name, importance);

                notificationChannel.setDescription(description);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // The builder is recreated on both paths, so anything set on the earlier builder would
            // be lost.
            builder = new NotificationCompat.Builder(this, "fenrator.pl");

        } else {builder = new NotificationCompat.Builder(this); }


        // The placeholder text in this chain is overwritten by the later block, so only title and
        // icon from here reach the notification.
        if ( t.equals("DNA")) {
            builder.setContentTitle("DNA Rynków")
                    .setContentText("RunDNARynkow")
                    .setSmallIcon( R.drawable.ic_launcher );
        } else if ( t.equals("Analizy")) {
            builder.setContentTitle("Analizy")
                    .setContentText("RunAnalizy")
                    .setSmallIcon( R.drawable.ic_launcher );
        } else if ( t.equals("2FA")) {
            builder.setContentTitle("Kod weryfikacyjny")
                    .setContentText("Run2FA")
                    .setSmallIcon( R.drawable.ic_launcher );
        } else if ( t.equals("Alerty")) {
            builder.setContentTitle("Alerty")
                    .setContentText("RunAlerty")
                    .setSmallIcon( R.drawable.ic_launcher );
        } else if ( t.equals("Forum")) {
            builder.setContentTitle("Forum")
                    .setContentText("RunForum")
                    .setSmallIcon( R.drawable.ic_launcher );
        } else if ( t.equals("ESPI")) {
            builder.setContentTitle("ESPI/EBI:"+w)
                    .setContentText("RunESPI")
                    .setSmallIcon( R.drawable.ic_launcher );
        } else if ( t.equals("Kalendarium")) {
            builder.setContentTitle("Kalendarium portfolio.example")
                    .setContentText("RunKalendarium")
                    .setSmallIcon( R.drawable.ic_launcher );
        } else if ( t.equals("Sub")) {
            builder.setContentTitle("Operacja w portfelu: "+ m_n)
                    .setContentText("RunSub")
                    .setSmallIcon( R.drawable.ic_launcher );
        }

        builder.setContentIntent( resultPendingIntent );
        // The defaults turn on lights and sound for every type, and vibration only when the
        // preference read earlier allows it.
        builder.setDefaults( vibrate ? Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE : Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND );

        // Final body text: fixed for DNA, "dla: " plus m_n for Analizy, and the message itself for
        // every other handled type.
        if ( t.equals("DNA")) {
            builder.setContentText("Pojawił się nowy film na blogu DNA Rynków");
        } else if ( t.equals("Analizy")) {
            builder.setContentText("Pojawiła się nowa analiza dla: " + m_n );
        } else if ( t.equals("Alerty")) {
            builder.setContentText( m );
        } else if ( t.equals("2FA")) {
            builder.setContentText(m);
        } else if ( t.equals("Forum")) {
            builder.setContentText(m);
        } else if ( t.equals("ESPI")) {
            builder.setContentText(m);
        } else if ( t.equals("Kalendarium")) {
            builder.setContentText(m);
        } else if ( t.equals("Sub")) {
            builder.setContentText(m);
        }

        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel( true );
        // notify with an id already in use replaces the notification shown under that id.
        notificationManager.notify( id_gen, builder.build() );
    }


    /**
     * Starts a background fetch of the user's alerts and returns at once; notifications appear
     * only after onPostExecute parses the reply.
     */
    private void getAlerty(){

        Log.d("onMessageReceived", "getAlerty inside: " );

        // Local task class: doInBackground runs off the main thread, onPostExecute on it, and both
        // use the enclosing service's fields and methods.
        class DownloadFiles extends AsyncTask<String, Void, String> // String, Void, String
        {
            @Override
            protected void onPreExecute()
            {
            }

            @Override
            protected String doInBackground(String... params)
            {
                StringBuilder builder = new StringBuilder();

                HttpClient client = new DefaultHttpClient();

                // Session and flags come from a private settings file, not from the default
                // preferences used for vibration.
                SharedPreferences settings = getSharedPreferences("com.fenrator.android.MySettingFile", MODE_PRIVATE);
                String SES_ID = settings.getString("SES_ID", "");
                Boolean LOGGED = settings.getBoolean("LOGGED", false);
                Boolean ABOOK = settings.getBoolean("ABOOK", false);

                // Without a login session and the ABOOK flag a generic notification asks the user
                // to log in; the empty return then makes onPostExecute skip parsing.
                if ( ! LOGGED || ! ABOOK ) {
                    sendNotification( "Alerty", "","Są nowe alerty z portfolio.example. Zaloguj się w aplikacji i sprawdź", "", "", "" );
                    return "";
                }

                // The session id travels as a query parameter, and the address passes through
                // AppLanguage.apiUrl before the request.
                String urlString = "https://portfolio.example/mobileAppGetAlerty_v11.php?SesId="+SES_ID+"&os=Android";

                Log.i( "getAlerty: ", "mobileAppGetAlerty_v11.php");
                HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(urlString));

                try {
                    HttpResponse response = client.execute(httpGet);
                    int statusCode = response.getStatusLine().getStatusCode();

                    if (statusCode == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;

                        // Lines are joined without separators, which keeps valid JSON intact
                        // because raw line breaks there can only be whitespace.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } else {
                        // Non-200 replies and exceptions return tagged strings instead of JSON;
                        // they are non-empty, so onPostExecute tries to parse them, JSONObject
                        // rejects them and only a log line results.
                        return "<LoginError> Błąd połączenia z serwisem portfolio.example ";
                    }
                } catch (ClientProtocolException e) {
                    return "<Error> "+ e.getMessage();
                } catch (IOException e) {
                    return "<Error> "+ e.getMessage();
                } catch (Exception e) {
                    return "<Error> "+ e.getMessage();
                } finally {
                    // Shutdown in finally releases the connection on every path, including the
                    // returns inside the try.
                    client.getConnectionManager().shutdown();
                }

                return builder.toString();
            }

            @Override
            protected void onPostExecute(String result)
            {
                //wyświetlanie danych
                Log.i("GetAlerty", "result " + result);

                if (result.startsWith("<LoginError>", 0)) {
                } else if (result.startsWith("<Error>")) {
                } else if (result.startsWith("<AutorisationError>")) {
                }

                // An empty result means the not-logged-in path already posted its own
                // notification.
                if (result.length() == 0) {
                } else {
                    // Cleared before parsing so a new batch never mixes with the previous one.
                    alertyList.clear();
                    try { //dataAlertyLiczba

                        JSONObject jsonResponse = new JSONObject(result);
                        // Expected reply: a status object with code and text, and for code "0"
                        // also dataAlertyLiczba, lastVisitMobileAppAlerty and a dataAlerty object
                        // keyed by ids; any missing key throws into the catch below.
                        JSONObject jsonData = jsonResponse.getJSONObject("status");
                        String code = jsonData.getString("code");
                        String comment = jsonData.getString("text");

                        if (code.equals("0")) {
                            String liczbaAlertow = jsonResponse.getString("dataAlertyLiczba");
                            lastVisitMobileAppAlerty = jsonResponse.getString("lastVisitMobileAppAlerty");
                            // The count is a string compared with "0"; any other value, such as
                            // "3", enters the loop, which walks dataAlerty itself rather than
                            // using the count.
                            if ( ! liczbaAlertow.equals("0") ) {
                                JSONObject dataList = jsonResponse.getJSONObject("dataAlerty");

                                Iterator<?> keys = dataList.keys();
                                while (keys.hasNext()) {
                                    String i = (String) keys.next();
                                    // Each entry needs all twelve string fields; one missing field
                                    // aborts the parse before showAlerty, so no alert of that
                                    // batch is shown.
                                    JSONObject v = dataList.getJSONObject(i);

                                    String dataAdd = v.getString("dataAdd");
                                    String wartoscAlertu = v.getString("wartoscAlertu");
                                    String wartoscAktualna = v.getString("wartoscAktualna");
                                    String typ = v.getString("typ");
                                    String nazwa = v.getString("nazwa");
                                    String ticker = v.getString("ticker");
                                    String id = v.getString("id");
                                    String aktywny = v.getString("aktywny");
                                    String opis = v.getString("opis");
                                    String value = v.getString("value");
                                    String typOrg = v.getString("typOrg");
                                    String dataStart = v.getString("dataStart");

                                    Alert newAlert = new Alert(id, dataAdd, nazwa, wartoscAlertu, wartoscAktualna, typ, ticker, aktywny, opis, value, typOrg, dataStart);
                                    alertyList.add(newAlert);
                                }
                            }
                            // Runs for code "0" even with no alerts; an empty list then posts
                            // nothing.
                            showAlerty();
                        } else if (code.equals("1")) {
                        } else if (code.equals("2")) {
                        } else if (code.equals("3")) {
                        } else if (code.equals("4")) {
                        } else if (code.equals("5")) {
                        }

                    } catch (Exception e) {
                        // Parse errors are only logged; no fallback notification is posted.
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }

            } //END onPostExecute
        }

        DownloadFiles objDownloadFiles = new DownloadFiles();
        objDownloadFiles.execute(null, null, null );

    }

    /**
     * A random base in 0..9999 plus the index gives consecutive ids, so base 4321 with three
     * alerts yields 4321, 4322 and 4323 and the batch's notifications do not replace each other.
     */
    public void showAlerty() {

        Random r = new Random();
        int id_gen = r.nextInt(10000);

        for (int i = 0; i < alertyList.size(); i++) {
            // Title is the alert name; body is the type, a newline and the current price.
            showNotification(i + id_gen, alertyList.get(i).getNazwa() , alertyList.get(i).getTyp() +"\n aktualna cena: "+ alertyList.get(i).getWartoscAktualna(), R.drawable.ic_launcher );
        }

    }


    /**
     * Posts one alert notification with the given id, title, body and icon; tapping it opens Start
     * with RunAlerts set to lastVisitMobileAppAlerty, so that field must already be filled.
     */
    public void showNotification(int id, String title, String message, int icon)
    {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"fenrator.pl");

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Both branches configure the builder identically; only the channel setup differs, and the
        // builder already names the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("fenrator.pl");
            if (notificationChannel == null) {
                CharSequence name = "portfolio.example";
                String description = "portfolio.example";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel("fenrator.pl", name, importance);

                notificationChannel.setDescription(description);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // BigTextStyle lets the two-line body expand, while setContentText gives the collapsed
            // line.
            builder.setSmallIcon(icon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText( message)
                    .setTicker("Alert portfolio.example - "+ title );
        } else {
            builder.setSmallIcon(icon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText( message)
                    .setTicker("Alert portfolio.example - "+ title );
        }

        Log.i("NotificationAlerty", title);
        Intent notificationIntent = new Intent(getBaseContext(), Start.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra is read from the field at call time, so every notification of one batch
        // carries the same marker.
        notificationIntent.putExtra("RunAlerts" , lastVisitMobileAppAlerty );
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        stackBuilder.addParentStack(Start.class);
        stackBuilder.addNextIntent(notificationIntent);

        Context context = getApplicationContext();
        // Action and category are set before the PendingIntent is created below, so they become
        // part of it.
        notificationIntent.setAction("");
        notificationIntent.addCategory( Intent.CATEGORY_LAUNCHER );

        builder.setDefaults( vibrate ? Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE : Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND );
        // Request code 0 is shared by every alert notification, so with FLAG_UPDATE_CURRENT they
        // all point to one PendingIntent whose extra holds the latest marker.
        builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        // Setting FLAG_AUTO_CANCEL on the built notification dismisses it when tapped, as
        // setAutoCancel does.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, notification);
    }

    /**
     * Firebase calls this when the device receives a new registration token; the token is uploaded
     * right away.
     */
    @Override
    public void onNewToken(String token) {
        Log.i("FCM onTRef", "Device token received");
        saveToken(token);
    }

    /**
     * Sends the token to the server with the session id and installed app version on a background
     * task; the reply and any errors are ignored, so nothing here resends a failed upload.
     */
    private void saveToken(final String deviceToken) {

        PackageInfo pInfo = null;
        try {
            // The version name comes from this app's own package info.
            pInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) { }
        final String version = pInfo.versionName;

        class DownloadFiles extends AsyncTask<String, Void, String> // String, Void, String
        {

            @Override
            protected String doInBackground(String... params)
            {

                HttpClient client = new DefaultHttpClient();

                SharedPreferences settings = getSharedPreferences("com.fenrator.android.MySettingFile", MODE_PRIVATE);
                String SES_ID = settings.getString("SES_ID", "");

                String deviceTokenFormated = deviceToken;
                try {
                    // The token is URL-encoded so reserved characters cannot break the query
                    // string; UTF-8 is always available, so the catch is not reached in practice.
                    deviceTokenFormated = URLEncoder.encode(deviceTokenFormated, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Session id and version are inserted without encoding.
                String urlString = "https://portfolio.example/mobileAppSaveToken_v11.php?SesId=" + SES_ID + "&token=" + deviceTokenFormated+ "&version="+ version+"&os=Android";

                Log.i("TockenSave: ", "version=" + version);
                HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(urlString));

                try {
                    HttpResponse response = client.execute(httpGet);
                } catch (ClientProtocolException e) {
                } catch (Exception e) {
                } finally {
                    client.getConnectionManager().shutdown();
                }

                // The result is unused, since this task defines no onPostExecute.
                return null;
            }

        }

        DownloadFiles objDownloadFiles = new DownloadFiles();
        objDownloadFiles.execute( null, null, null );
    }
}
