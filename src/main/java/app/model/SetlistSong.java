/*
 * Places one Song in one Repertorio at a position, like RepertorioMusica but with the song's base
 * type kept beside it; SaveCifraTask reads these entries, sets a new song and type on each, and
 * writes them back.
 */
package app.model;

import app.cifras.BaseType;

/**
 * A song's place in a setlist (repertorio_musica row, full edition). type tells which base the
 * song is in.
 */
public class SetlistSong {
	private Integer id;
	private Repertorio repertorio;
	private Song song;
	/**
	 * Changed together with song, since a song is known by its id and its base; changing only one
	 * leaves the entry naming a mismatched id and base.
	 */
	private BaseType type;
	private Integer order;

	public SetlistSong() {
	}

	public SetlistSong(Integer id, Repertorio repertorio, Song song, BaseType type, Integer order) {
		this.id = id;
		this.repertorio = repertorio;
		this.song = song;
		this.type = type;
		this.order = order;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public Repertorio getRepertorio() { return repertorio; }
	public void setRepertorio(Repertorio repertorio) { this.repertorio = repertorio; }
	public Song getSong() { return song; }
	public void setSong(Song song) { this.song = song; }
	public BaseType getType() { return type; }
	public void setType(BaseType type) { this.type = type; }
	public Integer getOrder() { return order; }
	public void setOrder(Integer order) { this.order = order; }
}
