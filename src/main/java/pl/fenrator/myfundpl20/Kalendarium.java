/*
 * Holds one calendar event: its date, week, ticker code and name, type and event text, all set
 * only in the constructor and exposed through getters.
 */
package pl.fenrator.myfundpl20;

public class Kalendarium {

	private String data = "";
	private String week = "";
	private String ticker = "";
	private String tickerName = "";
	private String typ = "";
	private String wydarzenie = "";

	// ================================================================================
	public Kalendarium(String data, String week, String ticker,
			String tickerName, String typ, String wydarzenie) {

		this.typ = typ;
		this.week = week;
		this.wydarzenie = wydarzenie;
		this.data = data;
		
		this.ticker = ticker;
		this.tickerName = tickerName;

	}
	
	public String getTyp() {
		return this.typ;
	}
	
	public String getWeek() {
		return this.week;
	}
	
	public String getData() {
		return this.data;
	}
	
	public String getTicker() {
		return this.ticker;
	}
	
	public String getTickerName() {
		return this.tickerName;
	}
	
	public String getWydarzenie() {
		return this.wydarzenie;
	}
}
