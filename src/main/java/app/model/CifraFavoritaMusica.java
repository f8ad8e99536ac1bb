package app.model;

import app.cifras.BaseType;

/**
 * A favourite song (favorito_musica row, full edition). type tells which base the song is in.
 */
public class CifraFavoritaMusica {
	private Integer id;
	private Artist artist;
	private Song song;
	private BaseType type;

	public CifraFavoritaMusica() {
	}

	public CifraFavoritaMusica(Integer id, Artist artist, Song song, BaseType type) {
		this.id = id;
		this.artist = artist;
		this.song = song;
		this.type = type;
	}

	public Integer getId() { return id; }
	public Artist getArtist() { return artist; }
	public void setArtist(Artist artist) { this.artist = artist; }
	public Song getSong() { return song; }
	public void setSong(Song song) { this.song = song; }
	public BaseType getType() { return type; }
	public void setType(BaseType type) { this.type = type; }
}
