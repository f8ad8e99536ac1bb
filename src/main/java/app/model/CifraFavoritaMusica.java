package app.model;

import app.cifras.AdLayout;

/**
 * A favourite song (favorito_musica row, full edition). type tells which base the song is in.
 */
public class CifraFavoritaMusica {
	private Integer id;
	private Artist artist;
	private Song song;
	private AdLayout type;

	public CifraFavoritaMusica() {
	}

	public CifraFavoritaMusica(Integer id, Artist artist, Song song, AdLayout type) {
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
	public AdLayout getType() { return type; }
	public void setType(AdLayout type) { this.type = type; }
}
