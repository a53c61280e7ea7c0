/*
 * Holds one quote row for a ticker. The constructor parses the numeric strings into doubles and
 * sets a fixed priority for six specific ticker names; the getters only format stored values for
 * display.
 */
package pl.fenrator.myfundpl20;

import java.text.DecimalFormat;

public class Notowania {

    private String ticker="";
    private String kod="";
    private String nazwa="";
    private String data="";
    private String observe="";
    private Double zmianaD=0.0;
    private Double zmianaM=0.0;
    private Double zmianaR=0.0;
    private Double vol=0.0;
    private Double close=0.0;
    private Double open=0.0;
    private Double high=0.0;
    private Double low=0.0;
    private Double zmianaWartosciD=0.0;
    private Double prevClose=0.0;

    /**
     * Zero unless the ticker matches a name checked in the constructor; "WIG" gets 11 and "WIG20"
     * gets 10.
     */
    private int priority=0;

    public Notowania(String ticker,
                     String kod,
                     String nazwa,
                     String data,
                     String zmianaD,
                     String zmianaM,
                     String zmianaR,
                     String vol,
                     String close,
                     String open,
                     String high,
                     String low,
                     String prevClose,
                     String zmianaWartosciD,
                     String observe
    ){
        //convert string to double

        this.ticker = ticker;
        this.observe = observe;
        this.kod = kod;
        this.nazwa = nazwa;
        this.data = data;
        // Double.valueOf throws NumberFormatException for any non-numeric field here, so only vol
        // tolerates bad input.
        this.zmianaD = Double.valueOf(zmianaD);
        this.zmianaM = Double.valueOf(zmianaM);
        this.zmianaR = Double.valueOf(zmianaR);
        try {
            this.vol = Double.valueOf(vol);
        } catch (NumberFormatException  e) {
            // An unparsable volume becomes -1.0, which getVol renders as "-1".
            this.vol = -1.0;
        }
        this.close = Double.valueOf(close);
        this.open = Double.valueOf(open);
        this.high = Double.valueOf(high);
        this.low = Double.valueOf(low);
        this.prevClose = Double.valueOf(prevClose);

        // Matches are exact and case-sensitive.
        if ( this.ticker.equals("WIG20") ) {
            this.priority = 10;
        }
        if ( this.ticker.equals("WIG") ) {
            this.priority = 11;
        }
        if ( this.ticker.equals("WIG30") ) {
            this.priority = 9;
        }
        if ( this.ticker.equals("SWIG80") ) {
            this.priority = 7;
        }
        if ( this.ticker.equals("MWIG40") ) {
            this.priority = 6;
        }
        if ( this.ticker.equals("NCINDEX") ) {
            this.priority = 5;
        }

        this.zmianaWartosciD = Double.valueOf(zmianaWartosciD);
    }

    public String getNazwa() { return nazwa; }

    public String getVol() {
        // Rounds to a whole number in the default locale, so 1234.6 gives "1235".
        return String.format("%.0f", vol );
    }

    public String getZmianaD() {
        return zmianaD.toString();
    }

    public String getClose() {
        return close.toString();
    }

    public String getData() {
        return data;
    }

    public String getZmianaWartoscD() {
        // Up to four decimals with trailing zeros dropped, using the default locale's separator:
        // 1.234567 gives "1.2346" and 2.0 gives "2".
        DecimalFormat df = new DecimalFormat("#.####");
        return df.format(zmianaWartosciD );
    }

    public String getKod() {
        return kod.toString();
    }

    public String getTicker() {
        return ticker.toString();
    }

    public int getPriority() {
        return priority;
    }

    public String getObserve() {
        return observe;
    }
}
