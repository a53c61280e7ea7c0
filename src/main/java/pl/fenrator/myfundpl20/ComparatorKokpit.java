/*
 * Orders Kokpit portfolio rows by one of seven keys chosen through setSortType, ascending for the
 * order asc and descending for anything else. The nazwa and wizyta keys compare lower-cased text.
 * The data, zmianaD, stopaZwrotu, zysk and wartosc keys parse their values with Double.valueOf and
 * compare them as numbers. An unknown key falls back to a case-sensitive name comparison.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorKokpit implements Comparator<Kokpit> {
	
	/**
	 * Defaults give alphabetical order by portfolio name.
	 */
	private String sortType = "nazwa";
	private String sortOrder = "asc";

	@Override
	public int compare(Kokpit cd1, Kokpit cd2) {

		if (sortOrder.equals("asc")) { 
			
			// The data key compares idPortfela numerically, not a date; numeric keys are parsed on
			// every comparison, so "9" sorts before "10", unlike in text order, and a non-numeric
			// value throws NumberFormatException and aborts the sort.
			if (sortType.equals("nazwa"))
				return cd1.nazwaPortfela().toLowerCase().compareTo(cd2.nazwaPortfela().toLowerCase());
			else if (sortType.equals("data"))
				return Double.valueOf(cd1.idPortfela()).compareTo(Double.valueOf(cd2.idPortfela()));
			else if (sortType.equals("wizyta"))
				return cd1.dataLastVisit().toLowerCase().compareTo(cd2.dataLastVisit().toLowerCase());
			else if (sortType.equals("zmianaD"))
				return Double.valueOf(cd1.zmiana1D()).compareTo(Double.valueOf(cd2.zmiana1D()));
			else if (sortType.equals("stopaZwrotu"))
				return Double.valueOf(cd1.stopaZwrotu()).compareTo(Double.valueOf(cd2.stopaZwrotu()));
			else if (sortType.equals("zysk"))
				return Double.valueOf(cd1.zysk()).compareTo(Double.valueOf(cd2.zysk()));
			else if (sortType.equals("wartosc"))
				return Double.valueOf(cd1.wartosc()).compareTo(Double.valueOf(cd2.wartosc()));
			else
				return cd1.nazwaPortfela().compareTo(cd2.nazwaPortfela());
				
		} else { 
			// The same keys as above with the arguments swapped.
			if (sortType.equals("nazwa"))
				return cd2.nazwaPortfela().toLowerCase().compareTo(cd1.nazwaPortfela().toLowerCase());
			else if (sortType.equals("data"))
				return Double.valueOf(cd2.idPortfela()).compareTo(Double.valueOf(cd1.idPortfela()));
			else if (sortType.equals("wizyta"))
				return cd2.dataLastVisit().toLowerCase().compareTo(cd1.dataLastVisit().toLowerCase());
			else if (sortType.equals("zmianaD"))
				return Double.valueOf(cd2.zmiana1D()).compareTo(Double.valueOf(cd1.zmiana1D()));
			else if (sortType.equals("stopaZwrotu"))
				return Double.valueOf(cd2.stopaZwrotu()).compareTo(Double.valueOf(cd1.stopaZwrotu()));
			else if (sortType.equals("zysk"))
				return Double.valueOf(cd2.zysk()).compareTo(Double.valueOf(cd1.zysk()));
			else if (sortType.equals("wartosc"))
				return Double.valueOf(cd2.wartosc()).compareTo(Double.valueOf(cd1.wartosc()));
			else
				return cd2.nazwaPortfela().compareTo(cd1.nazwaPortfela());
		}
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}
	
}
