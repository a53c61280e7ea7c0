/*
 * Drives the app's home-screen widget providers as a home screen would, against the replacement
 * server. place binds an id, sends ENABLED and UPDATE broadcasts, runs the configure activity
 * named in the provider's metadata and waits for the provider's fetches; view, text, shows and
 * list then read what the widget host holds, building list rows from the adapter's
 * RemoteViewsService factory. tap, tapRow and opened follow the intent a tap starts into a created
 * Start. The providers' static managers and fetch lists outlive a test, so newProcess resets them,
 * and shared points each context's manager shadows at the application's, so widget updates and
 * alarms are found in one place.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.Instrument;
import server.PortfolioState;

/** The home-screen widgets, placed, updated and tapped as a home screen does. */
public class WidgetTest extends ServerTest {
    /**
     * QUOTES are the quote-list widgets; TIMED are the six providers with their own repeating
     * alarm and static fetch list, which newProcess resets and place awaits.
     */
    static final List<Class<?>> QUOTES = List.of(Widget4x1_notowania.class, Widget4x2_notowania.class, Widget4x4_notowania.class),
            TIMED = List.of(Widget4x1.class, Widget4x2.class, Widget4x4.class, Widget4x1_notowania.class, Widget4x2_notowania.class, Widget4x4_notowania.class);
    Application app;
    AppWidgetManager awm;
    /**
     * Ids start at 1 and grow with each placement in a test; the configure-screen test also takes
     * ids here without binding them.
     */
    int nextId = 1;

    /**
     * Android gives an explicit broadcast to the named receiver alone, Robolectric also to those whose
     * filter has its action (the quote widgets share the 4x1 ones): so the providers lose their filters.
     */
    @Before
    public void explicitBroadcasts() {
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        // The receiver list is copied because unregistering changes it; each provider is
        // registered again with an empty filter, so only intents naming its component reach it.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.getBroadcastReceiver() instanceof AppWidgetProvider) {
                app.unregisterReceiver(w.getBroadcastReceiver());
                app.registerReceiver(w.getBroadcastReceiver(), new IntentFilter());
            }
        }
    }

    /** Robolectric keeps the app's statics between tests; a device's new process has none. */
    @After
    public void newProcess() {
        // Each timed provider loses its cached manager and pending fetches, so one test never
        // awaits or reuses the fetches of another.
        for (Class<?> p : TIMED) {
            ReflectionHelpers.setStaticField(p, "appWidgetManager", null);
            ReflectionHelpers.<List<?>>getStaticField(p, "portfelObjs").clear();
        }
    }

    /**
     * Places a widget as a home screen does: binds an id to the provider (the system then sends ENABLED
     * to the first, and UPDATE) and runs the configure screen its info names, choosing the texts given;
     * then waits until the fetches these started have answered, so no later step sees their result.
     */
    int place(Class<?> provider, String... choices) throws Exception {
        String configure = configureOf(provider);
        ComponentName cn = new ComponentName(app, provider);
        int id = nextId++;
        shadowOf(awm).bindAppWidgetId(id, cn);
        // ENABLED goes only with the first id bound to a provider, e.g. a second Widget4x4 gets
        // only UPDATE.
        if (awm.getAppWidgetIds(cn).length == 1) app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(cn));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Runs the broadcast handlers queued on the main looper before the configure screen opens.
        ShadowLooper.idleMainLooper();
        if (configure != null) {
            Activity a = configure(configure, id);
            View root = a.getWindow().getDecorView();
            // Choices fill the spinners in order: the first goes to the widget spinner, the second
            // to the metric spinner, so at most two may be given.
            int[] spinners = {R.id.widgetSpinner, R.id.widgetMetricSpinner};
            for (int i = 0; i < choices.length; i++) {
                Spinner s = root.findViewById(spinners[i]);
                for (int k = 0; k < s.getCount(); k++) if (choices[i].equals(s.getItemAtPosition(k))) s.setSelection(k);
                // Fails when no spinner item equals the choice, as the selection then stays
                // elsewhere.
                assertEquals(choices[i], s.getSelectedItem());
            }
            find(root, "Dodaj widget").performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        }
        // Waits until every fetch in the provider's static list has its finish flag set, so a late
        // answer cannot change the widget under a later step.
        if (TIMED.contains(provider)) await(() -> ReflectionHelpers.<List<?>>getStaticField(provider, "portfelObjs").stream()
                .allMatch(fetch -> ReflectionHelpers.<Boolean>getField(fetch, "finish")));
        return id;
    }

    /** The configure screen named by the info of the provider found among the receivers of APPWIDGET_UPDATE. */
    String configureOf(Class<?> provider) throws Exception {
        ActivityInfo info = null;
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            // Receivers of APPWIDGET_UPDATE in the app's own package are matched by class name;
            // GET_META_DATA brings the provider-info resource id.
            if (r.activityInfo.name.equals(provider.getName())) info = r.activityInfo;
        }
        XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlPullParser.START_TAG) ;
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }

    Activity configure(String name, int id) throws Exception {
        ComponentName cn = new ComponentName(app, name);
        // Looks the activity up in the package manager, which fails with NameNotFoundException
        // when the manifest does not declare it.
        app.getPackageManager().getActivityInfo(cn, 0);
        // Builds the activity with the configure action and widget id a host sends, then shares
        // the application's managers with it.
        Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(cn).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        return shared(a);
    }

    /**
     * Android's AppWidgetManagers and AlarmManagers each talk to one system service; Robolectric keeps
     * one per context and hands a receiver the sender's context. So c's share the application's.
     */
    <T extends Context> T shared(T c) {
        // Sets the same widget-info map and alarm list objects into c's shadows, so an update or
        // alarm made through c is seen through awm and the application.
        ReflectionHelpers.setField(shadowOf(AppWidgetManager.getInstance(c)), "widgetInfos", ReflectionHelpers.getField(shadowOf(awm), "widgetInfos"));
        ReflectionHelpers.setField(shadowOf(c.getSystemService(AlarmManager.class)), "scheduledAlarms",
                ReflectionHelpers.getField(shadowOf(app.getSystemService(AlarmManager.class)), "scheduledAlarms"));
        return c;
    }

    View view(int id) {
        // The view the host built for the id from the provider's last RemoteViews.
        return shadowOf(awm).getViewFor(id);
    }

    /** Waits until the widget shows text. */
    View shows(int id, String text) {
        // The view is read again on each poll because an update can replace it.
        await(() -> texts(view(id)).contains(text));
        return view(id);
    }

    /** The list as a home screen fills it: rows from the factory of the adapter intent's service (one requiring BIND_REMOTEVIEWS). */
    AbsListView list(int id, int listId) throws Exception {
        AbsListView list = view(id).findViewById(listId);
        // The adapter intent is taken from the setRemoteAdapter action in the widget's last
        // RemoteViews; if there are several, the last one wins.
        RemoteViews last = ReflectionHelpers.getField(ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(awm), "widgetInfos").get(id), "lastRemoteViews");
        Intent in = null;
        for (Object a : ReflectionHelpers.<List<?>>getField(last, "mActions")) {
            if (a.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) in = ReflectionHelpers.getField(a, "mIntent");
        }
        // The adapter's service must be declared with the BIND_REMOTEVIEWS permission, as a host
        // requires.
        assertEquals(Manifest.permission.BIND_REMOTEVIEWS, app.getPackageManager().getServiceInfo(in.getComponent(), 0).permission);
        RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(Class.forName(in.getComponent().getClassName()).asSubclass(RemoteViewsService.class), in).create().get();
        RemoteViewsService.RemoteViewsFactory f = service.onGetViewFactory(in);
        // Calls the factory in a host's order: onCreate, then onDataSetChanged, before reading the
        // count and rows.
        f.onCreate();
        f.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) {
            RemoteViews rv = f.getViewAt(i);
            // Each row is marked as a collection item before it is applied into the list, as a
            // host does with its items.
            rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(rv.apply(app, list));
        }
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View old, ViewGroup parent) { return rows.get(i); }
        });
        // The 800 by 4000 layout makes the list attach its rows as children, which column and
        // tapRow read through getChildAt; rows below that height would not be attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list;
    }

    /** Taps the view cell of row i of the list (the row itself, or a view in it that has its own fill-in). */
    Fragment tapRow(AbsListView list, int i, int cell) {
        View row = list.getChildAt(i), v = row.findViewById(cell);
        // When the cell id is the row's own id, findViewById returns the row, so the tap goes
        // through the list's item click.
        if (v == row) list.performItemClick(row, i, i);
        else v.performClick();
        return opened();
    }

    Fragment tap(View v) {
        v.performClick();
        return opened();
    }

    /** The screen Start opens for the intent a tap started (only created). */
    Fragment opened() {
        // The tap must have started Start; it is only created, and its pending transactions run so
        // the fragment the intent asked for exists.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Start.class.getName(), started.getComponent().getClassName());
        Start s = Robolectric.buildActivity(Start.class, started).create().get();
        s.getSupportFragmentManager().executePendingTransactions();
        return s.getLastFragment();
    }

    static String arg(Fragment f, String key) {
        return f.getArguments().getString(key);
    }

    PortfolioState.Portfolio own(String portfolio) {
        return server.state.portfolios.own(server.state.users.get("jan"), portfolio);
    }

    PortfolioState.Stats stats(String portfolio) {
        return server.state.portfolios.stats(own(portfolio));
    }

    String money(double v, String currency) {
        // Money goes through the app's own formatter from the same two-decimal text, so the
        // expected string matches the widget's.
        return UiNumberFormatter.money(app, f2(v), currency).toString();
    }

    static String f2(double v) {
        // Locale.ROOT keeps the decimal point, e.g. 1234.5 gives "1234.50" in any default locale.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** A new day's price of an instrument, dated as given. */
    void price(String ticker, String date, double close) {
        Instrument i = server.state.instruments.get(ticker);
        // The new price has open, high, low and close all equal to close, and a volume of 1000.
        i.prices.add(new Instrument.Price(date, close, close, close, close, 1000));
    }

    /** The portfolio or quote list the tests choose for a widget with its own periodic update. */
    static String choice(Class<?> provider) {
        return QUOTES.contains(provider) ? "Akcje GPW" : "IKE";
    }

    String text(int id, int view) {
        return ((TextView) view(id).findViewById(view)).getText().toString();
    }

    /** The texts of one view in each row of the list. */
    static List<String> column(AbsListView list, int view) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(view)).getText().toString());
        return out;
    }

    /** The day whose quotes the quote widgets count: the day 8 hours ago, Friday if that falls at a weekend. */
    static String countedDay() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, -8);
        int d = c.get(Calendar.DAY_OF_WEEK);
        // E.g. at Monday 05:00 the day 8 hours back is Sunday, moved back 2 days to Friday; at
        // Saturday 10:00 it is Saturday, moved back 1 day.
        c.add(Calendar.DATE, d == Calendar.SATURDAY ? -1 : d == Calendar.SUNDAY ? -2 : 0);
        return String.format("%1$tY-%1$tm-%1$td", c);
    }

    /** The settings screen's change: new widget refresh settings, which Start hands to the widgets. */
    void settings(Start s, String minutes, String start, String stop, boolean weekend) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("odswiezanie_widget", minutes)
                .putString("godzina_start", start).putString("godzina_stop", stop).putBoolean("refresh_weekend", weekend).commit();
        // Start is shared first, so the alarms refreshService sets land in the application's alarm
        // list that alarm reads.
        shared(s).refreshService();
        ShadowLooper.idleMainLooper();
    }

    /** The provider's repeating alarm, null if none. */
    ShadowAlarmManager.ScheduledAlarm alarm(Class<?> provider) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // An alarm belongs to the provider whose class its PendingIntent's saved intent names.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(provider.getName())) return a;
        }
        return null;
    }

    /** The alarm goes off; returns whether the widget then fetched (and showed the time of it). */
    boolean periodicUpdate(Class<?> provider, int id) throws Exception {
        alarm(provider).operation.send();
        ShadowLooper.idleMainLooper();
        // A status beginning "Odświeżenie wyłączone: " means the update was held back; otherwise
        // the test waits for the time of the fetch.
        if (text(id, R.id.lastRefreshed).startsWith("Odświeżenie wyłączone: ")) return false;
        await(() -> text(id, R.id.lastRefreshed).startsWith("Odświeżenie: "));
        return true;
    }

    @Test
    public void portfolioWidgetsShowThePortfolioChosenOnTheirConfigureScreen() throws Exception {
        startLoggedIn("jan", true);
        PortfolioState.Stats ike = stats("IKE");
        // The first three timed providers are the portfolio sizes, each placed with the same
        // portfolio and checked against the server's figures.
        for (Class<?> size : TIMED.subList(0, 3)) {
            int id = place(size, "IKE");
            shows(id, f2(ike.total()));
            assertEquals(List.of("IKE", f2(ike.totalProfit()), f2(ike.dailyReturn()) + "%"),
                    List.of(text(id, R.id.portfelName), text(id, R.id.portfelZysk), text(id, R.id.portfelZmiana)));
            List<String> rows = column(list(id, R.id.listViewWidget), R.id.tickerTicker);
            assertTrue(rows.toString(), rows.containsAll(List.of("ORLEN", "CDPROJEKT", "PKOBP", "Gotówka PLN")));
        }
    }

    @Test
    public void portfolioWidgetOpensThePortfolioAndItsInstrumentsAndRefreshes() throws Exception {
        startLoggedIn("jan", true);
        int id = place(Widget4x1.class, "IKE");
        View w = shows(id, f2(stats("IKE").total()));
        // The portfolio's name opens its pager, and a row's ticker cell opens that instrument's
        // pager with the server ticker.
        Fragment f = tap(w.findViewById(R.id.portfelName));
        assertTrue(f instanceof PortfelPager);
        assertEquals("IKE", arg(f, Start.CUR_PAGE_TITLE));
        AbsListView list = list(id, R.id.listViewWidget);
        f = tapRow(list, column(list, R.id.tickerTicker).indexOf("CDPROJEKT"), R.id.tickerTicker);
        assertTrue(f instanceof WalorPager);
        assertEquals("CDR", arg(f, Start.CUR_PAGE_TICKER));
        // The added price is dated after every seeded one, so it becomes the last price and the
        // refreshed total changes.
        price("CDR", "2099-01-02", 300);
        w.findViewById(R.id.refreshWidget).performClick();
        shows(id, f2(stats("IKE").total()));
    }

    @Test
    public void quoteWidgetsShowTheQuoteListChosenWithItsCounts() throws Exception {
        startLoggedIn("jan", false);
        // Three prices on the counted day, the third equal to the last close, are expected to give
        // one each of up, unchanged and down.
        price("PKN", countedDay(), 70);
        price("PKO", countedDay(), 50);
        price("CDR", countedDay(), server.state.instruments.get("CDR").last().close()); // unchanged, whether or not the seed ends on that day
        for (Class<?> size : QUOTES) {
            int id = place(size, "Akcje GPW");
            await(() -> !text(id, R.id.portfelWzrost).isEmpty());
            assertEquals(List.of("Akcje GPW", "1", "1", "1"), List.of(text(id, R.id.portfelName), text(id, R.id.portfelWzrost),
                    text(id, R.id.portfelNaZero), text(id, R.id.portfelSpadek)));
            List<String> rows = column(list(id, R.id.listViewWidget), R.id.tickerTicker);
            assertTrue(rows.toString(), rows.containsAll(List.of("ORLEN", "PKOBP", "CDPROJEKT")));
        }
    }

    @Test
    public void quoteWidgetOpensTheListAndItsInstrumentsAndRefreshes() throws Exception {
        startLoggedIn("jan", false);
        int id = place(Widget4x1_notowania.class, "Akcje GPW");
        await(() -> !text(id, R.id.portfelWzrost).isEmpty());
        Fragment f = tap(view(id).findViewById(R.id.portfelName));
        assertTrue(f instanceof NotowaniaView);
        assertEquals("Akcje GPW", arg(f, Start.CUR_PAGE_TITLE));
        AbsListView list = list(id, R.id.listViewWidget);
        f = tapRow(list, column(list, R.id.tickerTicker).indexOf("PKOBP"), R.id.tickerTicker);
        assertTrue(f instanceof WalorPager);
        assertEquals("PKO", arg(f, Start.CUR_PAGE_TICKER));
        String up = text(id, R.id.portfelWzrost); // the seed's own rows count when it ends on that day
        // A close of 300 on the counted day is expected to add one to the up count after the
        // refresh.
        price("CDR", countedDay(), 300);
        view(id).findViewById(R.id.refreshWidget).performClick();
        await(() -> text(id, R.id.portfelWzrost).equals(String.valueOf(Integer.parseInt(up) + 1)));
    }

    @Test
    public void dashboardWidgetListsAllPortfoliosAsTheDashboardSortSays() throws Exception {
        startLoggedIn("jan", true);
        String[] visits = {"IKE", "2025-06-01 10:00:00", "Emerytura", "2025-06-03 10:00:00", "Wszystkie", "2025-06-02 10:00:00"};
        // Visits are name and time pairs; the default order puts the latest visit first, giving
        // the expected order below.
        for (int i = 0; i < visits.length; i += 2) own(visits[i]).lastVisit = visits[i + 1];
        int id = place(WidgetKokpit.class);
        // The header is the daily profit of the two own portfolios added together, without
        // Wszystkie.
        shows(id, money(stats("IKE").dailyProfit() + stats("Emerytura").dailyProfit(), "PLN"));
        AbsListView list = list(id, R.id.kokpitList);
        assertEquals(List.of("Emerytura", "Wszystkie", "IKE"), column(list, R.id.kokpitPortfolioName));
        UiSortPreferences.save(app, "kokpit", "wartosc", "desc");
        List<String> byValue = new ArrayList<>(List.of("IKE", "Emerytura", "Wszystkie"));
        // The order expected after the saved value sort is built from the server totals, largest
        // first.
        byValue.sort(Comparator.comparingDouble(n -> -stats(n).total()));
        assertEquals(byValue, column(list(id, R.id.kokpitList), R.id.kokpitPortfolioName));
        // The first row must open the largest portfolio, with both its title and its server id in
        // the arguments.
        Fragment f = tapRow(list(id, R.id.kokpitList), 0, R.id.kokpitRow);
        assertTrue(f instanceof PortfelPager);
        assertEquals(byValue.get(0), arg(f, Start.CUR_PAGE_TITLE));
        assertEquals(String.valueOf(own(byValue.get(0)).id), arg(f, Start.CUR_PAGE_PORTFELID));
        price("PKN", "2099-01-02", 80);
        view(id).findViewById(R.id.kokpitRefresh).performClick();
        shows(id, money(stats("IKE").dailyProfit() + stats("Emerytura").dailyProfit(), "PLN"));
    }

    @Test
    public void portfolioValueWidgetShowsTheChosenPortfolioAndMetric() throws Exception {
        startLoggedIn("jan", true);
        // The second choice is the metric spinner's label; the money shows with an empty currency.
        int id = place(WidgetPortfolioValue.class, "Emerytura", "Zysk dzienny");
        shows(id, money(stats("Emerytura").dailyProfit(), ""));
        assertEquals("Emerytura", text(id, R.id.portfolioValueName));
        Fragment f = tap(view(id).findViewById(R.id.portfolioValueRoot));
        assertTrue(f instanceof PortfelPager);
        assertEquals("Emerytura", arg(f, Start.CUR_PAGE_TITLE));
        price("FPP02", "2099-01-02", 120);
        view(id).findViewById(R.id.portfolioValueRefresh).performClick();
        shows(id, money(stats("Emerytura").dailyProfit(), ""));
    }

    @Test
    public void configureScreensShowTheLoggedOutLayoutWithoutTheUsersLists() throws Exception {
        List<Class<?>> configurable = new ArrayList<>(TIMED);
        configurable.add(WidgetPortfolioValue.class);
        for (Class<?> provider : configurable) {
            // No login happens here; ids come from nextId unbound, and every configure screen must
            // show the logged-out text and leave the result cancelled.
            Activity a = configure(configureOf(provider), nextId++);
            assertTrue(texts(a.getWindow().getDecorView()).contains(app.getString(R.string.text_3f5d14533558)));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        }
    }

    @Test
    public void periodicUpdatesFollowTheWidgetRefreshSettings() throws Exception {
        Start s = startLoggedIn("jan", true);
        List<Integer> ids = new ArrayList<>();
        for (Class<?> p : TIMED) ids.add(place(p, choice(p)));
        // Start and stop both at 00:00 with weekends on: each alarm repeats every 5 × 60000 =
        // 300000 ms, the fired update is held back, and the list keeps its rows.
        settings(s, "5", "00:00", "00:00", true);
        for (int i = 0; i < ids.size(); i++) {
            assertEquals(TIMED.get(i).getName(), 5 * 60000, alarm(TIMED.get(i)).interval);
            assertTrue(TIMED.get(i).getName(), !periodicUpdate(TIMED.get(i), ids.get(i)));
            assertTrue(TIMED.get(i).getName(), column(list(ids.get(i), R.id.listViewWidget), R.id.tickerTicker).contains("ORLEN"));
        }
    }

    @Test
    public void placingASecondWidgetOfAKindKeepsTheFirstOnesList() throws Exception {
        startLoggedIn("jan", true);
        for (Class<?> p : TIMED) {
            int first = place(p, choice(p));
            // Placing a second widget of the same kind must not take away the first one's rows.
            place(p, choice(p));
            assertTrue(p.getName(), column(list(first, R.id.listViewWidget), R.id.tickerTicker).contains("ORLEN"));
        }
    }

    @Test
    public void theUpdateTimeWindowHoldsBackOnlyPeriodicUpdates() throws Exception {
        Start s = startLoggedIn("jan", true);
        int id = place(Widget4x1.class, "IKE");
        // The 00:00 to 00:00 window holds back the alarm, yet the refresh button still fetches.
        settings(s, "15", "00:00", "00:00", true);
        assertTrue(!periodicUpdate(Widget4x1.class, id));
        view(id).findViewById(R.id.refreshWidget).performClick();
        await(() -> text(id, R.id.lastRefreshed).startsWith("Odświeżenie: "));
        // An unparseable stop time lets periodic updates through; 00:00 to 24:00 without weekends
        // lets them through only on weekdays.
        settings(s, "15", "00:00", "x", false);
        assertTrue(periodicUpdate(Widget4x1.class, id));
        settings(s, "15", "00:00", "24:00", false);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertEquals(day != Calendar.SATURDAY && day != Calendar.SUNDAY, periodicUpdate(Widget4x1.class, id));
        settings(s, "15", "00:00", "24:00", true);
        assertTrue(periodicUpdate(Widget4x1.class, id));
    }

    @Test
    public void dashboardWidgetPutsTheSavedOrderFirstAndTheOthersAfter() throws Exception {
        startLoggedIn("jan", true);
        int id = place(WidgetKokpit.class);
        await(() -> !text(id, R.id.kokpitLastRefreshed).isEmpty());
        // Saving drops null, empty and repeated ids, so the five entries keep "2" and "3" in
        // order.
        DashboardPortfolioOrder.save(app, java.util.Arrays.asList("2", null, "", "3", "2"));
        assertEquals(List.of("2", "3"), DashboardPortfolioOrder.getIds(app));
        UiSortPreferences.save(app, "kokpit", "userOrder", "asc");
        assertEquals(List.of("Emerytura", "Wszystkie", "IKE"), column(list(id, R.id.kokpitList), R.id.kokpitPortfolioName));
        // An unparseable stored order reads as an empty list.
        app.getSharedPreferences("com.fenrator.android.MySettingFile", 0).edit().putString("dashboard.portfolio_user_order", "[").commit();
        assertEquals(List.of(), DashboardPortfolioOrder.getIds(app));
    }

    @Test
    public void widgetsShowNoFiguresOfAnEndedSession() throws Exception {
        startLoggedIn("jan", true);
        int portfolio = place(Widget4x1.class, "IKE"), value = place(WidgetPortfolioValue.class, "IKE");
        shows(portfolio, f2(stats("IKE").total()));
        shows(value, money(stats("IKE").total(), ""));
        // With the server's sessions gone, a refresh must empty the value and the list; with the
        // stored session id removed too, the value widget shows a dash.
        server.state.sessions.clear();
        view(portfolio).findViewById(R.id.refreshWidget).performClick();
        await(() -> text(portfolio, R.id.portfelWartosc).isEmpty());
        assertEquals(0, list(portfolio, R.id.listViewWidget).getChildCount());
        app.getSharedPreferences("com.fenrator.android.MySettingFile", 0).edit().remove("SES_ID").commit();
        view(value).findViewById(R.id.portfolioValueRefresh).performClick();
        shows(value, "—");
        shows(place(WidgetKokpit.class), app.getString(R.string.audit_73a73afdce5c));
    }

    @Test
    public void removingTheLastWidgetOfAKindStopsItsPeriodicUpdate() throws Exception {
        startLoggedIn("jan", true);
        for (Class<?> p : TIMED) {
            int id = place(p, choice(p));
            // Waits for the name and settles so the alarm set by the first update exists before
            // removing.
            await(() -> text(id, R.id.portfelName).equals(choice(p)));
            settle();
            assertNotNull(alarm(p));
            ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(awm), "widgetInfos").remove(id);
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, p))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            ShadowLooper.idleMainLooper();
            assertNull(p.getName(), alarm(p));
        }
    }

    /** Removes a widget as a home screen does: the id leaves the host, then the provider hears DELETED. */
    void remove(Class<?> provider, int id) {
        // The id leaves the host first, so the provider finds no remaining id of its kind when
        // DELETED arrives.
        ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(awm), "widgetInfos").remove(id);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void removingOneOfSeveralWidgetsKeepsTheOthersPeriodicUpdate() throws Exception {
        startLoggedIn("jan", true);
        int first = place(Widget4x4.class, "IKE"), second = place(Widget4x4.class, "IKE"), third = place(Widget4x4.class, "IKE");
        await(() -> text(third, R.id.portfelName).equals("IKE"));
        settle();
        // Removing one of three must keep the kind's alarm; it goes only when the last is removed.
        remove(Widget4x4.class, third);
        assertNotNull(alarm(Widget4x4.class));
        remove(Widget4x4.class, first);
        remove(Widget4x4.class, second);
        assertNull(alarm(Widget4x4.class));
    }
}
