package app.model;

import app.cifras.DownloadMode;

/**
 * An artist (artista row). letter is the index letter it is listed under; type is read only from
 * the legacy extras base.
 */
public class Artist {
	private Integer id;
	private Genre genre;
	private String name;
	private String letter;
	private Integer accessCount;
	private DownloadMode type;

	public Artist() {
	}

	public Artist(Integer id, Genre genre, String name, String letter, Integer accessCount) {
		this.id = id;
		this.genre = genre;
		this.name = name;
		this.letter = letter;
		this.accessCount = accessCount;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public Genre getGenre() { return genre; }
	public void setGenre(Genre genre) { this.genre = genre; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLetter() { return letter; }
	public void setLetter(String letter) { this.letter = letter; }
	public Integer getAccessCount() { return accessCount; }
	public void setAccessCount(Integer accessCount) { this.accessCount = accessCount; }
	public void setType(DownloadMode type) { this.type = type; }
}
