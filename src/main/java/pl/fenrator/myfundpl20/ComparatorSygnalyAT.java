/*
 * Orders SygnalAT signals by their date text, newest first by default; sortType data lower-cases
 * the text first, and any other type compares it case-sensitively, so both order by date.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorSygnalyAT implements Comparator<SygnalAT> {
	
	/**
	 * setSortType replaces both defaults; any order other than asc sorts descending.
	 */
	private String sortType ="data";
	private String sortOrder = "desc";

	@Override
	public int compare(SygnalAT cd1, SygnalAT cd2) {

		if (sortOrder.equals("asc")) { 
			
			if (sortType.equals("data"))
		    	return cd1.getData().toLowerCase().compareTo(cd2.getData().toLowerCase());
		    else
		    	return cd1.getData().compareTo(cd2.getData());
		}
		else
		{
			if (sortType.equals("data"))
		    	return cd2.getData().toLowerCase().compareTo(cd1.getData().toLowerCase());
		    else
		    	return cd2.getData().compareTo(cd1.getData());
		}
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}
	
}
