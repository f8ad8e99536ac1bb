/*
 * Drives the light main screen through BrowseTab. Each test starts the light edition on the free
 * plan, inserts an artist with songs, opens that artist's songs by tapping the letter and then the
 * artist, picks setlist entries from a song row's menu, and reads the setlists back through the
 * DAOs. The second test first fills the free plan's caps, then counts subscription dialogs to see
 * that a capped action offers a subscription instead of saving.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A song's menu adds it to a setlist, or creates a setlist with it, within the free plan's caps. */
@RunWith(RobolectricTestRunner.class)
public class AddToSetlistTest {

	/**
	 * Set by each test and closed after it.
	 */
	private BrowseTab tab;

	@After
	public void close() {
		tab.close();
	}

	/**
	 * Collects song names in stored order from every setlist with that name; the list is empty if
	 * none has it.
	 */
	private List<String> songsOf(Context context, String setlist) throws Exception {
		List<String> songs = new ArrayList<>();
		for (Repertorio repertorio : new RepertorioDao(context).listAll()) {
			if (repertorio.getName().equals(setlist)) {
				for (RepertorioMusica item : new RepertorioMusicaDao(context).listByRepertorio(repertorio)) {
					songs.add(item.getSong().getName());
				}
			}
		}
		return songs;
	}

	@Test
	public void addsASongToASetlistAndCreatesOneWithIt() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		BrowseArtistsTest.song(context, noel, "Com que roupa");
		BrowseArtistsTest.song(context, noel, "Feitiço da Vila");
		// Inserted before the screen opens, so the song menu lists it.
		Repertorio roda = new Repertorio();
		roda.setName("Roda de samba");
		new RepertorioDao(context).insert(roda);

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		tab.tap("Noel Rosa");
		// Finds the entry by title, searching submenus too, then waits for the save task.
		tab.pick("Com que roupa", "Roda de samba");
		assertEquals("[Com que roupa]", songsOf(context, "Roda de samba").toString());

		// The entry with this title asks for a name in a dialog.
		tab.pick("Feitiço da Vila", context.getString(R.string.novo_repertorio));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Types the name and confirms it; settle waits for the insert to finish.
		BrowseTab.input(dialog).setText("Sarau");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();
		assertEquals("[Feitiço da Vila]", songsOf(context, "Sarau").toString());
	}

	/**
	 * Counts the subscription dialogs now attached to the main screen.
	 */
	private int subscriptionOffers() {
		int offers = 0;
		for (Fragment fragment : tab.main.getSupportFragmentManager().getFragments()) {
			offers += fragment instanceof AssinaturaDialog ? 1 : 0;
		}
		return offers;
	}

	@Test
	public void theFreePlanCapsSetlistsAndTheirSongs() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song roupa = BrowseArtistsTest.song(context, noel, "Com que roupa");
		// the free plan's caps: 3 setlists (limite_repertorios), 10 songs a setlist (limite_musicas_repertorios)
		for (String name : new String[] {"Roda de samba", "Sarau", "Ensaio"}) {
			Repertorio repertorio = new Repertorio();
			repertorio.setName(name);
			new RepertorioDao(context).insert(repertorio);
		}
		// Takes whichever setlist is listed first and uses its name from then on, so the test does
		// not depend on list order.
		Repertorio roda = new RepertorioDao(context).listAll().get(0);
		for (int i = 0; i < 10; i++) {
			Song song = BrowseArtistsTest.song(context, noel, "Samba " + i);
			// Orders 0 to 9 fill the ten-song cap.
			new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, roda, song, i));
		}

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		tab.tap("Noel Rosa");
		// the main screen's own welcome offer aside
		int offers = subscriptionOffers();
		tab.pick("Com que roupa", roda.getName());
		// The full setlist gets one more offer, and its ten songs stay as they were.
		assertEquals(offers + 1, subscriptionOffers());
		assertEquals(10, songsOf(context, roda.getName()).size());

		tab.pick("Com que roupa", context.getString(R.string.novo_repertorio));
		// A fourth setlist is refused with another offer, and the count stays at three.
		assertEquals(offers + 2, subscriptionOffers());
		assertEquals(3, new RepertorioDao(context).listAll().size());

		// under the caps; a song already there is not added twice
		tab.pick("Com que roupa", "Sarau");
		// The second pick shows the existe_musica_repertorio toast, filled with the song's name
		// and the setlist's name, instead of adding the song again.
		tab.pick("Com que roupa", "Sarau");
		assertEquals("[Com que roupa]", songsOf(context, "Sarau").toString());
		assertEquals(String.format(context.getString(R.string.existe_musica_repertorio), roupa.getName(), "Sarau"),
				ShadowToast.getTextOfLatestToast());
	}
}
