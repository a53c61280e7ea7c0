/*
 * Holds four strings for one dividend record (date, value, payout date and status). They are set
 * once by the constructor and read only through getters, with no parsing or checks.
 */
package pl.fenrator.myfundpl20;

public class Dywidenda {

	// Dywidenda - класс хранения данных дивиденда по объекту
	private String data = "";
	private String wartosc = "";
	private String dataWyplaty = "";
	private String status = "";

	public Dywidenda(String data, String wartosc, String dataWyplaty,
			String status) {
		this.data = data;
		this.wartosc = wartosc;
		this.dataWyplaty = dataWyplaty;
		this.status = status;
	}

	public String getData() {
		return data;
	}

	public String getWartosc() {
		return wartosc;
	}

	public String getDataWyplaty() {
		return dataWyplaty;
	}

	public String getStatus() {
		return status;
	}
}
