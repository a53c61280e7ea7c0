/*
 * Holds pure helpers for chart settings: a locale-independent account key and the comma-separated
 * list of indicator ids, restored onto a fixed set of defaults.
 */
package pl.fenrator.myfundpl20;

import java.util.Locale;

/** Funkcje czyste do zapisu i odczytu ustawień wykresu. */
final class FinancialChartSettings {
    static final String DEFAULT_INDICATORS = "1100,1102,1103,1104,1003,48,2,1";

    /** Normalizuje klucz konta niezależnie od locale urządzenia. */
    static String accountKey(String account) {
        if (account == null) return "";
        // Locale.ROOT keeps the key the same on every device, avoiding locale case rules such as
        // the Turkish dotless i.
        return account.trim().toLowerCase(Locale.ROOT);
    }

    /** Odtwarza zapisane identyfikatory; brakujące lub błędne pozycje zastępuje domyślnymi. */
    static int[] restoreIndicators(String serialised) {
        String[] defaults = DEFAULT_INDICATORS.split(",");
        // The limit -1 keeps empty fields, so positions stay aligned: "5,,7" splits into three
        // entries.
        String[] stored = serialised == null ? new String[0] : serialised.split(",", -1);
        // The result always has the default length, eight, and extra stored entries are ignored;
        // "5,x,-3" gives 5, 1102, 1103, 1104, 1003, 48, 2, 1 because "x" fails to parse and -3 is
        // negative.
        int[] result = new int[defaults.length];
        for (int index = 0; index < result.length; index++) {
            result[index] = Integer.parseInt(defaults[index]);
            if (index < stored.length) {
                try {
                    int value = Integer.parseInt(stored[index].trim());
                    if (value >= 0) result[index] = value;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Inverse of restoreIndicators, joining ids with commas; an empty array gives "".
     */
    static String serialiseIndicators(int[] values) {
        StringBuilder builder = new StringBuilder();
        for (int value : values) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }
}
