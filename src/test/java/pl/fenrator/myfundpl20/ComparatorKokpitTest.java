/*
 * Checks how ComparatorKokpit orders portfolio summary rows for each sort type and direction. Each
 * call to sorted builds a fresh comparator, sorts the same three rows from the same start order,
 * and returns the names. The rows are picked so that plain string comparison would give different
 * orders from the numeric, case-blind and date-based ones expected.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ComparatorKokpitTest {

    private static Kokpit row(String nazwa, String id, String wizyta, String zysk, String zmiana1D, String stopa) {
        // Argument positions: visit time first, name second, id fourth, value fifth, profit sixth,
        // return rate seventh, one-day change eighth.
        return new Kokpit(wizyta, nazwa, "PLN", id, "0", zysk, stopa, zmiana1D, "0", "0", "0", "0", "0");
    }

    /**
     * alfa has an empty visit time, so it shows where never-visited rows end up.
     */
    private static final Kokpit B = row("Beta", "10", "2025-06-02 10:00:00", "-5", "0.5", "12"),
            A = row("alfa", "9", "", "20", "-1.5", "3"), G = row("gamma", "11", "2025-06-01 09:00:00", "3", "0", "-2");

    private static List<String> sorted(String type, String order) {
        ComparatorKokpit comparator = new ComparatorKokpit();
        comparator.setSortType(type, order);
        List<Kokpit> list = new ArrayList<>(Arrays.asList(B, A, G));
        list.sort(comparator);
        List<String> names = new ArrayList<>();
        for (Kokpit k : list) names.add(k.nazwaPortfela());
        return names;
    }

    @Test
    public void namesIgnoreCaseIdsVisitsAndFiguresSortAsTheirValues() {
        // Plain String order would put "Beta" before "alfa", because uppercase letters sort first.
        // This order shows the case is ignored.
        assertEquals(Arrays.asList("alfa", "Beta", "gamma"), sorted("nazwa", "asc"));
        assertEquals(Arrays.asList("gamma", "Beta", "alfa"), sorted("nazwa", "desc"));
        // "data" is the order of creation: the numeric id
        assertEquals(Arrays.asList("alfa", "Beta", "gamma"), sorted("data", "asc"));
        // last visited first; never visited last
        assertEquals(Arrays.asList("Beta", "gamma", "alfa"), sorted("wizyta", "desc"));
        // Profit descending: 20, 3, -5.
        assertEquals(Arrays.asList("alfa", "gamma", "Beta"), sorted("zysk", "desc"));
        // One-day change descending: 0.5, 0, -1.5.
        assertEquals(Arrays.asList("Beta", "gamma", "alfa"), sorted("zmianaD", "desc"));
        // Return rate ascending: -2, 3, 12.
        assertEquals(Arrays.asList("gamma", "alfa", "Beta"), sorted("stopaZwrotu", "asc"));
    }

    @Test
    public void valueSortsAsANumberInBothOrders() {
        ComparatorKokpit comparator = new ComparatorKokpit();
        Kokpit small = new Kokpit("", "Mały", "PLN", "1", "900", "0", "0", "0", "0", "0", "0", "0", "0"),
                big = new Kokpit("", "Duży", "PLN", "2", "10000", "0", "0", "0", "0", "0", "0", "0", "0");
        comparator.setSortType("wartosc", "asc");
        // As strings "900" would sort after "10000", since '9' > '1'. The sign of -1 shows the
        // values are compared as numbers, and desc flips the sign.
        assertEquals(-1, Integer.signum(comparator.compare(small, big)));
        comparator.setSortType("wartosc", "desc");
        assertEquals(1, Integer.signum(comparator.compare(small, big)));
    }
}
