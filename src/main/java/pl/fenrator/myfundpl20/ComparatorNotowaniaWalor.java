/*
 * Orders NotowaniaWalor entries by lower-cased date text, always ascending, as it has no sort
 * settings.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

public class ComparatorNotowaniaWalor implements Comparator<NotowaniaWalor> {
	
	@Override
	public int compare(NotowaniaWalor cd1, NotowaniaWalor cd2) {

	    return cd1.getData().toLowerCase().compareTo(cd2.getData().toLowerCase());
	}
	
}
