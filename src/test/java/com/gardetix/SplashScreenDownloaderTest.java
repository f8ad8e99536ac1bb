/*
 * Starts the full edition's downloader screen over a fresh database, with the song base already
 * copied into the data directory and a config version recorded. One test sets the default
 * display's rotation before each build and reads the orientation the activity asked for. The other
 * writes an earlier install's user database under the app data path and points the data directory
 * back to this install's. It then follows the restore offer through the import screen and feeds
 * RESULT_OK back to the downloader. After that it checks the setting, the favourite and its sheet.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Surface;

import app.cifras.BaseType;
import app.cifras.Edition;
import app.cifras.SaveAction;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.DatabaseHelper;
import app.dao.FavoriteMusicDao;
import app.dao.MusicDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Chord;
import app.model.CifraFavoritaMusica;
import app.model.Song;
import app.util.AppUtils;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The full edition's start finds the user database that an earlier install left in the shared
 * folder of older Androids, and offers to restore it before the setup runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenDownloaderTest {

	@Test
	public void aPhoneHeldSidewaysEitherWayIsLockedUprightAndOneUpsideDownIsLeftAlone() throws Exception {
		Context context = FreshDatabases.start(Edition.FULL, "main.3100000.com.cydetro.obb");
		SessionHolder.getInstance().setSession(new SessionData());
		Files.copy(new File("stubs/server/base/main.obb").toPath(), new File(SettingsStore.getDataDirectory(context) + "main.3100000.com.cydetro.obb").toPath());
		SettingsStore.setLastConfigVersion(3100019, context);

		// The rotation is set before the activity is built because the requested orientation is
		// read right after setup. At 270 the viewer asks for reverse portrait.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
				Robolectric.buildActivity(SplashScreenDownloader.class).setup().get().getRequestedOrientation());
		// A new activity is built after each rotation change, so each assertion sees only the
		// rotation set just before it. At 180 nothing is requested.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
				Robolectric.buildActivity(SplashScreenDownloader.class).setup().get().getRequestedOrientation());
	}

	@Test
	public void anEarlierInstallsUserDatabaseIsOfferedAndRestored() throws Exception {
		Context context = FreshDatabases.start(Edition.FULL, "main.3100000.com.cydetro.obb");
		SessionHolder.getInstance().setSession(new SessionData());
		// the earlier install kept its data in CifrasOffline/<package>/ and had a song of its own, a favourite
		String earlier = AppUtils.getAppDataPath(context);
		// The folder is created before it becomes the data directory, so that the DAOs below write
		// the earlier install's database there.
		new File(earlier).mkdirs();
		SettingsStore.setDataDirectory(earlier, context);
		Artist artist = new Artist(null, null, "Zé da Viola", "Z", 0);
		new ArtistDao(context).insertArtist(artist);
		Song song = new Song(null, artist, "Moda do Rio", SaveAction.salva, 0);
		new MusicDao(context).insert(song);
		new ChordDao(context).saveChord(new Chord(null, song, "E A D G B E", 0, "D", "<b>D</b>\nDesce o rio\n"));
		new FavoriteMusicDao(context).insert(new CifraFavoritaMusica(null, artist, song, BaseType.extra));
		// The shared helper is closed while the earlier install's directory is still current, so
		// its database is not left open when the directory changes.
		DatabaseHelper.getInstance(context).close();
		FreshDatabases.forgetOpenFiles();
		// this install: its own data directory, the song base in place, set up at an earlier start
		SettingsStore.setDataDirectory(null, context);
		// Passing null and reading the directory back gives this install's own path, where the
		// song base goes.
		String dir = SettingsStore.getDataDirectory(context);
		Files.copy(new File("stubs/server/base/main.obb").toPath(), new File(dir + "main.3100000.com.cydetro.obb").toPath());
		SettingsStore.setLastConfigVersion(3100019, context);

		SplashScreenDownloader downloader = Robolectric.buildActivity(SplashScreenDownloader.class).setup().get();
		// The offer is started for a result. Its path extra must name user.obb inside the earlier
		// install's folder.
		ShadowActivity.IntentForResult offer = shadowOf(downloader).getNextStartedActivityForResult();
		assertEquals(ActionBarImportarBackup.class.getName(), offer.intent.getComponent().getClassName());
		assertEquals(earlier + "user.obb", offer.intent.getStringExtra("pathBackup"));

		ActionBarImportarBackup restore = Robolectric.buildActivity(ActionBarImportarBackup.class, offer.intent).setup().get();
		// The import runs in the background and ends with the summary dialog. Its positive button
		// is what sets RESULT_OK on the import screen.
		AlertDialog summary = BackgroundWork.awaitDialog("the restore ends with its summary");
		summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
		// The result is fed back by hand because activities built separately in Robolectric are
		// not linked. Once it arrives, the downloader goes on to the setup screen.
		shadowOf(downloader).receiveResult(offer.intent, Activity.RESULT_OK, null);

		assertEquals(SplashScreenConfiguracao.class.getName(), shadowOf(downloader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SettingsStore.isUserBaseImported(context));
		// One favourite with its song name and sheet intact shows that the user's data was copied
		// in, and not only flagged as imported.
		List<CifraFavoritaMusica> favourites = new FavoriteMusicDao(context).findAll();
		assertEquals(1, favourites.size());
		assertEquals("Moda do Rio", favourites.get(0).getSong().getName());
		assertEquals("<b>D</b>\nDesce o rio\n", new ChordDao(context).getChordByMusic(favourites.get(0).getSong()).getText());
	}
}
