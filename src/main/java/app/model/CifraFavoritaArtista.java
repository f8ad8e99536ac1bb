package app.model;

import app.cifras.BaseType;

/**
 * A favourite artist (favorito_artista row, full edition). type tells which base the artist is in.
 */
public class CifraFavoritaArtista {
	private Integer id;
	private Artist artist;
	private BaseType type;

	public CifraFavoritaArtista() {
	}

	public CifraFavoritaArtista(Integer id, Artist artist, BaseType type) {
		this.id = id;
		this.artist = artist;
		this.type = type;
	}

	public Integer getId() { return id; }
	public Artist getArtist() { return artist; }
	public void setArtist(Artist artist) { this.artist = artist; }
	public BaseType getType() { return type; }
	public void setType(BaseType type) { this.type = type; }
}
