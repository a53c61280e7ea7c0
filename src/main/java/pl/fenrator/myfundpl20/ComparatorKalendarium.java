/*
 * Orders Kalendarium entries by lower-cased getData text, newest first by default; setSortType
 * with the order asc switches to ascending.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorKalendarium implements Comparator<Kalendarium> {
	
	private String sortType ="data";
	private String sortOrder = "desc";

	@Override
	public int compare(Kalendarium cd1, Kalendarium cd2) {

		if (sortOrder.equals("asc")) {
	    	return cd1.getData().toLowerCase().compareTo(cd2.getData().toLowerCase());
	    }
		else  
			return cd2.getData().toLowerCase().compareTo(cd1.getData().toLowerCase());
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}
	
}
