package app.model;

/**
 * The chord sheet text of a legacy extras song.
 */
public class MusicChords {
	private Music music;
	private String chordData;

	public MusicChords(Music music, String chordData) {
		this.music = music;
		this.chordData = chordData;
	}

	public String getChordData() { return chordData; }
}
