/*
 * Mutable holder for one song row: its id, artist, name, how it entered the base and how often it
 * was opened, filled through the full constructor or through the setters after the empty one.
 */
package app.model;

import app.cifras.SaveAction;

/**
 * A song (musica row). type tells how it came into the base; access counts its openings.
 */
public class Song {
	private Integer id;
	private Artist artist;
	private String name;
	private SaveAction type;
	/**
	 * RankedItem.getRank unboxes this into an int, so it must be non-null before the song is
	 * ranked.
	 */
	private Integer access;

	public Song() {
	}

	public Song(Integer id, Artist artist, String name, SaveAction type, Integer access) {
		this.id = id;
		this.artist = artist;
		this.name = name;
		this.type = type;
		this.access = access;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public Artist getArtist() { return artist; }
	public void setArtist(Artist artist) { this.artist = artist; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public SaveAction getType() { return type; }
	public void setType(SaveAction type) { this.type = type; }
	public Integer getAccess() { return access; }
	public void setAccess(Integer access) { this.access = access; }
}
