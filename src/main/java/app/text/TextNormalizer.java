package app.text;

import java.text.Normalizer;

/**
 * Chord sheets come from the song bases, the server and typed text, where an accented letter may
 * be one character or a letter followed by its combining mark. normalize composes them (NFC), so
 * the same text always has the same characters.
 */
public final class TextNormalizer {

	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFC);
	}
}
