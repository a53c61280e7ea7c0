/*
 * Walks the rows in order and sums the holding wartosc values after each divider. Each sum is
 * written back into that divider's wartosc as plain decimal text, and each divider's waluta is set
 * to the summary currency.
 */
package pl.fenrator.myfundpl20;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Sums holding values into the header row of each portfolio group. */
final class PortfolioGroupTotals {
    static void update(List<? extends Map<String, String>> rows, String summaryCurrency) {
        Map<String, String> header = null;
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, String> row : rows) {
            if ("divider".equals(row.get("rowType"))) {
                if (header != null) header.put("wartosc", total.toPlainString());
                row.put("waluta", summaryCurrency);
                total = BigDecimal.ZERO;
                header = row;
            } else if (header != null) {
                Double value = UiNumberFormatter.parseApiNumber(row.get("wartosc"));
                // Values that are unparseable, NaN or infinite are skipped. Holdings before the
                // first divider are counted in no total.
                if (value != null && !value.isNaN() && !value.isInfinite()) {
                    total = total.add(BigDecimal.valueOf(value));
                }
            }
        }
        if (header != null) header.put("wartosc", total.toPlainString());
    }
}
