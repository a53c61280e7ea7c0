/*
 * Orders ForumTopics by the lower-cased text of their lastPostData, ascending for the order asc
 * and descending for any other value given through setSortType.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorForumTopics implements Comparator<ForumTopics> {
	
	private String sortType ="data";
	private String sortOrder = "asc";

	@Override
	public int compare(ForumTopics cd1, ForumTopics cd2) {

		if (sortOrder.equals("asc")) {
	    	return cd1.lastPostData().toLowerCase().compareTo(cd2.lastPostData().toLowerCase());
	    }
		else  
			return cd2.lastPostData().toLowerCase().compareTo(cd1.lastPostData().toLowerCase());
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}
	
}
