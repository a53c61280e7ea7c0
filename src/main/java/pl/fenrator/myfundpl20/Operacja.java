/*
 * Holds one portfolio operation as strings: date, name, type, ticker, account, currency, units,
 * price, commission, value and description. It offers checks of its own date and type against a
 * date range or a single day, and maps its type to a chart marker kind.
 */
package pl.fenrator.myfundpl20;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Operacja {
	private String nazwa = "", ticker = "", data = "", typOperacji = "", nazwaKonta = "", waluta = "", liczbaJednostek = "", cena = "", 
		prowizja = "", wartoscTransakcji = "", opis = "", typ = "", operacje = "";

	/**
	 * The parameter order is date, name, type, ticker, which differs from the field order. Callers
	 * must follow the parameters.
	 */
	public Operacja(String data, String nazwa, String typOperacji, String ticker, String nazwaKonta, String waluta,
						String liczbaJednostek, String cena, String prowizja, String wartoscTransakcji, String opis, String typ, String operacje) {
		this.nazwa = nazwa;
		this.data = data;
		
		this.ticker = ticker;
		this.typOperacji = typOperacji;
		this.nazwaKonta = nazwaKonta;
		this.waluta = waluta;
		this.liczbaJednostek = liczbaJednostek;
		this.cena = cena;
		this.prowizja = prowizja;
		this.wartoscTransakcji = wartoscTransakcji;
		this.opis = opis;
		this.typ = typ;
		this.operacje = operacje;
	}
	
	public String getNazwa() {
		return nazwa;
	}
	public String getData() {
		return data;
	}
	public String getTicker() {
		return ticker;
	}
	public String getTypOperacji() {
		return typOperacji;
	}
	public String getNazwaKonta() {
		return nazwaKonta;
	}
	public String getWaluta() {
		return waluta;
	}
	public String getLiczbaJednostek() {
		return liczbaJednostek;
	}
	public String getCena() {
		return cena;
	}
	public String getProwizja() {
		return prowizja;
	}
	public String getWartoscTransakcji() {
		return wartoscTransakcji;
	}
	public String getOpis() {
		return opis;
	}
	public String getTyp() {
		return typ;
	}
	public String getOperacje() {
		return operacje;
	}
	/** Operations are read per portfolio and carry no portfolio name. */
	public String getPortfolioName() {
		return "";
	}
	/** Chart marker kind: buy, sell, dividend, or "" for other operations. */
	public String getMarkerType() {
		return typOperacji.equals("Kupno") ? "buy" : typOperacji.equals("Sprzedaż") ? "sell" : typOperacji.equals("Dywidenda") ? "dividend" : "";
	}
	
	/**
	 * Parses both bounds and this operation's date with "yyyy-MM-dd HH:mm", adding " 00:00" to any
	 * 10-character date-only string. The result is true when the type equals type and the date
	 * lies strictly between strDate and strDateNext or equals either one. For example, an
	 * operation at noon matches a range from that day's midnight to the next midnight.
	 */
	public boolean isDateType(String strDateNext, String strDate, String type) {
		boolean result = false;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date dateNext = null;
		Date dateCur = null;
		String s2 = "";
        try {
        	if(strDateNext.length()==10) {
        		s2 = " 00:00";
        	}
        	dateNext = formatter.parse(strDateNext+s2);
        } catch (ParseException p) {
           p.printStackTrace();
           dateNext = null;
        }
        
        // A strDate shorter than 10 characters becomes midnight of strDateNext's day, so an empty
        // lower bound means the start of that day. strDateNext must then have at least 10
        // characters.
        if(strDate.length()<10) {
        	strDate = strDateNext.substring(0, 10)+" 00:00";
        }
          
        try {
        	s2 = "";
        	if(strDate.length()==10) {
        		s2 = " 00:00";
        	}
        	dateCur = formatter.parse(strDate+s2);
        } catch (ParseException p) {
           p.printStackTrace();
           dateCur = null;
        }
        
        Date dataThis = null;
        try {
        	s2 = "";
           if(data.length()==10) {
        		s2 = " 00:00";
        	}
        	dataThis = formatter.parse(data+s2);
        } catch (ParseException p) {
        	p.printStackTrace();
        }
        
        Log.i("isDateType", "dataThis: "+dataThis+" strDatePrev:"+dateCur+" strDate:"+dateNext);
	    // A bound that failed to parse is null. In that case only the equality tests can still
	    // match.
	    if(((dateNext != null && dateCur != null && dataThis.before(dateNext) && dataThis.after(dateCur)) || dataThis.equals(dateNext) || dataThis.equals(dateCur)) && typOperacji.equals (type)) {
	    	result = true;
	    }
	    if(result)
	    	Log.i("OperajcaWaloru result", "true");
	    else
	    	Log.i("OperajcaWaloru result", "false");
		
		return result;
	}

	/**
	 * Compares only the first 10 characters of data with strDate, both as yyyy-MM-dd, so the time
	 * of day is ignored. The type must also match exactly. data must be at least 10 characters
	 * long.
	 */
	public boolean isDateTypeDay(String strDate, String typeOperation) {
		boolean result = false;
		Log.i("isDateType", "dataSearch: "+strDate);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date dateNext = null;
        try {
        	dateNext = formatter.parse(strDate);
        } catch (ParseException p) {
           p.printStackTrace();
           dateNext = null;
        }

        Date dataThis = null;
        try {
        	dataThis = formatter.parse(data.substring(0,10));
        } catch (ParseException p) {
        	p.printStackTrace();
        }

        Log.i("isDateType", "dataThis: "+dataThis+" strDate:"+dateNext);
	    if(dataThis.equals(dateNext) && typOperacji.equals(typeOperation)) {
	    	result = true;
	    }

		return result;
	}
	
	
}
