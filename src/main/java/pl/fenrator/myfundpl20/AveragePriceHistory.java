/*
 * Stores three price series as dated events and answers, for chart labels, the value in force on
 * each day by carrying the latest earlier event forward. segments turns a list of labels into
 * unbroken runs of (label index, value) points.
 */
package pl.fenrator.myfundpl20;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Historia cen w trzech seriach, indeksowana dniem (pierwsze 10 znaków daty). */
final class AveragePriceHistory {
    /**
     * Keys sort as strings, so they follow date order only for zero-padded, year-first dates. A
     * second put on the same day replaces the first.
     */
    private final TreeMap<String, Double[]> events = new TreeMap<>();

    void put(String date, Double purchase, Double average, Double afterReturn) {
        if (date == null || date.length() < 10) return;
        events.put(date.substring(0, 10), new Double[]{
                valid(purchase), valid(average), valid(afterReturn)});
    }

    Double valueAt(String date, int series) {
        if (date == null || date.length() < 10 || series < 0 || series > 2) return null;
        // Takes the latest event on or before the day, e.g. with events on 01-05 and 01-10, a
        // query for 01-07 gets the 01-05 values. Before the first event the result is null.
        Map.Entry<String, Double[]> event = events.floorEntry(date.substring(0, 10));
        return event == null ? null : event.getValue()[series];
    }

    private Double valid(Double value) {
        // NaN and infinities are stored as gaps.
        return value == null || value.isNaN() || value.isInfinite() ? null : value;
    }

    List<List<float[]>> segments(List<String> labels, int series) {
        List<List<float[]>> result = new ArrayList<>();
        String previousDate = null;
        List<float[]> current = null;
        for (int index = 0; index < labels.size(); index++) {
            String label = labels.get(index);
            boolean continuous = previousDate != null && label != null && label.length() >= 10;
            if (continuous) {
                String day = label.substring(0, 10);
                if (day.compareTo(previousDate) > 0) {
                    // Brak wartości w zdarzeniu między etykietami przerywa segment.
                    boolean missing = false;
                    // The range excludes the previous label's day and includes this one. A day
                    // that is not after the previous label skips the check.
                    for (Double[] value : events.subMap(previousDate, false, day, true).values()) {
                        if (value[series] == null) {
                            missing = true;
                            break;
                        }
                    }
                    if (missing) current = null;
                }
            }
            if (label != null && label.length() >= 10) previousDate = label.substring(0, 10);
            else previousDate = null;

            Double value = valueAt(label, series);
            if (value == null) {
                current = null;
                continue;
            }
            if (current == null) {
                current = new ArrayList<>();
                result.add(current);
            }
            // x is the label's position in the list, not its date.
            current.add(new float[]{index, value.floatValue()});
        }
        return result;
    }
}
