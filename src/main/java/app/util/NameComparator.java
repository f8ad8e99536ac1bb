/*
 * Orders ranked items by their item's name, ignoring case by comparing upper-cased copies. An item
 * whose entry or name is null sorts before every named item, and two such items compare equal.
 */
package app.util;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class NameComparator implements Comparator<RankedItem> {
	
	protected final Logger logger = Logger.getLogger(NameComparator.class);
	
	@Override
	public int compare(RankedItem object1, RankedItem object2) {
		try {
			String name1 = upperName(object1);
			String name2 = upperName(object2);
			if (name1 == null) {
				return name2 == null ? 0 : -1;
			}
			if (name2 == null) {
				return 1;
			}
			// For example, "abba" and "Beatles" become "ABBA" and "BEATLES", so the result is
			// negative.
			return name1.compareTo(name2); 
		}
		catch (Exception e) {
			// An unexpected failure ends up here, and -1 is returned for that pair.
			logger.error(e.getMessage(), e);
		}

		return -1;		
	}

	private static String upperName(RankedItem item) {
		if (item == null || item.getItem() == null || item.getItem().getName() == null) {
			return null;
		}
		return item.getItem().getName().toUpperCase();
	}

}
