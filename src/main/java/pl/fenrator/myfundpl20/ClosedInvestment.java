package pl.fenrator.myfundpl20;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One closed investment of a portfolio, or the summary of them all. A missing number is null.
 */
public class ClosedInvestment {
    public final String name, lastSaleDate;
    public final Double proceeds, costs, averageBuyPrice, averageSalePrice, profit, returnPercent;

    public ClosedInvestment(String name, String lastSaleDate, Double proceeds, Double costs, Double averageBuyPrice,
                            Double averageSalePrice, Double profit, Double returnPercent) {
        this.name = name;
        this.lastSaleDate = lastSaleDate;
        this.proceeds = proceeds;
        this.costs = costs;
        this.averageBuyPrice = averageBuyPrice;
        this.averageSalePrice = averageSalePrice;
        this.profit = profit;
        this.returnPercent = returnPercent;
    }

    /**
     * The items whose name contains filter (any case), sorted by nazwa, costs, proceeds, return or
     * else profit, "asc" or "desc". Missing numbers count as the lowest.
     */
    public static List<ClosedInvestment> select(List<ClosedInvestment> all, String filter, String sortType, String sortOrder) {
        List<ClosedInvestment> result = new ArrayList<>();
        for (ClosedInvestment item : all)
            if (item.name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) result.add(item);
        Comparator<ClosedInvestment> order = sortType.equals("nazwa")
                ? Comparator.comparing(item -> item.name, String.CASE_INSENSITIVE_ORDER)
                : Comparator.comparing(item -> sortType.equals("costs") ? item.costs : sortType.equals("proceeds") ? item.proceeds
                        : sortType.equals("return") ? item.returnPercent : item.profit, Comparator.nullsFirst(Comparator.naturalOrder()));
        result.sort(sortOrder.equals("desc") ? order.reversed() : order);
        return result;
    }
}
