package server;

import java.util.ArrayList;
import java.util.List;

/** A quoted instrument with its daily prices, oldest first. */
public class Instrument {
    /** One day: date yyyy-MM-dd. */
    public record Price(String date, double open, double high, double low, double close, long volume) {
    }

    public final String ticker, name;
    /** Drawer section: Polska, Zagranica or Fundusze. */
    public final String market;
    /** Quote list name within the section, e.g. "Akcje GPW". */
    public final String group;
    public final String currency;
    public final List<Price> prices = new ArrayList<>();

    public Instrument(String ticker, String name, String market, String group, String currency) {
        this.ticker = ticker;
        this.name = name;
        this.market = market;
        this.group = group;
        this.currency = currency;
    }

    /** The latest price, null if none. */
    public Price last() {
        return prices.isEmpty() ? null : prices.get(prices.size() - 1);
    }
}
