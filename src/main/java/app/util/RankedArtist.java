package app.util;

import app.cifras.ListingType;
import app.model.Artist;

/**
 * An artist of a short list of the most opened ones, with the listing type it is shown under
 * (the artist twin of RankedItem).
 */
public class RankedArtist {

	private final Artist artist;
	private final ListingType listingType;

	public RankedArtist(Artist artist, ListingType listingType) {
		this.artist = artist;
		this.listingType = listingType;
	}

	public Artist getArtist() {
		return artist;
	}

	public ListingType getListingType() {
		return listingType;
	}
}
