/*
 * favouritesListed() stores the order setting, adds a new SetlistFragment for the music library
 * section to a bare FragmentActivity, and returns the titles of the adapter's TitleItem entries in
 * order. Calling it twice therefore builds two fragments, each under its own setting. The first
 * test seeds favourites through the light edition's DAOs. The second uses the full edition's own
 * favourite DAO, with one favourite that points at a song id the database lacks.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;

import app.cifras.BaseType;
import app.cifras.Edition;
import app.cifras.EntityType;
import app.cifras.LibrarySection;
import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.LightFavoriteSong;
import app.model.CifraFavoritaMusica;
import app.model.Song;
import app.util.SettingsStore;

import com.gardetix.modelo.TitleItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library tab's favourite songs, listed by artist and then title or by title alone, as the
 * drawer setting asks.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteSongsOrderTest {

	private List<String> favouritesListed(Context context, EntityType order) {
		// The setting is written before the fragment is added, so the listing built on commitNow
		// follows this order.
		SettingsStore.setFavoriteSongOrder(order, context);
		SetlistFragment fragment = new SetlistFragment();
		Bundle arguments = new Bundle();
		// The "setlist" argument carries the library section as its ordinal.
		arguments.putInt("setlist", LibrarySection.musica.ordinal());
		fragment.setArguments(arguments);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so the adapter can be read as soon as
		// this returns.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();

		List<String> titles = new ArrayList<>();
		ListAdapter adapter = fragment.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Only TitleItem entries count, and any other adapter item is skipped.
			if (adapter.getItem(i) instanceof TitleItem) {
				titles.add(((TitleItem) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	@Test
	public void favouriteSongsAreListedByArtistThenTitleOrByTitle() throws Exception {
		Context context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		String[][] favourites = {{"Trio Serra Verde", "Café no Fogão"}, {"Ana Lua", "Manhã de Feira"},
				{"Ana Lua", "Rio Sem Pressa"}, {"Ana Lua", "Varanda Azul"}};
		for (String[] favourite : favourites) {
			Artist artist = new ArtistDao(context).findByName(favourite[0]);
			// Ana Lua appears three times, so the artist is created only on its first appearance
			// and then found by name. Its letter is the first character of the name.
			if (artist == null) {
				artist = new Artist(null, null, favourite[0], favourite[0].substring(0, 1), 0);
				new ArtistDao(context).insertArtist(artist);
			}
			Song song = new Song(null, artist, favourite[1], SaveAction.download, 0);
			new MusicaDao(context).insert(song);
			new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, artist, song));
		}

		// By artist: Ana Lua's three titles, sorted by title, come before Trio Serra Verde's one.
		// By title alone, "Café no Fogão" moves to the front.
		assertEquals("[Manhã de Feira, Rio Sem Pressa, Varanda Azul, Café no Fogão]",
				favouritesListed(context, EntityType.artista).toString());
		assertEquals("[Café no Fogão, Manhã de Feira, Rio Sem Pressa, Varanda Azul]",
				favouritesListed(context, EntityType.musica).toString());
	}

	@Test
	public void theFullEditionListsFavouritesByArtistPastOneWhoseSongIsGone() throws Exception {
		Context context = FreshDatabases.full();
		// The test relies on the full edition's databases holding a song with id 101.
		Song feira = new MusicaDao(context).findById(101);
		// This song is never inserted, so the favourite below points at an id that has no song.
		Song gone = new Song(999999, feira.getArtist(), "Sumida", SaveAction.download, 0);
		// The favourite of the missing song goes in first, so the listing has to step past it to
		// reach the real one.
		new app.dao.FavoriteMusicDao(context).insert(new CifraFavoritaMusica(null, feira.getArtist(), gone, BaseType.nativa));
		new app.dao.FavoriteMusicDao(context).insert(new CifraFavoritaMusica(null, feira.getArtist(), feira, BaseType.nativa));
		assertEquals("[Manhã de Feira]", favouritesListed(context, EntityType.artista).toString());
	}
}
