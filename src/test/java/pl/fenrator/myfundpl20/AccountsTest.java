/*
 * Robolectric tests drive the account flows through the real Start activity against the test
 * server inherited from ServerTest. They check both what the user sees (dialog messages, drawer
 * labels, the top fragment) and the server's state (users, sessions, flags). Helpers fill the
 * fields of the fragment on top and collect, then dismiss, the open alert dialogs. logIn and
 * register tap the same buttons a user would. The last two tests exercise plain logic: Start.md5
 * and the SessionIdleTimeout arithmetic.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.Session;
import server.User;

/** Accounts: register, log in (password, 2FA code, temporary account), log out, idle logout, push token, subscription. */
public class AccountsTest extends ServerTest {

    /**
     * This named preferences file holds the app's login state, read here under the keys LOGGED,
     * SES_ID, USERNAME and PASSWORD; mode 0 is private.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.fenrator.android.MySettingFile", 0);
    }

    private static View drawer(Start activity) {
        return activity.findViewById(R.id.menuLayout);
    }

    /**
     * Writes into the fragment currently on top, so the right form must already be shown; an id
     * missing from that view gives null, and setText then throws.
     */
    private static void type(Start activity, int id, String text) {
        ((EditText) activity.getLastFragment().getView().findViewById(id)).setText(text);
    }

    /** The messages of the open dialogs, which are then closed (an unpaid login adds the drawer's notice). */
    private static List<String> dialogs() {
        // Only open alert dialogs are read; ones dismissed by an earlier call stay in
        // Robolectric's shown list but are skipped by isShowing.
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                out.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
                d.dismiss();
            }
        }
        // Lets the main looper run whatever the dismissals posted before the caller continues.
        settle();
        return out;
    }

    /**
     * The first open dialog's message; with none open, get(0) throws and the test fails.
     */
    private static String dialog() {
        return dialogs().get(0);
    }

    /**
     * Opens the login form from the drawer, fills both fields and taps the submit button inside
     * the container; the caller reads the answer.
     */
    private static void logIn(Start activity, String login, String password) {
        click(drawer(activity), "Zaloguj się");
        type(activity, R.id.login, login);
        type(activity, R.id.password, password);
        click(activity.findViewById(R.id.container), "Zaloguj");
    }

    /**
     * Expects the Register form on top. Because the result goes through dialog(), every dialog the
     * attempt opened is also closed, leaving the form ready for the next attempt.
     */
    private static String register(Start activity, String login, String email, String password, String password2, boolean terms) {
        type(activity, R.id.loginReg, login);
        type(activity, R.id.emailReg, email);
        type(activity, R.id.passwordReg, password);
        type(activity, R.id.password2Reg, password2);
        ((CheckBox) activity.getLastFragment().getView().findViewById(R.id.checkBoxReg)).setChecked(terms);
        click(activity.findViewById(R.id.container), "Zarejestruj");
        return dialog();
    }

    @Test
    public void registerCreatesTheAccountOrShowsWhyNot() {
        Start activity = start();
        click(drawer(activity), "Zarejestruj się");
        assertTrue(activity.getLastFragment() instanceof Register);
        // The three refusals come first (a taken login, unequal passwords, terms not accepted);
        // the next assertion confirms none of them created the user.
        assertEquals("Rejestracja nieudana!\nLogin jan jest już zajęty.", register(activity, "jan", "n@example.com", "abc", "abc", true));
        assertEquals("Rejestracja nieudana!\nHasła nie są takie same.", register(activity, "nowy", "n@example.com", "abc", "abd", true));
        assertEquals("Rejestracja nieudana!\nZaakceptuj regulamin.", register(activity, "nowy", "n@example.com", "abc", "abc", false));
        assertFalse(server.state.users.containsKey("nowy"));
        assertTrue(register(activity, "nowy", "n@example.com", "abc", "abc", true).startsWith("Twoje konto"));
        // Registering stores no password in preferences, while the server keeps md5 of the typed
        // one.
        assertEquals("", prefs().getString("PASSWORD", ""));
        User u = server.state.users.get("nowy");
        assertEquals("n@example.com", u.email);
        assertEquals(Start.md5("abc"), u.passwordMd5);
        assertFalse(u.paid);
    }

    @Test
    public void passwordLoginShowsTheUserAndPortfoliosAndAWrongPasswordIsRefused() {
        // jan is made a paying user before start; the unpaid subscription test below checks that
        // the IKE portfolio is then missing from the drawer.
        server.state.users.get("jan").paid = true;
        Start activity = start();
        logIn(activity, "jan", "zle");
        assertEquals("Nieprawidłowy login lub hasło", dialog());
        // A refused login must set neither login flag, and the server must not have opened any
        // session.
        assertFalse(activity.logged || prefs().getBoolean("LOGGED", false));
        assertTrue(server.state.sessions.isEmpty());
        logIn(activity, "jan", "haslo123");
        assertEquals("Zostałeś prawidłowo zalogowany!", dialog());
        assertTrue(activity.logged);
        // The session id saved in preferences must be a key of the server's sessions and belong to
        // jan.
        Session s = server.state.sessions.get(prefs().getString("SES_ID", ""));
        assertEquals("jan", s.user.login);
        assertTrue(texts(drawer(activity)).containsAll(List.of("jan", "IKE", "Emerytura")));
        assertTrue(activity.getLastFragment() instanceof StartLogged);
    }

    @Test
    public void twoFactorCodeLogsInAndAWrongCodeIsRefused() {
        Start activity = start();
        // ola's account needs a second factor, so the login opens dialogKod instead of finishing.
        logIn(activity, "ola", "tajne456");
        assertTrue(activity.dialogKod.isShowing());
        assertEquals("Podaj kod wysłany na adres ola@example.com", ((TextView) activity.dialogKod.findViewById(R.id.kodText)).getText().toString());
        // SES_ID reads back as "" rather than the default "x", so the key is stored empty, not
        // absent.
        assertEquals("", prefs().getString("SES_ID", "x"));
        ((EditText) activity.dialogKod.findViewById(R.id.kod2FA)).setText("000000x");
        activity.dialogKod.findViewById(R.id.btnDialog_kod_ok).performClick();
        settle();
        assertEquals("Nieprawidłowy kod weryfikacyjny", dialog());
        assertFalse(activity.logged);

        // The second login makes a new pending session; reduce keeps the last pending one in the
        // map's iteration order.
        logIn(activity, "ola", "tajne456");
        Session s = server.state.sessions.values().stream().filter(x -> x.pending2fa).reduce((a, b) -> b).get();
        // The code arrives by push (KOD_INTENT) into the open dialog.
        activity.onNewIntent(new Intent(BuildConfig.APPLICATION_ID + ".KOD_INTENT").putExtra("Run2FA", s.user.pendingCode));
        // The code is never typed: OK submits what the intent placed in the dialog's field.
        activity.dialogKod.findViewById(R.id.btnDialog_kod_ok).performClick();
        settle();
        assertEquals("Zostałeś prawidłowo zalogowany!", dialog());
        assertTrue(activity.logged && !s.pending2fa);
        // The saved id is that of the formerly pending session, whose 2FA flag the server has
        // cleared.
        assertEquals(s.id, prefs().getString("SES_ID", ""));
        assertTrue(texts(drawer(activity)).contains("ola"));
    }

    @Test
    public void temporaryAccountFromTheWelcomeScreen() {
        // Fixing ANDROID_ID makes the temporary login predictable: it is this id prefixed with
        // [tmp].
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        Start activity = start();
        click(activity.findViewById(R.id.container), "Konto tymczasowe");
        assertEquals("Zostałeś prawidłowo zalogowany!", dialog());
        assertEquals("[tmp]dev42", prefs().getString("USERNAME", ""));
        assertEquals("[tmp]dev42", server.state.sessions.get(prefs().getString("SES_ID", "")).user.login);
        // A temporary account is unpaid, so the drawer offers the Pro subscription and the start
        // screen is StartLoggedNoAbo.
        assertTrue(texts(drawer(activity)).containsAll(List.of("Konto tymczasowe", "Wykup abonament Pro")));
        assertTrue(activity.getLastFragment() instanceof StartLoggedNoAbo);
    }

    @Test
    public void logoutEndsTheSession() {
        Start activity = startLoggedIn("jan", false);
        String id = prefs().getString("SES_ID", "");
        // Logout first asks for confirmation; only its positive button ends the session.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.getLastFragment() instanceof Logout);
        // The server has dropped the session id saved before logout.
        assertNull(server.state.sessions.get(id));
        assertFalse(activity.logged || prefs().getBoolean("LOGGED", true));
        assertTrue(texts(drawer(activity)).contains("Zaloguj się"));
        // After logout, home shows the first-run screen.
        activity.home();
        settle();
        assertTrue(activity.getLastFragment() instanceof PierwszyRaz);
    }

    @Test
    public void idleLogoutReportsActivityThenLogsOut() throws Exception {
        // The setting must be committed before onCreate below recreates IdleLogout, which then
        // reads it as enabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(IdleLogout.PREFERENCE_KEY, true).commit();
        // IdleLogout is one per process, made by the first test's application: made again for this one.
        Field instance = IdleLogout.class.getDeclaredField("instance");
        // Clearing the static instance through reflection lets the next onCreate build a fresh one
        // for this test.
        instance.setAccessible(true);
        instance.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        Start activity = startLoggedIn("jan", false);
        Session s = server.state.sessions.values().iterator().next();
        long t = SystemClock.uptimeMillis();
        // A touch on the window counts as user activity; the client reports it, which sets the
        // session's idleLogout flag on the server.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await(() -> s.idleLogout);
        // Five minutes of main-looper time pass with no further touch; the server's session list
        // must then empty and the app report the idle logout.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MINUTES);
        await(() -> server.state.sessions.isEmpty());
        assertFalse(prefs().getBoolean("LOGGED", true));
        assertEquals("Wylogowano z powodu braku aktywności", ShadowToast.getTextOfLatestToast());
        // After the idle logout the app starts Start again; building it from that intent shows the
        // first-run screen.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Start.class.getName(), restart.getComponent().getClassName());
        Start again = Robolectric.buildActivity(Start.class, restart).setup().get();
        assertTrue(again.getLastFragment() instanceof PierwszyRaz);
    }

    @Test
    public void aNewPushTokenIsSavedWithTheSession() {
        startLoggedIn("jan", false);
        Session s = server.state.sessions.values().iterator().next();
        // The messaging service receives a new token; await polls until the server has stored it
        // on the current session.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        await(() -> "token-1".equals(s.pushToken));
    }

    @Test
    public void theSubscriptionPurchaseAnswersUnpaid() {
        Start activity = startLoggedIn("jan", false);
        click(drawer(activity), "Wykup abonament Pro");
        assertTrue(activity.getLastFragment() instanceof WykupAbonament);
        // The month button; the purchase is refused, so the cancelled-payment message is among the
        // open dialogs.
        click(activity.findViewById(R.id.container), "Miesiąc");
        assertTrue(dialogs().contains("Płatność została anulowana."));
        // Refreshing the menu afterwards must not unlock anything: jan stays unpaid, abonamentOK
        // stays false and IKE stays hidden.
        activity.refreshPortfelMenu();
        settle();
        assertFalse(server.state.users.get("jan").paid || activity.abonamentOK);
        assertFalse(texts(drawer(activity)).contains("IKE"));
    }

    @Test
    public void loginAnswerBranches() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev7");
        Start activity = start();
        // The login form's temporary account: the server's [tmp] login is kept, not the typed one.
        click(drawer(activity), "Zaloguj się");
        // The typed login is ignored by the temporary-account button.
        type(activity, R.id.login, "jan");
        click(activity.findViewById(R.id.container), "Konto tymczasowe");
        assertEquals("Zostałeś prawidłowo zalogowany!", dialog());
        assertEquals("[tmp]dev7", prefs().getString("USERNAME", ""));
        // No server: the connection message, logged out, the typed login kept.
        server.stop();
        // showLogin reopens the form, which the earlier temporary login replaced.
        activity.showLogin();
        settle();
        type(activity, R.id.login, "jan");
        click(activity.findViewById(R.id.container), "Zaloguj");
        assertTrue(dialog().startsWith("Brak połączenia z fenrator.pl!"));
        assertFalse(activity.logged || prefs().getBoolean("LOGGED", true));
        // On that failure SES_ID is stored empty while USERNAME keeps the typed login.
        assertEquals("", prefs().getString("SES_ID", "x"));
        assertEquals("jan", prefs().getString("USERNAME", ""));
    }

    @Test
    public void md5IsLowerCaseHexOfUtf8() {
        // The first two are the well-known lowercase MD5 digests of "" and "a"; the third checks
        // that Polish letters are hashed as UTF-8 bytes.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Start.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Start.md5("a"));
        assertEquals("884c73f2b5319ab2bbda84aacb14ec68", Start.md5("zażółć"));
    }

    @Test
    public void sessionIdleTimeoutCountsElapsedTimeElseWallTime() {
        long min = 60_000;
        // Starts at wall 100 min and elapsed 10 min; asking at that same instant leaves the full 5
        // minutes, so the limit is 5 minutes.
        SessionIdleTimeout clock = new SessionIdleTimeout(100 * min, 10 * min);
        assertEquals(5 * min, clock.remaining(100 * min, 10 * min));
        // elapsed time wins over a changed wall clock
        assertEquals(min, clock.remaining(500 * min, 14 * min));
        // Interacting before the limit runs out returns true and restarts both clocks at (500 min,
        // 14 min).
        assertTrue(clock.interact(500 * min, 14 * min));
        assertEquals(5 * min, clock.remaining(500 * min, 14 * min));
        // Wall 0 is ignored: elapsed 19 - 14 = 5 min uses the whole limit, leaving 0.
        assertEquals(0, clock.remaining(0, 19 * min));
        // after a reboot (elapsed below the recorded one) the wall time counts
        assertEquals(2 * min, clock.remaining(503 * min, min));
        // At wall 505 the 5 minutes are used up, so interact returns false and leaves the recorded
        // times unchanged.
        assertFalse(clock.interact(505 * min, 2 * min));
        assertEquals(500 * min, clock.lastWall);
        assertEquals(14 * min, clock.lastElapsed);
        // (0, -1): no clock of this session, already run out
        assertEquals(0, new SessionIdleTimeout(0, -1).remaining(System.currentTimeMillis(), 0));
    }
}
