package pl.fenrator.myfundpl20;

/** Currency and exchange-rate arithmetic of TradeCurrencyForm. Ids look like "WAL_USD". */
final class TradeCurrencyMath {
    private TradeCurrencyMath() {
    }

    /** The code of a currency id: "WAL_USD" gives "USD". */
    static String currencyCode(String id) {
        return id.replace("WAL_", "");
    }

    /** A typed number, NaN when it does not parse. */
    static double number(String text) {
        Double value = UiNumberFormatter.parseApiNumber(text);
        return value == null ? Double.NaN : value;
    }

    /** A rate as typed, NaN unless finite and above 0. */
    static double positiveRate(String text) {
        double rate = number(text);
        return rate > 0d && !Double.isInfinite(rate) ? rate : Double.NaN;
    }

    /** Only two known, different currencies need a rate. */
    static boolean requiresExchangeRate(String priceCurrency, String cashCurrency) {
        return !priceCurrency.isEmpty() && !cashCurrency.isEmpty()
                && !currencyCode(priceCurrency).equals(currencyCode(cashCurrency));
    }

    /**
     * The rate that makes price x quantity, in the price currency, match the value in the cash
     * currency: a buy pays value = price x quantity x rate + commission, a sale gets value =
     * price x quantity x rate - commission. NaN unless that rate is finite and above 0.
     */
    static double rateFromTrade(double price, double quantity, double value, double commission, boolean buy) {
        double rate = (buy ? value - commission : value + commission) / (price * quantity);
        return rate > 0d && !Double.isInfinite(rate) ? rate : Double.NaN;
    }
}
