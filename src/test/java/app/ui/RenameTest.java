/*
 * Checks the rename and change-genre items of the browse tab's row menus, with Robolectric. In the
 * full edition, an artist of the user's own with one song and chord sheet is renamed, first to a
 * name the song base already has and is refused, then to a free name; the song is renamed next.
 * The DAOs then show that the song follows its artist's new name and keeps its sheet. In the light
 * edition, an artist's genre is changed through a single-choice dialog. tab is built in each test
 * and closed after it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ArrayAdapter;

import app.cifras.SaveAction;
import app.dao.ChordDao;
import app.dao.MusicDao;
import app.data.ArtistDao;
import app.data.GenreDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Chord;
import app.model.Song;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.gardetix.ActionBarPrincipal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The browse rows' menus rename a user's own artist or song, and change an artist's genre. */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {

	/**
	 * Built inside each test, because the two tests open different editions.
	 */
	private BrowseTab tab;

	@After
	public void close() {
		tab.close();
	}

	/**
	 * Picks renomear on the row, types the new name and confirms. It idles the main looper so the
	 * toast has been shown, checks item_renomeado, and only then settles the tab.
	 */
	private void rename(Context context, String row, String name) {
		tab.pick(row, context.getString(R.string.renomear));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		BrowseTab.input(dialog).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// said before the list reloads (which tells its count)
		assertEquals(context.getString(R.string.item_renomeado), ShadowToast.getTextOfLatestToast());
		tab.settle();
	}

	@Test
	public void renamesAnArtistAndASongOfTheUsersOwn() throws Exception {
		Context context = FreshDatabases.full();
		Artist ze = new Artist(null, null, "Zé da Viola", "Z", 0);
		new app.dao.ArtistDao(context).insertArtist(ze);
		Song moda = new Song(null, ze, "Moda do Rio", SaveAction.salva, 0);
		new MusicDao(context).insert(moda);
		new ChordDao(context).saveChord(new Chord(null, moda, "E A D G B E", 0, "D", "<b>D</b>\nDesce o rio devagar\n"));

		tab = new BrowseTab(ActionBarPrincipal.class);
		// Tapping the index row opens the artists filed under it.
		tab.tap("Z");
		// a name the song base has is refused, and asked again
		tab.pick("Zé da Viola", context.getString(R.string.renomear));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		BrowseTab.input(dialog).setText("Ana Lua");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();
		// A refused name shows artista_existente and a new dialog that still holds the artist's
		// current name. The negative button leaves the artist as it was.
		assertEquals(context.getString(R.string.artista_existente), ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Zé da Viola", BrowseTab.input(again).getText().toString());
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		rename(context, "Zé da Viola", "Zé do Rio");
		// The artists list now holds only the renamed artist.
		assertEquals("[Zé do Rio]", tab.rows().toString());
		tab.tap("Zé do Rio");
		rename(context, "Moda do Rio", "Moda da Serra");
		assertEquals("[Moda da Serra]", tab.rows().toString());

		// The song is read again by id. Its artist carries the new name, and its sheet text is
		// unchanged by either rename.
		Song renamed = new MusicDao(context).findById(moda.getId());
		assertEquals("Zé do Rio", renamed.getArtist().getName());
		assertEquals("<b>D</b>\nDesce o rio devagar\n", new ChordDao(context).getChordByMusic(renamed).getText());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void changesAnArtistsGenre() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, new GenreDao(context).findByName("Samba"), "Noel Rosa");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		// OK with the genre shown checked keeps it
		tab.pick("Noel Rosa", context.getString(R.string.alterar_genero));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ArrayAdapter<String> genres = (ArrayAdapter<String>) dialog.getListView().getAdapter();
		// The dialog opens with the artist's current genre checked.
		assertEquals(genres.getPosition("Samba"), dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();
		// Confirming with no other choice keeps the genre in the database.
		assertEquals("Samba", new ArtistDao(context).findById(noel.getId()).getGenre().getName());
		// the light base's genres, as it ships them, and "no genre" last
		tab.pick("Noel Rosa", context.getString(R.string.alterar_genero));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem checks the Forró entry by its adapter position, and OK then saves it as the
		// artist's genre.
		shadowOf(dialog).clickOnItem(((ArrayAdapter<String>) dialog.getListView().getAdapter()).getPosition("Forró"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();
		assertEquals("Forró", new ArtistDao(context).findById(noel.getId()).getGenre().getName());
	}
}
