/*
 * Each test seeds an artist and a song, opens the light browse tab, and picks entries of the row
 * menus. It checks the outcome in the favourite DAOs and in the latest toast, or in the dialog the
 * browse fragment hosts. The second test first fills the free plan's cap of favourite artists
 * through the DAO. Favouriting a song's artist is then refused with the subscription offer, while
 * favouriting the song itself still succeeds.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.Song;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The browse rows' menus favourite an artist, a song and a song's artist, within the free plan's caps. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

	private BrowseTab tab;

	@After
	public void close() {
		tab.close();
	}

	@Test
	public void favouritesAnArtistAndASong() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song song = BrowseArtistsTest.song(context, noel, "Com que roupa");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		// At the letter level the row is the artist, so favoritar favourites the artist.
		tab.pick("Noel Rosa", context.getString(R.string.favoritar));
		assertTrue(new FavoriteArtistDao(context).existsForArtist(noel.getId()));
		assertEquals(context.getString(R.string.artista_favoritado), ShadowToast.getTextOfLatestToast());
		// once only
		tab.pick("Noel Rosa", context.getString(R.string.favoritar));
		// A repeated favourite gets the already-registered toast, and the count below stays at
		// one.
		assertEquals(context.getString(R.string.artista_cadastrado_favorito), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new FavoriteArtistDao(context).findAll().size());

		tab.tap("Noel Rosa");
		// Inside the artist, favoritar on a song row favourites the song.
		tab.pick("Com que roupa", context.getString(R.string.favoritar));
		assertTrue(new FavoriteMusicDao(context).existsForMusic(song.getId()));
		assertEquals(context.getString(R.string.musica_favoritada), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFreePlanStopsAtItsCapOfFavouriteArtists() throws Exception {
		Context context = FreshDatabases.light();
		// the free plan's cap of favourite artists (limite_artistas_favoritos) is 10
		for (int i = 0; i < 10; i++) {
			// Ten distinct artists, Banda 0 to Banda 9, are favourited straight through the DAO,
			// so the cap is already met when the tab opens.
			new FavoriteArtistDao(context).insert(new LightFavoriteArtist(null, BrowseArtistsTest.artist(context, null, "Banda " + i)));
		}
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song song = BrowseArtistsTest.song(context, noel, "Com que roupa");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		tab.tap("Noel Rosa");
		// favoritar_artista on a song row targets the song's artist, which the cap refuses.
		tab.pick("Com que roupa", context.getString(R.string.favoritar_artista));
		assertFalse(new FavoriteArtistDao(context).existsForArtist(noel.getId()));
		// The offer is shown as the first child fragment of the browse fragment.
		assertTrue(tab.fragment.getChildFragmentManager().getFragments().get(0) instanceof AssinaturaDialog);
		// songs have a cap of their own, not reached
		tab.pick("Com que roupa", context.getString(R.string.favoritar));
		assertTrue(new FavoriteMusicDao(context).existsForMusic(song.getId()));
	}
}
