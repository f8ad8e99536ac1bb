package app.util;

import app.cifras.ListingType;
import app.model.Song;

/**
 * A song of a short list of the most opened ones, with the listing type it is shown under. Its
 * rank is how often the song was opened.
 */
public class RankedItem {

	private final Song song;
	private final ListingType listingType;

	public RankedItem(Song song, ListingType listingType) {
		this.song = song;
		this.listingType = listingType;
	}

	public Song getSong() {
		return song;
	}

	public Song getItem() {
		return song;
	}

	public ListingType getListingType() {
		return listingType;
	}

	public Rank getRank() {
		return new Rank(song.getAccess());
	}

	public static class Rank {
		private final int value;

		private Rank(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
