/*
 * Writes a guitar fingering into ChordSource's six slots, from E1 in slot 0 to E6 in slot 5. It
 * adds chart getters for the two strings a four-string base lacks, and SixStringChordView reads
 * all six of them to draw.
 */
package app.chord;

import app.cifras.BassPlayback;
import app.model.ChordSource;

import com.gardetix.modelo.CodeMessagePair;

/**
 * A guitar fingering: strings E (1), B (2), G (3), D (4), A (5) and E (6).
 */
public class SixStringChordVariation extends ChordSource {

	public SixStringChordVariation(CodeMessagePair chord) {
		super(chord, 6);
	}

	public void setFretE1(int fret) { frets[0] = fret; }
	public void setFretB2(int fret) { frets[1] = fret; }
	public void setFretG3(int fret) { frets[2] = fret; }
	public void setFretD4(int fret) { frets[3] = fret; }
	public void setFretA5(int fret) { frets[4] = fret; }
	public void setFretE6(int fret) { frets[5] = fret; }
	public void setPlayE1(boolean value) { play[0] = value; }
	public void setPlayB2(boolean value) { play[1] = value; }
	public void setPlayG3(boolean value) { play[2] = value; }
	public void setPlayD4(boolean value) { play[3] = value; }
	public void setPlayA5(boolean value) { play[4] = value; }
	public void setPlayE6(boolean value) { play[5] = value; }

	public Integer getFretString5() {
		// Slot 6 - 5 = 1 is the B2 string, which the chart draws fifth from the left.
		return frets[frets.length - 5];
	}

	public Integer getFretString6() {
		// Slot 0 is E1, drawn rightmost.
		return frets[frets.length - 6];
	}

	public BassPlayback getPlaybackString5() {
		return playback(5);
	}

	public BassPlayback getPlaybackString6() {
		return playback(6);
	}
}
