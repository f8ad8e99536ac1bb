package com.cydetro;

import static com.gardetix.SearchScreen.openRow;
import static com.gardetix.SearchScreen.pick;
import static com.gardetix.SearchScreen.rows;
import static com.gardetix.SearchScreen.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Chord;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.util.LightSession;
import app.util.NavigationHistory;
import app.util.SessionHolder;
import app.util.SettingsStore;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.LoggedInServer;

/** The light edition's search screen, opened as the main screen opens it, over the light base. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPesquisaLightTest {

	@Rule
	public LoggedInServer server = new LoggedInServer();

	private Context context;
	private Song luaCheia;
	private Repertorio ensaio;
	private ActivityController<ActionBarPesquisaLight> controller;

	@Before
	public void saveSongs() throws Exception {
		context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		SessionHolder.getInstance().setSession(new LightSession());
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
		if (controller != null) controller.destroy();
	}

	private Song song(Artist artist, String name) throws Exception {
		Song song = new Song(null, artist, name, SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		new ChordDao(context).saveChord(new Chord(null, song, "Padrão", 0, "C", "<b>C</b>\n" + name + "\n"));
		return song;
	}

	private ActionBarPesquisaLight open() {
		controller = Robolectric.buildActivity(ActionBarPesquisaLight.class, new Intent(context, ActionBarPesquisaLight.class)).setup();
		return controller.get();
	}

	@Test
	public void searchesTheLocalBaseAndOpensASong() throws Exception {
		ActionBarPesquisaLight activity = open();
		// the chooser shows when the screen opens: local, server, setlists
		pick(0);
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

		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.mensagem_video_premiado_liberar_dia),
				((TextView) offer.findViewById(android.R.id.message)).getText().toString());
		// the ad never fills: watching it earns nothing
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
		assertNull(SettingsStore.getServerSearchReleaseDate(context));
	}

	@Test
	public void searchesTheSongsOfTheArtistShownInTheBrowseTab() throws Exception {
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
		search(activity, 2, "cheia");

		assertEquals(List.of("1 - Lua Cheia"), rows(activity));
		Intent viewer = openRow(activity, 0);
		assertEquals((int) ensaio.getId(), viewer.getIntExtra("codigoRepertorio", 0));
		assertEquals(0, viewer.getIntExtra("posicaoRepertorio", -1));
		assertEquals((int) luaCheia.getId(), viewer.getIntExtra("codigoMusica", 0));
	}
}
