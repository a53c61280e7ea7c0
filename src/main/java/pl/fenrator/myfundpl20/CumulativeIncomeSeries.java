/*
 * Builds a running total of per-period values keyed by sortable period strings, and looks up the
 * total reached at any period.
 */
package pl.fenrator.myfundpl20;

import java.util.Map;
import java.util.TreeMap;

final class CumulativeIncomeSeries {

    static TreeMap<String, Double> cumulative(Map<String, Double> values) {
        TreeMap<String, Double> cumulative = new TreeMap<>();
        double running = 0d;
        // Copying into a TreeMap visits keys in ascending order, so {"2024-02":5, "2024-01":3}
        // gives 2024-01→3 and 2024-02→8. Null, NaN and infinite values add nothing and get no key.
        for (Map.Entry<String, Double> entry : new TreeMap<>(values).entrySet()) {
            Double value = entry.getValue();
            if (value == null || value.isNaN() || value.isInfinite()) {
                continue;
            }
            running += value;
            cumulative.put(entry.getKey(), running);
        }
        return cumulative;
    }

    static double valueAt(TreeMap<String, Double> series, String periodKey) {
        // A key before the first entry has no floor and reads as 0.
        Map.Entry<String, Double> floor = series.floorEntry(periodKey);
        return floor == null ? 0d : floor.getValue();
    }
}
