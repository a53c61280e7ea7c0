/*
 * Tests that drive the Start activity as the logged-in user "jan" and check what the portfolio
 * pager tabs and the dashboard show. The expected values come from the in-process server state, so
 * the app's formatting is compared with the server's own numbers. Several tests change
 * server.state.portfolios before the activity starts, so the app's first load already sees the
 * change. The list helpers build every row through the ListView adapter's getView. Rows scrolled
 * out of sight are therefore checked as well. The pager helpers reach each tab's fragment through
 * the PortfelPagerAdapter fields.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import server.PortfolioState;
import server.PortfolioState.Portfolio;
import server.PortfolioState.Stats;

/** Own portfolios (PortfelPager and its eight tabs) and the dashboard (KokpitView), from Start. */
public class PortfelTest extends ServerTest {

    private Portfolio ike() {
        // The portfolio at index 1 of the server's list, which these tests treat as the IKE
        // portfolio that openIke opens.
        return server.state.portfolios.all.get(1);
    }

    private Start openIke() {
        Start activity = startLoggedIn("jan", true);
        click(activity.findViewById(R.id.menuLayout), "IKE");
        return activity;
    }

    private static PortfelPagerAdapter tabs(Start activity) {
        // The pager sits in the view of the last fragment, so this fails with a cast or null error
        // if that fragment is not the portfolio pager.
        return (PortfelPagerAdapter) ((ViewPager) activity.getLastFragment().getView().findViewById(R.id.pager)).getAdapter();
    }

    /** The texts of every row the list's adapter gives, shown or scrolled away. */
    private static List<List<String>> rows(Fragment page) {
        ListView list = page.getView().findViewById(android.R.id.list);
        List<List<String>> out = new ArrayList<>();
        // The adapter is checked on every pass, so a list that has no adapter yet yields an empty
        // result instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row, so no recycled
            // view carries texts over from another position.
            out.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private static List<String> firsts(Fragment page) {
        List<String> out = new ArrayList<>();
        // Takes the first text of each row, which in these lists is the name or group label; a row
        // with no texts would throw.
        for (List<String> row : rows(page)) out.add(row.get(0));
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int entries(View page, int chart) {
        Chart<?> c = page.findViewById(chart);
        // A chart that has no data yet counts as zero entries instead of failing on null.
        return c.getData() == null ? 0 : c.getData().getEntryCount();
    }

    /** A number as the server writes it in its answers (Portfolios.f2). */
    private static String f2(double v) {
        // Rounds to cents first and then formats with Locale.ROOT, so the decimal separator is
        // always a dot; for example, 1379.624 becomes 137962.4, rounds to 137962 and prints as
        // "1379.62".
        return String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0 + 0.0);
    }

    private static void search(Start activity, String query) {
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    /** Clicks the row of the list that shows all the texts. */
    private static View row(Fragment page, String... shown) {
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The first row whose texts include every given string wins; the order of the strings
            // does not matter.
            if (texts(row).containsAll(Arrays.asList(shown))) return row;
        }
        throw new AssertionError("no row shows " + Arrays.asList(shown));
    }

    private static void clickRow(Fragment page, String name) {
        ListView list = page.getView().findViewById(android.R.id.list);
        // indexOf gives -1 for a name that no row starts with, and the getView call below then
        // fails.
        int at = firsts(page).indexOf(name);
        // The position doubles as the item id, and settle lets any request that the click starts
        // finish before the test goes on.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        settle();
    }

    private static String dialogText() {
        // String.valueOf turns a dialog without a message into the text "null", so a failing
        // assertion still shows something readable.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void ownPortfolioFromTheDrawerShowsWhatTheServerComputedOnEachTab() {
        PortfolioState s = server.state.portfolios;
        // The deposit is recorded before the activity starts, so the first load already counts it.
        s.record(ike(), LocalDate.now().minusDays(2).toString(), PortfolioState.DEPOSIT, "", 0, 1000, 0, 0, ike().account(10), null, "");
        Start activity = openIke();
        PortfelPagerAdapter tab = tabs(activity);
        View sklad = tab.sklad.getView();
        // 22379.62 is the 21379.62 that the value tab shows without this deposit, plus 1000; the
        // profit stays 1379.62 because a deposit adds value but no gain.
        assertEquals(Arrays.asList("22379.62", "1379.62", "11.35"), Arrays.asList(text(sklad, R.id.calyWartosc),
                text(sklad, R.id.calyZysk), text(sklad, R.id.calyZmiana)));
        assertEquals(Arrays.asList("Akcje GPW", "CDPROJEKT mBank IKE", "ORLEN mBank IKE", "PKOBP mBank IKE", "Konta gotówkowe",
                "Gotówka PLN Konto gotówkowe"), firsts(tab.sklad));
        assertTrue(rows(tab.sklad).get(1).containsAll(Arrays.asList("20", "178.88", "235.96  -0.13", "4719.20", "1141.70", "31.91")));

        View struktura = tab.struktura.getView();
        Chart<?> pie = struktura.findViewById(R.id.chartStruktura);
        PieEntry akcje = (PieEntry) pie.getData().getDataSetByIndex(0).getEntryForIndex(0);
        assertEquals("Akcje GPW", akcje.getLabel());
        // The stock group's slice is its share of the whole value: 11530.80 / 22379.62 * 100 is
        // about 51.52.
        assertEquals(11530.80 / 22379.62 * 100, akcje.getY(), 0.01);
        assertEquals(3, entries(struktura, R.id.chartStrukturaWalory));
        assertEquals("TOP 3", text(struktura, R.id.topWalory));

        // The period buttons cut the three series to the days after today minus the period: for a week, from day cut on.
        Stats st = s.stats(ike());
        int cut = 0;
        while (st.days.get(cut).compareTo(LocalDate.now().minusDays(7).toString()) <= 0) cut++;
        View zysk = tab.zyskWCzasie.getView();
        click(zysk, "1T");
        // The week view keeps only the days from cut onward.
        assertEquals(st.days.size() - cut, entries(zysk, R.id.chartZyskWCzasie));
        assertEquals(String.format("%,.2f", 1379.62f), text(zysk, R.id.ZyskAll_Text));
        // Profit for the period is the total profit minus the server-rounded profit of the last
        // day before the cut; this needs cut to be at least 1.
        assertEquals(String.format("%,.2f", 1379.62f - Float.parseFloat(f2(st.profit.get(cut - 1)))), text(zysk, R.id.ZyskOkres_Text));
        assertEquals(String.format("%,.2f", 22379.62f), text(tab.wartoscWCzasie.getView(), R.id.WartoscAll_Text));
        assertEquals(String.format("%,.2f %%", Float.parseFloat(f2(st.period("W")))), text(tab.stopaZwrotuWCzasie.getView(), R.id.StopaZwrotuOkres_Text));
        click(zysk, "Max");
        // Max keeps every day of the series, so the period profit and the period return equal the
        // totals, 1379.62 and 11.35.
        assertEquals(s.stats(ike()).days.size(), entries(zysk, R.id.chartZyskWCzasie));
        assertEquals(String.format("%,.2f", 1379.62f), text(zysk, R.id.ZyskOkres_Text));
        assertEquals(String.format("%,.2f %%", 11.35f), text(tab.stopaZwrotuWCzasie.getView(), R.id.StopaZwrotuOkres_Text));

        assertEquals(Arrays.asList("ORLEN", seed("2025-06-24 18:02"), "Raport bieżący: umowa na dostawy ropy "), rows(tab.komunikaty).get(0));
        assertEquals(4, rows(tab.komunikaty).size());
        // newest first
        assertEquals(Arrays.asList("ORLEN", "PKOBP", "ORLEN", "CDPROJEKT"), firsts(tab.kalendarium));
        assertEquals(Arrays.asList("ORLEN", seed("2025-08-14"), "Dzień wypłaty dywidendy"), rows(tab.kalendarium).get(0));
        // Seven operations: the six seeded ones, plus the deposit recorded above, which comes
        // first as the newest.
        assertEquals(Arrays.asList("Wpłata", "Dywidenda", "Sprzedaż", "Kupno", "Kupno", "Kupno", "Wpłata"), firsts(tab.operacje));
        // Row 2 is the ORLEN sale of 40 shares.
        assertTrue(rows(tab.operacje).get(2).containsAll(Arrays.asList("ORLEN", "40", "61.37", "9.57", "2454.80")));
    }

    @Test
    public void theCompositionSortsFiltersAndRefreshes() throws Exception {
        Start activity = openIke();
        PortfelPagerAdapter tab = tabs(activity);
        // The first click sorts by profit within each group while the group headers stay in place.
        shadowOf(activity).clickMenuItem(R.id.action_sort_zysk);
        assertEquals(Arrays.asList("Akcje GPW", "CDPROJEKT mBank IKE", "PKOBP mBank IKE", "ORLEN mBank IKE", "Konta gotówkowe",
                "Gotówka PLN Konto gotówkowe"), firsts(tab.sklad));
        shadowOf(activity).clickMenuItem(R.id.action_sort_zysk);
        // A second click on the same item reverses the order inside the stock group.
        assertEquals(Arrays.asList("ORLEN mBank IKE", "PKOBP mBank IKE", "CDPROJEKT mBank IKE"), firsts(tab.sklad).subList(1, 4));

        PortfolioState s = server.state.portfolios;
        // A buy recorded on the server only reaches the list after the refresh action reloads the
        // data.
        s.record(ike(), seed("2025-06-27"), PortfolioState.BUY, "FAP01", 3, 100, 0, 0, ike().account(10), ike().account(11), "");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();
        assertTrue(firsts(tab.sklad).contains("Fundusz Akcji Polskich mBank IKE"));
        s.record(ike(), seed("2025-06-27"), PortfolioState.BUY, "FPP02", 2, 105.98, 0, 0, ike().account(10), ike().account(11), "");
        // The swipe listener is a private field of SwipeRefreshLayout, read by reflection so the
        // test can fire the same refresh that a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.pullToRefresh)).onRefresh();
        settle();
        assertTrue(firsts(tab.sklad).contains("Fundusz Pieniężny Plus mBank IKE"));
        // The refresh indicator must be turned off once the reload is done.
        assertFalse(activity.pullToRefresh.isRefreshing());

        search(activity, "pko");
        // A search keeps the matching holding together with its group header.
        assertEquals(Arrays.asList("Akcje GPW", "PKOBP mBank IKE"), firsts(tab.sklad));
    }

    @Test
    public void aHoldingsRowOpensTheInstrument() {
        Start activity = openIke();
        clickRow(tabs(activity).sklad, "ORLEN mBank IKE");
        assertTrue(activity.getLastFragment() instanceof WalorPager);
        // The row shows the company name ORLEN, but the instrument screen gets the ticker PKN and
        // the id of the portfolio that was open.
        assertEquals("PKN", activity.getLastFragment().getArguments().getString(Start.CUR_PAGE_TICKER));
        assertEquals("1", activity.getLastFragment().getArguments().getString(Start.CUR_PAGE_PORTFELID));
        assertEquals("ORLEN", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void eachTabIsShownOnceAndALongPressOnAGroupHeaderOffersNoMenu() {
        Start activity = openIke();
        PortfelPagerAdapter tab = tabs(activity);
        // One child fragment per tab shows that no tab was added twice.
        assertEquals(tab.getCount(), activity.getLastFragment().getChildFragmentManager().getFragments().size());
        ListView list = tab.sklad.getView().findViewById(android.R.id.list);
        // Position 0 is the stock group header, which has no context menu and answers with a
        // toast.
        list.getOnItemLongClickListener().onItemLongClick(list, row(tab.sklad, "Akcje GPW"), 0, 0);
        assertEquals("Dla tego waloru nie jest dostępne menu kontekstowe.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReturnChartShowsEveryDayOfTheWholePeriod() {
        View stopa = tabs(openIke()).stopaZwrotuWCzasie.getView();
        click(stopa, "Max");
        assertEquals(server.state.portfolios.stats(ike()).days.size(), entries(stopa, R.id.chartStopaZwrotuWCzasie));
    }

    @Test
    public void anOperationIsDeletedAfterTheCheckAndTheConfirmation() {
        Start activity = openIke();
        PortfelPagerAdapter tab = tabs(activity);
        // Without the first buy of ORLEN its later sale would exceed the position: the check refuses.
        row(tab.operacje, "Kupno", "ORLEN").findViewById(R.id.buttonDel).performClick();
        settle();
        assertTrue(dialogText(), dialogText().startsWith("Nie można usunąć tej operacji: Sprzedaż 40 PKN"));
        // A refused delete leaves all six seeded operations in place.
        assertEquals(6, ike().operations.size());

        row(tab.operacje, "Dywidenda").findViewById(R.id.buttonDel).performClick();
        settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usunąć wybraną operację?", dialogText());
        // Only the positive button of the confirmation sends the delete.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Operacja została usunięta.", dialogText());
        assertEquals(5, ike().operations.size());
        assertFalse(firsts(tab.operacje).contains("Dywidenda"));
        // The list reloads after the delete and shows one row fewer.
        assertEquals(5, rows(tab.operacje).size());
    }

    @Test
    public void theDashboardShowsARowPerPortfolioSortsFiltersAndOpensOne() {
        PortfolioState s = server.state.portfolios;
        // lastVisit decides the dashboard order, so Emerytura, visited later, comes before IKE.
        s.all.get(1).lastVisit = "2025-06-01 10:00:00";
        s.all.get(2).lastVisit = "2025-06-02 09:00:00";
        // An empty new portfolio adds a row with no change, and it lands last.
        s.create(server.state.users.get("jan"), "Nowy");
        Start activity = startLoggedIn("jan", true);
        activity.showKokpit();
        settle();
        Fragment kokpit = activity.getLastFragment();
        View v = kokpit.getView();
        // last visited first; the month's and the year's returns as the server computed them from the last day
        assertEquals(Arrays.asList("Emerytura (PLN)", "IKE (PLN)", "Wszystkie (PLN)", "Nowy (PLN)"), firsts(kokpit));
        Stats st = s.stats(ike());
        assertEquals(Arrays.asList("IKE (PLN)", "Wartość", "Zysk", "Stopa zw.", "21379.62", "1379.62", "11.35 %", "1D", "1M", "MdD",
                "1R", "RdD", "0.89 %", Double.valueOf(f2(st.period("M"))) + " %", Double.valueOf(f2(st.period("MdD"))) + " %", "11.35 %",
                Double.valueOf(f2(st.period("RdD"))) + " %"), rows(kokpit).get(1));
        // Three portfolios rose, one stayed at zero (the empty one) and none fell; the sums cover
        // the portfolios on the dashboard.
        assertEquals(Arrays.asList("3", "1", "0", "26436.02", "1436.02", "5.74 %", "0.46 %"), Arrays.asList(text(v, R.id.portfelWzrost),
                text(v, R.id.portfelNaZero), text(v, R.id.portfelSpadek), text(v, R.id.wartoscSum), text(v, R.id.zyskSum),
                text(v, R.id.zmianaSum), text(v, R.id.zmiana1DSum)));

        shadowOf(activity).clickMenuItem(R.id.action_sort_zysk);
        assertEquals(Arrays.asList("Wszystkie (PLN)", "IKE (PLN)", "Emerytura (PLN)", "Nowy (PLN)"), firsts(kokpit));
        search(activity, "ry");
        assertEquals(Arrays.asList("Emerytura (PLN)"), firsts(kokpit));
        // The menu keeps the search text when it is rebuilt for the next screen, so it is emptied first.
        search(activity, "");

        clickRow(kokpit, "Emerytura (PLN)");
        assertTrue(activity.getLastFragment() instanceof PortfelPager);
        // Opening a dashboard row switches the activity to that portfolio's id.
        assertEquals("2", activity.portfelId);
        assertTrue(firsts(tabs(activity).sklad).contains("Fundusz Pieniężny Plus Rejestr funduszy"));
    }

    @Test
    public void theDashboardSortsByValue() {
        server.state.portfolios.create(server.state.users.get("jan"), "Nowy");
        Start activity = startLoggedIn("jan", true);
        activity.showKokpit();
        settle();
        shadowOf(activity).clickMenuItem(R.id.action_sort_wartosc);
        assertEquals(Arrays.asList("Wszystkie (PLN)", "IKE (PLN)", "Emerytura (PLN)", "Nowy (PLN)"), firsts(activity.getLastFragment()));
    }

    @Test
    public void theValueTabsDefaultPeriodShowsTheSeriesUpToTheLastPriceDay() {
        View wartosc = tabs(openIke()).wartoscWCzasie.getView();
        assertEquals(String.format("%,.2f", 21379.62f), text(wartosc, R.id.WartoscAll_Text));
        LineChart chart = wartosc.findViewById(R.id.chartWartoscWCzasie);
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        float last = set.getEntryForIndex(set.getEntryCount() - 1).getX();
        // The x value of the last point, passed through the axis formatter, must give the date of
        // PKN's last price.
        assertEquals(server.state.instruments.get("PKN").last().date(), chart.getXAxis().getValueFormatter().getAxisLabel(last, chart.getXAxis()));
    }
}
