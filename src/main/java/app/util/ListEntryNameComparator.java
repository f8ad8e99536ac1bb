package app.util;

import java.util.Comparator;

/**
 * Orders artists by name, ignoring case, as NameComparator does for songs.
 */
public class ListEntryNameComparator implements Comparator<FourStringChord> {

	@Override
	public int compare(FourStringChord entry1, FourStringChord entry2) {
		return entry1.getArtist().getName().toUpperCase().compareTo(entry2.getArtist().getName().toUpperCase());
	}
}
