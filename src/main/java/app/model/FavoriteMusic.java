package app.model;

import app.cifras.BaseType;

/**
 * A favourite song of the legacy extras base. musicId points into the base that type names.
 */
public class FavoriteMusic {
	private Integer id;
	private Integer artistId;
	private Integer musicId;
	private BaseType type;

	public FavoriteMusic(Integer id, Integer artistId, Integer musicId, BaseType type) {
		this.id = id;
		this.artistId = artistId;
		this.musicId = musicId;
		this.type = type;
	}

	public Integer getId() { return id; }
	public Integer getMusicId() { return musicId; }
	public BaseType getType() { return type; }
}
