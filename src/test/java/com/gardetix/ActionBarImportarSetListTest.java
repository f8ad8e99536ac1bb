/*
 * Imports .coff files of favourites and setlists through the main screen's drawer. Each import
 * picks the file, checks that the import kind travels as the tipoImportacaoExportacao extra,
 * builds the import screen from the started intent, and waits for its summary. In the full-edition
 * case, the free plan imports three of four setlists and reports an artist that was not found. In
 * the light-edition case, the file the exporter writes is read back after its rows are deleted,
 * and a second import of the same file adds nothing.
 */
package com.gardetix;

import static com.gardetix.BackgroundWork.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.cifras.FavoriteType;
import app.dao.FavoriteArtistDao;
import app.dao.FavoriteMusicDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.CifraFavoritaArtista;
import app.model.Repertorio;
import app.util.FavoritesExporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A .coff file of favourites and setlists imported from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarImportarSetListTest extends MainScreenCase {

	/** Imports the file from the drawer's import row of this kind; returns the import screen. */
	private ActionBarImportarSetList importFromDrawer(String row, FavoriteType kind, File coff) throws Exception {
		// Opens the drawer's Importar group at the given row, then confirms the notice before the
		// picker.
		tapDrawer("Importar", row);
		pressOk();
		answerPicker(principal, coff);
		await(() -> shadowOf(principal).peekNextStartedActivity() != null);
		Intent started = shadowOf(principal).getNextStartedActivity();
		// The kind is passed as its ordinal; a missing extra reads as -1 and fails the check.
		assertEquals(kind.ordinal(), started.getIntExtra("tipoImportacaoExportacao", -1));
		ActionBarImportarSetList screen = Robolectric.buildActivity(ActionBarImportarSetList.class, started).setup().get();
		await(() -> alert() != null && alert().isShowing());
		return screen;
	}

	private static File coff(String xml) throws Exception {
		// Every call writes the same shared file name, so each new file replaces the last one.
		File coff = sharedFile("setListCifrasoffLine.coff");
		// An XML declaration in UTF-8 is put before the given elements.
		Files.write(coff.toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" + xml).getBytes(StandardCharsets.UTF_8));
		return coff;
	}

	@Test
	public void importsACoffFileWithinTheFreePlansCaps() throws Exception {
		// the full edition offers the import to the free plan without a rewarded video
		fullEdition();
		open();
		StringBuilder setlists = new StringBuilder("<repertorios>");
		// Four setlists, Show 1 to Show 4, each holding the same one song.
		for (int i = 1; i <= 4; i++) {
			setlists.append("<repertorio nomeRepertorio=\"Show ").append(i)
					.append("\"><musicaRepertorio nomeMusica=\"Rio Sem Pressa\" nomeArtista=\"Ana Lua\" /></repertorio>");
		}
		// Three favourite artists, one of which is not in the song base.
		File file = coff("<favoritos><artistas><artista nomeArtista=\"Ana Lua\" /><artista nomeArtista=\"Trio Serra Verde\" />"
				+ "<artista nomeArtista=\"Zé Ninguém\" /></artistas>"
				+ "<musicas><musica nomeMusica=\"Varanda Azul\" nomeArtista=\"Ana Lua\" /></musicas></favoritos>\n"
				+ setlists + "</repertorios>");

		ActionBarImportarSetList screen = importFromDrawer("Tudo", FavoriteType.completo, file);

		// the free plan keeps three setlists
		assertEquals("2 artistas importados Artista não encontrado: Zé Ninguém\n1 música importada \n3 repertórios importados"
				+ "\n3 músicas importadas nos repertórios \nA versão gratuita importou só até o limite dela.", message(alert()));
		// the song base's artists, as the browse tab favourites them
		List<CifraFavoritaArtista> artists = new FavoriteArtistDao(context).findAll();
		assertEquals("Ana Lua", artists.get(0).getArtist().getName());
		assertEquals("Trio Serra Verde", artists.get(1).getArtist().getName());
		assertEquals("Varanda Azul", new FavoriteMusicDao(context).findAll().get(0).getSong().getName());
		// The cap leaves 3 setlists, each still holding its one song.
		assertEquals(3, new RepertorioOrderer(context).listAll().size());
		assertEquals(1, new RepertorioRepository(context).listByRepertorio(new RepertorioOrderer(context).listAll().get(0)).size());
		pressOk();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theImportReadsBackWhatTheExportWroteAndAddsNothingTwice() throws Exception {
		lightEdition();
		saveFavouritesAndASetlist();
		File coff = sharedFile("setListCifrasoffLine.coff");
		// the file that the drawer's export of everything writes
		new FavoritesExporter(context, coff.getPath()).exportAll();
		// a well-formed document: its one root element holds the setlist too
		assertEquals(1, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(coff)
				.getDocumentElement().getElementsByTagName("repertorio").getLength());
		open();
		purchase();
		// then the favourites and the setlist are removed
		app.data.FavoriteArtistDao favouriteArtists = new app.data.FavoriteArtistDao(context);
		// The favourite artist, the favourite song and the Show setlist are removed, so the import
		// has something to add back.
		favouriteArtists.delete(favouriteArtists.findAll().get(0));
		app.data.FavoriteMusicDao favouriteSongs = new app.data.FavoriteMusicDao(context);
		favouriteSongs.delete(favouriteSongs.findAll().get(0));
		new RepertorioDao(context).delete(new RepertorioDao(context).findByName("Show"));

		importFromDrawer("Tudo", FavoriteType.completo, coff);

		// One of each comes back from the file.
		assertEquals("1 artista importado \n1 música importada \n1 repertório importado\n1 música importada nos repertórios ",
				message(alert()));
		assertEquals("Ana Lua", favouriteArtists.findAll().get(0).getArtist().getName());
		assertEquals("Rio Sem Pressa", favouriteSongs.findAll().get(0).getSong().getName());
		Repertorio show = new RepertorioDao(context).findByName("Show");
		assertEquals("Rio Sem Pressa", new RepertorioMusicaDao(context).listByRepertorio(show).get(0).getSong().getName());

		pressOk();
		// The same file imported again must add nothing.
		importFromDrawer("Tudo", FavoriteType.completo, coff);
		assertEquals("Nenhum artista importado \nNenhuma música favorita importada \nNenhum repertório importado"
				+ "\nNenhuma música importada nos repertórios ", message(alert()));
		// Show still holds its single song, with no duplicate from the second import.
		assertEquals(1, new RepertorioMusicaDao(context).listByRepertorio(show).size());
	}
}
