package app.model;

/**
 * A setlist of the legacy extras base.
 */
public class Repertoire {
	private Integer id;
	private String name;

	public Repertoire(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() { return id; }
	public String getName() { return name; }
}
