package app.util;

import java.util.Comparator;

/**
 * Orders artists by how often they were opened, most opened first.
 */
public class ListEntry implements Comparator<FourStringChord> {

	@Override
	public int compare(FourStringChord entry1, FourStringChord entry2) {
		return Integer.compare(entry2.getArtist().getAccessCount(), entry1.getArtist().getAccessCount());
	}
}
