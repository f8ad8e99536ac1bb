/*
 * Checks that the version-2 fixture is read back by two sets of DAOs: the old-base ones in
 * app.chords.data and the extras ones in app.data2. Before each test the full edition starts on a
 * fresh database and the fixture files are written into its data directory, so both reading paths
 * see the same rows.
 */
package app.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.chords.data.ArtistDao;
import app.chords.data.CifraLoader;
import app.chords.data.SongDao;
import app.cifras.BaseType;
import app.cifras.Edition;
import app.cifras.SaveAction;
import app.db.FreshDatabases;
import app.db.Version2Files;
import app.model.Artist;
import app.model.FavoriteArtist;
import app.model.FavoriteMusic;
import app.model.Music;
import app.util.CacheDatabaseChecker;
import app.util.SettingsStore;

import com.gardetix.modelo.ItemData;
import com.gardetix.modelo.ScreenState;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The version-2 files that the migration reads: the old song base main.2000.<package>.obb and the
 * user's extras.obb, with names stored shifted and sheets as zips holding cifra.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyFilesTest {

	/**
	 * Set before every test by the edition start.
	 */
	private Context context;

	@Before
	public void writeVersion2Files() throws Exception {
		// Starts the edition first, because the data directory the fixture is written into comes
		// from the settings that this call sets up.
		context = FreshDatabases.start(Edition.FULL, "main.3100000.com.cydetro.obb");
		Version2Files.write(SettingsStore.getDataDirectory(context));
	}

	@Test
	public void oldSongBaseGivesArtistSongsAndSheets() throws Exception {
		// Holds because the old base file is in the data directory.
		assertTrue(new CacheDatabaseChecker().hasData(context));
		// The lowercase lookup returns the stored name in its own case, unshifted.
		ScreenState artist = new ArtistDao(context).findArtistByName("ana lua");
		assertEquals("Ana Lua", artist.getTitle());

		List<ItemData> songs = new SongDao(context).getSongsByArtist(artist);
		assertEquals(1, songs.size());
		assertEquals("Modinha", songs.get(0).getText());
		// The loaded sheet carries the text of the zip's cifra.txt in its name field.
		assertEquals("<b>C</b>  <b>G</b>\nModinha antiga\n", new CifraLoader(context).loadCifra(songs.get(0)).getName());
	}

	@Test
	public void extrasGiveTheUsersSongsSheetsAndFavourites() throws Exception {
		// Fully qualified because the imported ArtistDao is the old-base one.
		Artist artist = new app.data2.ArtistDao(context).findByName("Zé da Viola");
		List<Music> songs = new MusicDao(context).findByArtist(artist);
		assertEquals("Moda do Rio", songs.get(0).getName());
		// The fixture's type value 3 is read as salva.
		assertEquals(SaveAction.salva, songs.get(0).getType());
		assertEquals("<b>D</b>\nDesce o rio\n", new MusicChordsDao(context).loadChords(songs.get(0)).getChordData());

		FavoriteArtist favoriteArtist = new FavoriteArtistDao(context).findAll().get(0);
		// The fixture row points to artist 1 of the old base with base type 0, which reads as
		// nativa.
		assertEquals(Integer.valueOf(1), favoriteArtist.getArtistId());
		assertEquals(BaseType.nativa, favoriteArtist.getType());
		FavoriteMusic favoriteSong = new FavoriteMusicDao(context).findAll().get(0);
		// Song 50 of the extras, stored with base type 1, which reads as extra.
		assertEquals(Integer.valueOf(50), favoriteSong.getMusicId());
		assertTrue(favoriteSong.getType() == BaseType.extra);
	}
}
