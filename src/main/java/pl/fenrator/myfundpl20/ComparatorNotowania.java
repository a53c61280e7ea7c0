/*
 * Orders Notowania quotes by nazwa, obrot, zmiana, priority or data, ascending for the order asc
 * and descending otherwise. The date-based keys compare only a prefix of the date text, cut with
 * Math.min so that shorter strings do not throw. They break ties by volume or by name. An unknown
 * key falls back to a case-sensitive name comparison.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorNotowania implements Comparator<Notowania> {
	
	/**
	 * Defaults give alphabetical order by name.
	 */
	private String sortType = "nazwa";
	private String sortOrder = "asc";

	@Override
	public int compare(Notowania cd1, Notowania cd2) {
		
		if (sortOrder.equals("asc")) { 
			
			// nazwa compares lower-cased names; zmiana and priority parse with Double.valueOf, so
			// a non-numeric value throws during the sort.
			if (sortType.equals("nazwa"))
				return cd1.getNazwa().toLowerCase().compareTo(cd2.getNazwa().toLowerCase());
			else if (sortType.equals("obrot"))
			{
				// obrot orders the first ten date characters newest first in both branches, then
				// volume within an equal prefix: here ascending, so volumes 500 and 1200 with
				// equal prefixes put 500 first.
				if (cd2.getData().substring(0,Math.min(cd2.getData().length(), 10)).compareTo(cd1.getData().substring(0,Math.min(cd1.getData().length(), 10)))==0)
					return Double.valueOf(cd1.getVol()).compareTo(Double.valueOf(cd2.getVol()));
				else
					return cd2.getData().substring(0,Math.min(cd2.getData().length(), 10)).compareTo(cd1.getData().substring(0,Math.min(cd1.getData().length(), 10)));
			}
			else if (sortType.equals("zmiana"))
				return Double.valueOf(cd1.getZmianaD()).compareTo(Double.valueOf(cd2.getZmianaD()));
			else if (sortType.equals("priority"))
				return Double.valueOf(cd1.getPriority()).compareTo(Double.valueOf(cd2.getPriority()));
			else if (sortType.equals("data")){
				// data compares the first twelve characters and breaks ties by a case-sensitive
				// name, ascending in both branches.
				if (cd1.getData().substring(0,Math.min(cd1.getData().length(), 12)).equals(cd2.getData().substring(0,Math.min(cd2.getData().length(), 12))))
					return cd1.getNazwa().compareTo(cd2.getNazwa());
				else
					return cd1.getData().substring(0,Math.min(cd1.getData().length(), 12)).compareTo(cd2.getData().substring(0,Math.min(cd2.getData().length(), 12)));	
			}
			else
				return cd1.getNazwa().compareTo(cd2.getNazwa());
				
		} else { 
			// Arguments swapped, except that obrot's date prefix stays newest first and data's
			// name tie-break stays ascending.
			if (sortType.equals("nazwa"))
				return cd2.getNazwa().toLowerCase().compareTo(cd1.getNazwa().toLowerCase());
			else if (sortType.equals("obrot"))
			{
				if (cd2.getData().substring(0,Math.min(cd2.getData().length(), 10)).compareTo(cd1.getData().substring(0,Math.min(cd1.getData().length(), 10)))==0)
					return Double.valueOf(cd2.getVol()).compareTo(Double.valueOf(cd1.getVol()));
				else
					return cd2.getData().substring(0,Math.min(cd2.getData().length(), 10)).compareTo(cd1.getData().substring(0,Math.min(cd1.getData().length(), 10)));
			}
			else if (sortType.equals("zmiana"))
				return Double.valueOf(cd2.getZmianaD()).compareTo(Double.valueOf(cd1.getZmianaD()));
			else if (sortType.equals("priority"))
				return Double.valueOf(cd2.getPriority()).compareTo(Double.valueOf(cd1.getPriority()));
			else if (sortType.equals("data")){
				if (cd2.getData().substring(0,Math.min(cd2.getData().length(), 12)).equals(cd1.getData().substring(0,Math.min(cd1.getData().length(), 12))))
					return cd1.getNazwa().compareTo(cd2.getNazwa());
				else
					return cd2.getData().substring(0,Math.min(cd2.getData().length(), 12)).compareTo(cd1.getData().substring(0,Math.min(cd1.getData().length(), 12)));	
			}
			else
				return cd2.getNazwa().compareTo(cd1.getNazwa());
		}
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}
}
