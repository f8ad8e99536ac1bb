/*
 * Pairs a favourite row's id with its Artist. Unlike CifraFavoritaArtista, it has no base type,
 * and its id has no setter.
 */
package app.model;

/**
 * A favourite artist (favorito_artista row, light edition).
 */
public class LightFavoriteArtist {
	private Integer id;
	private Artist artist;

	public LightFavoriteArtist() {
	}

	public LightFavoriteArtist(Integer id, Artist artist) {
		this.id = id;
		this.artist = artist;
	}

	public Integer getId() { return id; }
	public Artist getArtist() { return artist; }
	public void setArtist(Artist artist) { this.artist = artist; }
}
