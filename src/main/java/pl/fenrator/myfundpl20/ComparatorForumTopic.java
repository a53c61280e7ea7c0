/*
 * Orders ForumTopicPost items by lower-cased postData text, ascending when sortOrder equals asc
 * and descending for any other order given to setSortType.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorForumTopic implements Comparator<ForumTopicPost> {
	
	private String sortType ="data";
	private String sortOrder = "asc";

	@Override
	public int compare(ForumTopicPost cd1, ForumTopicPost cd2) {

		if (sortOrder.equals("asc")) {
	    	return cd1.postData().toLowerCase().compareTo(cd2.postData().toLowerCase());
	    }
		else  
			return cd2.postData().toLowerCase().compareTo(cd1.postData().toLowerCase());
	}
	
	public void setSortType(String type, String order){
		
		sortType = type;
		sortOrder = order;
	}
	
}
