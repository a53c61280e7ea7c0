/*
 * Holds one year and eight financial figures as strings, fixed by the only constructor and read
 * through getters with no setters. The field names match the map keys that WynikiAdapter reads.
 */
package pl.fenrator.myfundpl20;

public class WynikiFinansowe {
	/**
	 * These empty defaults are always overwritten by the constructor, so a null argument leaves
	 * null and not "".
	 */
	private String rok = "";
	private String przychody = "";
    private String wynikOper = "";
	private String zyskBrutto = "";
	private String zyskNetto = "";
	private String kapitalWlasny = "";
	private String zyskNaAkcje = "";
	private String cenaWK = "";
	private String cenaZ = "";

	
	/**
	 * Values are stored without checks or parsing, so any conversion to numbers falls to the
	 * caller.
	 */
	public WynikiFinansowe(String rok, String przychody, String wynikOper, 
			String zyskBrutto, String zyskNetto, String kapitalWlasny,
			String zyskNaAkcje, String cenaWK, String cenaZ) {
		super();
		this.rok = rok;
		this.przychody = przychody;
		this.wynikOper = wynikOper;
		this.zyskBrutto = zyskBrutto;
		this.zyskNetto = zyskNetto;
		this.kapitalWlasny = kapitalWlasny;
		this.zyskNaAkcje = zyskNaAkcje;
		this.cenaWK = cenaWK;
		this.cenaZ = cenaZ;
	}
	
	public String getRok() {
		return this.rok;
	}

	public String getPrzychody() {
		return this.przychody;
	}

	public String getWynikOper() {
		return this.wynikOper;
	}

	public String getZyskBrutto() {
		return this.zyskBrutto;
	}
	
	public String getZyskNetto() {
		return this.zyskNetto;
	}

	public String getKapitalWlasny() {
		return this.kapitalWlasny;
	}
	
	public String getZyskNaAkcje() {
		return this.zyskNaAkcje;
	}
	
	public String getCenaWK() {
		return this.cenaWK;
	}
	
	public String getCenaZ() {
		return this.cenaZ;
	}
	
	}
