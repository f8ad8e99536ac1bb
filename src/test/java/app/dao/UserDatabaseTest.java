/*
 * Tests of the full edition's two databases. Before each test, FreshDatabases starts the full
 * edition and the stub song base is copied into the data directory under the file name that
 * edition uses. The app.data DAOs read that copy as nativa, and the app.dao DAOs write user rows
 * marked extra. userSong creates user songs, reusing an artist found by name. Favourites, setlist
 * items and viewer settings are all keyed by song id together with base type.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.cifras.BaseType;
import app.cifras.Edition;
import app.cifras.SaveAction;
import app.db.Database;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.ViewerSettings;
import app.model.Chord;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;
import app.model.Repertorio;
import app.model.Song;
import app.util.LocalDatabaseChecker;
import app.util.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The full edition: its downloaded song base (the file the local server hands out) read through
 * the app.data DAOs as "nativa", and its user database made by DatabaseHelper, whose rows are
 * "extra" or point into the song base by their base type.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

	private static final String SONG_BASE = "main.3100000.com.cydetro.obb";

	private Context context;

	@Before
	public void startFullEdition() throws Exception {
		context = FreshDatabases.start(Edition.FULL, SONG_BASE);
		// REPLACE_EXISTING overwrites any file already at that path, so each test starts from the
		// stub's content. One test empties the cifra table of this copy.
		Files.copy(new File("stubs/server/base/main.obb").toPath(),
				new File(SettingsStore.getDataDirectory(context) + SONG_BASE).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private Song userSong(String artistName, String songName) throws Exception {
		ArtistDao artistDao = new ArtistDao(context);
		Artist artist = artistDao.getArtistByName(artistName);
		// An artist found by name is reused, so two songs by "Ana Lua" share one artist row. A new
		// artist also gets the name's first character, and an empty name would make substring
		// throw.
		if (artist == null) {
			artist = new Artist(null, null, artistName, artistName.substring(0, 1), 0);
			artistDao.insertArtist(artist);
		}
		// After the insert the song carries its id, which the tests use with findById and with the
		// base-type lookups.
		Song song = new Song(null, artist, songName, SaveAction.salva, 0);
		new MusicDao(context).insert(song);
		return song;
	}

	@Test
	public void userSheetReadsBackAndStaysReadableAfterItsArtistIsRenamed() throws Exception {
		Song song = userSong("Zé da Viola", "Moda do Rio");
		ChordDao chords = new ChordDao(context);
		chords.saveChord(new Chord(null, song, "D G D G B E", 0, "D", "<b>D</b>  <b>G</b>\nDesce o rio devagar\n"));

		Chord read = chords.getChordByMusic(new MusicDao(context).findById(song.getId()));
		assertEquals("<b>D</b>  <b>G</b>\nDesce o rio devagar\n", read.getText());
		assertEquals("D G D G B E", read.getTuning());

		// The rename job repacks each sheet under the new name before storing the name.
		Artist artist = song.getArtist();
		chords.updateChordFile(new MusicDao(context).findById(song.getId()), "Zé do Rio");
		artist.setName("Zé do Rio");
		new ArtistDao(context).updateArtist(artist);
		Song renamed = new MusicDao(context).findById(song.getId());
		assertEquals("Zé do Rio", renamed.getArtist().getName());
		assertEquals("<b>D</b>  <b>G</b>\nDesce o rio devagar\n", chords.getChordByMusic(renamed).getText());
	}

	@Test
	public void downloadedSongBaseIsAcceptedAndItsSheetsRead() throws Exception {
		// The version read from the copy equals the number in the file name.
		assertTrue(new LocalDatabaseChecker().hasData(context));
		assertEquals(3100000, app.data.DatabaseProvider.getDatabase(context).getDatabaseVersion());
		Song song = new app.data.MusicaDao(context).findById(101);
		assertEquals("Ana Lua", song.getArtist().getName());
		assertTrue(new app.data.ChordDao(context).loadChord(song).getText().startsWith("<b>G</b>"));

		// A base whose sheets are gone is not accepted: the download starts again.
		app.data.DatabaseProvider.getDatabase(context).executeUpdate("delete from cifra");
		assertFalse(new LocalDatabaseChecker().hasData(context));
	}

	@Test
	public void favouritesResolveTheirSongInTheBaseTheirTypeNames() throws Exception {
		Song fromSongBase = new app.data.MusicaDao(context).findById(101);
		Song fromUser = userSong("Ana Lua", "Canção Nova");
		FavoriteMusicDao favorites = new FavoriteMusicDao(context);

		// One favourites table holds songs from both bases; the base type tells which database the
		// song id points into.
		favorites.insert(new CifraFavoritaMusica(null, fromSongBase.getArtist(), fromSongBase, BaseType.nativa));
		favorites.insert(new CifraFavoritaMusica(null, fromUser.getArtist(), fromUser, BaseType.extra));

		assertEquals("Manhã de Feira", favorites.findByMusic(101, BaseType.nativa).getSong().getName());
		assertEquals("Canção Nova", favorites.findByMusic(fromUser.getId(), BaseType.extra).getSong().getName());
		// The user song's id looked up as nativa finds nothing, so the same id with the wrong base
		// type does not match.
		assertFalse(favorites.exists(fromUser.getId(), BaseType.nativa));
		assertTrue(favorites.exists(101, BaseType.nativa));
		assertEquals(2, favorites.findAll().size());
		// findIdsByType returns only the song base's id 101, even though two favourites were
		// stored.
		assertEquals("[101]", favorites.findIdsByType(BaseType.nativa).toString());
	}

	@Test
	public void setlistMixesBothBasesAndSortsByArtistThenTitle() throws Exception {
		Repertorio setlist = new Repertorio(null, "Ensaio");
		new RepertorioOrderer(context).insert(setlist);
		RepertorioRepository items = new RepertorioRepository(context);
		app.data.MusicaDao songBase = new app.data.MusicaDao(context);
		// The four items are inserted in array order, so they get orders 0 to 3 and the highest is
		// 3.
		Song[] songs = {songBase.findById(301), userSong("Ana Lua", "Alvorada"), songBase.findById(101), songBase.findById(103)};
		BaseType[] types = {BaseType.nativa, BaseType.extra, BaseType.nativa, BaseType.nativa};
		for (int i = 0; i < songs.length; i++) {
			items.insert(new SetlistSong(null, setlist, songs[i], types[i], null));
		}
		assertEquals(Integer.valueOf(3), items.getMaxOrder(setlist));

		List<String> sorted = new ArrayList<>();
		for (SetlistSong item : items.listSortedByArtistTitle(setlist)) {
			sorted.add(item.getSong().getName() + "/" + item.getType());
		}
		// Alvorada sorts before Manhã de Feira under their shared artist Ana Lua. Estrada de Terra
		// was inserted first but comes last, so this listing ignores the stored order.
		assertEquals("[Alvorada/extra, Manhã de Feira/nativa, Varanda Azul/nativa, Estrada de Terra/nativa]", sorted.toString());

		// Removing a song from the setlists renumbers the rest 0..n-1.
		items.deleteByMusica(songs[1].getId(), BaseType.extra);
		// After the item with order 1 is removed, the rest are renumbered. Varanda Azul, which had
		// order 3, now has order 2 and is the last item by order.
		List<SetlistSong> left = items.listByRepertorio(setlist);
		assertEquals(3, left.size());
		assertEquals(Integer.valueOf(2), left.get(2).getOrder());
		assertEquals("Varanda Azul", left.get(2).getSong().getName());
		// A song that is in no setlist gives null here, not an empty list.
		assertNull(items.listByMusica(songs[1], BaseType.extra));
	}

	@Test
	public void setupStepsRunAgainOnAnExistingFileKeepItsGenres() throws Exception {
		// The whole setup sequence runs twice on the same file. The genre count checked afterwards
		// shows that the second run does not add the rows again.
		for (int run = 0; run < 2; run++) {
			Database database = DatabaseHelper.getInstance(context);
			database.initialize();
			database.createTables();
			database.updateTables();
			database.createIndexes();
			database.loadData();
			database.updateData();
			database.cleanUp();
			database.optimize();
			database.finishSetup();
		}
		Cursor genres = DatabaseHelper.getInstance(context).executeQuery("select count(*) from genero");
		genres.moveToFirst();
		assertEquals(76, genres.getInt(0));
		genres.close();
	}

	@Test
	public void viewerSettingsOfAUserSongLeaveTheSongBaseSongOfTheSameIdAlone() throws Exception {
		CifraRepository settings = new CifraRepository(context);
		ViewerSettings songBase = new ViewerSettings();
		songBase.setSongId(1);
		songBase.setBaseType(BaseType.nativa);
		songBase.setFontSize(20);
		// The same song id 1 is stored twice, once for each base type, as two separate rows.
		settings.insertViewerSettings(songBase);
		ViewerSettings user = new ViewerSettings();
		user.setSongId(1);
		user.setBaseType(BaseType.extra);
		user.setFontSize(30);
		settings.insertViewerSettings(user);

		user.setFontSize(40);
		// The update matches song id and base type together, so only the extra row changes. The
		// nativa row keeps its size of 20.
		settings.updateViewerSettings(user);
		assertEquals(Integer.valueOf(20), settings.getViewerSettings(1, BaseType.nativa).getFontSize());
		assertEquals(Integer.valueOf(40), settings.getViewerSettings(1, BaseType.extra).getFontSize());
	}
}
