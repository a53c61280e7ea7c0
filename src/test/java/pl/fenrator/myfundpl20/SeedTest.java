/*
 * Checks State.moveDates. It shifts every date in the seed rows by whole weeks, which keeps
 * weekdays, as far as it can without putting the last price day after today. It returns the shift
 * in days.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.State;

/** The replacement server's seed dates, moved up to the last week at load (State.moveDates). */
public class SeedTest {

    @Test
    public void everyDateMovesByTheMostWholeWeeksThatLeaveTheLastPriceDayNotAfterToday() {
        LocalDate today = LocalDate.now();
        String[] first = {"X", today.minusDays(130).toString(), "10"}, last = {"X", today.minusDays(100).toString(), "11"},
                post = {"17", "jan", today.minusDays(120) + " 12:00:00", "<p>" + today + "</p>"};
        long days = State.moveDates(Map.of("prices", Arrays.asList(first, last), "forum_posts", List.<String[]>of(post)));
        // The rows lie 130 and 100 days back: 14 weeks (98 days) bring the last one to two days
        // ago, and 15 weeks would put it five days ahead.
        assertEquals(14 * 7, days);
        assertArrayEquals(new String[]{"X", today.minusDays(2).toString(), "11"}, last);
        assertArrayEquals(new String[]{"X", today.minusDays(32).toString(), "10"}, first);
        // Forum posts move by the same 98 days, but only in their date field, not the date inside
        // the body text.
        assertArrayEquals(new String[]{"17", "jan", today.minusDays(22) + " 12:00:00", "<p>" + today + "</p>"}, post);
        // a seed that ends on a day of today's weekday ends today
        String[] ends = {"X", today.minusDays(98).toString(), "1"};
        // 98 days back is exactly 14 weeks, so the shift lands on today.
        State.moveDates(Map.of("prices", List.<String[]>of(ends)));
        assertEquals(today.toString(), ends[1]);
    }
}
