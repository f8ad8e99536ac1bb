package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Chord sheets are normalised before they are shared or edited, so that an accent typed as a
 * separate mark and one typed as a letter give the same text.
 */
public class TextNormalizationTest {

	@Test
	public void composesAccentsWrittenAsMarks() {
		assertEquals("Coração\nÉ", AppUtils.normalizeText("Corac\u0327a\u0303o\nE\u0301"));
		assertEquals("Coração", AppUtils.normalizeText("Coração"));
	}
}
