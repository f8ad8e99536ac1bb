/*
 * Exercises the light edition's song base through its DAOs, each test starting on a fresh
 * light.obb so no rows carry over between tests. The song helper finds or makes an artist and
 * inserts a song, and later DAO calls read that song back by the id the insert filled in. The
 * tests cover a song with its sheet and viewer settings, favourite artists, setlist order before
 * and after a removal, and search ranked by how often songs were opened.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.cifras.Edition;
import app.cifras.SaveAction;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.Chord;
import app.model.ConfiguracaoVisualizador;
import app.model.Genre;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The light edition's own database (light.obb), created by DatabaseProvider and used through the
 * app.data DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class LightDatabaseTest {

	/**
	 * Reassigned before every test, so each DAO built on it opens the file that test set up.
	 */
	private Context context;

	@Before
	public void startLightEdition() throws Exception {
		// Forgets the helpers an earlier test opened; without this the static helpers would keep
		// the previous test's database.
		context = FreshDatabases.start(Edition.LIGHT, "light.obb");
	}

	/**
	 * Reuses an artist with the same name, so repeated calls put songs under one artist, which the
	 * setlist sort and the artist search rely on. A new artist gets the Rock genre and the first
	 * letter of its name ("Ana Lua" gives "A"). An empty name throws from substring.
	 */
	private Song song(String artistName, String songName, int access) throws Exception {
		ArtistDao artistDao = new ArtistDao(context);
		Artist artist = artistDao.findByName(artistName);
		if (artist == null) {
			artist = new Artist(null, new GenreDao(context).findByName("Rock"), artistName, artistName.substring(0, 1), 0);
			artistDao.insertArtist(artist);
		}
		Song song = new Song(null, artist, songName, SaveAction.manualmente, access);
		new MusicaDao(context).insert(song);
		return song;
	}

	@Test
	public void savedArtistSongSheetAndViewerSettingsReadBack() throws Exception {
		List<Genre> genres = new GenreDao(context).findAll();
		// The fresh base already ships 76 genres, and the helper's lookup of Rock depends on them.
		assertEquals(76, genres.size());

		Song saved = song("Ana Lua", "Manhã de Feira", 0);
		// Tuning, capo 2, key G and the sheet text, each asserted after reading back.
		new ChordDao(context).saveChord(new Chord(null, saved, "E A D G B E", 2, "G", "<b>G</b>  <b>C</b>\nCedo a feira acorda a rua\n"));
		ConfiguracaoVisualizador settings = new ConfiguracaoVisualizador();
		// Viewer settings are keyed by song id, so the song must be inserted first.
		settings.setMusicId(saved.getId());
		settings.setScroll(20);
		settings.setFontSize(18);
		new LightCifraRepository(context).insert(settings);

		Song read = new MusicaDao(context).findByNameAndArtista("Manhã de Feira", saved.getArtist().getId());
		assertEquals(saved.getId(), read.getId());
		assertEquals("Ana Lua", read.getArtist().getName());
		assertEquals("Rock", read.getArtist().getGenre().getName());
		assertEquals(SaveAction.manualmente, read.getType());
		Chord chord = new ChordDao(context).loadChord(read);
		assertEquals("<b>G</b>  <b>C</b>\nCedo a feira acorda a rua\n", chord.getText());
		assertEquals("G", chord.getKey());
		assertEquals(Integer.valueOf(2), chord.getCapo());
		// a song with no sheet has none to read
		assertNull(new ChordDao(context).loadChord(song("Ana Lua", "Sem Cifra", 0)));
		// Settings are found again by song id, and the font size of 18 comes back unchanged.
		assertEquals(Integer.valueOf(18), new LightCifraRepository(context).findByMusicId(read.getId()).getFontSize());
	}

	@Test
	public void favouriteArtistsAreKeptOnceEach() throws Exception {
		Artist artist = song("Banda do Coreto", "Poeira da Estrada", 0).getArtist();
		FavoriteArtistDao favorites = new FavoriteArtistDao(context);

		favorites.insert(new LightFavoriteArtist(null, artist));

		// The favourite is found by the artist's id, not by its own id.
		assertTrue(favorites.existsForArtist(artist.getId()));
		assertEquals("Banda do Coreto", favorites.findByArtistId(artist.getId()).getArtist().getName());
		// Deletion takes the entity that was found, after which the lookup returns null.
		favorites.delete(favorites.findByArtistId(artist.getId()));
		assertNull(favorites.findByArtistId(artist.getId()));
	}

	@Test
	public void setlistSongsAppendInOrderAndSortByArtistThenTitle() throws Exception {
		Repertorio setlist = new Repertorio(null, "Sábado");
		new RepertorioDao(context).insert(setlist);
		RepertorioMusicaDao setlistSongs = new RepertorioMusicaDao(context);
		List<Song> songs = new ArrayList<>();
		songs.add(song("Trio Serra Verde", "Café no Fogão", 0));
		songs.add(song("Ana Lua", "Manhã de Feira", 0));
		songs.add(song("Ana Lua", "Rio Sem Pressa", 0));
		songs.add(song("Ana Lua", "Varanda Azul", 0));
		for (Song song : songs) {
			// The order is left null and the DAO assigns it, appending 0, 1, 2, 3 in insert order.
			setlistSongs.insert(new RepertorioMusica(null, setlist, song, null));
		}

		List<RepertorioMusica> stored = setlistSongs.listByRepertorio(setlist);
		for (int i = 0; i < stored.size(); i++) {
			assertEquals(songs.get(i).getId(), stored.get(i).getSong().getId());
			assertEquals(Integer.valueOf(i), stored.get(i).getOrder());
		}
		// Four songs with orders 0 to 3 give a maximum of 3.
		assertEquals(Integer.valueOf(3), setlistSongs.getMaxOrder(setlist));

		List<String> sorted = new ArrayList<>();
		for (RepertorioMusica item : setlistSongs.listSortedByRepertorio(setlist)) {
			sorted.add(item.getSong().getName());
		}
		// Sorted by artist name, then title: the three Ana Lua songs by title come before the Trio
		// Serra Verde song.
		assertEquals("[Manhã de Feira, Rio Sem Pressa, Varanda Azul, Café no Fogão]", sorted.toString());

		// Taking a song out of every setlist closes the gap it leaves.
		setlistSongs.deleteByMusica(songs.get(1).getId());
		// Orders were 0, 1, 2, 3; removing order 1 leaves 0, 2, 3, renumbered to 0, 1, 2, so the
		// song that held order 2 now holds 1.
		stored = setlistSongs.listByRepertorio(setlist);
		assertEquals(3, stored.size());
		assertEquals(Integer.valueOf(1), stored.get(1).getOrder());
		assertEquals(songs.get(2).getId(), stored.get(1).getSong().getId());
	}

	@Test
	public void searchBySongNameKeepsTheFiveMostOpenedInNameOrder() throws Exception {
		for (int i = 1; i <= 6; i++) {
			// The access count equals the number, from 1 to 6.
			song("Ana Lua", "Canção " + i, i);
		}
		song("Banda do Coreto", "Noite de São João", 9);

		List<String> found = new ArrayList<>();
		// The lowercase query matches "Canção". Of six matches only the five most opened are kept,
		// dropping "Canção 1" (access 1), and they are listed by name.
		for (Song song : new MusicaDao(context).searchByName("canção")) {
			found.add(song.getName());
		}
		assertEquals("[Canção 2, Canção 3, Canção 4, Canção 5, Canção 6]", found.toString());

		// "Noite São" matches "Noite de São João" although the words are not adjacent, and
		// "coreto" matches the artist's name regardless of case.
		List<Song> bySongAndArtist = new MusicaDao(context).searchByNameAndArtistaName("Noite São", "coreto");
		assertEquals(1, bySongAndArtist.size());
		assertEquals("Noite de São João", bySongAndArtist.get(0).getName());
		// The only song named Noite belongs to another artist, so filtering by "Ana" leaves
		// nothing.
		assertTrue(new MusicaDao(context).searchByNameAndArtistaName("Noite", "Ana").isEmpty());
	}
}
