package pl.fenrator.myfundpl20;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;
import server.State;
import server.User;

/**
 * Base of the tests that talk to the app's server: starts the replacement server before each test
 * and points AppLanguage.apiUrl at it; stops it after. The app's requests run on background
 * threads, so the helpers idle the main looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl")
public abstract class ServerTest {
    /** The setting AppLanguage.apiUrl reads (AppLanguage.API_PROPERTY). */
    protected static final String API = "myfund.api";
    protected ReplacementServer server;

    @Before
    public void startServer() {
        server = ReplacementServer.start();
        System.setProperty(API, server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(API);
        server.stop();
    }

    /** A date of seed.txt (a day, or a time that starts with one) as the server moved it at load. */
    protected String seed(String date) {
        return State.later(date, server.shift);
    }

    /** Starts the app as the launcher does and waits for the drawer's answer. */
    protected Start start() {
        Start activity = Robolectric.buildActivity(Start.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Starts the app with login logged in, as Login leaves it after a successful login: a session on
     * the server and the app's stored session. Gated jobs pass paid = true (test code alone may).
     */
    protected Start startLoggedIn(String login, boolean paid) {
        User user = server.state.users.get(login);
        user.paid = paid;
        RuntimeEnvironment.getApplication().getSharedPreferences("com.fenrator.android.MySettingFile", 0).edit()
                .putString("USERNAME", login).putString("SES_ID", server.state.login(user, false).id)
                .putBoolean("LOGGED", true).putBoolean("ABOOK", paid).commit();
        return start();
    }

    /** Runs the main looper until done holds (at most 10 s). */
    protected static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Lets the background requests answer: runs the main looper for about a second. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Every text shown under root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    /** The first view under root that shows text. */
    protected static TextView find(View root, String text) {
        List<TextView> hit = new ArrayList<>();
        collect(root, new ArrayList<>(), text == null ? null : v -> {
            if (hit.isEmpty() && text.equals(v.getText().toString())) hit.add(v);
        });
        if (hit.isEmpty()) throw new AssertionError("no view shows \"" + text + "\" in " + texts(root));
        return hit.get(0);
    }

    /** Clicks the view that shows text, or its nearest clickable parent, then settles. */
    protected static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private interface Visitor {
        void visit(TextView view);
    }

    private static void collect(View v, List<String> out, Visitor visitor) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
            if (visitor != null) visitor.visit((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, visitor);
        }
    }
}
