/*
 * Drives backup and restore from the main screen's drawer, using the MainScreenCase helpers for
 * the drawer, the dialogs, the file picker and shared files. In the light-edition case, the backup
 * is a copy of the base file, which is then deleted. The restore is started for result and built
 * into the import screen, and the test checks the summary dialog and the restored rows. A second
 * case picks a text file for both the restore row and the import row; each refuses it and reopens
 * the picker with its own request code. In the full-edition case, the drawer's backup must equal
 * the user database byte for byte, and it is restored after that database is deleted.
 */
package com.gardetix;

import static com.gardetix.BackgroundWork.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.cifras.BaseType;
import app.cifras.SaveAction;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.util.SettingsStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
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

	/** The light base with a favourite artist and song, its sheet, in two setlists: backed up, then gone. */
	private File backupOfAnEarlierInstall() throws Exception {
		// The edition is set up before any DAO is used, so the rows go into the light base.
		lightEdition();
		Artist artist = new Artist(null, null, "Ana Lua", "A", 0);
		new ArtistDao(context).insertArtist(artist);
		Song song = new Song(null, artist, "Rio Sem Pressa", SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		// A sheet with tuning, capo 2 and key G, its chord names marked with <b>.
		new ChordDao(context).saveChord(new Chord(null, song, "E A D G B E", 2, "G", "<b>G</b>   <b>D</b>\nRio sem pressa\n"));
		new FavoriteArtistDao(context).insert(new LightFavoriteArtist(null, artist));
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, artist, song));
		// The same song goes into two setlists, at position 0 in each.
		for (String name : new String[] {"Show", "Ensaio"}) {
			Repertorio setlist = new Repertorio(null, name);
			new RepertorioDao(context).insert(setlist);
			new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, setlist, song, 0));
		}

		// the backup row writes a copy of the base
		File base = new File(SettingsStore.getDataDirectory(context) + "light.obb");
		File backup = sharedFile("backupCifrasoffLine.dcoff");
		Files.copy(base.toPath(), backup.toPath());
		// Deleting the base means the rows checked after the restore can only come from the
		// backup.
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
		// The picker is answered with the backup, which starts the restore screen for result.
		answerPicker(principal, backup);
		await(() -> shadowOf(principal).peekNextStartedActivityForResult() != null);
		IntentForResult restore = shadowOf(principal).getNextStartedActivityForResult();
		// 1234 is the request code the main screen uses to start the restore.
		assertEquals(1234, restore.requestCode);
		ActionBarImportarBackup screen = Robolectric.buildActivity(ActionBarImportarBackup.class, restore.intent).setup().get();
		// The summary dialog appears only after the restore has run.
		await(() -> alert() != null && alert().isShowing());

		// 1 sheet, 1 favourite artist, 1 favourite song, and 2 setlist entries, one for each
		// setlist.
		assertEquals("1 Cifra foi importada.\n1 Artista favorito foi importado.\n1 Música favorita foi importada."
				+ "\n2 Músicas foram importadas ao Repertório.\nNenhuma Música foi personalizada para o visualizador.", message(alert()));
		Artist artist = new ArtistDao(context).findByName("Ana Lua");
		Song song = new MusicaDao(context).findByNameAndArtista("Rio Sem Pressa", artist.getId());
		assertEquals("<b>G</b>   <b>D</b>\nRio sem pressa\n", new ChordDao(context).loadChord(song).getText());
		assertEquals(artist.getId(), new FavoriteArtistDao(context).findAll().get(0).getArtist().getId());
		assertEquals(song.getId(), new FavoriteMusicDao(context).findAll().get(0).getSong().getId());
		// the song comes back in each of its setlists
		for (String name : new String[] {"Show", "Ensaio"}) {
			List<RepertorioMusica> setlist = new RepertorioMusicaDao(context).listByRepertorio(new RepertorioDao(context).findByName(name));
			assertEquals("Rio Sem Pressa", setlist.get(0).getSong().getName());
		}

		pressOk();
		// OK on the summary ends the screen with RESULT_OK for the main screen.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aFileOfAnotherKindIsRefusedAndThePickerOfferedAgain() throws Exception {
		openLight();
		purchase();
		File notes = sharedFile("notas.txt");
		Files.write(notes.toPath(), "Rio sem pressa\n".getBytes(StandardCharsets.UTF_8));

		// Each row gives the drawer group, the item, the extension named in the error, and the
		// request code of the reopened picker: 2000 for restoring a backup, 3001 for importing
		// everything.
		String[][] rows = {{"Backup", "Restaurar backup", ".dcoff", "2000"}, {"Importar", "Tudo", ".coff", "3001"}};
		for (String[] row : rows) {
			tapDrawer(row[0], row[1]);
			pressOk();
			answerPicker(principal, notes);
			// The text file is refused by extension, and the message names the one expected.
			assertEquals("Arquivo inválido. Selecione um arquivo " + row[2] + ".", message(alert()));
			pressOk();
			// After OK, the picker is started again with the row's own request code.
			assertEquals(Integer.parseInt(row[3]), shadowOf(principal).getNextStartedActivityForResult().requestCode);
		}
	}

	@Test
	public void theFullEditionRestoresTheUserDatabaseItBackedUp() throws Exception {
		// The full edition keeps the user's songs in a database of their own, separate from the
		// song base.
		fullEdition();
		// a favourite sheet of the user's own and a song of the song base, in a setlist
		app.dao.ArtistDao artists = new app.dao.ArtistDao(context);
		Artist own = new Artist(null, null, "Zé da Viola", "Z", 0);
		artists.insertArtist(own);
		// A song of the user's own, saved as salva with its sheet, and marked favourite below as
		// an extra.
		Song mine = new Song(null, own, "Moda do Rio", SaveAction.salva, 0);
		new app.dao.MusicDao(context).insert(mine);
		new app.dao.ChordDao(context).saveChord(new Chord(null, mine, "D G D G B E", 0, "D", "<b>D</b>  <b>G</b>\nDesce o rio\n"));
		Song fromBase = new MusicaDao(context).findById(101);
		new app.dao.FavoriteMusicDao(context).insert(new CifraFavoritaMusica(null, own, mine, BaseType.extra));
		Repertorio ensaio = new Repertorio(null, "Ensaio");
		new RepertorioOrderer(context).insert(ensaio);
		new RepertorioRepository(context).insert(new SetlistSong(null, ensaio, mine, BaseType.extra, 1));
		// The setlist holds the user's song at 1 and song 101 of the base at 2, so the restore
		// must keep both kinds and their order.
		new RepertorioRepository(context).insert(new SetlistSong(null, ensaio, fromBase, BaseType.nativa, 2));
		open();

		tapDrawer("Backup", "Fazer backup");
		pressOk();
		File backup = sharedFile("backupCifrasoffLine.dcoff");
		// Answering the picker with this file writes the backup into it.
		answerPicker(principal, backup);
		// a new install: the user database is gone
		File userBase = new File(SettingsStore.getDataDirectory(context) + SettingsStore.getUserDatabaseName(context));
		// The backup is a plain byte copy of the user database file.
		assertArrayEquals(Files.readAllBytes(userBase.toPath()), Files.readAllBytes(backup.toPath()));
		userBase.delete();
		// After the delete, the edition is set up again, as on a new install.
		fullEdition();
		open();

		tapDrawer("Backup", "Restaurar backup");
		pressOk();
		answerPicker(principal, backup);
		await(() -> shadowOf(principal).peekNextStartedActivityForResult() != null);
		Robolectric.buildActivity(ActionBarImportarBackup.class, shadowOf(principal).getNextStartedActivityForResult().intent).setup();
		// The wait ends only once the summary is shown, recognised by the word Cifra, rather than
		// at any earlier dialog.
		await(() -> alert() != null && alert().isShowing() && message(alert()).contains("Cifra"));

		// No favourite artist was saved in this case, so none is counted; the setlist's 2 entries
		// are.
		assertEquals("1 Cifra foi importada.\nNenhum Artista favorito foi importado.\n1 Música favorita foi importada."
				+ "\n2 Músicas foram importadas ao Repertório.\nNenhuma Música foi personalizada para o visualizador.", message(alert()));
		Song restored = new app.dao.MusicDao(context).findByNameAndArtist("Moda do Rio", artists.getArtistByName("Zé da Viola").getId());
		assertEquals("<b>D</b>  <b>G</b>\nDesce o rio\n", new app.dao.ChordDao(context).getChordByMusic(restored).getText());
		assertEquals(restored.getId(), new app.dao.FavoriteMusicDao(context).findByMusic(restored.getId(), BaseType.extra).getSong().getId());
		// The restored setlist keeps its order: the user's song first, then the base's song.
		List<SetlistSong> setlist = new RepertorioRepository(context).listByRepertorio(new RepertorioOrderer(context).findByName("Ensaio"));
		assertEquals("Moda do Rio", setlist.get(0).getSong().getName());
		assertEquals("Manhã de Feira", setlist.get(1).getSong().getName());
	}
}
