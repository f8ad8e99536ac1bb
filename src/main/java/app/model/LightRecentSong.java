/*
 * Pairs a recent row's id with its Artist and Song, all set by the only constructor. Afterwards
 * only the song can be replaced.
 */
package app.model;

/**
 * A recently opened song (recente row, light edition).
 */
public class LightRecentSong {
	private Integer id;
	private Artist artist;
	private Song song;

	public LightRecentSong(Integer id, Artist artist, Song song) {
		this.id = id;
		this.artist = artist;
		this.song = song;
	}

	public Integer getId() { return id; }
	public Artist getArtist() { return artist; }
	public Song getSong() { return song; }
	public void setSong(Song song) { this.song = song; }
}
