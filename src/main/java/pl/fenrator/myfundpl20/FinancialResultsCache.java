/*
 * Merges cached yearly financial results with freshly fetched ones: lastDate chooses the date to
 * fetch from, and merge keeps one row per year, newest first.
 */
package pl.fenrator.myfundpl20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/** Łączenie wyników finansowych z cache z nowo pobranymi; kluczem jest rok. */
final class FinancialResultsCache {
    private FinancialResultsCache() {}

    static String lastDate(List<WynikiFinansowe> cached, boolean force) {
        // With force or an empty cache the date is "1900-01-01"; cached years 2021 and 2023 give
        // "2023-01-01". Years are compared as strings, which orders four-digit years correctly.
        String newestYear = "1900";
        if (!force) {
            for (WynikiFinansowe entry : cached) {
                if (entry.getRok().compareTo(newestYear) > 0) newestYear = entry.getRok();
            }
        }
        return newestYear + "-01-01";
    }

    static List<WynikiFinansowe> merge(List<WynikiFinansowe> cached, List<WynikiFinansowe> fresh, boolean force) {
        // Reverse key order puts the newest year first, and fresh rows are put after cached ones,
        // so a fresh row replaces the cached row for the same year.
        TreeMap<String, WynikiFinansowe> rows = new TreeMap<>(Collections.reverseOrder());
        if (!force) for (WynikiFinansowe entry : cached) rows.put(entry.getRok(), entry);
        for (WynikiFinansowe entry : fresh) rows.put(entry.getRok(), entry);
        return new ArrayList<>(rows.values());
    }
}
