/*
 * Orders WynikiFinansowe items by their getRok() text, compared without regard to letter case. The
 * order is ascending when sortOrder is exactly "asc" and descending for anything else set through
 * setSortType.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorWyniki implements Comparator<WynikiFinansowe> {

    private String sortOrder = "asc";
    private String sortType = "data";

    public void setSortType(String sortType, String sortOrder) {
        this.sortType = sortType;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(WynikiFinansowe first, WynikiFinansowe second) {
        String val1;
        String val2;

        // Descending order is made by swapping first and second, not by negating the result. A
        // null sortOrder would throw here.
        if (sortOrder.equals("asc")) {
            val1 = first.getRok();
            val2 = second.getRok();
        } else {
            val1 = second.getRok();
            val2 = first.getRok();
        }
        // Both values are lowercased and then compared as text, so "10" sorts before "9" because
        // it is a string comparison.
        return val1.toLowerCase().compareTo(val2.toLowerCase());
    }

}
