/*
 * Tests the arithmetic behind quote lists and the instrument page. One test builds a synthetic
 * instrument in the embedded server from ServerTest. It compares the indicators in the served
 * chart with the app's SMA and with hand-worked values. The other tests build Notowania rows
 * directly for ComparatorNotowania and parsing, and call UiNumberFormatter's static helpers with
 * Robolectric's application context.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.Instrument;

/** The rules under the quote lists and the instrument page: indicators, sorting, parsing, number formats. */
public class QuoteRulesTest extends ServerTest {

    /** The server's daily chart of an instrument of 40 rising days (close 10..49, range ±1) and a fall. */
    private JSONObject risingThenFalling() throws Exception {
        // Days 0 to 39 close at 10 + k, and day 40 drops to 20; each day's high and low lie one
        // above and one below its close, which the SAR checks depend on.
        Instrument test = new Instrument("TST", "Test", "Polska", "Test", "PLN");
        for (int k = 0; k <= 40; k++) {
            double close = k < 40 ? 10 + k : 20;
            test.prices.add(new Instrument.Price(LocalDate.of(2025, 1, 1).plusDays(k).toString(), close, close + 1, close - 1, close, 100));
        }
        // Put straight into the server's state, so the next HTTP request serves it; dataChart maps
        // each ISO date to that day's values.
        server.state.instruments.put("TST", test);
        try (InputStream in = new URL(server.url() + "/mobileAppGetWalor.php?ticker=TST").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("dataChart");
        }
    }

    /**
     * Reads one value for day k, with the date built the same way as when the series was created.
     */
    private static double day(JSONObject chart, int k, String key) throws Exception {
        return chart.getJSONObject(LocalDate.of(2025, 1, 1).plusDays(k).toString()).getDouble(key);
    }

    @Test
    public void indicatorArithmetic() throws Exception {
        JSONObject chart = risingThenFalling();
        // SMA: the mean of the last 30 closes, of those there are before; the app's SMA keeps the same
        SMA sma = new SMA(30);
        for (int k = 0; k <= 40; k++) {
            sma.add(k < 40 ? 10 + k : 20);
            assertEquals(sma.getAverage(), day(chart, k, "sma30"), 0.005);
        }
        // Day 39's window holds the closes 20 through 49, whose mean is 34.5.
        assertEquals(34.5, day(chart, 39, "sma30"), 0.005);
        // EMA from the first close with weight 2 / (n + 1); MACD = EMA12 - EMA26
        assertEquals(10 + 2.0 / 31, day(chart, 1, "ema30"), 0.005);
        assertEquals(2.0 / 13 - 2.0 / 27, day(chart, 1, "macd"), 0.0001);
        // RSI over 14 changes: only rises give 100; then 13 rises of 1 against a fall of 29
        assertEquals(100, day(chart, 39, "rsi"), 0.005);
        // Day 40's last 14 changes are 13 rises of 1 (days 27 to 39) and the drop from 49 to 20
        // (29), so RSI = 100 · 13 / (13 + 29).
        assertEquals(100.0 * 13 / 42, day(chart, 40, "rsi"), 0.005);
        // SAR stays under the lows while prices rise, and turns over to the highest high on the fall
        for (int k = 1; k < 40; k++) assertTrue(day(chart, k, "sar") < day(chart, k, "low"));
        // The highest high of the rise is 49 + 1 = 50, where the SAR lands on the turn.
        assertEquals(50, day(chart, 40, "sar"), 0.005);
    }

    /**
     * Builds a row in which only ticker, name, date, change and volume vary; the fixed 0.123456
     * argument is what getZmianaWartoscD formats.
     */
    private static Notowania quote(String ticker, String nazwa, String data, String zmiana, String vol) {
        return new Notowania(ticker, ticker, nazwa, data, zmiana, "0", "0", vol, "1", "1", "1", "1", "1", "0.123456", "0");
    }

    /**
     * Sorts a copy with ComparatorNotowania after setSortType and returns the names in the
     * resulting order.
     */
    private static List<String> sorted(String type, String order, Notowania... quotes) {
        ComparatorNotowania comparator = new ComparatorNotowania();
        comparator.setSortType(type, order);
        List<Notowania> list = new ArrayList<>(Arrays.asList(quotes));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        for (Notowania n : list) names.add(n.getNazwa());
        return names;
    }

    @Test
    public void comparatorNotowania() {
        Notowania a = quote("A", "beta", "2025-06-27 17:00", "9", "500"), b = quote("B", "Alfa", "2025-06-27 17:00", "10", "100"),
                c = quote("C", "gamma", "2025-06-13 17:00", "-1", "900");
        assertEquals(Arrays.asList("Alfa", "beta", "gamma"), sorted("nazwa", "asc", a, b, c));
        assertEquals(Arrays.asList("gamma", "beta", "Alfa"), sorted("nazwa", "desc", a, b, c));
        // change as a number, not as text
        assertEquals(Arrays.asList("Alfa", "beta", "gamma"), sorted("zmiana", "desc", a, b, c));
        // turnover: the latest quotes first in both directions, then by volume
        assertEquals(Arrays.asList("beta", "Alfa", "gamma"), sorted("obrot", "desc", a, b, c));
        // Ascending flips only the volume order, 100 before 500, and the older gamma stays last.
        assertEquals(Arrays.asList("Alfa", "beta", "gamma"), sorted("obrot", "asc", a, b, c));
        // date: the same time goes by name in both directions
        assertEquals(Arrays.asList("Alfa", "beta", "gamma"), sorted("data", "desc", a, b, c));
        // index priority: WIG, WIG20, WIG30, sWIG80, mWIG40, NCIndex, then the rest
        assertEquals(Arrays.asList("WIG", "WIG20", "WIG30", "SWIG80", "X"), sorted("priority", "desc",
                quote("X", "X", "", "0", "0"), quote("SWIG80", "SWIG80", "", "0", "0"), quote("WIG20", "WIG20", "", "0", "0"),
                quote("WIG", "WIG", "", "0", "0"), quote("WIG30", "WIG30", "", "0", "0")));
    }

    @Test
    public void quoteParsing() {
        Notowania q = quote("PKN", "ORLEN", "2025-06-27", "999999", "n/a");
        // An unparseable volume becomes "-1" and does not fail, unlike an unparseable change
        // below.
        assertEquals("-1", q.getVol());
        assertEquals("999999.0", q.getZmianaD());
        // The 0.123456 field comes out rounded to four places with a decimal comma.
        assertEquals("0,1235", q.getZmianaWartoscD());
        // A lower-case ticker still gets priority 0.
        assertEquals(0, quote("wig20", "WIG20", "", "0", "0").getPriority());
        try {
            quote("PKN", "ORLEN", "", "n/a", "0");
            throw new AssertionError("a change that is not a number stops the parse");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void uiNumberFormatter() {
        Context context = RuntimeEnvironment.getApplication();
        // Spaces as thousands separators with a decimal comma.
        assertEquals(1234.56, UiNumberFormatter.parseApiNumber("1 234,56"), 1e-9);
        assertEquals(1234.56, UiNumberFormatter.parseApiNumber("1,234.56"), 1e-9);
        // A lone comma counts as the decimal mark, so "1,234" is 1.234, not 1234.
        assertEquals(1.234, UiNumberFormatter.parseApiNumber("1,234"), 1e-9);
        // With two dots the separators are ambiguous, and the result is null.
        assertNull(UiNumberFormatter.parseApiNumber("1.234.567"));
        // percent shows 999999 as "---" and other values with two decimals and a comma.
        assertEquals("---", UiNumberFormatter.percent(context, "999999").toString());
        assertEquals("12,50%", UiNumberFormatter.percent(context, "12.5").toString());
        assertEquals("-100,00%", UiNumberFormatter.percent(context, "-100").toString());
        // portfolioPercent also shows -100 as "---", where percent prints it.
        assertEquals("---", UiNumberFormatter.portfolioPercent(context, "-100").toString());
        assertEquals("abc", UiNumberFormatter.price(context, "abc").toString());
        assertEquals("12,50", UiNumberFormatter.price(context, "12.5").toString());
        // price keeps at least two decimals and all five of 1.23456; text that is not a number
        // passes through unchanged.
        assertEquals("1,23456", UiNumberFormatter.price(context, "1.23456").toString());
        // The "Waluty" group gets four decimals.
        assertEquals("4,2000", UiNumberFormatter.instrumentPrice(context, "4.2", "Waluty").toString());
        assertEquals("5,00\u202Fzł", UiNumberFormatter.money(context, "5", "PLN").toString());
        // 2500000 is shown in thousands with a suffix; only the ending is checked.
        assertTrue(UiNumberFormatter.widgetAmount(context, "2500000").toString().endsWith("500,00\u202Ftys."));
        // With the flag false, -100 is red and 999999 is neutral; with the flag true, -100 is
        // neutral too.
        assertEquals(R.color.summary_text_primary, UiNumberFormatter.trendColorResource("999999", false));
        assertEquals(R.color.summary_text_primary, UiNumberFormatter.trendColorResource("-100", true));
        assertEquals(R.color.red, UiNumberFormatter.trendColorResource("-100", false));
        // Once the hide preference is committed, money masks the amount as "***".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(UiNumberFormatter.HIDE_NOMINAL_VALUES_KEY, true).commit();
        assertEquals("***", UiNumberFormatter.money(context, "5", "PLN").toString());
    }
}
