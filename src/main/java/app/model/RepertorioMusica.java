/*
 * Pairs one Repertorio with one Song at a position, holding the objects themselves rather than
 * their ids; fields are set through the full constructor or, after the empty one, through the
 * setters.
 */
package app.model;

/**
 * A song's place in a setlist (repertorio_musica row, light edition).
 */
public class RepertorioMusica {
	private Integer id;
	private Repertorio repertorio;
	private Song song;
	/**
	 * May stay null, and nothing here checks its range or its uniqueness within a setlist.
	 */
	private Integer order;

	public RepertorioMusica() {
	}

	public RepertorioMusica(Integer id, Repertorio repertorio, Song song, Integer order) {
		this.id = id;
		this.repertorio = repertorio;
		this.song = song;
		this.order = order;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public Repertorio getRepertorio() { return repertorio; }
	public void setRepertorio(Repertorio repertorio) { this.repertorio = repertorio; }
	public Song getSong() { return song; }
	public void setSong(Song song) { this.song = song; }
	public Integer getOrder() { return order; }
	public void setOrder(Integer order) { this.order = order; }
}
