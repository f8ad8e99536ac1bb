package app.model;

import app.cifras.BaseType;

/**
 * A favourite artist of the legacy extras base. artistId points into the base that type names.
 */
public class FavoriteArtist {
	private Integer id;
	private Integer artistId;
	private BaseType type;

	public FavoriteArtist(Integer id, Integer artistId, BaseType type) {
		this.id = id;
		this.artistId = artistId;
		this.type = type;
	}

	public Integer getId() { return id; }
	public Integer getArtistId() { return artistId; }
	public BaseType getType() { return type; }
}
