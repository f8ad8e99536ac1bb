/*
 * Pairs a favourite song row's id with its Artist and Song. Unlike CifraFavoritaMusica, it carries
 * no base type, and only artist and song have setters after construction.
 */
package app.model;

/**
 * A favourite song (favorito_musica row, light edition).
 */
public class LightFavoriteSong {
	private Integer id;
	private Artist artist;
	private Song song;

	public LightFavoriteSong() {
	}

	public LightFavoriteSong(Integer id, Artist artist, Song song) {
		this.id = id;
		this.artist = artist;
		this.song = song;
	}

	public Integer getId() { return id; }
	public Artist getArtist() { return artist; }
	public void setArtist(Artist artist) { this.artist = artist; }
	public Song getSong() { return song; }
	public void setSong(Song song) { this.song = song; }
}
