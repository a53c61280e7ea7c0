/*
 * Checks ComparatorPortfel: values are compared as numbers, cash rows go last in either direction,
 * and with account grouping the cash account ends the list. The helper sets the type and order
 * with all three trailing numbers at zero. The grouping test sets the middle one to 1.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ComparatorPortfelTest {

    private static Portfel row(String nazwa, String typ, String wartosc) {
        // The type is passed twice, in the seventh and eighth positions, and the value is ninth.
        // The account, thirteenth, is left empty.
        return new Portfel("", nazwa, "", "0", "0", "0", typ, typ, wartosc, "0", "0", "0", "", "", "0");
    }

    private static List<String> sorted(String sortType, String sortOrder, Portfel... rows) {
        ComparatorPortfel comparator = new ComparatorPortfel();
        comparator.setSortType(sortType, sortOrder, 0, 0, 0);
        List<Portfel> list = new ArrayList<>(Arrays.asList(rows));
        list.sort(comparator);
        List<String> names = new ArrayList<>();
        for (Portfel p : list) names.add(p.getNazwa());
        return names;
    }

    @Test
    public void valuesAreComparedAsNumbersWithCashLast() {
        Portfel a = row("A", "Akcje", "10"), b = row("B", "Akcje", "9.5"), cash = row("C", "Konta gotówkowe", "1");
        // "9.5" sorts before "10" although string order is the reverse. The "Konta gotówkowe" row
        // stays last in both orders, even though its value of 1 is the smallest.
        assertEquals(Arrays.asList("B", "A", "C"), sorted("wartosc", "asc", a, cash, b));
        assertEquals(Arrays.asList("A", "B", "C"), sorted("wartosc", "desc", b, cash, a));
    }

    @Test
    public void groupedByAccountTheCashAccountIsLastAndNamesDescendWithinAnAccount() {
        ComparatorPortfel comparator = new ComparatorPortfel();
        comparator.setSortType("nazwa", "desc", 0, 1, 0);
        List<Portfel> list = new ArrayList<>();
        for (String[] r : new String[][]{{"A", "mBank"}, {"C", "Konto gotówkowe"}, {"B", "mBank"}, {"D", "Alior"}}) {
            // The thirteenth argument is the investment account the rows are grouped by.
            list.add(new Portfel("", r[0], "", "0", "0", "0", "Akcje", "Akcje", "0", "0", "0", "0", r[1], "", "0"));
        }
        list.sort(comparator);
        List<String> names = new ArrayList<>();
        for (Portfel p : list) names.add(p.getNazwa());
        // Alior's D comes before mBank's B and A, and those two descend by name. The cash
        // account's C is last.
        assertEquals(Arrays.asList("D", "B", "A", "C"), names);
    }
}
