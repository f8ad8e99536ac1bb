package app.model;

import app.cifras.SaveAction;

/**
 * A song of the legacy extras base (musica_extra row), read by the migration.
 */
public class Music {
	private Integer id;
	private String name;
	private Artist artist;
	private SaveAction type;

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Artist getArtist() { return artist; }
	public void setArtist(Artist artist) { this.artist = artist; }
	public SaveAction getType() { return type; }
	public void setType(SaveAction type) { this.type = type; }
}
