/*
 * Turns amount strings into PLN values for sorting dashboard rows, and orders them with unknown
 * values placed last.
 */
package pl.fenrator.myfundpl20;

final class DashboardMoneySort {

    static double valueInPln(String currency, String amount, String valueInPln) {
        double converted = parse(valueInPln);
        if (!Double.isNaN(converted)) {
            return converted;
        }
        double absolute = parse(amount);
        String normalizedCurrency = currency == null ? "" : currency.trim();
        // Without a usable converted value, the raw amount is used only for PLN or for zero. For
        // example, ("USD", "10") gives NaN, while ("PLN", "10") gives 10.
        return "PLN".equalsIgnoreCase(normalizedCurrency) || absolute == 0d
                ? absolute : Double.NaN;
    }

    static int compare(double left, double right, boolean descending) {
        // NaN sorts after every number in both directions, because only the numeric result is
        // negated.
        if (Double.isNaN(left)) {
            return Double.isNaN(right) ? 0 : 1;
        }
        if (Double.isNaN(right)) {
            return -1;
        }
        int result = Double.compare(left, right);
        return descending ? -result : result;
    }

    private static double parse(String value) {
        try {
            double parsed = Double.parseDouble(value == null ? "" : value.trim());
            return Double.isInfinite(parsed) || Double.isNaN(parsed) ? Double.NaN : parsed;
        } catch (NumberFormatException exception) {
            return Double.NaN;
        }
    }
}
