/*
 * Value holder for one portfolio position. Every figure is kept as a String, exactly as supplied,
 * and the fields can only be read through getters after construction.
 */
package pl.fenrator.myfundpl20;

public class Portfel{	
	
	private String ticker;
	private String kontoInv;
	private String sektor;
	private String typ;
	private String typOrg;
	private String nazwa;
	private String data;
	private String zmianaDzienna;
	private String close;
	private String liczbaJednostek;
	private String wartosc;
	private String udzial;
	private String zmiana;
	private String zysk;
	private String cenaZakupu;

	/**
	 * The parameter order differs from the field order: close comes before zmianaDzienna, and
	 * kontoInv and sektor come near the end, so callers must pass arguments by position with care.
	 */
	public Portfel(String _ticker, String _nazwa, String _data, String _close, String _zmianaDzienna, String  _liczbaJednostek,
			String _typ, String _typOrg, String _wartosc,	String _udzial, String _zmiana, String _zysk, String _kontoInv, String _sektor, String _cenaZakupu) {
		// The assignments that follow overwrite all of these defaults, so a null argument leaves
		// its field null rather than "" or "0.0".
		ticker = "";
		kontoInv = "";
		sektor = "";
		typ = "";
		typOrg = "";
		nazwa = "";
		data = "";
		zmianaDzienna = "0.0";
		close = "0.0";
		liczbaJednostek = "0.0";
		wartosc = "0.0";
		udzial = "0.0";
		zmiana = "0.0";
		zysk = "0.0";
		cenaZakupu = "0.0";
		
		ticker = _ticker;
		typ = _typ;
		typOrg = _typOrg;
		nazwa = _nazwa;
		data = _data;
		kontoInv = _kontoInv;
		sektor = _sektor;
		zmianaDzienna = _zmianaDzienna;
		close =  _close;
		liczbaJednostek =  _liczbaJednostek;
		wartosc =  _wartosc;
		udzial =  _udzial;
		zmiana =  _zmiana;
		zysk =  _zysk;
		cenaZakupu =  _cenaZakupu;
	}

	public String getNazwa() {
		return nazwa;
	}
	public String getWartosc() {
		return wartosc;
	}
	/**
	 * Returns the zmianaDzienna field, despite the shorter name.
	 */
	public String getZmianaD() {
		return zmianaDzienna;
	}
	public String getClose() {
		return close;
	}
	public String getTyp() {
		return typ;
	}
	public String getTypOrg() {
		return typOrg;
	}
	public String getData() {
		return data;
	}
	public String getLiczbaJednostek() {
		return liczbaJednostek;
	}
	public String getUdzial() {
		return udzial;
	}
	public String getZmiana() {
		return zmiana;
	}
	public String getZysk() {
		return zysk;
	}
	public String getCenaZakupu() {
		return cenaZakupu;
	}
	public String getKontoInv() {
		return kontoInv;
	}
	public String getSektor() {
		return sektor;
	}

	public String getTicker() {
		return ticker;
	}
	/** The rows carry no daily profit; null lets the caller derive it from value and change. */
	public String getZyskDzienny() {
		return null;
	}
}
