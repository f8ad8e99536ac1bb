/*
 * Holds one chord sheet's fields, set through the full constructor or the setters. The no-argument
 * constructor leaves every field null.
 */
package app.model;

/**
 * A song's chord sheet (cifra row): its text, and the tuning, capo and key it is played in.
 */
public class Chord {
	private Integer id;
	/**
	 * The sheet's song is held as the Song object rather than its id.
	 */
	private Song song;
	private String tuning;
	/**
	 * Boxed, so an unset capo is null rather than 0.
	 */
	private Integer capo;
	private String key;
	private String text;

	public Chord() {
	}

	public Chord(Integer id, Song song, String tuning, Integer capo, String key, String text) {
		this.id = id;
		this.song = song;
		this.tuning = tuning;
		this.capo = capo;
		this.key = key;
		this.text = text;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public Song getSong() { return song; }
	public void setSong(Song song) { this.song = song; }
	public String getTuning() { return tuning; }
	public void setTuning(String tuning) { this.tuning = tuning; }
	public Integer getCapo() { return capo; }
	public void setCapo(Integer capo) { this.capo = capo; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
