/*
 * Compares DNARynkow entries by lower-cased dataAdd text, ascending only for the order asc and
 * descending for anything else set through setSortType.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorDNARynkow implements Comparator<DNARynkow> {
	
	private String sortType ="data";
	private String sortOrder = "asc";

	@Override
	public int compare(DNARynkow cd1, DNARynkow cd2) {

		if (sortOrder.equals("asc")) {
	    	return cd1.dataAdd().toLowerCase().compareTo(cd2.dataAdd().toLowerCase());
	    }
		else  
			return cd2.dataAdd().toLowerCase().compareTo(cd1.dataAdd().toLowerCase());
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}
	
}
