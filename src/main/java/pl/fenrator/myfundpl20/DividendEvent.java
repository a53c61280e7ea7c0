/*
 * Holds one dividend payment: its date string, ticker, name, amount and optional yield on cost,
 * with the numeric text parsed once in the constructor.
 */
package pl.fenrator.myfundpl20;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DividendEvent {

    private final String date;
    private final String ticker;
    private final String name;
    private final float value;
    private final Float yoc;

    public DividendEvent(String date, String ticker, String name, String value, String yoc) {
        this.date = date;
        this.ticker = ticker;
        this.name = name;
        float parsedValue = 0.0f;
        try {
            // Unparsable amount text becomes 0. A null value string reaches parseFloat, which
            // throws NullPointerException rather than the caught NumberFormatException.
            parsedValue = Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
        }
        this.value = parsedValue;
        Float parsedYoc = null;
        try {
            // An empty or unparsable yoc stays null, so callers can tell a missing yield apart
            // from a yield of 0.
            if (yoc != null && !yoc.isEmpty()) {
                parsedYoc = Float.parseFloat(yoc);
            }
        } catch (NumberFormatException ignored) {
        }
        this.yoc = parsedYoc;
    }

    public String getDate() {
        return date;
    }

    public String getTicker() {
        return ticker;
    }

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }

    public Float getYoc() {
        return yoc;
    }

    public Date getDateValue() {
        try {
            // Expects yyyy-MM-dd; a date string that fails to parse maps to the epoch, Date(0).
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException ignored) {
            return new Date(0);
        }
    }
}
