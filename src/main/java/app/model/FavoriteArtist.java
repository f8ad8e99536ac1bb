package app.model;

import app.cifras.AdLayout;

/**
 * A favourite artist of the legacy extras base. artistId points into the base that type names.
 */
public class FavoriteArtist {
	private Integer id;
	private Integer artistId;
	private AdLayout type;

	public FavoriteArtist(Integer id, Integer artistId, AdLayout type) {
		this.id = id;
		this.artistId = artistId;
		this.type = type;
	}

	public Integer getId() { return id; }
	public Integer getArtistId() { return artistId; }
	public AdLayout getType() { return type; }
}
