package app.util;

import java.util.Comparator;

/**
 * Orders artists by name, ignoring case, as NameComparator does for songs.
 */
public class ArtistNameComparator implements Comparator<RankedArtist> {

	@Override
	public int compare(RankedArtist entry1, RankedArtist entry2) {
		return entry1.getArtist().getName().toUpperCase().compareTo(entry2.getArtist().getName().toUpperCase());
	}
}
