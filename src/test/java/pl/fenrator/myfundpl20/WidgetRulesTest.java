/*
 * Unit checks of two helpers, with no server or Android start: how WidgetPortfolioMetric finds a
 * metric from a server field key and which value strings count as available, and how
 * DashboardMoneySort turns an amount into złoty and orders values.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the portfolio-value and dashboard widgets rest on. */
public class WidgetRulesTest {

    @Test
    public void metricsAreFoundByTheirFieldAndRejectTheValuesTheServerUsesForNone() {
        assertEquals(WidgetPortfolioMetric.YEAR_TO_DATE, WidgetPortfolioMetric.fromKey("zmianaRdD"));
        // An unknown key falls back to VALUE.
        assertEquals(WidgetPortfolioMetric.VALUE, WidgetPortfolioMetric.fromKey("zmianaX"));
        assertTrue(WidgetPortfolioMetric.VALUE.isAvailable("1 234,56"));
        assertTrue(WidgetPortfolioMetric.VALUE.isAvailable("999999"));
        assertTrue(WidgetPortfolioMetric.DAILY_CHANGE.isAvailable("-100"));
        // "999999" is available for VALUE but not for DAILY_CHANGE, so the rejected values depend
        // on the metric.
        assertFalse(WidgetPortfolioMetric.DAILY_CHANGE.isAvailable("999999"));
        assertFalse(WidgetPortfolioMetric.TOTAL_RETURN.isAvailable("-100.0"));
        assertFalse(WidgetPortfolioMetric.DAILY_PROFIT.isAvailable(""));
        assertFalse(WidgetPortfolioMetric.DAILY_PROFIT.isAvailable("NaN"));
    }

    @Test
    public void moneyIsSortedInZlotyWithUnknownAmountsLastEitherWay() {
        // A non-PLN amount takes the given złoty value; a currency of " pln " still counts as PLN
        // despite spaces and case; zero with no złoty value gives 0; an unparseable value gives
        // NaN.
        assertEquals(42.5, DashboardMoneySort.valueInPln("EUR", "10", "42.5"), 0);
        assertEquals(10, DashboardMoneySort.valueInPln(" pln ", "10", ""), 0);
        assertEquals(0, DashboardMoneySort.valueInPln("EUR", "0", null), 0);
        assertTrue(Double.isNaN(DashboardMoneySort.valueInPln("EUR", "10", "x")));
        // Descending flips the sign for numbers, but NaN sorts after any number in both
        // directions, and two NaN compare as equal.
        assertEquals(-1, DashboardMoneySort.compare(1, 2, false));
        assertEquals(1, DashboardMoneySort.compare(1, 2, true));
        assertEquals(1, DashboardMoneySort.compare(Double.NaN, 2, false));
        assertEquals(1, DashboardMoneySort.compare(Double.NaN, 2, true));
        assertEquals(-1, DashboardMoneySort.compare(2, Double.NaN, true));
        assertEquals(0, DashboardMoneySort.compare(Double.NaN, Double.NaN, true));
    }
}
