/*
 * Tracks user activity for the signed-in session and logs the user out once the idle policy says
 * the session has run out. A per-window callback wrapper, list-row listeners, menu and dialog
 * hooks and text watchers all funnel into interaction(), which updates a SessionIdleTimeout clock,
 * saves it to preferences and reports activity to the server on a single background thread.
 * checkTimeout() arms one delayed check on the main looper, and expire() clears the stored login
 * and sends the user to Start. State is shared through the single instance created by install(),
 * and everything except the network calls runs on the main thread.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.view.WindowCallbackWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class IdleLogout implements Application.ActivityLifecycleCallbacks {
    static final String PREFERENCE_KEY = "auto_logout_after_inactivity";
    private static final String BOUND_SESSION = "idle_bound_session";
    private static final String LAST_WALL = "idle_last_wall";
    private static final String LAST_ELAPSED = "idle_last_elapsed";

    /**
     * Set once by install() and never cleared; the static hooks treat null as "tracking not
     * installed".
     */
    private static IdleLogout instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final SharedPreferences login;
    private final SharedPreferences options;
    private final SharedPreferences.OnSharedPreferenceChangeListener loginListener;
    private final SharedPreferences.OnSharedPreferenceChangeListener optionsListener;
    private final Runnable timeout = this::checkTimeout;

    /**
     * Resumed activity used for the logout redirect; held weakly so a destroyed activity is not
     * kept alive.
     */
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    private SessionIdleTimeout clock;
    /**
     * Empty string means no signed-in session, and every path that could expire or report checks
     * for it first.
     */
    private String session = "";
    private boolean enabled;
    /**
     * Elapsed-realtime times of the last clock save and the last movement report, used for the
     * one-second throttle in interaction().
     */
    private long lastPersisted;
    private long lastMoveRequest;
    /**
     * Increased whenever the session, policy or clock is replaced, so a server reply to an older
     * request can be recognised and ignored.
     */
    private int generation;
    /**
     * requestPending marks an unsent report; requestRunning keeps at most one report in flight,
     * and later interactions only set the pending flag.
     */
    private boolean requestPending;
    private boolean requestRunning;
    /**
     * Set by expire() and cleared once the redirect to Start has been started, so a logout that
     * happens in the background redirects on the next resume.
     */
    private boolean redirectPending;
    /**
     * Weak-keyed set so each EditText receives one text watcher and discarded views drop out of
     * the set.
     */
    private final Set<EditText> watchedInputs =
            Collections.newSetFromMap(new WeakHashMap<EditText, Boolean>());

    private IdleLogout(Application application) {
        context = application;
        login = application.getSharedPreferences("com.fenrator.android.MySettingFile", Activity.MODE_PRIVATE);
        options = PreferenceManager.getDefaultSharedPreferences(application);
        enabled = options.getBoolean(PREFERENCE_KEY, false);
        session = currentSession();
        if (enabled && !session.isEmpty()) {
            // The clock is restored from the saved wall-clock and elapsed times, using the same
            // defaults getLong returns when nothing is stored.
            clock = new SessionIdleTimeout(
                    login.getLong(LAST_WALL, 0L), login.getLong(LAST_ELAPSED, -1L));
            // Saved times belonging to another session must not carry over, so the clock is
            // rebuilt from those empty defaults instead.
            if (!session.equals(login.getString(BOUND_SESSION, ""))) {
                clock = new SessionIdleTimeout(0L, -1L);
            }
        }

        loginListener = (preferences, key) -> {
            if ("SES_ID".equals(key) || "LOGGED".equals(key)) {
                syncSession();
            }
        };
        optionsListener = (preferences, key) -> {
            if (PREFERENCE_KEY.equals(key)) {
                changePolicy();
            }
        };
        login.registerOnSharedPreferenceChangeListener(loginListener);
        options.registerOnSharedPreferenceChangeListener(optionsListener);
        application.registerActivityLifecycleCallbacks(this);
        // Runs last so a restored session whose idle time already ran out is expired at startup,
        // after the listeners are in place.
        checkTimeout();
    }

    static void install(Application application) {
        if (instance == null) {
            instance = new IdleLogout(application);
        }
    }

    /**
     * Builds the query fragment appended to login requests, e.g. "&idleLogout=1" when the option
     * is on and "&idleLogout=0" otherwise.
     */
    static String loginParameter(Context context) {
        return "&idleLogout=" + (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFERENCE_KEY, false) ? "1" : "0");
    }

    /**
     * Reports a policy change to the server; result receives false when tracking is not installed,
     * the session just expired, the session changed meanwhile or the reply was not 200, and true
     * without a request when nobody is signed in.
     */
    static void savePolicy(boolean enabled, PolicyResult result) {
        IdleLogout tracker = instance;
        if (tracker == null) {
            result.complete(false);
            return;
        }
        if (!tracker.checkTimeout()) {
            result.complete(false);
            return;
        }
        String boundSession = tracker.session;
        if (boundSession.isEmpty()) {
            result.complete(true);
            return;
        }
        tracker.network.execute(() -> {
            int status = tracker.post("mobileAppSessionActivity.php",
                    "SesId=" + encode(boundSession) + "&idleLogout=" + (enabled ? "1" : "0") +
                            "&idleSeconds=0");
            // The reply is handled on the main thread, and the session is compared again because
            // the user may have logged out or in during the request.
            tracker.handler.post(() -> {
                boolean current = boundSession.equals(tracker.session);
                if (current && status == 401) {
                    tracker.expire();
                }
                result.complete(current && status == 200);
            });
        });
    }

    /**
     * The stored session id counts only while LOGGED is true; otherwise the tracker treats the
     * user as signed out.
     */
    private String currentSession() {
        return login.getBoolean("LOGGED", false) ? login.getString("SES_ID", "") : "";
    }

    /**
     * Called from the preference listener and before each interaction; when the session changes,
     * pending reports and the old clock are dropped and a fresh clock starts only if the policy is
     * on.
     */
    private void syncSession() {
        String current = currentSession();
        if (!current.equals(session)) {
            generation++;
            session = current;
            requestPending = false;
            handler.removeCallbacks(timeout);
            clock = null;
            if (enabled && !session.isEmpty()) {
                startClock();
            }
        }
    }

    /**
     * Starts counting from now, saves the start so a restart can restore it, and schedules the
     * first timeout check.
     */
    private void startClock() {
        clock = new SessionIdleTimeout(
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        persistClock();
        checkTimeout();
    }

    private void changePolicy() {
        // The check runs under the old policy first, so a session that already ran out is expired
        // instead of being re-armed; a false result ends the method before any report.
        boolean wasEnabled = checkTimeout();
        enabled = options.getBoolean(PREFERENCE_KEY, false);
        generation++;
        handler.removeCallbacks(timeout);
        clock = null;
        if (!wasEnabled || session.isEmpty()) {
            return;
        }
        if (enabled) {
            startClock();
        }
        // The new setting is reported to the server whether it was switched on or off.
        requestPending = true;
        sendActivity();
    }

    /**
     * Returns false when the session expired, which callers use to swallow the event; movement
     * marks touch moves and scrolls that are throttled.
     */
    private boolean interaction(boolean movement) {
        syncSession();
        if (!checkTimeout()) {
            return false;
        }
        if (enabled && !session.isEmpty()) {
            long now = SystemClock.elapsedRealtime();
            // A false result from the clock means the gap since the last interaction exceeded the
            // limit, so the session ends here instead of being extended.
            if (!clock.interact(System.currentTimeMillis(), now)) {
                expire();
                return false;
            }
            // Continuous movement is throttled to one save and one report per second
            if (!movement || now - lastPersisted >= 1000L) {
                persistClock();
            }
            // Reschedules the delayed check so it fires from this interaction instead of the
            // earlier one.
            checkTimeout();
            if (!movement || now - lastMoveRequest >= 1000L) {
                lastMoveRequest = now;
                requestPending = true;
                sendActivity();
            }
        }
        return true;
    }

    /**
     * Binds the saved times to the current session so the constructor can reject them after a
     * different login.
     */
    private void persistClock() {
        lastPersisted = SystemClock.elapsedRealtime();
        login.edit()
                .putString(BOUND_SESSION, session)
                .putLong(LAST_WALL, clock.lastWall)
                .putLong(LAST_ELAPSED, clock.lastElapsed)
                .apply();
    }

    /**
     * Cancels any scheduled check first, so at most one is queued; returns true when there is
     * nothing to enforce or time remains, and false after expiring the session.
     */
    private boolean checkTimeout() {
        handler.removeCallbacks(timeout);
        if (!enabled || session.isEmpty() || clock == null) {
            return true;
        }
        long remaining = clock.remaining(
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        if (remaining == 0L) {
            expire();
            return false;
        }
        handler.postDelayed(timeout, remaining);
        return true;
    }

    /**
     * Snapshots session, policy, generation and last activity before leaving the main thread, so
     * the worker never reads mutable fields.
     */
    private void sendActivity() {
        if (requestRunning || !requestPending || session.isEmpty() || !checkTimeout()) {
            return;
        }
        requestPending = false;
        requestRunning = true;
        final String currentSession = session;
        final boolean currentPolicy = enabled;
        final int currentGeneration = generation;
        final long lastActivity = clock == null ? SystemClock.elapsedRealtime() : clock.lastElapsed;
        network.execute(() -> {
            long now = SystemClock.elapsedRealtime();
            // E.g. last activity at 10,000 ms and now at 320,000 ms gives 310 seconds, so 401 is
            // used and no request is made.
            long seconds = Math.max(0L, (now - lastActivity) / 1000L);
            // Idle for five minutes or more counts as an expired session without asking the server
            int status = seconds >= 300L ? 401 :
                    post("mobileAppSessionActivity.php",
                            "SesId=" + encode(currentSession) + "&idleLogout=" +
                                    (currentPolicy ? "1" : "0") + "&idleSeconds=" + seconds);
            handler.post(() -> {
                requestRunning = false;
                // A 401 expires the session only if no logout, login or policy change happened
                // while the request ran.
                if (currentGeneration == generation &&
                        currentSession.equals(session) && status == 401) {
                    expire();
                }
                // Interactions during the request only set requestPending, so one follow-up report
                // covers all of them.
                if (requestPending) {
                    sendActivity();
                }
            });
        });
    }

    /**
     * Blocking call made only from the network executor; returns the HTTP status, or -1 on any
     * exception or when an activity reply with status 200 lacks a JSON status of "OK".
     */
    private int post(String script, String data) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(AppLanguage.apiUrl("https://portfolio.example/" + script));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply is returned as its own status and never
            // counts as success.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK && "mobileAppSessionActivity.php".equals(script)) {
                StringBuilder content = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                }
                if (!"OK".equals(new JSONObject(content.toString()).optString("status"))) {
                    return -1;
                }
            }
            return status;
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch cannot be
            // reached.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs at most once per session because the session is cleared first; later calls return at
     * the empty check.
     */
    private void expire() {
        if (session.isEmpty()) {
            return;
        }
        final String expiredSession = session;
        generation++;
        session = "";
        clock = null;
        requestPending = false;
        handler.removeCallbacks(timeout);
        // commit writes synchronously, so the cleared login is stored before the redirect; when
        // the listener reacts, syncSession sees the already empty session and does nothing.
        login.edit()
                .putBoolean("LOGGED", false)
                .putBoolean("ABOOK", false)
                .putString("USERNAME", "")
                .putString("PASSWORD", "")
                .putString("SES_ID", "")
                .putString("PORTFEL", "")
                .putString("PORTFELID", "-1")
                .putString("GRUPA", "-1")
                .putString("TICKER", "")
                .putString("TITLE", "portfolio.example")
                .remove(BOUND_SESSION)
                .remove(LAST_WALL)
                .remove(LAST_ELAPSED)
                .commit();
        ChatbotSessionData.clearForLogout(context);
        AppLanguage.refreshWidgets(context);
        // The server logout is fire-and-forget; its status is ignored and the local logout does
        // not wait for it.
        network.execute(() -> post("mobileAppLogout.php", "SesId=" + encode(expiredSession)));
        redirectPending = true;
        redirectIfVisible();
    }

    /**
     * Redirects only into a live, resumed activity; otherwise redirectPending stays set until
     * onActivityResumed calls this again.
     */
    private void redirectIfVisible() {
        Activity activity = foreground.get();
        if (!redirectPending || activity == null || activity.isFinishing()) {
            return;
        }
        redirectPending = false;
        // FLAG_ACTIVITY_NEW_TASK is needed when starting from the application context, and
        // CLEAR_TASK removes the screens the expired session had open.
        context.startActivity(new Intent(context, Start.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        Toast.makeText(context, R.string.idle_logout_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Wraps a window's callback once; an already wrapped window returns early, so repeated calls
     * on resume or dialog start add no second wrapper or focus listener.
     */
    static void watchWindow(Window window) {
        if (instance == null || window == null || window.getCallback() == null ||
                window.getCallback() instanceof InputCallback) {
            return;
        }
        window.setCallback(new InputCallback(window.getCallback()));
        View decor = window.getDecorView();
        watchInput(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(
                (oldFocus, newFocus) -> watchInput(newFocus));
    }

    /**
     * Replaces the view's touch listener and accessibility delegate; a touch or accessibility
     * click that expires the session is consumed, and cancelled touches are ignored.
     */
    static View watchInputView(View view) {
        view.setOnTouchListener((viewport, event) -> instance != null &&
                event.getActionMasked() != MotionEvent.ACTION_CANCEL &&
                !instance.interaction(event.getActionMasked() == MotionEvent.ACTION_MOVE));
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                if (instance != null &&
                        (action == AccessibilityNodeInfo.ACTION_CLICK ||
                                action == AccessibilityNodeInfo.ACTION_SELECT) &&
                        !instance.interaction(false)) {
                    return true;
                }
                return super.performAccessibilityAction(host, action, arguments);
            }
        });
        return view;
    }

    /**
     * Only EditTexts get a watcher, and only the first time each is seen; callers reach this after
     * watchWindow has checked that instance exists.
     */
    private static void watchInput(View focused) {
        if (focused instanceof EditText) {
            EditText input = (EditText) focused;
            if (instance.watchedInputs.add(input)) {
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence sequence, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Text changes count only while the field has focus and an activity is
                        // resumed, so edits made without the user at that field are not treated as
                        // activity.
                        if (input.hasFocus() && instance.foreground.get() != null) {
                            instance.interaction(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        watchWindow(activity.getWindow());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume wraps the window, re-checks the clock so time spent in the background can
        // expire the session, and performs any pending redirect.
        foreground = new WeakReference<>(activity);
        watchWindow(activity.getWindow());
        checkTimeout();
        redirectIfVisible();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is the one recorded, so a reference to a different
        // resumed activity is kept.
        if (foreground.get() == activity) {
            foreground.clear();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Receives whether a policy change was accepted; completed synchronously or on the main
     * thread.
     */
    interface PolicyResult {
        void complete(boolean saved);
    }

    /**
     * Window callback wrapper that counts input before the window sees it; returning true without
     * calling super swallows events once the session has expired.
     */
    private static final class InputCallback extends WindowCallbackWrapper {
        InputCallback(Window.Callback callback) {
            super(callback);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Cancelled gestures pass through without counting as activity, and moves are
            // throttled as movement.
            if (action == MotionEvent.ACTION_CANCEL ||
                    instance.interaction(action == MotionEvent.ACTION_MOVE)) {
                return super.dispatchTouchEvent(event);
            }
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only key-down counts, so the matching key-up is always delivered.
            if (event.getAction() == KeyEvent.ACTION_DOWN && !instance.interaction(false)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !instance.interaction(false)) {
                return true;
            }
            return super.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            if (!instance.interaction(false)) {
                return true;
            }
            return super.onMenuItemSelected(featureId, item);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Only scroll events count and they are throttled as movement; other generic motion
            // passes through unchanged.
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL &&
                    !instance.interaction(true)) {
                return true;
            }
            return super.dispatchGenericMotionEvent(event);
        }
    }

    /**
     * Dialog windows do not pass through the activity callbacks, so each tracked dialog wraps its
     * own window when started.
     */
    static class TrackedDialog extends Dialog {
        TrackedDialog(Context context) {
            super(context);
        }

        @Override
        protected void onStart() {
            super.onStart();
            watchWindow(getWindow());
        }
    }

    static class DialogBuilder extends AlertDialog.Builder {
        DialogBuilder(Context context) {
            super(context);
        }

        DialogBuilder(Context context, int theme) {
            super(context, theme);
        }

        /**
         * The dialog is wrapped at creation, before it can receive input.
         */
        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            watchWindow(dialog.getWindow());
            return dialog;
        }
    }

    static class TrackedPopupMenu extends PopupMenu {
        TrackedPopupMenu(Context context, View anchor) {
            super(context, anchor);
        }

        @Override
        public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
            super.setOnMenuItemClickListener(item -> {
                // A click that expires the session is consumed without reaching the listener
                if (instance != null && !instance.interaction(false)) {
                    return true;
                }
                // A null listener leaves the click unhandled by returning false.
                return listener != null && listener.onMenuItemClick(item);
            });
        }
    }

    /**
     * Date picker variant of TrackedDialog that wraps its window when started.
     */
    static class TrackedDatePickerDialog extends DatePickerDialog {
        TrackedDatePickerDialog(Context context, OnDateSetListener listener,
                                int year, int month, int day) {
            super(context, listener, year, month, day);
        }

        @Override
        protected void onStart() {
            super.onStart();
            watchWindow(getWindow());
        }
    }
}
