package app.model;

import app.cifras.BaseType;

/**
 * A song's place in a legacy setlist. musicId points into the base that type names.
 */
public class RepertoireSong {
	private Integer id;
	private Repertoire repertoire;
	private Integer musicId;
	private BaseType type;
	private Integer order;

	public RepertoireSong(Integer id, Repertoire repertoire, Integer musicId, BaseType type, Integer order) {
		this.id = id;
		this.repertoire = repertoire;
		this.musicId = musicId;
		this.type = type;
		this.order = order;
	}

	public Integer getId() { return id; }
	public Integer getMusicId() { return musicId; }
	public BaseType getType() { return type; }
}
