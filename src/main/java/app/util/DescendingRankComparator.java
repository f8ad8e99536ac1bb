/*
 * Sorts ranked items highest rank first by subtracting their rank values.
 */
package app.util;

import java.util.Comparator;

public class DescendingRankComparator implements Comparator<RankedItem> {

	@Override
	public int compare(RankedItem value1, RankedItem value2) {
						
		return value2.getRank().getValue() - value1.getRank().getValue();
	}
}
