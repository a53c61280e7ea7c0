/*
 * Holds one date string and one value string, and parses the date on demand into a Date.
 */
package pl.fenrator.myfundpl20;

import java.util.Date;

public class WartoscWCzasie {
	private String data="";
	private String wartosc="";

	public WartoscWCzasie(String data, String wartosc) {
		this.data = data;
		this.wartosc = wartosc;
	}

	public String getData() {
		return data;
	}

	public String getWartosc() {
		return wartosc;
	}

	/**
	 * Parses the date again on each call, so an invalid string is only noticed when this is
	 * called.
	 */
	public Date getDataTime() {
		ParseDate parseDate = new ParseDate(this.data);
		return parseDate.getDateValue();
		
	}
}
