/*
 * Each test seeds a database through the artist and song helpers of BrowseArtistsTest, opens the
 * light main screen's browse tab, drills down by letter and artist, and then uses a row menu's
 * excluir entry. The dialog that follows is driven by index: choice 0 deletes the picked item,
 * choice 1 opens a selection mode, and choice 2 deletes every listed row. Outcomes are checked
 * both through the DAOs and through the rows the tab lists. One test also listens on the
 * ValueNotifier and MessageBus singletons to collect the refresh notices that a deletion raises.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import app.cifras.AppEvent;
import app.cifras.RefreshType;
import app.data.ArtistDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.LightRecentSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.ValueNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * A row's delete entry deletes that item, the items checked in the selection mode it opens, or every
 * row; a song goes off the setlists, favourites and recent songs, an artist with all its songs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteItemsTest {

	/**
	 * Assigned in each test and shut in close(), so no main screen outlives the test that opened
	 * it.
	 */
	private BrowseTab tab;

	/**
	 * Runs after every test, including one whose assertion failed.
	 */
	@After
	public void close() {
		tab.close();
	}

	@Test
	public void deletesOneSongThenTheSongsChecked() throws Exception {
		// The DAOs and string lookups below all use the context that FreshDatabases.light()
		// returns.
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song roupa = BrowseArtistsTest.song(context, noel, "Com que roupa");
		BrowseArtistsTest.song(context, noel, "Feitiço da Vila");
		BrowseArtistsTest.song(context, noel, "Palpite infeliz");
		BrowseArtistsTest.song(context, noel, "Último desejo");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		// Tapping the letter lists its artists, and tapping the artist lists that artist's songs,
		// so the picks below act on song rows.
		tab.tap("N");
		tab.tap("Noel Rosa");
		tab.pick("Com que roupa", context.getString(R.string.excluir));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Choice 0 deletes only the picked song, and settle() lets the list reload before the rows
		// are read.
		shadowOf(options).clickOnItem(0);
		tab.settle();
		assertNull(new MusicaDao(context).findById(roupa.getId()));
		assertEquals("[Feitiço da Vila, Palpite infeliz, Último desejo]", tab.rows().toString());

		// the selection starts with every row checked: the ones unchecked stay
		tab.pick("Feitiço da Vila", context.getString(R.string.excluir));
		// Choice 1 deletes nothing yet: it opens the selection mode over the three remaining rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tab.settle();
		// Unchecking this one row leaves two of the three rows checked, so buttonExcluir deletes
		// two and the unchecked row is the only one left.
		tab.row("Palpite infeliz").getCheckBox().performClick();
		tab.fragment.getView().findViewById(R.id.buttonExcluir).performClick();
		tab.settle();
		assertEquals("[Palpite infeliz]", tab.rows().toString());
	}

	@Test
	public void theSongsCheckedRefreshTheFavouritesAndRecentsThatAnEarlierOneWasIn() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song roupa = BrowseArtistsTest.song(context, noel, "Com que roupa");
		BrowseArtistsTest.song(context, noel, "Feitiço da Vila");
		// Only the first song is a favourite and a recent song, and the second song is in neither
		// list.
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, noel, roupa));
		new RecenteDao(context).insert(new LightRecentSong(null, noel, roupa));
		List<Object> notices = new ArrayList<>();
		// One listener serves both singletons: for a MessageBus event it records the
		// MethodCallSpec's direction, and for any other notice it records the ValueNotifier's
		// current value.
		Observer listener = (source, what) -> notices.add(what instanceof MethodCallSpec ? ((MethodCallSpec) what).getDirection() : ValueNotifier.getInstance().getValue());
		ValueNotifier.getInstance().addObserver(listener);
		MessageBus.getInstance().addObserver(listener);
		try {
			tab = new BrowseTab(ActionBarPrincipalLight.class);
			tab.tap("N");
			tab.tap("Noel Rosa");
			// both songs checked: the second one is in no list
			tab.pick("Com que roupa", context.getString(R.string.excluir));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			tab.settle();
			tab.fragment.getView().findViewById(R.id.buttonExcluir).performClick();
			tab.settle();
		} finally {
			// Removing the listener in finally keeps this list from collecting notices in later
			// tests, even if a step above throws.
			ValueNotifier.getInstance().deleteObserver(listener);
			MessageBus.getInstance().deleteObserver(listener);
		}
		assertEquals("[]", tab.rows().toString());
		// Both refresh notices are expected even though the deletion went through the selection
		// mode and only the first checked song was a favourite or a recent song.
		assertTrue(notices.contains(RefreshType.forcar_refresh_musicas));
		assertTrue(notices.contains(AppEvent.forcar_refresh_recente));
	}

	@Test
	public void anArtistGoesWithItsSongsOffSetlistsFavouritesAndRecents() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song roupa = BrowseArtistsTest.song(context, noel, "Com que roupa");
		Song vila = BrowseArtistsTest.song(context, noel, "Feitiço da Vila");
		Artist cartola = BrowseArtistsTest.artist(context, null, "Cartola");
		Song rosas = BrowseArtistsTest.song(context, cartola, "As rosas não falam");
		// the recent songs get their own ids: Cartola's song is the first
		for (Song song : new Song[] {rosas, roupa, vila}) {
			// They are inserted in the order Cartola's song, then the two Noel Rosa songs.
			new RecenteDao(context).insert(new LightRecentSong(null, song.getArtist(), song));
		}
		Repertorio roda = new Repertorio();
		roda.setName("Roda de samba");
		new RepertorioDao(context).insert(roda);
		new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, roda, roupa, 0));
		// The setlist holds one song by each artist, at positions 0 and 1, so once the artist is
		// deleted its size drops from 2 to 1.
		new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, roda, rosas, 1));
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, noel, roupa));
		new FavoriteArtistDao(context).insert(new LightFavoriteArtist(null, noel));

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		// The pick is made at the letter level, so the delete entry applies to the artist row and
		// not to a song.
		tab.pick("Noel Rosa", context.getString(R.string.excluir));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tab.settle();

		assertNull(new ArtistDao(context).findByName("Noel Rosa"));
		assertNull(new MusicaDao(context).findById(vila.getId()));
		// Only Cartola's entry stays in the setlist.
		assertEquals(1, new RepertorioMusicaDao(context).sizeOfRepertorio(roda).intValue());
		assertFalse(new FavoriteMusicDao(context).existsForMusic(roupa.getId()));
		assertFalse(new FavoriteArtistDao(context).existsForArtist(noel.getId()));
		assertNull(new RecenteDao(context).findByMusica(roupa));
		assertNull(new RecenteDao(context).findByMusica(vila));
		// Cartola's recent song survives, so the deletion removes recent songs by song and not by
		// position or id order.
		assertNotNull(new RecenteDao(context).findByMusica(rosas));
	}

	@Test
	public void deletesEveryRowListed() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		// more songs than rows between two ads of the free plan
		for (int i = 1; i <= 12; i++) {
			// The titles run from 'A' + 1 to 'A' + 12, that is Samba B through Samba M, so Samba B
			// is the first row.
			BrowseArtistsTest.song(context, noel, "Samba " + (char) ('A' + i));
		}

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		tab.tap("Noel Rosa");
		tab.pick("Samba B", context.getString(R.string.excluir));
		// Choice 2 deletes every row, including the rows listed past the ad places.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		tab.settle();
		// All twelve songs are gone from the database, not only the rows on screen.
		assertEquals(0, new MusicaDao(context).findByArtista(noel).size());
		assertEquals("[]", tab.rows().toString());
	}
}
