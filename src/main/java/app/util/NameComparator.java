package app.util;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Orders ranked items by item name, ignoring case.
 */
public class NameComparator implements Comparator<RankedItem> {
	
	protected final Logger logger = Logger.getLogger(NameComparator.class);
	
	@Override
	public int compare(RankedItem object1, RankedItem object2) {
		try {
			return object1.getItem().getName().toUpperCase().compareTo(object2.getItem().getName().toUpperCase()); 
		}
		catch (Exception e) {
			// A null item or name ends up here, and -1 is returned for that pair.
			logger.error(e.getMessage(), e);
		}

		return -1;		
	}

}
