/*
 * Lays down version 2's files next to a freshly copied song base, then starts the full edition's
 * downloader, which hands over to the migration screen. migratesAtStart covers both ways of
 * getting there: directly, or through the setup screen first. It accepts the dialog's preselected
 * choice and checks the files, the settings and the moved favourites and setlist. migrate lets a
 * test change the old song base and the extras database before the start. It waits for the
 * migration's end dialog and returns the context, so the test can query what arrived.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.cifras.BaseType;
import app.cifras.Edition;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.FavoriteArtistDao;
import app.dao.FavoriteMusicDao;
import app.dao.MusicDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.db.FreshDatabases;
import app.db.Version2Files;
import app.model.CifraFavoritaArtista;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;
import app.model.Song;
import app.util.AppUtils;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A start of the full edition that finds the files version 2 left: the user's songs, favourites
 * and setlists move into the user database, and the old song base goes.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenMigracaoTest {

	@Test
	public void version2DataMovesIntoTheUserDatabaseAtStart() throws Exception {
		// the setup screen ran at an earlier start of this version
		migratesAtStart(true);
	}

	@Test
	public void version2DataMovesIntoTheUserDatabaseAtTheFirstStartAfterTheUpdate() throws Exception {
		// the setup screen runs first, then goes on to the migration
		migratesAtStart(false);
	}

	@Test
	public void aFavouriteArtistGoneFromTheOldBaseDoesNotStopTheMigration() throws Exception {
		// a favourite artist whose id the old base no longer holds
		Context context = migrate(songBase -> {}, extras -> extras.execSQL("insert into favorito_artista values (9, 99, 0)"));
		assertEquals(1, new FavoriteMusicDao(context).findAll().size());
	}

	@Test
	public void anOldBaseSongWithNoSheetIsLeftAndTheArtistsOtherSongsMove() throws Exception {
		// a favourite artist whose new base lacks him: his songs move, and the first has no sheet
		Context context = migrate(songBase -> {
			// Names are stored through shiftCharsForward, while the later lookup uses the plain
			// name. The test only passes if the migration undoes the shift.
			songBase.execSQL("insert into artista values (2, ?, 1)", new Object[] {AppUtils.shiftCharsForward("Velha Guarda")});
			// Song 20 gets no row in musica_cifra, so it has no sheet. This is the song expected
			// to be left behind.
			songBase.execSQL("insert into musica values (20, ?, 2, 1)", new Object[] {AppUtils.shiftCharsForward("A Perdida")});
			songBase.execSQL("insert into musica values (21, ?, 2, 1)", new Object[] {AppUtils.shiftCharsForward("Bela Tarde")});
			// Song 21 copies song 10's sheet row, so its text is whatever Version2Files wrote for
			// song 10, which is the text checked below.
			songBase.execSQL("insert into musica_cifra select 21, muci_bb_cifra from musica_cifra where musi_cd_musica = 10");
		}, extras -> extras.execSQL("insert into favorito_artista values (9, 2, 0)"));
		List<Song> songs = new MusicDao(context).findByArtist(new ArtistDao(context).getArtistByName("Velha Guarda"));
		// Only one song arrives: A Perdida is dropped for lacking a sheet, and Bela Tarde moves
		// with its copied sheet.
		assertEquals(1, songs.size());
		assertEquals("Bela Tarde", songs.get(0).getName());
		assertEquals("<b>C</b>  <b>G</b>\nModinha antiga\n", new ChordDao(context).getChordByMusic(songs.get(0)).getText());
	}

	/** A start over version 2's files with the given changes to them; returns at the migration's end. */
	private static Context migrate(Consumer<SQLiteDatabase> songBaseChange, Consumer<SQLiteDatabase> extrasChange) throws Exception {
		// Each call starts from a fresh full-edition database with the given base file name.
		Context context = FreshDatabases.start(Edition.FULL, "main.3100000.com.cydetro.obb");
		SessionHolder.getInstance().setSession(new SessionData());
		String dir = SettingsStore.getDataDirectory(context);
		Files.copy(new File("stubs/server/base/main.obb").toPath(), new File(dir + "main.3100000.com.cydetro.obb").toPath());
		// Version2Files lays down version 2's files. The two databases are reopened, changed and
		// closed before the app starts, so the migration reads the changes from disk.
		Version2Files.write(dir);
		SQLiteDatabase songBase = SQLiteDatabase.openOrCreateDatabase(dir + "main.2000.com.cydetro.obb", null);
		songBaseChange.accept(songBase);
		songBase.close();
		SQLiteDatabase extras = SQLiteDatabase.openOrCreateDatabase(dir + "extras.obb", null);
		extrasChange.accept(extras);
		extras.close();
		// With this config version recorded, the downloader starts the migration directly instead
		// of the setup screen.
		SettingsStore.setLastConfigVersion(3100019, context);
		SplashScreenDownloader downloader = Robolectric.buildActivity(SplashScreenDownloader.class).setup().get();
		// The migration screen is built from the intent the downloader started. Its controller is
		// not kept, since only the end dialog is checked.
		Robolectric.buildActivity(SplashScreenMigracao.class, shadowOf(downloader).getNextStartedActivity()).setup();
		AlertDialog done = BackgroundWork.awaitDialog("the migration ends with its dialog");
		// The versao_exportada title marks the migration's end. Tests that alter the files rely on
		// this check to show the migration still finished.
		assertEquals(context.getString(com.cydetro.R.string.versao_exportada), shadowOf(done).getTitle().toString());
		return context;
	}

	private void migratesAtStart(boolean setUpEarlier) throws Exception {
		Context context = FreshDatabases.start(Edition.FULL, "main.3100000.com.cydetro.obb");
		SessionHolder.getInstance().setSession(new SessionData());
		String dir = SettingsStore.getDataDirectory(context);
		Files.copy(new File("stubs/server/base/main.obb").toPath(), new File(dir + "main.3100000.com.cydetro.obb").toPath());
		Version2Files.write(dir);
		// Without the recorded version, the downloader opens the setup screen first, which is the
		// path the false case follows.
		if (setUpEarlier) SettingsStore.setLastConfigVersion(3100019, context);

		SplashScreenDownloader downloader = Robolectric.buildActivity(SplashScreenDownloader.class).setup().get();
		Intent next = shadowOf(downloader).getNextStartedActivity();
		if (!setUpEarlier) {
			assertEquals(SplashScreenConfiguracao.class.getName(), next.getComponent().getClassName());
			SplashScreenConfiguracao setup = Robolectric.buildActivity(SplashScreenConfiguracao.class, next).setup().get();
			// The setup works in the background. peek leaves the intent in place for the get on
			// the next line.
			BackgroundWork.await("the setup opens the next screen", () -> shadowOf(setup).peekNextStartedActivity() != null);
			next = shadowOf(setup).getNextStartedActivity();
		}
		assertEquals(SplashScreenMigracao.class.getName(), next.getComponent().getClassName());

		SplashScreenMigracao migration = Robolectric.buildActivity(SplashScreenMigracao.class, next).setup().get();
		AlertDialog done = BackgroundWork.awaitDialog("the migration ends with its dialog");
		// the preselected choice keeps the user's extras file and deletes the old song base
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's work before the next started activity and the files are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ActionBarPrincipal.class.getName(), shadowOf(migration).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SettingsStore.isDataMigrated(context));
		assertFalse(new File(dir + "main.2000.com.cydetro.obb").exists());
		assertTrue(new File(dir + "extras.obb").exists());

		// the favourite artist of the old base is one of the downloaded base's; the user's song is now in the user database
		List<CifraFavoritaArtista> artists = new FavoriteArtistDao(context).findAll();
		assertEquals(1, artists.size());
		assertEquals("Ana Lua", artists.get(0).getArtist().getName());
		// The favourite's type is nativa, the type expected for an artist of the downloaded base.
		assertEquals(BaseType.nativa, artists.get(0).getType());
		List<CifraFavoritaMusica> songs = new FavoriteMusicDao(context).findAll();
		assertEquals(1, songs.size());
		assertEquals("Moda do Rio", songs.get(0).getSong().getName());
		assertEquals("Zé da Viola", songs.get(0).getSong().getArtist().getName());
		assertEquals("<b>D</b>\nDesce o rio\n", new ChordDao(context).getChordByMusic(songs.get(0).getSong()).getText());
		// The setlist named Festa from version 2 holds the user's one song after the move.
		List<SetlistSong> festa = new RepertorioRepository(context).listByRepertorio(new RepertorioOrderer(context).findByName("Festa"));
		assertEquals(1, festa.size());
		assertEquals("Moda do Rio", festa.get(0).getSong().getName());
	}
}
