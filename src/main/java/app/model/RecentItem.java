package app.model;

import app.cifras.BaseType;

/**
 * A recently opened song (recente row, full edition). type tells which base the song is in.
 */
public class RecentItem {
	private Integer id;
	private Artist artist;
	private Song song;
	private BaseType type;

	public RecentItem(Integer id, Artist artist, Song song, BaseType type) {
		this.id = id;
		this.artist = artist;
		this.song = song;
		this.type = type;
	}

	public Integer getId() { return id; }
	public Artist getArtist() { return artist; }
	public Song getSong() { return song; }
	public BaseType getType() { return type; }
}
