/*
 * Orders Alert objects by date text, by typ or by nazwa, with the date breaking ties in the last
 * two; the order is ascending only when sortOrder equals asc, otherwise descending.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorAlerty implements Comparator<Alert> {
	
	/**
	 * Defaults give newest first by date; setSortType replaces both, and an unknown type falls
	 * back to a case-sensitive date comparison.
	 */
	private String sortType ="data";
	private String sortOrder = "desc";

	@Override
	public int compare(Alert cd1, Alert cd2) {

	  
		if (sortOrder.equals("asc")) { 
			
			// Only the data mode lower-cases the dates; the tie-breaks and the fallback compare
			// them case-sensitively.
			if (sortType.equals("data"))
		    	return cd1.getDataAdd().toLowerCase().compareTo(cd2.getDataAdd().toLowerCase()); 
		    else if (sortType.equals("typ"))
		    	if (cd1.getTyp().equals(cd2.getTyp()))
		    		return cd1.getDataAdd().compareTo(cd2.getDataAdd());
		    	else
		    		return cd1.getTyp().compareTo(cd2.getTyp()); 
		    else if (sortType.equals("nazwa"))
		    	if (cd1.getNazwa().equals(cd2.getNazwa()))
		    		return cd1.getDataAdd().compareTo(cd2.getDataAdd());
		    	else 
		    		return cd1.getNazwa().compareTo(cd2.getNazwa()); 
		    else
		    	return cd1.getDataAdd().compareTo(cd2.getDataAdd());
		    	
		}
		else { 
			// Mirrors the ascending branch with the arguments swapped, so ties in typ or nazwa
			// also fall to the newest date first.
			if (sortType.equals("data"))
		    	return cd2.getDataAdd().toLowerCase().compareTo(cd1.getDataAdd().toLowerCase());
		    else if (sortType.equals("typ"))
		    	if (cd2.getTyp().equals(cd1.getTyp()))
		    		return cd2.getDataAdd().compareTo(cd1.getDataAdd());
		    	else
		    		return cd2.getTyp().compareTo(cd1.getTyp());
		    else if (sortType.equals("nazwa"))
		    	if (cd2.getNazwa().equals(cd1.getNazwa()))
		    		return cd2.getDataAdd().compareTo(cd1.getDataAdd());
		    	else
		    		return cd2.getNazwa().compareTo(cd1.getNazwa());	    		    
		    else
		    	return cd2.getDataAdd().compareTo(cd1.getDataAdd());
		}
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}

	
	
}
