/*
 * Orders WartoscWCzasie items by their getData() text, compared without regard to letter case.
 * setSortType stores a type and an order. compare sorts ascending when the order is exactly "asc"
 * and descending for any other value.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorWartoscWCzasie implements Comparator<WartoscWCzasie> {

    private String sortOrder = "asc";
    private String sortType = "data";

    public void setSortType(String sortType, String sortOrder) {
        this.sortType = sortType;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(WartoscWCzasie o1, WartoscWCzasie o2) {
        String val1;
        String val2;

        // sortOrder must not be null, because equals is called on it; the default "asc" holds
        // until setSortType replaces it.
        if (sortOrder.equals("asc")) {
            val1 = o1.getData();
            val2 = o2.getData();
        } else {
            val1 = o2.getData();
            val2 = o1.getData();
        }
        // Swapping the operands above flips the sign. For "aaa" against "BBB", the lowercased
        // "aaa" sorts before "bbb", so ascending puts "aaa" first and any other order puts "BBB"
        // first.
        return val1.toLowerCase().compareTo(val2.toLowerCase());
    }

}
