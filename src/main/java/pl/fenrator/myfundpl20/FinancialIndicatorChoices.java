/*
 * Supports the indicator picker. filter matches a query against each indicator's name and group
 * after lowercasing and removing diacritics, then flattens the matches into rows. Each group gets
 * a heading row followed by its indicators. hue spreads chart colours around the colour wheel by
 * order.
 */
package pl.fenrator.myfundpl20;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Logika selektora wskaźników: filtrowanie i lista z nagłówkami grup. */
final class FinancialIndicatorChoices {

    /** Wskaźnik: identyfikator, nazwa i grupa. */
    static final class Indicator {
        final int id;
        final String name;
        final String group;

        Indicator(int id, String name, String group) {
            this.id = id;
            this.name = name;
            this.group = group;
        }
    }

    /** Wiersz listy wyboru: nagłówek grupy albo wskaźnik. */
    static final class Row {
        final String label;
        final Indicator indicator;

        Row(String label, Indicator indicator) {
            this.label = label;
            this.indicator = indicator;
        }

        /**
         * Heading rows are the ones built without an indicator.
         */
        boolean isHeading() {
            return indicator == null;
        }
    }

    /**
     * The query must not be null, and an empty one matches every indicator. Groups keep the order
     * of their first match, and groups without matches get no heading.
     */
    static List<Row> filter(List<Indicator> all, String query) {
        String needle = searchable(query.trim());
        LinkedHashMap<String, List<Indicator>> groups = new LinkedHashMap<>();
        for (Indicator indicator : all) {
            // Name and group are searched together, so typing a group name lists that whole group.
            if (!searchable(indicator.name + " " + indicator.group).contains(needle)) continue;
            List<Indicator> bucket = groups.get(indicator.group);
            if (bucket == null) {
                bucket = new ArrayList<>();
                groups.put(indicator.group, bucket);
            }
            bucket.add(indicator);
        }
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, List<Indicator>> group : groups.entrySet()) {
            rows.add(new Row(group.getKey(), null));
            for (Indicator indicator : group.getValue()) {
                rows.add(new Row(indicator.name, indicator));
            }
        }
        return rows;
    }

    /** Mała litera i bez diakrytyków: wpisane „dlugo" dopasuje „Długo". */
    private static String searchable(String value) {
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // removed; "ł" has no such decomposition, so it is replaced directly.
        String decomposed = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "").replace('ł', 'l');
    }

    /** Rozkład odcieni złotym kątem. */
    static float hue(int order) {
        // Steps of the golden angle keep successive hues far apart; order 3 gives 412.52 % 360 =
        // 52.52.
        double value = order * 137.50776405003785 % 360;
        // Java's % keeps the sign of a negative order, so adding 360 maps -137.5 to 222.5.
        return (float) ((value + 360) % 360);
    }
}
