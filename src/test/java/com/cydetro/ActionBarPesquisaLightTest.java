/*
 * Drives the light search screen through the SearchScreen helpers: pick a search kind in the
 * chooser, type a query, read the rows, then open a row or use its menu. Before each test the
 * light base is rebuilt with two artists, three songs that each have one chord, and an "Ensaio"
 * setlist holding Lua Cheia, and the browse history is left on the letters screen. Judging from
 * the tests, chooser index 0 searches the local base, 1 the server, 2 the setlists and 3 the
 * artist shown in the browse tab. Results are checked through started intents and their extras,
 * DAO lookups, toasts, dialog fragments and MessageBus events.
 */
package com.cydetro;

import static com.gardetix.SearchScreen.menu;
import static com.gardetix.SearchScreen.openRow;
import static com.gardetix.SearchScreen.pick;
import static com.gardetix.SearchScreen.rows;
import static com.gardetix.SearchScreen.search;
import static com.gardetix.SearchScreen.watchTheRewardedVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.ui.AssinaturaDialog;
import app.util.LightSession;
import app.util.NavigationHistory;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.obnotia.ActionBarEditarCifraLight;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.LoggedInServer;

/**
 * The light edition's search screen, opened as the main screen opens it, over the light base: the
 * local base, the current artist and the setlists searched by name, what is found opened,
 * favourited, shown in the browse tab and edited; the free plan's gates.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPesquisaLightTest {

	/**
	 * Provides a logged-in server session for the screen's server calls in each test.
	 */
	@Rule
	public LoggedInServer server = new LoggedInServer();

	private Context context;
	private Song luaCheia;
	private Repertorio ensaio;
	private ActivityController<ActionBarPesquisaLight> controller;

	/**
	 * FreshDatabases.start must run first, because every DAO below is built on the context it
	 * returns. LightSession makes screen changes resolve to the light classes.
	 */
	@Before
	public void saveSongs() throws Exception {
		context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		SessionHolder.getInstance().setSession(new LightSession());
		// Ids start as null. The tests read getId() after the inserts and cast it to int, so they
		// rely on the inserts having filled them.
		Artist ana = new Artist(null, null, "Ana Lua", "A", 0);
		Artist noel = new Artist(null, null, "Noel Rosa", "N", 0);
		new ArtistDao(context).insertArtist(ana);
		new ArtistDao(context).insertArtist(noel);
		luaCheia = song(noel, "Lua Cheia");
		song(noel, "Feitiço da Vila");
		song(ana, "Aurora");
		ensaio = new Repertorio(null, "Ensaio");
		new RepertorioDao(context).insert(ensaio);
		new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, ensaio, luaCheia, null));
		// the browse tab of the main screen shows the artists' letters
		NavigationHistory.getInstance().clear();
		NavigationHistory.getInstance().pushScreen(ListingType.pasta);
	}

	@After
	public void close() {
		// A test that fails before open() leaves the controller null.
		if (controller != null) controller.destroy();
	}

	/**
	 * Every song gets one chord named "Padrão" whose text is "<b>C</b>\n", then the name, then
	 * "\n". The editor test expects exactly that text as the "cifra" extra.
	 */
	private Song song(Artist artist, String name) throws Exception {
		Song song = new Song(null, artist, name, SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		new ChordDao(context).saveChord(new Chord(null, song, "Padrão", 0, "C", "<b>C</b>\n" + name + "\n"));
		return song;
	}

	private ActionBarPesquisaLight open() {
		// setup() takes the activity through create, start and resume, which is when the search
		// chooser appears.
		controller = Robolectric.buildActivity(ActionBarPesquisaLight.class, new Intent(context, ActionBarPesquisaLight.class)).setup();
		return controller.get();
	}

	@Test
	public void searchesTheLocalBaseAndOpensASong() throws Exception {
		ActionBarPesquisaLight activity = open();
		// the chooser shows when the screen opens: local, server, setlists
		pick(0);
		// "lua" matches the artist "Ana Lua" and the song "Lua Cheia", and the artist row comes
		// first. Aurora has no "lua" in it and is not listed.
		search(activity, 0, "lua");

		assertEquals(List.of("Ana Lua", "Lua Cheia"), rows(activity));
		Intent viewer = openRow(activity, 1);
		assertEquals(VisualizadorActivityLight.class.getName(), viewer.getComponent().getClassName());
		assertEquals((int) luaCheia.getId(), viewer.getIntExtra("codigoMusica", 0));
	}

	@Test
	public void theFreePlanSearchesTheServerOnlyAfterARewardedVideo() throws Exception {
		ActionBarPesquisaLight activity = open();
		pick(1);
		search(activity, 1, "lua");

		// On the free plan a server search first offers a rewarded video, and
		// watchTheRewardedVideo returns the text it shows. With no reward earned, the results stay
		// hidden and no release date is stored.
		assertEquals(context.getString(R.string.mensagem_video_premiado_liberar_dia), watchTheRewardedVideo());
		assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
		assertNull(SettingsStore.getServerSearchReleaseDate(context));
	}

	@Test
	public void theSetlistSearchShowsFiveSongsAtMost() throws Exception {
		Repertorio show = new Repertorio(null, "Show");
		new RepertorioDao(context).insert(show);
		// Samba 0 to 2 go into Ensaio and Samba 3 to 5 into Show, giving six matches across two
		// setlists. Only the first five are listed, numbered from 1, and Samba 5 is left out.
		for (int i = 0; i < 6; i++) {
			new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, i < 3 ? ensaio : show, song(luaCheia.getArtist(), "Samba " + i), null));
		}
		ActionBarPesquisaLight activity = open();
		pick(2);
		search(activity, 2, "samba");

		assertEquals(List.of("1 - Samba 0", "2 - Samba 1", "3 - Samba 2", "4 - Samba 3", "5 - Samba 4"), rows(activity));
	}

	@Test
	public void aSongFoundIsFavouritedWithItsArtistShownAndEdited() throws Exception {
		ActionBarPesquisaLight activity = open();
		pick(0);
		search(activity, 0, "lua");
		assertEquals(List.of("Ana Lua", "Lua Cheia"), rows(activity));

		// Row 1 is the song Lua Cheia; row 0 would be the artist Ana Lua.
		menu(activity, 1, R.id.menu_favoritos);
		assertTrue(new FavoriteMusicDao(context).existsForMusic(luaCheia.getId()));
		menu(activity, 1, R.id.menu_favoritar_artista);
		assertTrue(new FavoriteArtistDao(context).existsForArtist(luaCheia.getArtist().getId()));
		assertEquals(context.getString(R.string.artista_favoritado), ShadowToast.getTextOfLatestToast());

		// The editor gets the song's id and its chord text as extras, so it opens without reading
		// the base again.
		menu(activity, 1, R.id.menu_editar_cifra);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActionBarEditarCifraLight.class.getName(), editor.getComponent().getClassName());
		assertEquals((int) luaCheia.getId(), editor.getIntExtra("codigoMusica", 0));
		assertEquals("<b>C</b>\nLua Cheia\n", editor.getStringExtra("cifra"));

		// the main screen shows the artist's songs in the browse tab
		List<Object> shown = new ArrayList<>();
		// Collects the arguments of carregar_musica_artista, the request the main screen uses to
		// show an artist's songs in its browse tab. The observer is removed right after the menu
		// action so that it does not stay on the shared bus.
		Observer browseTab = (bus, event) -> {
			if (((MethodCallSpec) event).getDirection() == AppEvent.carregar_musica_artista) shown.addAll(((MethodCallSpec) event).getArgs());
		};
		MessageBus.getInstance().addObserver(browseTab);
		menu(activity, 1, R.id.menu_exibir_artista);
		MessageBus.getInstance().deleteObserver(browseTab);
		// The request carries the artist's id and the artista listing type, and the search screen
		// finishes so that the main screen is shown.
		assertEquals(List.of(luaCheia.getArtist().getId(), ListingType.artista), shown);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theFreePlanFavouritesNoSongPastItsCap() throws Exception {
		// the free plan's cap of favourite songs (limite_musicas_favoritas)
		for (int i = 0; i < SettingsStore.getArtistCount(); i++) {
			LightFavoriteSong favourite = new LightFavoriteSong();
			favourite.setSong(song(luaCheia.getArtist(), "Samba " + i));
			favourite.setArtist(luaCheia.getArtist());
			new FavoriteMusicDao(context).insert(favourite);
		}
		ActionBarPesquisaLight activity = open();
		pick(0);
		// "cheia" matches only the song, so it is row 0 and no artist row comes before it.
		search(activity, 0, "cheia");
		assertEquals(List.of("Lua Cheia"), rows(activity));

		menu(activity, 0, R.id.menu_favoritos);
		assertFalse(new FavoriteMusicDao(context).existsForMusic(luaCheia.getId()));
		// The subscription dialog is added through a fragment transaction posted to the main
		// looper, so pending work is run before the fragments are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof AssinaturaDialog);
	}

	@Test
	public void searchesTheSongsOfTheArtistShownInTheBrowseTab() throws Exception {
		// Pushing artista titled "Noel Rosa" on top of pasta makes that artist the current one,
		// and chooser entry 3 searches only their songs. "vila" then finds Feitiço da Vila.
		NavigationHistory.getInstance().pushScreen(ListingType.artista);
		NavigationHistory.getInstance().setCurrentTitle("Noel Rosa");
		ActionBarPesquisaLight activity = open();
		pick(3);
		search(activity, 3, "vila");

		assertEquals(List.of("Feitiço da Vila"), rows(activity));
		Intent viewer = openRow(activity, 0);
		assertEquals(VisualizadorActivityLight.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Feitiço da Vila", viewer.getStringExtra("nomeMusica"));
	}

	@Test
	public void searchesTheSetlistsAndPlaysFromTheSongFound() throws Exception {
		ActionBarPesquisaLight activity = open();
		pick(2);
		// A setlist result is numbered by its position, and its detail line names the artist.
		// Opening it passes the setlist id and the position, 0 for Ensaio's only song, so that
		// playback can go on from that song in the setlist.
		search(activity, 2, "cheia");

		assertEquals(List.of("1 - Lua Cheia"), rows(activity));
		TextView artist = ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.detail);
		assertEquals("Artista: Noel Rosa", artist.getText().toString());
		Intent viewer = openRow(activity, 0);
		assertEquals((int) ensaio.getId(), viewer.getIntExtra("codigoRepertorio", 0));
		assertEquals(0, viewer.getIntExtra("posicaoRepertorio", -1));
		assertEquals((int) luaCheia.getId(), viewer.getIntExtra("codigoMusica", 0));
	}
}
