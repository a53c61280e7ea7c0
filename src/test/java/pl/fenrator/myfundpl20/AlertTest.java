/*
 * Robolectric tests follow price alerts from end to end: the alert forms and list in Start, the
 * server's MarketState, AlarmService's timed check and the push handling in
 * MyFirebaseMessagingService. Helpers seed alerts for jan and shift the default time zone so local
 * time reads noon of a chosen weekday. Other helpers run one background check, deliver a push as a
 * data map and tap the notification it posts, either into the running Start or into a fresh one.
 * The final tests cover ComparatorAlerty's orders and server-side refusals. restoreClock puts the
 * time zone back after each test, since clock() replaces it.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import server.MarketState;

/** Price alerts, their background check (AlarmService) and push notifications. */
public class AlertTest extends ServerTest {
    /**
     * The alert type used both as the server's typ and as the label seen in lists and
     * notifications.
     */
    private static final String TP = "[TP] Cena wzrośnie powyżej kwoty";
    /**
     * Captured when the test instance is built, before any clock() call, so the zone can be
     * restored afterwards.
     */
    private final TimeZone strefa = TimeZone.getDefault();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void restoreClock() {
        TimeZone.setDefault(strefa);
    }

    @Test
    public void addsAnAlertFromTheInstrumentPageMenuAndRefusesAnEmptyValue() {
        Start activity = startLoggedIn("jan", true);
        click(activity.findViewById(R.id.menuLayout), "Akcje GPW");
        clickRow(activity.findViewById(R.id.container), "ORLEN (PKN)");
        // Selects the options item directly, standing in for a tap on the instrument page's alert
        // action.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.action_alert));
        settle();
        View form = activity.findViewById(R.id.container);
        assertTrue(texts(form).containsAll(Arrays.asList("Dodaj alert dla waloru", "ORLEN", TP, "62.56")));
        EditText cena = form.findViewById(R.id.walorAlertCena);
        // An empty value is refused with a dialog, and no alert reaches the server.
        cena.setText("");
        click(form, "Dodaj alert");
        assertEquals("Podaj poprawną wartość alertu.", dialogText());
        assertTrue(server.state.markets.alerts.isEmpty());
        cena.setText("70");
        ((EditText) form.findViewById(R.id.alertOpis)).setText("opór");
        click(form, "Dodaj alert");
        assertEquals("Alert został dodany.", dialogText());
        MarketState.Alert a = server.state.markets.alerts.get(0);
        // The new alert records ticker, type, typed value, description and today's date as its
        // start.
        assertEquals(Arrays.asList("PKN", TP, "70", "opór", LocalDate.now().toString()), Arrays.asList(a.ticker, a.typ, a.value, a.opis, a.dataStart));
    }

    @Test
    public void theAlertsListShowsEveryAlertWithItsStateAndMarksThoseTriggeredSinceTheLastVisit() {
        // Against the current price of 62.56 shown for ORLEN, an "above 50" alert is triggered and
        // an "above 100" one for PKO is not.
        MarketState.Alert hit = alert("PKN", "50");
        alert("PKO", "100");
        // The last visit is set to an early date, so the triggered alert counts as new since then
        // and its row is marked.
        server.state.markets.alertVisit.put("jan", "2025-01-01 00:00:00");
        Start activity = startLoggedIn("jan", false);
        click(activity.findViewById(R.id.menuLayout), "Zarządzaj alertami");
        View list = activity.findViewById(R.id.container);
        // Each row flattens to ten texts; only the triggered one carries its current value and
        // trigger date, and the state text differs between the two.
        assertEquals(Arrays.asList("ORLEN", "Wyłączony", TP, "Próg: ", "50.00", "Wartość: ", "62.56", "Data: ", hit.dataAdd, "",
                "PKOBP", "Włączony", TP, "Próg: ", "100.00", "Wartość: ", "", "Data: ", "", ""), texts(list));
        assertTrue(marked(list, "ORLEN"));
        assertFalse(marked(list, "PKOBP"));
        // the list leaves the triggered alert to the background check, and its visit moves on
        assertFalse(hit.delivered);
        // Refresh reloads the list; the visit has moved on, so the triggered row is no longer
        // marked.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh));
        settle();
        assertFalse(marked(activity.findViewById(R.id.container), "ORLEN"));
    }

    @Test
    public void anAlertOfTheListOpensToBeChanged() {
        MarketState.Alert a = alert("PKO", "100");
        a.opis = "wsparcie";
        Start activity = startLoggedIn("jan", false);
        click(activity.findViewById(R.id.menuLayout), "Zarządzaj alertami");
        // Tapping the row opens the modify form, filled from that alert, including its start date
        // and description.
        clickRow(activity.findViewById(R.id.container), "PKOBP");
        View form = activity.findViewById(R.id.container);
        assertTrue(texts(form).containsAll(Arrays.asList("Modyfikuj alert dla waloru", "PKOBP", "Wartość [PLN]", "2025-01-02", "wsparcie")));
        // the value is handed on; Robolectric's Spinner.setSelection reports the selection once more, which empties its field
        assertEquals("100", activity.getLastFragment().getArguments().getString(Start.CUR_PAGE_ALERT_VALUE));
        ((EditText) form.findViewById(R.id.walorAlertCena)).setText("55");
        // Only the value changes: the same alert is updated in place and the count stays at one.
        click(form, "Modyfikuj");
        assertEquals("Alert został zmieniony.", dialogText());
        assertEquals(Arrays.asList(1, "55", "PKO"), Arrays.asList(server.state.markets.alerts.size(), a.value, a.ticker));
    }

    @Test
    public void theBackgroundCheckStartedWithTheSettingsNotifiesATriggeredAlertAndItsTapOpensTheList() {
        alert("PKN", "50");
        // A subscriber; the later startup test shows refreshService starts AlarmService only in
        // this case.
        Start activity = startLoggedIn("jan", true);
        clock(DayOfWeek.WEDNESDAY);
        activity.refreshService();
        // The intent refreshService started carries the settings; the service is then built and
        // started by hand from it.
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        // Advances the main looper by a minute so delayed work the service posted can run.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        await(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("ORLEN", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TP + "\n aktualna cena: 62.56", n.extras.getString(Notification.EXTRA_TEXT));
        // tap(n) builds a new Start from the notification's intent, which opens the alerts list.
        Start tapped = tap(n);
        assertTrue(tapped.getLastFragment() instanceof AlertyView);
        assertTrue(texts(tapped.findViewById(R.id.container)).contains("ORLEN"));
    }

    @Test
    public void theBackgroundCheckAsksOnlyInsideItsHoursAndAtWeekendsOnlyWhenSet() {
        MarketState.Alert a = alert("PKN", "50");
        startLoggedIn("jan", true);
        // Noon falls outside 13:00-23:59 and 00:00-11:00, and both weekend days are skipped while
        // refresh_weekend is false, so none of these four checks asks or notifies.
        check(DayOfWeek.MONDAY, "13:00", "23:59", false);
        check(DayOfWeek.MONDAY, "00:00", "11:00", false);
        check(DayOfWeek.SATURDAY, "00:00", "23:59", false);
        check(DayOfWeek.SUNDAY, "00:00", "23:59", false);
        assertTrue(notifications().isEmpty());
        assertFalse(a.delivered);
        // A window around noon with weekends allowed: the Sunday check now notifies.
        check(DayOfWeek.SUNDAY, "11:00", "13:00", true);
        await(() -> notifications().size() == 1);
    }

    @Test
    public void pushMessagesPostTheirNotificationsAndTheirTapsOpenTheScreensTheyName() {
        Start s = startLoggedIn("jan", false);
        // push takes key and value pairs; t picks the kind of message, and each kind maps to a
        // title, a text and the screen its tap opens.
        Notification n = push("t", "1");
        assertEquals(Arrays.asList("DNA Rynków", "Pojawił się nowy film na blogu DNA Rynków"), Arrays.asList(title(n), text(n)));
        assertTrue(tap(s, n) instanceof DNARynkowView);
        n = push("t", "5", "w", "PKN");
        assertEquals("Pojawiła się nowa analiza dla: PKN", text(n));
        assertTrue(tap(s, n) instanceof AnalizyView);
        // Only the topic id and a short name travel in the push; the opened topic shows its full
        // title loaded from the server.
        n = push("t", "6", "m", "Nowy wpis", "w", "Wyniki", "i", "17");
        assertEquals(Arrays.asList("Forum", "Nowy wpis"), Arrays.asList(title(n), text(n)));
        assertTrue(tap(s, n) instanceof ForumTopicView);
        assertTrue(texts(s.findViewById(R.id.container)).contains("Wyniki ORLEN za I kwartał"));
        n = push("t", "7", "m", "Dywidenda", "w", "PKN", "n", "ORLEN");
        assertEquals(Arrays.asList("Kalendarium portfolio.example", "Dywidenda"), Arrays.asList(title(n), text(n)));
        assertTrue(tap(s, n) instanceof WalorPager);
        // A calendar push opens the instrument pager on tab 3, and the ESPI push below opens it on
        // tab 2.
        assertEquals(Arrays.asList("PKN", 3), Arrays.asList(s.ticker, s.postionTab));
        n = push("t", "3", "m", "Raport bieżący", "w", "PKN");
        assertEquals(Arrays.asList("ESPI/EBI:PKN", "Raport bieżący"), Arrays.asList(title(n), text(n)));
        assertTrue(tap(s, n) instanceof WalorPager);
        assertEquals(Arrays.asList("PKN", 2), Arrays.asList(s.ticker, s.postionTab));
        n = push("t", "4", "m", "Kupno PKN", "p", "3", "n", "Dywidendowy");
        assertEquals(Arrays.asList("Operacja w portfelu: Dywidendowy", "Kupno PKN"), Arrays.asList(title(n), text(n)));
        // A portfolio operation opens the public portfolio with id "3" on tab 4, read back from
        // the fragment's arguments.
        Bundle args = tap(s, n).getArguments();
        assertTrue(s.getLastFragment() instanceof PortfelPubPager);
        assertEquals(Arrays.asList("3", 4), Arrays.asList(args.getString(Start.CUR_PAGE_PORTFELID), args.getInt(Start.CUR_PAGE_POSITION_TAB)));
    }

    @Test
    public void anAlertsPushNotifiesTheTriggeredAlertsOrAsksToLogIn() {
        alert("PKN", "50");
        startLoggedIn("jan", true);
        // Type 2 makes the app fetch triggered alerts and post the one here with its current
        // price.
        Notification n = push("t", "2");
        assertEquals(Arrays.asList("ORLEN", TP + "\n aktualna cena: 62.56"), Arrays.asList(title(n), text(n)));
        assertTrue(tap(n).getLastFragment() instanceof AlertyView);
        // With ABOOK false in the app's preferences, the same push only asks the user to log in
        // and check.
        ctx.getSharedPreferences("com.fenrator.android.MySettingFile", 0).edit().putBoolean("ABOOK", false).commit();
        n = push("t", "2");
        assertEquals("Są nowe alerty z portfolio.example. Zaloguj się w aplikacji i sprawdź", text(n));
    }

    @Test
    public void aTwoFactorCodePushFillsTheCodeOfTheOpenLogin() {
        Start activity = start();
        click(activity.findViewById(R.id.menuLayout), "Zaloguj się");
        View form = activity.findViewById(R.id.container);
        ((EditText) form.findViewById(R.id.login)).setText("ola");
        ((EditText) form.findViewById(R.id.password)).setText("tajne456");
        // The 2FA login leaves the code pending on the server, where the test reads it.
        form.findViewById(R.id.btnLogin).performClick();
        settle();
        String kod = server.state.users.get("ola").pendingCode;
        Notification n = push("t", "8", "m", kod);
        assertEquals(Arrays.asList("Kod weryfikacyjny", kod), Arrays.asList(title(n), text(n)));
        // Tapping the code notification while Start runs fills the open dialog's code field.
        tap(activity, n);
        assertEquals(kod, ((TextView) activity.dialogKod.findViewById(R.id.kod2FA)).getText().toString());
    }

    @Test
    public void theNotificationReceiverAndTheOldPushReceiverAreDeclared() throws Exception {
        // Both components must be declared in the manifest: getActivityInfo and getReceiverInfo
        // throw NameNotFoundException otherwise.
        assertEquals(NotificationReceiverActivity.class.getName(),
                ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, NotificationReceiverActivity.class), 0).name);
        assertEquals(GcmBroadcastReceiver.class.getName(),
                ctx.getPackageManager().getReceiverInfo(new ComponentName(ctx, GcmBroadcastReceiver.class), 0).name);
        // Started on its own, the receiver activity shows the app name.
        NotificationReceiverActivity a = Robolectric.setupActivity(NotificationReceiverActivity.class);
        assertTrue(texts(a.findViewById(android.R.id.content)).contains(ctx.getString(R.string.app_name)));
    }

    @Test
    public void comparatorAlertySortsByTriggerDateTypeOrNameWithTheTriggerDateBreakingTies() {
        // Ids 1 to 4 carry dates 05-03, none, 05-01 and 05-02, names PKOBP, ORLEN, ORLEN,
        // CDPROJEKT and types A, B, A, B.
        List<Alert> l = new ArrayList<>(Arrays.asList(a("1", "2025-05-03 10:00:00", "PKOBP", "A"), a("2", "", "ORLEN", "B"),
                a("3", "2025-05-01 10:00:00", "ORLEN", "A"), a("4", "2025-05-02 10:00:00", "CDPROJEKT", "B")));
        // Worked orders: by date ascending the empty date comes first (2 3 4 1). By type
        // ascending, A (3 before 1 by date) precedes B (2 before 4). Type descending puts B first
        // with dates descending (4 2 1 3). By name, the ORLEN tie is broken by date (2 3). The
        // unknown key zysk falls back to the date-descending order.
        assertEquals(Arrays.asList("2 3 4 1", "1 4 3 2", "3 1 2 4", "4 2 1 3", "4 2 3 1", "1 3 2 4", "1 4 3 2"),
                Arrays.asList(sorted(l, "data", "asc"), sorted(l, "data", "desc"), sorted(l, "typ", "asc"), sorted(l, "typ", "desc"),
                        sorted(l, "nazwa", "asc"), sorted(l, "nazwa", "desc"), sorted(l, "zysk", "desc")));
    }

    /**
     * Only id, dataAdd, name and type are set, the fields the comparator reads.
     */
    private static Alert a(String id, String dataAdd, String nazwa, String typ) {
        return new Alert(id, dataAdd, nazwa, "", "", typ, "", "", "", "", "", "");
    }

    /**
     * Sorts l in place, so each call starts from the previous call's order; the result is the ids
     * joined by single spaces.
     */
    private static String sorted(List<Alert> l, String typ, String kolejnosc) {
        ComparatorAlerty c = new ComparatorAlerty();
        c.setSortType(typ, kolejnosc);
        l.sort(c);
        StringBuilder s = new StringBuilder();
        for (Alert x : l) s.append(s.length() > 0 ? " " : "").append(x.getId());
        return s.toString();
    }

    /** An alert of jan's above the amount, watched from 2025-01-02. */
    private MarketState.Alert alert(String ticker, String value) {
        // The server state creates the alert for jan, and the fields the tests read are filled in
        // here.
        MarketState.Alert a = server.state.markets.addAlert(server.state.users.get("jan"));
        a.ticker = ticker;
        a.typ = TP;
        a.value = value;
        a.dataStart = "2025-01-02";
        a.opis = "";
        return a;
    }

    /**
     * Sets the local clock AlarmService reads to noon of the next such day, by the default time zone; its id
     * "UTC" keeps java.time (the server's clock) on UTC.
     */
    private static void clock(DayOfWeek day) {
        // Robolectric's alarm manager keeps the zone it first sees as the one every later test starts with
        RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Noon UTC of the next such day, in milliseconds; next() never returns today, so that noon
        // is always in the future.
        long noon = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(day)).atTime(12, 0).toEpochSecond(ZoneOffset.UTC) * 1000;
        // The offset is noon minus now, so local time now reads as that noon. At most about 7.5
        // days, it fits the int cast.
        TimeZone.setDefault(new SimpleTimeZone((int) (noon - System.currentTimeMillis()), "UTC"));
    }

    /** One background check at noon of day, with the settings passed as Start.refreshService passes them. */
    private static void check(DayOfWeek day, String start, String stop, boolean weekend) {
        clock(day);
        Robolectric.buildService(AlarmService.class, new Intent().putExtra("refreshTime", "15").putExtra("godzina_start", start)
                .putExtra("godzina_stop", stop).putExtra("refresh_weekend", weekend)).create().startCommand(0, 1);
        // Lets the service's delayed check run, then settles whatever it posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        settle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The host's part: hands the data message to the app's messaging service; the one notification it posts. */
    private Notification push(String... data) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Map<String, String> m = new HashMap<>();
        // Pairs keys with values; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) m.put(data[i], data[i + 1]);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(m).build());
        // Earlier notifications were cancelled first, so a count of one means this message's
        // notification.
        await(() -> notifications().size() == 1);
        return notifications().get(0);
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The tap while the app runs: the notification's intent reaches the running Start (single top); the screen shown. */
    private static Fragment tap(Start s, Notification n) {
        // getSavedIntent is the intent inside the notification's PendingIntent; onNewIntent
        // delivers it to the running Start.
        s.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        settle();
        return s.getLastFragment();
    }

    /** Starts Start with the notification's intent, as its tap does. */
    private static Start tap(Notification n) {
        Start s = Robolectric.buildActivity(Start.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        settle();
        return s;
    }

    private static String dialogText() {
        // Reads the latest alert dialog without dismissing it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The list row that shows text. */
    private static View row(View root, String text) {
        // Climbs from the view showing text to the ListView's direct child; this fails if the text
        // is not inside a list.
        View v = find(root, text);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the list row that shows text. */
    private static void clickRow(View root, String text) {
        View v = row(root, text);
        ListView list = (ListView) v.getParent();
        int p = list.getPositionForView(v);
        // performItemClick needs the row's adapter position and id, as a real tap would supply
        // them.
        list.performItemClick(v, p, list.getItemIdAtPosition(p));
        settle();
    }

    private static boolean marked(View root, String text) {
        View v = row(root, text);
        // A row is marked when its background is a plain colour equal to red_alert_bg.
        return v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() == v.getContext().getColor(R.color.red_alert_bg);
    }

    @Test
    public void aLongPressedAlertIsDeletedAndTheListAndTheServerKeepTheOther() {
        alert("PKN", "50");
        MarketState.Alert pko = alert("PKO", "100");
        Start activity = startLoggedIn("jan", false);
        click(activity.findViewById(R.id.menuLayout), "Zarządzaj alertami");
        View v = row(activity.findViewById(R.id.container), "ORLEN");
        ListView list = (ListView) v.getParent();
        // Calls the long-click listener directly; it opens a popup offering to modify or delete
        // the alert.
        list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(Arrays.asList("Modyfikuj alert", "Usuń alert"),
                Arrays.asList(popup.getMenu().getItem(0).getTitle().toString(), popup.getMenu().getItem(1).getTitle().toString()));
        // Choosing delete leads to a dialog titled for deletion that confirms the removal.
        popup.getMenu().performIdentifierAction(R.id.action_delete_alert, 0);
        settle();
        assertEquals("Usuń alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Alert został usunięty.", dialogText());
        // Only the PKO alert remains, both on the server and in the reloaded list.
        assertEquals(Arrays.asList(pko), server.state.markets.alerts);
        List<String> t = texts(activity.findViewById(R.id.container));
        assertTrue(t.contains("PKOBP") && !t.contains("ORLEN"));
    }

    @Test
    public void theServerRefusesToDeleteAnUnknownAlertOrAnotherUsersAlert() throws Exception {
        MarketState.Alert a = alert("PKN", "50");
        // Sessions are opened directly on the server state, without the app.
        String jan = server.state.login(server.state.users.get("jan"), false).id, ola = server.state.login(server.state.users.get("ola"), false).id;
        // Two requests: an alert id that does not exist, and jan's alert asked for with ola's
        // session. Both get the same code-1 answer.
        for (String q : new String[]{"SesId=" + jan + "&alertID=99", "SesId=" + ola + "&alertID=" + a.id}) {
            try (InputStream in = new URL(server.url() + "/mobileAppUsunAlert.php?" + q).openStream()) {
                JSONObject status = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("status");
                assertEquals(Arrays.asList("1", "Nie ma takiego alertu."), Arrays.asList(status.getString("code"), status.getString("text")));
            }
        }
        // Neither request removed anything.
        assertEquals(Arrays.asList(a), server.state.markets.alerts);
    }

    @Test
    public void theBackgroundCheckStartsWithTheAppOnlyForALoggedInSubscriber() {
        // An unpaid start starts no service; a paid one starts AlarmService.
        assertNull(shadowOf(startLoggedIn("jan", false)).getNextStartedService());
        Intent started = shadowOf(startLoggedIn("jan", true)).getNextStartedService();
        assertEquals(new ComponentName(ctx, AlarmService.class), started.getComponent());
    }

    @Test
    public void withTheAlertsSwitchOffNeitherTheSettingsNorTheSystemsRestartCheck() {
        MarketState.Alert a = alert("PKN", "50");
        Start activity = startLoggedIn("jan", true);
        // With odswiezanie_alerty false in the default preferences, alerts are switched off.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("odswiezanie_alerty", false).commit();
        clock(DayOfWeek.WEDNESDAY);
        // Clears the services started during startup, so the next one read is refreshService's.
        shadowOf(activity).clearStartedServices();
        activity.refreshService();
        Robolectric.buildService(AlarmService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        settle();
        assertTrue(notifications().isEmpty());
        // restarted by the system, the service has only the settings
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        settle();
        assertTrue(notifications().isEmpty());
        // The triggered alert stays undelivered after both runs.
        assertFalse(a.delivered);
    }
}
