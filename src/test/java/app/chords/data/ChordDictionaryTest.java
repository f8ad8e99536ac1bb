/*
 * Tests of the chord dictionary against the light edition's fresh databases. Each lookup goes
 * through chordOn, which sets the current instrument, drops the chord database copy and only then
 * finds the chord with a new ChordDao. The caller passes that chord to the variation DAO for the
 * same instrument, and frets turns each fingering into a short text the asserts compare.
 */
package app.chords.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.chord.SixStringChordVariation;
import app.cifras.BassPlayback;
import app.cifras.Edition;
import app.cifras.Instrument;
import app.db.FreshDatabases;
import app.model.ChordSource;

import com.gardetix.modelo.CodeMessagePair;
import com.gardetix.modelo.CurrentHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chord dictionary screen's lookup: the instrument picks the asset that ChordDatabase copies,
 * the chord is found by name and its fingerings come from that instrument's variation DAO.
 */
@RunWith(RobolectricTestRunner.class)
public class ChordDictionaryTest {

	private Context context;

	@Before
	public void start() throws Exception {
		context = FreshDatabases.start(Edition.LIGHT, "light.obb");
	}

	/** Switches the instrument as the dictionary screen does: the old copy is dropped. */
	private CodeMessagePair chordOn(Instrument instrument, String name) throws Exception {
		// The instrument is set before the copy is deleted, so the ChordDao created next works on
		// that instrument's data and not on the previous one's.
		CurrentHolder.setCurrent(instrument);
		ChordDatabase.getInstance(context).deleteDatabase();
		return new ChordDao(context).findByName(name);
	}

	/** A fingering from the lowest string up: its fret, or x for a string not played. */
	private static String frets(ChordSource fingering) {
		List<Integer> frets = new ArrayList<>(Arrays.asList(fingering.getFretString1(), fingering.getFretString2(),
				fingering.getFretString3(), fingering.getFretString4()));
		List<BassPlayback> play = new ArrayList<>(Arrays.asList(fingering.getPlaybackString1(), fingering.getPlaybackString2(),
				fingering.getPlaybackString3(), fingering.getPlaybackString4()));
		// Only six-string variations have strings 5 and 6, so cavaquinho and ukulele fingerings
		// render as four characters and guitar ones as six.
		if (fingering instanceof SixStringChordVariation) {
			SixStringChordVariation guitar = (SixStringChordVariation) fingering;
			frets.addAll(Arrays.asList(guitar.getFretString5(), guitar.getFretString6()));
			play.addAll(Arrays.asList(guitar.getPlaybackString5(), guitar.getPlaybackString6()));
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < frets.size(); i++) {
			// A string marked nao_tocar shows x whatever its fret holds. For example, Am on guitar
			// gives x, then frets 0, 2, 2, 1, 0, which makes "x02210".
			text.append(play.get(i) == BassPlayback.nao_tocar ? "x" : frets.get(i).toString());
		}
		return text.toString();
	}

	@Test
	public void eachInstrumentGivesItsOwnFingeringsOfAChord() throws Exception {
		List<ChordSource> guitar = new SixStringVariationDao(context).loadVariations(chordOn(Instrument.violao, "Am"));
		// Am on guitar has two fingerings: the first has barre fret 0, and the second sits at
		// position 5 with barre fret 1.
		assertEquals(2, guitar.size());
		assertEquals("x02210", frets(guitar.get(0)));
		assertEquals(Integer.valueOf(0), guitar.get(0).getBarreFret());
		assertEquals(Integer.valueOf(5), guitar.get(1).getPosition());
		assertEquals(Integer.valueOf(1), guitar.get(1).getBarreFret());

		// The instrument cavaco is read through FourStringVariationDao. The ukulele below has a
		// DAO of its own, though its fingering also has four strings.
		List<ChordSource> cavaquinho = new FourStringVariationDao(context).loadVariations(chordOn(Instrument.cavaco, "C"));
		assertEquals(1, cavaquinho.size());
		assertEquals("2012", frets(cavaquinho.get(0)));

		List<ChordSource> ukulele = new UkuleleVariationDao(context).loadVariations(chordOn(Instrument.ukulele, "C"));
		assertEquals("0003", frets(ukulele.get(0)));

		// Going back to violao after the ukulele must bring the guitar data back; D gives two
		// muted strings, then 0, 2, 3, 2.
		assertEquals("xx0232", frets(new SixStringVariationDao(context).loadVariations(chordOn(Instrument.violao, "D")).get(0)));
	}

	@Test
	public void namesAreSearchedByPrefixAndUnknownNamesFindNothing() throws Exception {
		// This test sets the instrument without dropping the copy and then runs both a prefix
		// search and an exact lookup.
		CurrentHolder.setCurrent(Instrument.ukulele);
		ChordDao chords = new ChordDao(context);
		List<String> names = new ArrayList<>();
		for (CodeMessagePair chord : chords.searchByPrefix("Am")) {
			names.add(chord.getMessage());
		}
		// The prefix "Am" matches Am and Am7 in that order, and no other name.
		assertEquals("[Am, Am7]", names.toString());
		// A name that is not in the table returns null rather than throwing.
		assertNull(chords.findByName("H7"));
	}
}
