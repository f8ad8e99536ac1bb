/*
 * Writes a cavaquinho fingering into ChordSource's four slots, with D1 in slot 0. The inherited
 * chart getters read the slots reversed, so getFretString1 gives D4.
 */
package app.chord;

import app.model.ChordSource;

import com.gardetix.modelo.CodeMessagePair;

/**
 * A cavaquinho fingering: strings D (1), B (2), G (3) and D (4).
 */
public class FourStringChordVariation extends ChordSource {

	public FourStringChordVariation(CodeMessagePair chord) {
		// Unset play slots stay false, so a string whose setPlay is never called reads as
		// nao_tocar.
		super(chord, 4);
	}

	public void setFretD1(int fret) { frets[0] = fret; }
	public void setFretB2(int fret) { frets[1] = fret; }
	public void setFretG3(int fret) { frets[2] = fret; }
	public void setFretD4(int fret) { frets[3] = fret; }
	public void setPlayD1(boolean value) { play[0] = value; }
	public void setPlayB2(boolean value) { play[1] = value; }
	public void setPlayG3(boolean value) { play[2] = value; }
	public void setPlayD4(boolean value) { play[3] = value; }
}
