/*
 * Checks PortfolioState's bookkeeping against one instrument whose closes are fixed over four
 * days. Each test creates portfolios for one user and funds them through portfolio(). It then
 * records trades with record(), reads holdings, cash, profit and returns from stats(), and uses
 * check() for the validity of the trade history. JUnit builds a new instance for each test, so s
 * and its portfolios start fresh every time.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.PortfolioState;
import server.PortfolioState.Account;
import server.PortfolioState.Holding;
import server.PortfolioState.Portfolio;
import server.PortfolioState.Stats;
import server.State;
import server.User;

/** The replacement server's holding and return computations (PortfolioState.stats). */
public class PortfolioStateTest {
    /**
     * Tolerance for every floating comparison, since sums such as 2110 - 50 * 10.55 are not exact
     * in binary.
     */
    private static final double E = 1e-6;
    private final User user = new User("u", "", "");
    /** X closes 10, 11, 12.1 and 11 on four days across a month's end. */
    private final PortfolioState s = new State(Map.of(
            "instruments", List.<String[]>of(new String[]{"X", "Iks", "Polska", "Akcje GPW", "PLN"}),
            "prices", Arrays.asList(price("2025-01-30", 10), price("2025-01-31", 11), price("2025-02-03", 12.1),
                    price("2025-02-04", 11)))).portfolios;

    /**
     * Builds a price row for X with the close as the sixth field and every other numeric field
     * zero; only the close matters to the values asserted here.
     */
    private static String[] price(String day, double close) {
        return new String[]{"X", day, "0", "0", "0", String.valueOf(close), "0"};
    }

    /**
     * Creates a named portfolio and deposits 10000 into its cash account on the first price day,
     * so every portfolio starts from the same cash before its trades.
     */
    private Portfolio portfolio(String name) {
        Portfolio p = s.create(user, name);
        // The deposit's amount goes in the price slot with quantity 0, as the cash checked later
        // (10000 minus purchases) shows.
        s.record(p, "2025-01-30", PortfolioState.DEPOSIT, "", 0, 10000, 0, 0, cash(p), null, "");
        return p;
    }

    /**
     * Relies on create() listing the cash account first and the account that holds instruments
     * second.
     */
    private static Account cash(Portfolio p) {
        return p.accounts.get(0);
    }

    private static Account inv(Portfolio p) {
        return p.accounts.get(1);
    }

    @Test
    public void holdingsAtAverageCostCashValueProfitAndChainedDailyReturns() {
        Portfolio p = portfolio("P");
        s.record(p, "2025-01-30", PortfolioState.BUY, "X", 100, 10, 5, 0, cash(p), inv(p), "");
        s.record(p, "2025-01-31", PortfolioState.BUY, "X", 100, 11, 5, 0, cash(p), inv(p), "");
        // Sale proceeds: 50 * 12.1 = 605, less 3 in fees and 2 in tax, leaves the 600 credited to
        // cash.
        s.record(p, "2025-02-03", PortfolioState.SELL, "X", 50, 12.1, 3, 2, cash(p), inv(p), "");
        // Dividend of 0.2 on 150 units is 30; less the 5.7 tax, 24.3 reaches cash.
        s.record(p, "2025-02-04", PortfolioState.DIVIDEND, "X", 150, 0.2, 0, 5.7, cash(p), inv(p), "");
        Stats st = s.stats(p);

        assertEquals(Arrays.asList("2025-01-30", "2025-01-31", "2025-02-03", "2025-02-04"), st.days);
        Holding h = st.holdings.values().iterator().next();
        assertEquals(150, h.qty, E);
        // the sale takes the average cost (1005 + 1105) / 200 of the units sold
        assertEquals(2110 - 50 * 10.55, h.cost, E);
        assertEquals(10000 - 1005 - 1105 + 600 + 24.3, st.cash.get(cash(p).id), E);
        assertEquals(150 * 11 + 8514.3, st.total(), E);
        // positions + received (sale net of costs, dividend net of tax) - paid for buys
        assertEquals(Arrays.asList(-5.0, 90.0, 305.0, 164.3), Arrays.asList(round(st.profit.get(0)), round(st.profit.get(1)),
                round(st.profit.get(2)), round(st.profit.get(3))));
        // The change from the previous day's profit to the last: 164.3 - 305 = -140.7.
        assertEquals(164.3 - 305, st.dailyProfit(), E);

        // a day's return: (positions - positions before - bought + received) / (positions before + bought)
        double[] day = {-5 / 1005.0, 95 / 2105.0, (1815 - 2200 + 600) / 2200.0, (1650 - 1815 + 24.3) / 1815.0};
        double chained = (1 + day[0]) * (1 + day[1]) * (1 + day[2]) * (1 + day[3]) - 1;
        assertEquals(chained * 100, st.totalReturn(), E);
        assertEquals(day[3] * 100, st.dailyReturn(), E);
        // period("W") matches the whole chain here because all four days fall inside its window.
        assertEquals(chained * 100, st.period("W"), E);
        // month to date: since the last day of January
        assertEquals(((1 + day[2]) * (1 + day[3]) - 1) * 100, st.period("MdD"), E);
    }

    @Test
    public void aGroupSumsItsMembersAndASaleBeyondThePositionIsAnError() {
        Portfolio p = portfolio("P"), q = portfolio("Q");
        s.record(p, "2025-01-30", PortfolioState.BUY, "X", 10, 10, 0, 0, cash(p), inv(p), "");
        s.record(q, "2025-01-31", PortfolioState.BUY, "X", 5, 11, 0, 0, cash(q), inv(q), "");
        // The group is built from member ids; its holdings keep each member's position apart, so
        // the same instrument gives two entries.
        Portfolio group = s.group(user, "G", Arrays.asList(p.id, q.id));
        Stats st = s.stats(group);
        assertEquals(2, st.holdings.size());
        // 15 units at the last close of 11, plus each member's remaining cash: 10000 - 100 and
        // 10000 - 55.
        assertEquals(15 * 11 + 9900 + 9945, st.total(), E);
        assertEquals(s.stats(p).totalProfit() + s.stats(q).totalProfit(), st.totalProfit(), E);

        // check() returns null while every sale is covered; record() still accepts an oversell,
        // and check() then reports it as text.
        assertNull(s.check(q));
        s.record(q, "2025-02-03", PortfolioState.SELL, "X", 5, 12.1, 0, 0, cash(q), inv(q), "");
        assertTrue(s.stats(q).holdings.isEmpty());
        s.record(q, "2025-02-04", PortfolioState.SELL, "X", 1, 11, 0, 0, cash(q), inv(q), "");
        assertEquals("Sprzedaż 1 X (2025-02-04) przekracza posiadane 0.", s.check(q));
    }

    /**
     * Rounds to cents so the per-day profits can be compared as exact lists.
     */
    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
