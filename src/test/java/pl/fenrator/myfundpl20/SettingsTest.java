/*
 * Drives the settings screen of the running app by changing its preferences directly, and checks
 * where each change lands: screen texts and configuration for language, theme and list font size,
 * the started alarm service and widget broadcast for refresh settings, and the replacement
 * server's session and user records for the push, AI-bot and symbol switches. Each test opens
 * settings through openSettings, then settles or awaits before asserting, because the app applies
 * many changes on background requests or later looper work.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.Instrument;

import server.PortfolioState;
import server.Session;
import server.User;

public class SettingsTest extends ServerTest {

    /**
     * Clicks the drawer row whose label AppStrings gives for the Polish key, so it works in either
     * language; the click settles, and the opened screen is then Start's last fragment.
     */
    private static PrefsFragment openSettings(Start activity) {
        click(activity.findViewById(R.id.menuLayout), AppStrings.label("Ustawienia"));
        return (PrefsFragment) activity.getLastFragment();
    }

    @Test
    public void languageSwitchesTheScreensToEnglishAndBack() {
        // Checks three screens in turn: the settings screen relabelled in English, the home screen
        // rebuilt in English after home(), and the settings screen in Polish again after switching
        // back.
        ActivityController<Start> app = Robolectric.buildActivity(Start.class).setup();
        settle();
        ((ListPreference) openSettings(app.get()).findPreference("app_language")).setValue("en");
        settle();
        assertTrue(texts(app.get().findViewById(R.id.container)).contains("App language"));
        app.get().home();
        settle();
        assertTrue(texts(app.get().findViewById(R.id.container)).contains("Welcome to fenrator.pl"));
        ((ListPreference) openSettings(app.get()).findPreference("app_language")).setValue("pl");
        settle();
        assertTrue(texts(app.get().findViewById(R.id.container)).contains("Język aplikacji"));
    }

    @Test
    public void themeModeAndListFontSizeApplyToTheScreens() {
        ActivityController<Start> app = Robolectric.buildActivity(Start.class).setup();
        settle();
        ((ListPreference) openSettings(app.get()).findPreference("app_theme_mode")).setValue("dark");
        settle();
        // Dark mode must reach the activity's resources as the night bit of uiMode; fontScale is
        // read only afterwards, so the later check measures the list font change alone.
        Configuration dark = app.get().getResources().getConfiguration();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        float before = dark.fontScale;
        SeekBar seekBar = app.get().findViewById(R.id.fontScaleSeekBar);
        // The listener is driven as a drag would: a user change to progress 50, then the end of
        // the touch, after which the percent is expected to be stored as 20 and the scale applied,
        // e.g. a fontScale of 1.0 becomes 1.2.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onProgressChanged(seekBar, 50, true);
        listener.onStopTrackingTouch(seekBar);
        settle();
        assertEquals(20, ListFontScale.getPercent(app.get()));
        assertEquals(before * 1.2f, app.get().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void refreshSettingsAndHoursRestartTheAlarmServiceAndTellTheWidgets() {
        Start activity = start();
        PrefsFragment settings = openSettings(activity);
        Application application = RuntimeEnvironment.getApplication();
        while (shadowOf(application).getNextStartedService() != null) ;
        TimePreference start = (TimePreference) settings.findPreference("godzina_start");
        // onCreateDialogView builds the picker that onDialogClosed(true) reads; 8 and 5 are
        // stored, and the extras below show them as "8:5", without zero padding.
        TimePicker picker = (TimePicker) start.onCreateDialogView();
        picker.setCurrentHour(8);
        picker.setCurrentMinute(5);
        start.onDialogClosed(true);
        ((ListPreference) settings.findPreference("odswiezanie_widget")).setValue("30");
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        assertEquals("8:5", service.getStringExtra("godzina_start"));
        // The last broadcast must be the widget data intent, carrying both the new refresh minutes
        // and the start time stored just before.
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Widget4x4_notowania.DATA_PREFS, last.getAction());
        assertEquals("30", last.getStringExtra("refreshTime"));
        assertEquals("8:5", last.getStringExtra("godzina_start"));
    }

    @Test
    public void aClosedSettingsScreenNoLongerActsOnChanges() {
        Start activity = start();
        openSettings(activity);
        // The first settings screen is left for the home screen before a second one opens, so both
        // screens have existed.
        activity.home();
        settle();
        PrefsFragment settings = openSettings(activity);
        Application application = RuntimeEnvironment.getApplication();
        while (shadowOf(application).getNextStartedService() != null) ;
        ((ListPreference) settings.findPreference("odswiezanie_widget")).setValue("30");
        // Exactly one service start is expected from one change: a count of 2 would mean the
        // closed screen still answered it.
        int restarts = 0;
        while (shadowOf(application).getNextStartedService() != null) restarts++;
        assertEquals(1, restarts);
    }

    @Test
    public void pushAndInactivitySwitchesAreSavedOnTheServer() {
        Start activity = startLoggedIn("jan", false);
        // The fresh server holds the one session startLoggedIn created, so the first value is that
        // session.
        Session session = server.state.sessions.values().iterator().next();
        PrefsFragment settings = openSettings(activity);
        ((CheckBoxPreference) settings.findPreference("odswiezanie_espi")).setChecked(false);
        // The switch is saved by a background request, so the test waits for the server flag; the
        // other push flag must stay on.
        await(() -> !session.pushEspi);
        assertTrue(session.pushAlerty);
        ((CheckBoxPreference) settings.findPreference("auto_logout_after_inactivity")).setChecked(true);
        // The inactivity switch is kept in the app and shows up as the parameter IdleLogout adds
        // to the login request.
        assertEquals("&idleLogout=1", IdleLogout.loginParameter(activity));
    }

    @Test
    public void aiBotSwitchesLoadFromTheServerAndChangeOnlyWhenItConfirms() {
        Start activity = startLoggedIn("jan", true);
        User jan = server.state.users.get("jan");
        PrefsFragment settings = openSettings(activity);
        CheckBoxPreference relative = (CheckBoxPreference) settings.findPreference("aibot_relative_only");
        // The switch stays disabled until the server's values arrive, and is then checked as the
        // server has it.
        await(relative::isEnabled);
        assertTrue(relative.isChecked());
        // The change listener returns false, so the preference keeps its old check until the
        // server confirms; only then does it clear, with the user's record cleared too.
        assertFalse(relative.getOnPreferenceChangeListener().onPreferenceChange(relative, false));
        assertTrue(relative.isChecked());
        await(() -> !relative.isChecked());
        assertFalse(jan.aiRelativeOnly);
    }

    @Test
    public void instrumentSymbolsSwitchOfTheOpenedPortfolio() {
        Start activity = startLoggedIn("jan", true);
        // Opening the portfolio from the drawer first makes the symbol switch refer to that
        // portfolio.
        click(activity.findViewById(R.id.menuLayout), "IKE");
        PrefsFragment settings = openSettings(activity);
        CheckBoxPreference symbols = (CheckBoxPreference) settings.findPreference("instrument_symbols");
        await(symbols::isEnabled);
        assertFalse(symbols.isChecked());
        symbols.getOnPreferenceChangeListener().onPreferenceChange(symbols, true);
        // Waiting for enabled as well as checked means the request has answered and the switch is
        // usable again.
        await(() -> symbols.isEnabled() && symbols.isChecked());
        PortfolioState.Portfolio ike = server.state.portfolios.own(server.state.users.get("jan"), "IKE");
        assertTrue(ike.showSymbols);
    }

    @Test
    public void timesAndFontScaleParseAndClamp() {
        assertEquals(9, TimePreference.getHour("9:5"));
        assertEquals(5, TimePreference.getMinute("9:5"));
        // The clamp keeps the percent within -30 to 30, e.g. 45 becomes 30 and -31 becomes -30;
        // formatPercent gives a plus sign only to positive values.
        assertEquals(30, ListFontScale.clamp(45));
        assertEquals(-30, ListFontScale.clamp(-31));
        assertEquals("+5%", ListFontScale.formatPercent(5));
        assertEquals("-5%", ListFontScale.formatPercent(-5));
        assertEquals("0%", ListFontScale.formatPercent(0));
    }

    @Test
    public void theShownScreenRefreshesEveryChosenTimeFromAFreshInstall() {
        Start activity = start();
        click(activity.findViewById(R.id.menuLayout), "Akcje GPW");
        NotowaniaView view = (NotowaniaView) activity.getLastFragment();
        await(() -> view.getListAdapter() != null);
        List<Instrument.Price> pkn = server.state.instruments.get("PKN").prices;
        // The date the list shows is used for the added price, so it counts as that day's quote.
        String today = ((TextView) view.getView().findViewById(R.id.dataStat)).getText().toString();
        pkn.add(new Instrument.Price(today, 70, 70, 70, 70, 1000));
        // No refresh setting is stored yet, so the 15 idled minutes test the fresh install's
        // interval; storing "5" then makes 5 minutes enough for the next reload.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        settle();
        assertTrue(texts(view.getListAdapter().getView(1, null, view.getListView())).contains("70.0"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("odswiezanie_notowania", "5").commit();
        pkn.set(pkn.size() - 1, new Instrument.Price(today, 71, 71, 71, 71, 1000));
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        settle();
        assertTrue(texts(view.getListAdapter().getView(1, null, view.getListView())).contains("71.0"));
    }

    @Test
    public void theDrawerShowsEnglishLabelsAndItsRowsStillOpenTheirScreens() {
        ActivityController<Start> app = Robolectric.buildActivity(Start.class).setup();
        settle();
        ((ListPreference) openSettings(app.get()).findPreference("app_language")).setValue("en");
        settle();
        View drawer = app.get().findViewById(R.id.menuLayout);
        // Each of these English labels replaces a Polish drawer row; the click below must still
        // open the quote list, with its three seeded rows.
        assertTrue(texts(drawer).containsAll(Arrays.asList("Options", "Other features", "Settings", "WSE stocks")));
        click(drawer, "WSE stocks");
        NotowaniaView view = (NotowaniaView) app.get().getLastFragment();
        await(() -> view.getListAdapter() != null && view.getListAdapter().getCount() == 3);
    }
}
