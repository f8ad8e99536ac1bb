/*
 * Mutable holder for one setlist's id and name; the empty constructor and the setters let a row be
 * filled one field at a time.
 */
package app.model;

/**
 * A setlist (repertorio row).
 */
public class Repertorio {
	private Integer id;
	private String name;

	public Repertorio() {
	}

	public Repertorio(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
