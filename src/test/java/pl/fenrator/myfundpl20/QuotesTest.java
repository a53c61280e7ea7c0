/*
 * Drives the Start activity under Robolectric against the embedded server from ServerTest. It
 * checks what the quote lists, the market pulse shortcut, the watch list and the instrument page
 * show. Helpers open screens by their visible text, rebuild list rows through the adapter, and
 * wait with await() or settle() for the server's replies. Tests change the server's prices or
 * watch lists before or between steps and read them back afterwards. Rows are built anew on each
 * lookup, so a click lands on a fresh view and the row's position travels in its tag.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Instrument;

/** Quote lists, market pulse, the watch list and the instrument page, from Start. */
public class QuotesTest extends ServerTest {

    /** Opens a quote list from the drawer and waits for its rows. */
    private static NotowaniaView openList(Start activity, String name) {
        // Clicks the drawer entry with that text; the opened list becomes the activity's last
        // fragment, and its adapter is set only once the server answers.
        click(activity.findViewById(R.id.menuLayout), name);
        NotowaniaView view = (NotowaniaView) activity.getLastFragment();
        await(() -> view.getListAdapter() != null);
        return view;
    }

    /** Each row's texts, in the list's order. */
    private static List<List<String>> rows(NotowaniaView view) {
        List<List<String>> out = new ArrayList<>();
        ListAdapter adapter = view.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> row = new ArrayList<>();
            // Each row is inflated afresh with no recycled view; narrow no-break spaces in numbers
            // become plain spaces so expected texts can use ordinary spaces.
            for (String text : texts(adapter.getView(i, null, view.getListView()))) row.add(text.replace('\u202F', ' '));
            out.add(row);
        }
        return out;
    }

    private static List<String> names(NotowaniaView view) {
        List<String> out = new ArrayList<>();
        // A row's first text is its displayed name, such as "ORLEN (PKN)".
        for (List<String> row : rows(view)) out.add(row.get(0));
        return out;
    }

    /** The row of the list whose first text starts with name. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A prefix match, so "PKOBP" finds a row whose name carries more text.
            if (texts(row).get(0).startsWith(name)) {
                // Stores the position in the tag for tap() and longPress(), which pass it to the
                // list's listeners.
                row.setTag(i);
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void tap(ListView list, String name) {
        View row = row(list, name);
        // Goes through the list's item click listener as a real tap does, then lets the resulting
        // screen load.
        list.performItemClick(row, (Integer) row.getTag(), 0);
        settle();
    }

    /** The instrument page's main tab, once its quote arrived. */
    private static WalorViewMain page(Start activity) {
        await(() -> activity.findViewById(R.id.pagerWalor) != null);
        WalorPagerAdapter adapter = (WalorPagerAdapter) ((ViewPager) activity.findViewById(R.id.pagerWalor)).getAdapter();
        // The pager appears before its main tab is created and filled, so the test waits for both
        // the tab and a non-empty value text.
        await(() -> adapter.main != null && ((TextView) adapter.main.getView().findViewById(R.id.walorWartosc)).length() > 0);
        return adapter.main;
    }

    private static List<ILineDataSet> chart(WalorViewMain page, int id) {
        LineChart chart = page.getView().findViewById(id);
        // A chart without data gives an empty list, not null.
        return chart.getData() == null ? new ArrayList<>() : chart.getData().getDataSets();
    }

    /** The data set drawn as dots of the colour (markers, SAR). */
    private static ILineDataSet circles(List<ILineDataSet> sets, String colour) {
        for (ILineDataSet set : sets) {
            LineDataSet dots = (LineDataSet) set;
            // Series are told apart by colour: only dot series are considered, and the first whose
            // circle colour equals the given one is returned.
            if (dots.isDrawCirclesEnabled() && dots.getCircleColor() == Color.parseColor(colour)) return set;
        }
        return null;
    }

    private static void addDay(Instrument i, String date, double close) {
        // A flat day: open, high, low and close all equal the given price, with volume 1000.
        i.prices.add(new Instrument.Price(date, close, close, close, close, 1000));
    }

    @Test
    public void quoteListShowsRowsAndTodaysCountsAfterRefresh() {
        Start activity = start();
        NotowaniaView view = openList(activity, "Akcje GPW");
        assertEquals(Arrays.asList("CDPROJEKT (CDR)", "ORLEN (PKN)", "PKOBP (PKO)"), names(view));
        // Row texts in order: name, price, change, percent change and its sign, quote time,
        // turnover label and turnover; the price and percent use a dot and the change uses a
        // comma.
        assertEquals(Arrays.asList("ORLEN (PKN)", "62.56", "0,03", "0.05", "%", seed("2025-06-27 17:00"), "Obrót: ", "1 698 559"), rows(view).get(1));
        // a session today (the day the header counts): one instrument up, one down, one unchanged
        String today = ((TextView) view.getView().findViewById(R.id.dataStat)).getText().toString();
        addDay(server.state.instruments.get("PKN"), today, 70);
        addDay(server.state.instruments.get("CDR"), today, 200);
        addDay(server.state.instruments.get("PKO"), today, 61.16);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();
        // After the refresh, ORLEN's price is the added close of 70.
        assertEquals("70.0", rows(view).get(1).get(1));
        // Each pair is a counter's view id and its expected value.
        for (int[] count : new int[][] {{R.id.portfelWzrost, 1}, {R.id.portfelSpadek, 1}, {R.id.portfelNaZero, 1}}) {
            assertEquals("" + count[1], ((TextView) view.getView().findViewById(count[0])).getText().toString());
        }
    }

    @Test
    public void menuSortsAndTheDrawerSearchFilters() {
        Start activity = start();
        NotowaniaView view = openList(activity, "Akcje GPW");
        activity.invalidateOptionsMenu(); // as the drawer's closing does
        settle();
        // The first tap sorts by change one way, and the second tap reverses it.
        shadowOf(activity).clickMenuItem(R.id.action_sort_zmiana);
        assertEquals(Arrays.asList("PKOBP (PKO)", "ORLEN (PKN)", "CDPROJEKT (CDR)"), names(view));
        shadowOf(activity).clickMenuItem(R.id.action_sort_zmiana);
        assertEquals(Arrays.asList("CDPROJEKT (CDR)", "ORLEN (PKN)", "PKOBP (PKO)"), names(view));
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("orl", false);
        // The query matches regardless of case: "orl" finds only ORLEN.
        assertEquals(Arrays.asList("ORLEN (PKN)"), names(view));
    }

    @Test
    public void marketPulseOpensItsQuoteGroup() {
        Start activity = start();
        // A fresh start shows PierwszyRaz before any list.
        assertTrue(activity.getLastFragment() instanceof PierwszyRaz);
        ViewGroup shortcuts = activity.findViewById(R.id.shortcuts);
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            ImageView icon = (ImageView) shortcuts.getChildAt(i);
            // The shortcut is picked by the drawable resource it was created from, since the icons
            // carry no text.
            if (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_puls) icon.performClick();
        }
        settle();
        NotowaniaView view = (NotowaniaView) activity.getLastFragment();
        // Waits until the adapter holds at least one row, not just until it exists.
        await(() -> view.getListAdapter() != null && view.getListAdapter().getCount() > 0);
        assertEquals("Puls rynku", activity.getActionBar().getTitle().toString());
        // The pulse puts an index, a foreign index, a currency pair and a stock in one list.
        assertTrue(names(view).containsAll(Arrays.asList("WIG20", "S&P 500 (SPX)", "EUR/PLN (EURPLN)", "ORLEN (PKN)")));
    }

    @Test
    public void aRowsStarWatchesAndUnwatches() {
        Start activity = startLoggedIn("jan", false);
        NotowaniaView view = openList(activity, "Akcje GPW");
        // The star sits inside the row, so clicking it does not go through the list's item click.
        row(view.getListView(), "ORLEN (PKN)").findViewById(R.id.observe).performClick();
        settle();
        // Checks the server's watch list for the user directly, not only what the app displays.
        assertTrue(server.state.markets.watched(server.state.users.get("jan")).contains("PKN"));
        assertEquals("Dodano do obserwowanych", ShadowToast.getTextOfLatestToast());
        NotowaniaView watched = openList(activity, "Obserwowane");
        // The watched list holds only the instrument starred above.
        assertEquals(Arrays.asList("ORLEN (PKN)"), names(watched));
        row(watched.getListView(), "ORLEN (PKN)").findViewById(R.id.observe).performClick();
        settle();
        assertTrue(server.state.markets.watched(server.state.users.get("jan")).isEmpty());
    }

    @Test
    public void aRebuiltRowsStarUnwatchesOnTheSecondTap() {
        Start activity = startLoggedIn("jan", false);
        NotowaniaView view = openList(activity, "Akcje GPW");
        // Both taps go to freshly built rows; the second must still unwatch, so the star's state
        // cannot live only in the first view.
        for (int tap = 0; tap < 2; tap++) {
            row(view.getListView(), "ORLEN (PKN)").findViewById(R.id.observe).performClick();
            settle();
        }
        assertTrue(server.state.markets.watched(server.state.users.get("jan")).isEmpty());
    }

    @Test
    public void turnoverSortPutsTheLatestDayFirst() {
        // Far-off dates make these the latest sessions; PKO's is later even though its volume is
        // lower.
        server.state.instruments.get("PKN").prices.add(new Instrument.Price("2099-01-12", 70, 70, 70, 70, 5000));
        server.state.instruments.get("PKO").prices.add(new Instrument.Price("2099-01-15", 50, 50, 50, 50, 1000));
        Start activity = start();
        NotowaniaView view = openList(activity, "Akcje GPW");
        activity.invalidateOptionsMenu();
        settle();
        shadowOf(activity).clickMenuItem(R.id.action_sort_obrot);
        // PKO comes first by its later date, then PKN, then CDR with only the seed dates.
        assertEquals(Arrays.asList("PKOBP (PKO)", "ORLEN (PKN)", "CDPROJEKT (CDR)"), names(view));
    }

    @Test
    public void instrumentPageFromAQuoteRowShowsTheQuoteAndItsTabs() {
        Start activity = start();
        tap(openList(activity, "Akcje GPW").getListView(), "ORLEN (PKN)");
        // Tapping a row opens the instrument pager.
        assertTrue(activity.getLastFragment() instanceof WalorPager);
        WalorViewMain page = page(activity);
        List<String> shown = texts(page.getView());
        // The page shows the price, change, percent, quote time and further values from the seed.
        assertTrue(shown.containsAll(Arrays.asList("62.56", "0.03", "0.05 %", seed("2025-06-27 17:00"), "62.53", "62.16", "1698559")));
        // Without a login the observe button is hidden.
        assertFalse(page.getView().findViewById(R.id.observe).isShown());
        // The texts are joined with "|" so that a run of neighbouring texts, like a dividend's
        // row, can be matched in order.
        String tabs = String.join("|", texts(activity.findViewById(R.id.container)));
        for (String text : Arrays.asList("Kupuj", "Sprzedaj", "Raport bieżący: umowa na dostawy ropy",
                "Raport kwartalny za II kwartał", "|6.00|" + seed("2025-07-24") + "|" + seed("2025-08-14") + "|zatwierdzona", "Zysk na akcję|2,29")) {
            assertTrue(text, tabs.contains(text));
        }
    }

    @Test
    public void priceChartPeriodsTypesAndIndicators() {
        String today = java.time.LocalDate.now().toString();
        // a day today, unless the seed ends today (on Fridays)
        if (!server.state.instruments.get("PKN").last().date().equals(today)) addDay(server.state.instruments.get("PKN"), today, 63);
        Start activity = start();
        tap(openList(activity, "Akcje GPW").getListView(), "ORLEN (PKN)");
        WalorViewMain page = page(activity);
        View v = page.getView();
        // Switches to the whole history, so one entry per price day is expected.
        v.findViewById(R.id.btnWalorAll).performClick();
        int days = server.state.instruments.get("PKN").prices.size();
        assertEquals(days, chart(page, R.id.chartWykres).get(0).getEntryCount());
        assertEquals(1, chart(page, R.id.chartWykres).size()); // no portfolio: no markers
        assertEquals(days, chart(page, R.id.chartWykresRSI).get(0).getEntryCount());
        assertEquals(days, chart(page, R.id.chartWykresMACD).get(0).getEntryCount());
        // indicators: SMA30 and SAR switched on in the dialog
        v.findViewById(R.id.btnWalorAT).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.switchSMA30).performClick();
        dialog.findViewById(R.id.switchSAR).performClick();
        dialog.findViewById(R.id.btnDialog_at_ok).performClick();
        // The legend lists the enabled series.
        assertEquals("Cena, SMA30, PSAR", ((TextView) v.findViewById(R.id.chartLabelWartosc)).getText().toString());
        List<ILineDataSet> sets = chart(page, R.id.chartWykres);
        // Price, SMA30 and SAR.
        assertEquals(3, sets.size());
        ILineDataSet sar = circles(sets, "#d46f6f");
        Instrument.Price last = server.state.instruments.get("PKN").last();
        float lastSar = sar.getEntryForIndex(days - 1).getY();
        // The SAR for the last day lies outside that day's low-to-high range and does not equal
        // its close.
        assertTrue(lastSar != last.close() && (lastSar < last.low() || lastSar > last.high()));
        // candles, then Heikin-Ashi: the close is the mean of the day's four prices; over the whole
        // history a candle spans a month, so the first closes on the first month's last day
        v.findViewById(R.id.btnWalorSwiecowy).performClick();
        CandleStickChart candles = v.findViewById(R.id.chartWykresOHLC);
        assertTrue(candles.isShown() && !v.findViewById(R.id.chartWykres).isShown());
        List<Instrument.Price> prices = server.state.instruments.get("PKN").prices;
        int k = 0;
        while (prices.get(k + 1).date().startsWith(prices.get(0).date().substring(0, 7))) k++;
        Instrument.Price first = prices.get(k);
        assertEquals(first.close(), ((CandleEntry) candles.getData().getDataSetByIndex(0).getEntryForIndex(0)).getClose(), 0.001);
        v.findViewById(R.id.btnWalorHA).performClick();
        // Heikin-Ashi replaces the close with the mean of open, high, low and close.
        assertEquals((first.open() + first.high() + first.low() + first.close()) / 4,
                ((CandleEntry) candles.getData().getDataSetByIndex(0).getEntryForIndex(0)).getClose(), 0.001);
        // one day: today's intraday quotes, without RSI and MACD
        v.findViewById(R.id.btnWalorLiniowy).performClick();
        v.findViewById(R.id.btnWalor1D).performClick();
        assertEquals(5, chart(page, R.id.chartWykres).get(0).getEntryCount());
        assertFalse(v.findViewById(R.id.RSI_layout).isShown());
    }

    @Test
    public void oneDayOnADayWithoutASessionShowsTheLastSession() {
        List<Instrument.Price> prices = server.state.instruments.get("PKN").prices;
        // Drops a session dated today so the one-day view has to use the last session; it still
        // gives five points.
        if (prices.get(prices.size() - 1).date().equals(java.time.LocalDate.now().toString())) prices.remove(prices.size() - 1);
        Start activity = start();
        tap(openList(activity, "Akcje GPW").getListView(), "ORLEN (PKN)");
        WalorViewMain page = page(activity);
        page.getView().findViewById(R.id.btnWalor1D).performClick();
        assertEquals(5, chart(page, R.id.chartWykres).get(0).getEntryCount());
    }

    @Test
    public void refreshingTheInstrumentPageKeepsOneRowPerDay() {
        Start activity = start();
        tap(openList(activity, "Akcje GPW").getListView(), "ORLEN (PKN)");
        WalorViewMain page = page(activity);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();
        // If the refresh appended the same days again, the entry count would rise above the number
        // of price days.
        page.getView().findViewById(R.id.btnWalorAll).performClick();
        assertEquals(server.state.instruments.get("PKN").prices.size(), chart(page, R.id.chartWykres).get(0).getEntryCount());
    }

    @Test
    public void instrumentPageFromAHoldingMarksThisPortfoliosBuysSellsAndDividends() {
        Start activity = startLoggedIn("jan", true);
        // Opens the IKE portfolio by its drawer text.
        click(activity.findViewById(R.id.menuLayout), "IKE");
        ListView holdings = null;
        // The holdings list is the child PortfelViewSklad fragment whose list already has an
        // adapter; other child fragments may not have one yet.
        for (Fragment f : activity.getLastFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof PortfelViewSklad && ((ListView) f.getView().findViewById(android.R.id.list)).getAdapter() != null) {
                holdings = f.getView().findViewById(android.R.id.list);
            }
        }
        tap(holdings, "PKOBP");
        WalorViewMain page = page(activity);
        page.getView().findViewById(R.id.btnWalorAll).performClick();
        List<ILineDataSet> sets = chart(page, R.id.chartWykres);
        // For PKOBP, the first green dot is at 54.19 and the first yellow dot at 1.85.
        assertEquals(54.19f, circles(sets, "#00c000").getEntryForIndex(0).getY(), 0.001);
        assertEquals(1.85f, circles(sets, "#ffff00").getEntryForIndex(0).getY(), 0.001);
        activity.onBackPressed();
        settle();
        // After going back, the same holdings list is tapped again for ORLEN, whose first red dot
        // is at 61.37.
        tap(holdings, "ORLEN");
        page = page(activity);
        page.getView().findViewById(R.id.btnWalorAll).performClick();
        assertEquals(61.37f, circles(chart(page, R.id.chartWykres), "#c00000").getEntryForIndex(0).getY(), 0.001);
    }

    @Test
    public void thePagesObserveButtonWatchesAndUnwatches() {
        Start activity = startLoggedIn("jan", false);
        // The page opens from an intent whose action ends with the ticker and whose extras carry
        // the ticker and the name.
        activity.onNewIntent(new Intent(BuildConfig.APPLICATION_ID + ".WALOR_INTENTCDR").putExtra("WALOR", "CDR").putExtra("NAZWA", "CDPROJEKT"));
        View observe = page(activity).getView().findViewById(R.id.observe);
        settle();
        // Grey while not watched; a tap turns the tint sky blue and adds CDR to the server's list,
        // and a second tap removes it.
        assertEquals(Color.parseColor("#808080"), observe.getBackgroundTintList().getDefaultColor());
        observe.performClick();
        settle();
        assertTrue(server.state.markets.watched(server.state.users.get("jan")).contains("CDR"));
        assertEquals(Color.parseColor("#87ceeb"), observe.getBackgroundTintList().getDefaultColor());
        observe.performClick();
        settle();
        assertFalse(server.state.markets.watched(server.state.users.get("jan")).contains("CDR"));
    }

    @Test
    public void errorsOfTheServerAreShown() {
        Start activity = start();
        // An unknown ticker makes the server answer with an error, which is shown in an alert.
        activity.onNewIntent(new Intent(BuildConfig.APPLICATION_ID + ".WALOR_INTENTXYZ").putExtra("WALOR", "XYZ").putExtra("NAZWA", "XYZ"));
        settle();
        assertEquals("Brak danych waloru.", message());
        // a session the server no longer knows
        activity.getSharedPreferences("com.fenrator.android.MySettingFile", 0).edit().putString("SES_ID", "stale").commit();
        // The next list request carries the stale session, and the server's authorisation error is
        // shown.
        click(activity.findViewById(R.id.menuLayout), "Akcje GPW");
        assertTrue(message().startsWith("Błędna autoryzacja"));
    }

    private static String message() {
        // The text of the latest alert dialog's message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aRowsLongPressPopupBuysTheRowOrOffersTheSubscription() {
        Start activity = startLoggedIn("jan", true);
        longPress(openList(activity, "Akcje GPW").getListView(), "ORLEN (PKN)");
        // Started with true, the popup offers buying, which opens WalorKup filled with the row's
        // name and price.
        choose("Kup/dodaj do portfela");
        assertTrue(String.valueOf(activity.getLastFragment()), activity.getLastFragment() instanceof WalorKup);
        View form = activity.getLastFragment().getView();
        assertEquals("ORLEN", ((TextView) form.findViewById(R.id.walorNazwa)).getText().toString());
        assertEquals("62.56", ((TextView) form.findViewById(R.id.walorKupCena)).getText().toString());
        // Started again with false, the same popup offers the subscription instead.
        activity = startLoggedIn("jan", false);
        longPress(openList(activity, "Akcje GPW").getListView(), "ORLEN (PKN)");
        choose("Wykup abonament Pro");
        assertTrue(String.valueOf(activity.getLastFragment()), activity.getLastFragment() instanceof WykupAbonament);
    }

    private static void longPress(ListView list, String name) {
        View row = row(list, name);
        // Calls the long-click listener directly, with the position stored by row().
        list.getOnItemLongClickListener().onItemLongClick(list, row, (Integer) row.getTag(), 0);
        settle();
    }

    /** Picks the item of the shown popup by its title, as a tap on it does. */
    private static void choose(String title) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Matches the exact title; if nothing matches, no item is triggered.
            if (title.equals(menu.getItem(i).getTitle().toString())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        settle();
    }
}
