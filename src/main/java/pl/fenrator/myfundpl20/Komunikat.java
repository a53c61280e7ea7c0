/*
 * Holds one announcement: its date, title and link, plus an optional ticker code and name. The
 * three-argument constructor sets both ticker fields to empty strings. The fields have no setters,
 * so they are fixed after construction.
 */
package pl.fenrator.myfundpl20;

public class Komunikat {

	private String data = "";
	private String link = "";
	private String tytul = "";
	private String ticker = "";
	private String tickerName = ""; 
	

	public Komunikat(String data, String tytul, String link) {
		this.link 		= link;
		this.tytul 		= tytul;
		this.data 		= data;
		this.ticker 	= "";
		this.tickerName = "";	
	}
	
	public Komunikat(String data, String tytul, String link, String ticker, String tickerName) {
		this.link 		= link;
		this.tytul 		= tytul;
		this.data 		= data;
		this.ticker 	= ticker;
		this.tickerName = tickerName;	
	}
	
	// getters
	public String getTytul() {
		return tytul;
	}
	
	public String getLink() {
		return link;
	}
	
	public String getData() {
		return data;

	}
	
	public String getTicker() {
		return ticker;
	}

	public String getTickerName() {
		return tickerName;
	}
	
}
