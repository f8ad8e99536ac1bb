/*
 * Drives the browse tab of the light main screen through BrowseTab, on data inserted by two static
 * helpers that AddToSetlistTest also uses. By letter, the tab lists only the letters that have
 * artists, then an artist's songs by title, and the back button climbs one level per press and is
 * hidden at the top. By genre, it lists only genres that have artists, then a group for artists
 * with no genre.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import app.cifras.SaveAction;
import app.cifras.SearchCategory;
import app.data.ArtistDao;
import app.data.GenreDao;
import app.data.MusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Genre;
import app.model.Song;
import app.util.SettingsStore;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The browse tab lists artists by letter or by genre, an artist's songs, and goes back. */
@RunWith(RobolectricTestRunner.class)
public class BrowseArtistsTest {

	private BrowseTab tab;

	@After
	public void close() {
		tab.close();
	}

	/**
	 * Genre may be null. The index letter is the first character of the name, so an empty name
	 * throws.
	 */
	static Artist artist(Context context, Genre genre, String name) throws Exception {
		Artist artist = new Artist(null, genre, name, name.substring(0, 1), 0);
		new ArtistDao(context).insertArtist(artist);
		return artist;
	}

	static Song song(Context context, Artist artist, String name) throws Exception {
		// Saved as a download with an access count of 0.
		Song song = new Song(null, artist, name, SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		return song;
	}

	@Test
	public void browsesByLetterToAnArtistsSongsAndBack() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = artist(context, null, "Noel Rosa");
		artist(context, null, "Cartola");
		song(context, noel, "Feitiço da Vila");
		song(context, noel, "Com que roupa");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		// Only letters that have artists appear, in order.
		assertEquals("[C, N]", tab.rows().toString());
		tab.tap("N");
		assertEquals("[Noel Rosa]", tab.rows().toString());
		tab.tap("Noel Rosa");
		// Listed by title, although they were inserted the other way round.
		assertEquals("[Com que roupa, Feitiço da Vila]", tab.rows().toString());
		// the free plan's ad places are not counted
		assertEquals(String.format(context.getString(R.string.itens_encontrados), 2), ShadowToast.getTextOfLatestToast());

		// Each press goes up one level, and settle waits for the list to reload.
		View back = tab.fragment.getView().findViewById(R.id.imageViewBack);
		back.performClick();
		tab.settle();
		assertEquals("[Noel Rosa]", tab.rows().toString());
		back.performClick();
		tab.settle();
		assertEquals("[C, N]", tab.rows().toString());
		// At the top level the back button is hidden.
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void browsesByGenreWithTheArtistsOfNoGenreLast() throws Exception {
		Context context = FreshDatabases.light();
		// the light base ships with its genres
		Genre samba = new GenreDao(context).findByName("Samba");
		artist(context, samba, "Noel Rosa");
		artist(context, null, "Cartola");
		// Set before the screen opens, so the tab starts in genre mode.
		SettingsStore.setArtistDisplayMode(SearchCategory.genero, context);

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		String noGenre = context.getString(R.string.genero_nao_definido);
		// Of the 76 genres the base ships, only those with artists are listed, and the no-genre
		// group comes last.
		assertEquals("[Samba, " + noGenre + "]", tab.rows().toString());
		tab.tap("Samba");
		assertEquals("[Noel Rosa]", tab.rows().toString());
		// Goes back to the genre list before opening the no-genre group.
		tab.fragment.getView().findViewById(R.id.imageViewBack).performClick();
		tab.settle();
		tab.tap(noGenre);
		assertEquals("[Cartola]", tab.rows().toString());
	}
}
