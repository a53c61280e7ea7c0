/*
 * Holds one portfolio's dashboard snapshot: identifying text kept as given, and the value, profit,
 * rate of return and period changes (1D, 1W, 1M, 1Y, MTD, YTD) parsed once into Double. The number
 * accessors render each value back to text with Double.toString, so every value comes out in one
 * uniform textual form.
 */
package pl.fenrator.myfundpl20;

public class Kokpit {
	private String dataLastVisit = "";
	private String nazwaPortfela = "";
	private String waluta = "";
	private String idPortfela = "";
	private Double wartosc = 0.0;
	private Double zysk = 0.0;
	private Double stopaZwrotu = 0.0;
	private Double zmiana1D = 0.0;
	private Double zmiana1W = 0.0;
	private Double zmiana1M = 0.0;
	private Double zmiana1Y = 0.0;
	private Double zmianaMTD = 0.0;
	private Double zmianaYTD= 0.0;
 
	/**
	 * Every numeric argument goes through Double.valueOf, so a null or non-numeric string (for
	 * example "12,5" with a comma) throws instead of leaving the 0.0 default. Text arguments are
	 * stored unchanged, and null is kept.
	 */
	public Kokpit(String dataLastVisit, String nazwaPortfela, String waluta,String idPortfela, String wartosc, String zysk, 
			String stopaZwrotu, String zmiana1D, String zmiana1W, String zmiana1M, String zmiana1Y,String zmianaMTD, String zmianaYTD) {
		this.dataLastVisit = dataLastVisit;
		this.nazwaPortfela = nazwaPortfela;
		this.waluta = waluta;
		this.idPortfela = idPortfela;
		this.wartosc = Double.valueOf(wartosc);
		this.zysk = Double.valueOf(zysk);
		this.stopaZwrotu = Double.valueOf(stopaZwrotu);
		this.zmiana1D = Double.valueOf(zmiana1D);
		this.zmiana1W = Double.valueOf(zmiana1W);
		this.zmiana1M = Double.valueOf(zmiana1M);
		this.zmiana1Y = Double.valueOf(zmiana1Y);
		this.zmianaMTD = Double.valueOf(zmianaMTD);
		this.zmianaYTD = Double.valueOf(zmianaYTD);
	}
 
	public String nazwaPortfela() {
		return nazwaPortfela;
	}
	
	public String dataLastVisit()  {
		return dataLastVisit;
	}
	
	public String waluta() {
		return waluta;
	}
	
	/**
	 * Uses Double.toString, so a parsed "999999" or "999999.00" both come back as "999999.0", and
	 * 12.50 comes back as "12.5".
	 */
	public String wartosc()  {
		return wartosc.toString();
	}
	
	public String zysk()      {
		return zysk.toString();
	}
	
	public String stopaZwrotu()      {
		return stopaZwrotu.toString();
	}
	
	public String zmiana1D() {
		return zmiana1D.toString();
	}
	
	public String zmiana1W() {
		return zmiana1W.toString();
	}
	
	public String zmiana1M() {
		return zmiana1M.toString();
	}
	
	public String zmianaMTD() {
		return zmianaMTD.toString();
	}
	
	public String zmiana1Y() {
		return zmiana1Y.toString();
	}
	
	public String zmianaYTD() {
		return zmianaYTD.toString();
	}
	
	public String idPortfela() {
		return idPortfela;
	}
}
