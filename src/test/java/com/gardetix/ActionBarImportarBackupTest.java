package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.Artist;
import app.model.ArtistLinkData;
import app.model.ArtistSongData;
import app.model.Chord;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.util.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A .dcoff backup restored on a new install of the light edition, from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarImportarBackupTest extends MainScreenCase {

	/** The light base with a favourite artist and song, its sheet, in a setlist: backed up, then gone. */
	private File backupOfAnEarlierInstall() throws Exception {
		lightEdition();
		Artist artist = new Artist(null, null, "Ana Lua", "A", 0);
		new ArtistDao(context).insertArtist(artist);
		Song song = new Song(null, artist, "Rio Sem Pressa", SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		new ChordDao(context).saveChord(new Chord(null, song, "E A D G B E", 2, "G", "<b>G</b>   <b>D</b>\nRio sem pressa\n"));
		new FavoriteArtistDao(context).insert(new ArtistLinkData(null, artist));
		new FavoriteMusicDao(context).insert(new ArtistSongData(null, artist, song));
		Repertorio show = new Repertorio(null, "Show");
		new RepertorioDao(context).insert(show);
		new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, show, song, 0));

		// the backup row writes a copy of the base
		File base = new File(SettingsStore.getDataDirectory(context) + "light.obb");
		File backup = sharedFile("backupCifrasoffLine.dcoff");
		Files.copy(base.toPath(), backup.toPath());
		base.delete();
		return backup;
	}

	@Test
	public void restoresADcoffBackup() throws Exception {
		File backup = backupOfAnEarlierInstall();
		openLight();
		purchase();

		tapDrawer("Backup", "Restaurar backup");
		pressOk();
		answerPicker(principal, backup);
		waitUntil(() -> shadowOf(principal).peekNextStartedActivityForResult() != null);
		IntentForResult restore = shadowOf(principal).getNextStartedActivityForResult();
		assertEquals(1234, restore.requestCode);
		ActionBarImportarBackup screen = Robolectric.buildActivity(ActionBarImportarBackup.class, restore.intent).setup().get();
		waitUntil(() -> alert() != null && alert().isShowing());

		assertEquals("1 Cifra foi importada.\n1 Artista favorito foi importado.\n1 Música favorita foi importada."
				+ "\n1 Música foi importada ao Repertório.\nNenhuma Música foi personalizada para o visualizador.", message(alert()));
		Artist artist = new ArtistDao(context).findByName("Ana Lua");
		Song song = new MusicaDao(context).findByNameAndArtista("Rio Sem Pressa", artist.getId());
		assertEquals("<b>G</b>   <b>D</b>\nRio sem pressa\n", new ChordDao(context).loadChord(song).getText());
		assertEquals(artist.getId(), new FavoriteArtistDao(context).findAll().get(0).getArtist().getId());
		assertEquals(song.getId(), new FavoriteMusicDao(context).findAll().get(0).getSong().getId());
		List<RepertorioMusica> show = new RepertorioMusicaDao(context).listByRepertorio(new RepertorioDao(context).findByName("Show"));
		assertEquals("Rio Sem Pressa", show.get(0).getSong().getName());

		pressOk();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
