/*
 * Writes a ukulele fingering into ChordSource's four slots, with A1 in slot 0 and G4 in slot 3.
 * The inherited chart getters read them reversed, so getFretString1 gives G4 and getFretString4
 * gives A1.
 */
package app.chord;

import app.model.ChordSource;

import com.gardetix.modelo.CodeMessagePair;

/**
 * A ukulele fingering: strings A (1), E (2), C (3) and G (4).
 */
public class UkuleleChordVariation extends ChordSource {

	public UkuleleChordVariation(CodeMessagePair chord) {
		super(chord, 4);
	}

	public void setFretA1(int fret) { frets[0] = fret; }
	public void setFretE2(int fret) { frets[1] = fret; }
	public void setFretC3(int fret) { frets[2] = fret; }
	public void setFretG4(int fret) { frets[3] = fret; }
	public void setPlayA1(boolean value) { play[0] = value; }
	public void setPlayE2(boolean value) { play[1] = value; }
	public void setPlayC3(boolean value) { play[2] = value; }
	public void setPlayG4(boolean value) { play[3] = value; }
}
