/*
 * Checks in the light edition that a song of the browse tab opens in the light viewer, and that
 * its menu's share item sends its chord sheet as text. Before each test, one song with a
 * bold-marked sheet is saved and the tab is opened on its artist's songs.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.data.ChordDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Chord;
import app.model.Song;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.cydetro.VisualizadorActivityLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A song of the browse tab opens in the viewer, or its menu shares its chord sheet as text. */
@RunWith(RobolectricTestRunner.class)
public class SongSheetTest {

	/**
	 * The sheet as plain text, with the bold tags gone. Both checks use contains, since the shown
	 * and shared text can hold more around it.
	 */
	private static final String SHEET = "G      D7\nAgora vou mudar minha conduta";

	private Context context;
	private BrowseTab tab;

	@Before
	public void openTheArtistsSongs() throws Exception {
		context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song song = BrowseArtistsTest.song(context, noel, "Com que roupa");
		// The stored sheet wraps each chord in bold tags and ends with a line break.
		new ChordDao(context).saveChord(new Chord(null, song, "Padrão", 0, "G", "<b>G</b>      <b>D7</b>\nAgora vou mudar minha conduta\n"));
		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		// The index row, then the artist, so each test starts on that artist's songs.
		tab.tap("Noel Rosa");
	}

	@After
	public void close() {
		tab.close();
	}

	@Test
	public void aTappedSongOpensInTheViewer() {
		tab.tap("Com que roupa");

		Intent next = shadowOf(tab.main).getNextStartedActivity();
		assertEquals(VisualizadorActivityLight.class.getName(), next.getComponent().getClassName());
		VisualizadorActivityLight viewer = Robolectric.buildActivity(VisualizadorActivityLight.class, next).setup().get();
		String sheet = ((TextView) viewer.findViewById(R.id.textViewCifra)).getText().toString();
		// The sheet is passed as the failure message, so a mismatch shows the text that was found.
		assertTrue(sheet, sheet.contains(SHEET));
	}

	@Test
	public void sharesTheSheetOfASong() {
		tab.pick("Com que roupa", context.getString(R.string.compartilhar));

		Intent chooser = shadowOf(tab.main).getNextStartedActivity();
		// Share starts a chooser that wraps an ACTION_SEND intent. Its subject is the song name, a
		// dash, then the artist name.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Com que roupa - Noel Rosa", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(SHEET));
	}
}
