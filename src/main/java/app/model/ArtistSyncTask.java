package app.model;

import app.cifras.AdLayout;

/**
 * A favourite artist (favorito_artista row, full edition). type tells which base the artist is in.
 */
public class ArtistSyncTask {
	private Integer id;
	private Artist artist;
	private AdLayout type;

	public ArtistSyncTask() {
	}

	public ArtistSyncTask(Integer id, Artist artist, AdLayout type) {
		this.id = id;
		this.artist = artist;
		this.type = type;
	}

	public Integer getId() { return id; }
	public Artist getArtist() { return artist; }
	public void setArtist(Artist artist) { this.artist = artist; }
	public AdLayout getType() { return type; }
	public void setType(AdLayout type) { this.type = type; }
}
