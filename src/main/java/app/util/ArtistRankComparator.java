package app.util;

import java.util.Comparator;

/**
 * Orders artists by how often they were opened, most opened first.
 */
public class ArtistRankComparator implements Comparator<RankedArtist> {

	@Override
	public int compare(RankedArtist entry1, RankedArtist entry2) {
		return Integer.compare(entry2.getArtist().getAccessCount(), entry1.getArtist().getAccessCount());
	}
}
