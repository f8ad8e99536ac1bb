package app.chord;

import static org.junit.Assert.assertEquals;

import app.cifras.NoteName;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The notes that the chord builder gives a chord symbol: the dynamic dictionary draws them on the
 * keyboard and lists them under the chord.
 */
public class ChordBuilderTest {

	private static List<NoteName> notes(String chord) {
		return ChordBuilder.parseChord(chord).getNotes();
	}

	@Test
	public void triadsAndSevenths() {
		assertEquals(Arrays.asList(NoteName.C, NoteName.E, NoteName.G), notes("C"));
		assertEquals(Arrays.asList(NoteName.A, NoteName.C, NoteName.E), notes("Am"));
		assertEquals(Arrays.asList(NoteName.G, NoteName.B, NoteName.D, NoteName.F), notes("G7"));
		assertEquals(Arrays.asList(NoteName.C, NoteName.E, NoteName.G, NoteName.B), notes("C7M"));
	}

	@Test
	public void alteredNotes() {
		assertEquals(Arrays.asList(NoteName.C, NoteName.G), notes("C5"));
		assertEquals(Arrays.asList(NoteName.C, NoteName.D_sustenido, NoteName.F_sustenido), notes("Cdim"));
		assertEquals(Arrays.asList(NoteName.C, NoteName.E, NoteName.G, NoteName.A_sustenido, NoteName.C_sustenido), notes("C(9-)"));
	}

	/** The dynamic dictionary's Menor scale: the minor third, the other degrees as in major. */
	@Test
	public void minorChordsLowerOnlyTheThird() {
		assertEquals(Arrays.asList(NoteName.A, NoteName.C, NoteName.E, NoteName.G), notes("Am7"));
		assertEquals(Arrays.asList(NoteName.D, NoteName.F, NoteName.A, NoteName.C_sustenido), notes("Dm7M"));
		assertEquals(Arrays.asList(NoteName.C, NoteName.D_sustenido, NoteName.G, NoteName.A), notes("Cmadd6"));
		assertEquals(Arrays.asList(NoteName.C, NoteName.D_sustenido, NoteName.F_sustenido), notes("Cm\u00b0"));
	}

	@Test
	public void slashChordPutsTheBassFirst() {
		assertEquals(Arrays.asList(NoteName.E, NoteName.C, NoteName.E, NoteName.G), notes("C/E"));
	}
}
