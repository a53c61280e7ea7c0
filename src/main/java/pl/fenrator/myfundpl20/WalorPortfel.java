/*
 * Value holder pairing a date string with a name string, set once in the constructor and only read
 * afterwards.
 */
package pl.fenrator.myfundpl20;

public class WalorPortfel {
	private String data = "";
	private String nazwa = "";
	
	public WalorPortfel(String data, String nazwa) {
		this.data = data;
		this.nazwa = nazwa;
	}
	
	public String getData() {
		return this.data;
	}
	
	public String getNazwa() {
		return this.nazwa;
	}
}
