/*
 * Turns numeric strings from the API into locale-formatted text for the UI. parseApiNumber
 * normalises comma, dot and space variants into a double. format then applies the context locale's
 * grouping and a fraction-digit range, and the public helpers choose that range and any suffix.
 * Money and percent helpers append a currency label or percent sign and shrink it with a
 * RelativeSizeSpan. Null input shows as "---" and unparseable text is returned unchanged, while
 * money and widgetAmount return "***" when the hide_nominal_values default preference is set.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class UiNumberFormatter {
    public static final String HIDE_NOMINAL_VALUES_KEY = "hide_nominal_values";
    /**
     * Sits between a number and its suffix; parseApiNumber and decimalPlaces strip it again, so
     * formatted output can be parsed back.
     */
    private static final String NARROW_NBSP = "\u202F";
    /**
     * Suffixes (currency label, percent sign) are drawn at 60% of the number's text size.
     */
    private static final float SUFFIX_SCALE = 0.60f;

    private UiNumberFormatter() {
    }

    public static CharSequence money(Context context, String rawValue, String currency) {
        if (areNominalValuesHidden(context)) {
            return "***";
        }
        return moneyVisible(context, rawValue, currency);
    }

    public static CharSequence moneyVisible(Context context, String rawValue, String currency) {
        return moneyVisible(context, rawValue, currency, 2);
    }

    public static CharSequence instrumentMoneyVisible(
            Context context,
            String rawValue,
            String currency,
            String instrumentType
    ) {
        // Currency instruments get four fraction digits, e.g. 4.1234 instead of 4.12.
        return moneyVisible(context, rawValue, currency, isCurrencyInstrument(instrumentType) ? 4 : 2);
    }

    public static CharSequence instrumentMoneyVisible(
            Context context,
            String rawValue,
            String currency,
            String instrumentType,
            String instrumentName,
            String accountDescription
    ) {
        // Four digits also apply to cash or savings accounts whose name or description names a
        // currency other than the account currency.
        boolean preciseCash = isCurrencyInstrument(instrumentType)
                || isForeignFiatCashAccount(instrumentType, instrumentName, accountDescription, currency);
        return moneyVisible(context, rawValue, currency, preciseCash ? 4 : 2);
    }

    private static CharSequence moneyVisible(Context context, String rawValue, String currency, int fractionDigits) {
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            // Null becomes "---"; unparseable text is returned as is, unformatted and without a
            // currency suffix.
            return rawValue == null ? "---" : rawValue;
        }
        // Min and max digits are equal, so 5 with two digits renders as 5.00, with the separator
        // taken from the locale.
        SpannableStringBuilder builder = new SpannableStringBuilder(format(context, value, fractionDigits, fractionDigits));
        String label = currencyLabel(context, currency);
        // A null or blank currency gives an empty label, leaving the bare number with no span.
        if (!label.isEmpty()) {
            int start = builder.length();
            builder.append(NARROW_NBSP).append(label);
            builder.setSpan(
                    new RelativeSizeSpan(SUFFIX_SCALE),
                    start,
                    builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return builder;
    }

    public static CharSequence percent(Context context, String rawValue) {
        // The 999999 value is checked before parsing, so it shows as "---" rather than as a
        // formatted percentage.
        if (isUnavailable(rawValue)) {
            return "---";
        }
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            return rawValue == null ? "---" : rawValue;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(format(context, value, 2, 2));
        int start = builder.length();
        builder.append('%');
        builder.setSpan(
                new RelativeSizeSpan(SUFFIX_SCALE),
                start,
                builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return builder;
    }

    public static CharSequence portfolioPercent(Context context, String rawValue) {
        Double value = parseApiNumber(rawValue);
        // Only exactly -100 maps to "---" here; every other value goes through percent.
        if (value != null && value == -100.0) {
            return "---";
        }
        return percent(context, rawValue);
    }

    public static CharSequence integer(Context context, Number value) {
        NumberFormat format = NumberFormat.getIntegerInstance(locale(context));
        format.setGroupingUsed(true);
        return format.format(value);
    }

    public static CharSequence number(Context context, String rawValue) {
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            return rawValue == null ? "---" : rawValue;
        }
        // Allows 0 to 8 fraction digits, so trailing zeros drop: 2.50 shows as 2.5 and 3 as 3.
        return format(context, value, 0, 8);
    }

    public static CharSequence widgetAmount(Context context, String rawValue) {
        if (areNominalValuesHidden(context)) {
            return "***";
        }
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            return rawValue == null ? "---" : rawValue;
        }
        double absolute = Math.abs(value);
        if (absolute > 1_000_000) {
            // Above one million the value is divided by 1000 and given the "tys." suffix:
            // 2,500,000 becomes 2,500.00 tys. Exactly 1,000,000 is not above the limit and falls
            // to the whole-number branch.
            return format(context, value / 1_000, 2, 2) + NARROW_NBSP + "tys.";
        }
        if (absolute > 100_000) {
            // Above 100,000 up to one million no fraction digits are shown, so 250,000.75 rounds
            // to 250,001.
            return format(context, value, 0, 0);
        }
        return format(context, value, 2, 2);
    }

    public static CharSequence price(Context context, String rawValue) {
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            return rawValue == null ? "---" : rawValue;
        }
        // Keeps the precision written in the raw text, clamped to 2..8: "12.34567" shows five
        // digits, "10" shows two and "0.123456789" is cut to eight.
        int fractionDigits = Math.max(2, Math.min(8, decimalPlaces(rawValue)));
        return format(context, value, fractionDigits, fractionDigits);
    }

    public static CharSequence assetPrice(Context context, String rawValue) {
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            return rawValue == null ? "---" : rawValue;
        }
        // The digit count comes from AssetQuotePrecision.fractionDigits applied to the parsed
        // value, not from the raw text.
        int fractionDigits = AssetQuotePrecision.fractionDigits(value);
        return format(context, value, fractionDigits, fractionDigits);
    }

    public static CharSequence assetPercent(Context context, String rawValue) {
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            return rawValue == null ? "---" : rawValue;
        }
        // assetPrice parses rawValue again; the null check above already returned for unparseable
        // input, so the builder always starts with a formatted number.
        SpannableStringBuilder builder = new SpannableStringBuilder(assetPrice(context, rawValue));
        int start = builder.length();
        builder.append('%');
        builder.setSpan(
                new RelativeSizeSpan(SUFFIX_SCALE),
                start,
                builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return builder;
    }

    public static CharSequence instrumentPrice(Context context, String rawValue, String instrumentType) {
        if (!isCurrencyInstrument(instrumentType)) {
            return price(context, rawValue);
        }
        Double value = parseApiNumber(rawValue);
        if (value == null) {
            return rawValue == null ? "---" : rawValue;
        }
        return format(context, value, 4, 4);
    }

    public static boolean isCurrencyInstrument(String instrumentType) {
        if (instrumentType == null) {
            return false;
        }
        // Matching ignores case and surrounding spaces; "fiat" must be the whole type, while the
        // other patterns match as a prefix or substring.
        String type = instrumentType.trim().toLowerCase(Locale.ROOT);
        return type.startsWith("walut")
                || type.contains("konto walut")
                || type.contains("konta walut")
                || type.contains("walutowe fiat")
                || type.equals("fiat");
    }

    private static boolean isForeignFiatCashAccount(
            String instrumentType,
            String instrumentName,
            String accountDescription,
            String accountCurrency
    ) {
        if (instrumentType == null) {
            return false;
        }
        String type = instrumentType.trim().toLowerCase(Locale.ROOT);
        // Only cash or savings account types qualify; for any other type the name is never
        // searched for a currency.
        boolean fiatCashAccount = type.contains("konta got")
                || type.contains("konto got")
                || type.contains("konta oszcz")
                || type.contains("konto oszcz");
        if (!fiatCashAccount) {
            return false;
        }
        String instrumentCurrency = findCurrencyCode(instrumentName, accountDescription);
        if (instrumentCurrency.isEmpty()) {
            return false;
        }
        // A missing or blank account currency counts as foreign, as does any differing code; a
        // "USD" name on a USD account gives false.
        return accountCurrency == null
                || accountCurrency.trim().isEmpty()
                || !instrumentCurrency.equalsIgnoreCase(accountCurrency.trim());
    }

    /**
     * Searches the values in order and returns the first three-letter token Currency.getInstance
     * accepts, or "" when none is found.
     */
    private static String findCurrencyCode(String... values) {
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            // Splitting on runs of non A-Z characters isolates words: "Konto USD (2)" gives KONTO
            // and USD. Accented letters act as separators too.
            String[] parts = value.toUpperCase(Locale.ROOT).split("[^A-Z]+");
            for (String part : parts) {
                if (part.length() != 3) {
                    continue;
                }
                try {
                    Currency.getInstance(part);
                    return part;
                } catch (IllegalArgumentException ignored) {
                    // Non-currency three-letter words such as "ETF" are intentionally ignored.
                }
            }
        }
        return "";
    }

    /**
     * Returns null for null, blank or unparseable text, so callers can fall back to showing the
     * raw string.
     */
    public static Double parseApiNumber(String rawValue) {
        if (rawValue == null) {
            return null;
        }
        String value = rawValue.trim()
                .replace("\u00A0", "")
                .replace(NARROW_NBSP, "")
                .replace(" ", "");
        if (value.isEmpty()) {
            return null;
        }

        int lastComma = value.lastIndexOf(',');
        int lastDot = value.lastIndexOf('.');
        // When both separators appear, the later one is the decimal point. "1.234,56" drops the
        // dots and turns the comma into a point, and "1,234.56" drops the commas; both give
        // 1234.56.
        if (lastComma >= 0 && lastDot >= 0) {
            if (lastComma > lastDot) {
                value = value.replace(".", "").replace(',', '.');
            } else {
                value = value.replace(",", "");
            }
        } else if (lastComma >= 0) {
            // A lone comma is a decimal comma, so "12,5" gives 12.5. A lone dot stays decimal, so
            // "1.234" is 1.234, and "1,234,567" becomes "1.234.567", which fails to parse and
            // returns null.
            value = value.replace(',', '.');
        }

        try {
            // parseDouble also accepts "NaN" and "Infinity", which trendColorResource screens out.
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public static int trendColorResource(String rawValue, boolean treatMinusOneHundredAsUnavailable) {
        Double value = parseApiNumber(rawValue);
        // Unparseable input, zero, non-finite values and 999999 all use the neutral colour;
        // otherwise the sign alone picks red or green.
        if (value == null || value.isNaN() || value.isInfinite() || value == 0.0 || value == 999_999.0) {
            return R.color.summary_text_primary;
        }
        if (treatMinusOneHundredAsUnavailable && value == -100.0) {
            return R.color.summary_text_primary;
        }
        return value < 0 ? R.color.red : R.color.green;
    }

    public static boolean isUnavailable(String rawValue) {
        Double value = parseApiNumber(rawValue);
        return value != null && value == 999_999.0;
    }

    public static boolean areNominalValuesHidden(Context context) {
        return context != null
                && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(HIDE_NOMINAL_VALUES_KEY, false);
    }

    /**
     * Counts digits after the last comma or dot, stopping at the first non-digit. "1.234,5" gives
     * 1 and "100" gives 0, but a grouping-only "1,234" gives 3.
     */
    private static int decimalPlaces(String rawValue) {
        if (rawValue == null) {
            return 0;
        }
        String value = rawValue.trim()
                .replace("\u00A0", "")
                .replace(NARROW_NBSP, "")
                .replace(" ", "");
        int separator = Math.max(value.lastIndexOf(','), value.lastIndexOf('.'));
        if (separator < 0) {
            return 0;
        }
        int count = 0;
        for (int index = separator + 1; index < value.length(); index++) {
            if (!Character.isDigit(value.charAt(index))) {
                break;
            }
            count++;
        }
        return count;
    }

    private static String format(Context context, double value, int minFractionDigits, int maxFractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance(locale(context));
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }

    public static String currencyLabel(Context context, String currency) {
        String code = currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) {
            return "";
        }
        switch (code) {
            case "PLN":
                // PLN depends on the default locale's language, not on the context locale used
                // elsewhere.
                return "pl".equals(Locale.getDefault().getLanguage()) ? "zł" : "PLN";
            case "EUR":
                return "€";
            case "USD":
                return "$";
            case "GBP":
                return "£";
            case "CHF":
                return "Fr.";
            case "JPY":
                return "¥";
            default:
                try {
                    // Other valid ISO codes use the platform symbol for the context locale; an
                    // unknown code is shown as the code itself.
                    return Currency.getInstance(code).getSymbol(locale(context));
                } catch (IllegalArgumentException exception) {
                    return code;
                }
        }
    }

    private static Locale locale(Context context) {
        // From API 24 the first entry of the configuration's locale list is used; older releases
        // read the single locale field and fall back to the default when it is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? Locale.getDefault() : locale;
    }
}
