/*
 * Tests the search screen of the full edition with Robolectric. Each test starts from fresh
 * databases, an empty session and a navigation history holding only the pasta screen, and the
 * SearchScreen helpers drive the screen. The base index passed to pick and search chooses where to
 * look: 0 searches the local bases, which can be mixed with a user's own song, and 1 searches the
 * server that the LoggedInServer rule runs. The other assertions check the intents the screen
 * starts, its dialogs and what the DAOs or the MessageBus record.
 */
package com.gardetix;

import static com.gardetix.SearchScreen.listDialog;
import static com.gardetix.SearchScreen.menu;
import static com.gardetix.SearchScreen.openRow;
import static com.gardetix.SearchScreen.pick;
import static com.gardetix.SearchScreen.rows;
import static com.gardetix.SearchScreen.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.ConnectionState;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.SaveAction;
import app.dao.ArtistDao;
import app.dao.FavoriteMusicDao;
import app.dao.MusicDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Song;
import app.util.ConnectionManager;
import app.util.NavigationHistory;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.cydetro.R;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.LoggedInServer;

/**
 * The full edition's search screen: songs of both bases found by name and favourited; against the
 * local server, the user logged in, artists and songs found on the server, a song opened in the
 * viewer after its version is chosen, an artist opened in ActionBarArtista; offline, the login
 * screen offered first.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPesquisaTest {

	@Rule
	public LoggedInServer server = new LoggedInServer();

	/**
	 * The song base file the edition opens; the first test copies the stub base over this name.
	 */
	private static final String SONG_BASE = "main.3100000.com.cydetro.obb";

	private Context context;
	private ActivityController<ActionBarPesquisa> controller;

	@Before
	public void openFullEdition() throws Exception {
		context = FreshDatabases.start(Edition.FULL, SONG_BASE);
		// The session, the history and the connection state are singletons that outlive a test, so
		// each test resets them before the screen is built.
		SessionHolder.getInstance().setSession(new SessionData());
		NavigationHistory.getInstance().clear();
		NavigationHistory.getInstance().pushScreen(ListingType.pasta);
	}

	@After
	public void close() {
		// controller is still null when a test fails before building the screen, so only a built
		// screen is destroyed.
		if (controller != null) controller.destroy();
	}

	/** Opens the screen as the main screen does and searches the server for the text. */
	private ActionBarPesquisa searchServer(String text) {
		controller = Robolectric.buildActivity(ActionBarPesquisa.class, new Intent(context, ActionBarPesquisa.class)).setup();
		// pick and search get the same index, here 1 for the server; the local test passes 0 to
		// both.
		pick(1);
		search(controller.get(), 1, text);
		return controller.get();
	}

	@Test
	public void favouritesASongOfEachBaseOnlyOnceAndShowsTheUsersSongsArtist() throws Exception {
		// REPLACE_EXISTING keeps the copy from failing if a file already has this name.
		Files.copy(new File("stubs/server/base/main.obb").toPath(), new File(SettingsStore.getDataDirectory(context) + SONG_BASE).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Artist ze = new Artist(null, null, "Zé da Viola", "Z", 0);
		new ArtistDao(context).insertArtist(ze);
		// The user's song in the extra base; its name matches "lua", so it lands between the two
		// native rows.
		Song prata = new Song(null, ze, "Lua de Prata", SaveAction.salva, 0);
		new MusicDao(context).insert(prata);
		controller = Robolectric.buildActivity(ActionBarPesquisa.class, new Intent(context, ActionBarPesquisa.class)).setup();
		pick(0);
		search(controller.get(), 0, "lua");
		assertEquals(List.of("Ana Lua", "Lua de Prata", "Viola Enluarada"), rows(controller.get()));

		// Row 1 is favourited twice and row 2 once, so only two favourites may be stored.
		menu(controller.get(), 1, R.id.menu_favoritos);
		menu(controller.get(), 2, R.id.menu_favoritos);
		menu(controller.get(), 1, R.id.menu_favoritos);

		// The last toast comes from the repeated tap on row 1.
		assertEquals(context.getString(R.string.musica_cadastrada_favorita), ShadowToast.getTextOfLatestToast());
		FavoriteMusicDao favourites = new FavoriteMusicDao(context);
		assertTrue(favourites.exists(prata.getId(), BaseType.extra));
		assertTrue(favourites.exists(302, BaseType.nativa));
		// Two entries, the extra-base song and the native song asserted by id, show that the
		// repeat added no duplicate.
		assertEquals(2, favourites.findAll().size());

		// the user's song shows its artist of the user's base in the browse tab
		List<Object> shown = new ArrayList<>();
		Observer browseTab = (bus, event) -> {
			// Keeps only the arguments of the event that loads an artist's songs into the browse
			// tab.
			if (((MethodCallSpec) event).getDirection() == AppEvent.carregar_musica_artista) shown.addAll(((MethodCallSpec) event).getArgs());
		};
		// The bus is a singleton, so the observer listens only around this tap and does not
		// outlive the test.
		MessageBus.getInstance().addObserver(browseTab);
		menu(controller.get(), 1, R.id.menu_exibir_artista);
		MessageBus.getInstance().deleteObserver(browseTab);
		// The artist's id and the extra-base artist listing: the artist comes from the user's
		// base, not the native one.
		assertEquals(List.of(ze.getId(), ListingType.artista_extra), shown);
	}

	@Test
	public void findsArtistsAndSongsOnTheServer() {
		ActionBarPesquisa activity = searchServer("lua");

		// The user's song is not stored in this test, so only the server's two rows come back.
		assertEquals(List.of("Ana Lua", "Viola Enluarada"), rows(activity));
	}

	@Test
	public void opensTheChosenVersionOfAServerSongInTheViewer() {
		ActionBarPesquisa activity = searchServer("feira");
		assertEquals(List.of("Manhã de Feira"), rows(activity));

		openRow(activity, 0);
		// The versions arrive from the server after the tap, so the test polls until the dialog
		// lists both versions.
		LoggedInServer.await(() -> listDialog() != null && listDialog().getListView().getCount() == 2);
		// The second of the two versions; the intent below carries it as "2", with capo 5.
		pick(1);
		listDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("2", intent.getStringExtra("versaoCifra"));
		assertEquals(5, intent.getIntExtra("capo", 0));
		// Building the viewer from the same intent checks that it loads that version's sheet.
		VisualizadorActivity viewer = Robolectric.buildActivity(VisualizadorActivity.class, intent).setup().get();
		String sheet = ((TextView) viewer.findViewById(R.id.textViewCifra)).getText().toString();
		assertTrue(sheet, sheet.startsWith("D              G\nCedo a feira acorda a rua"));
	}

	@Test
	public void opensAServerArtistsSongList() {
		ActionBarPesquisa activity = searchServer("coreto");
		assertEquals(List.of("Banda do Coreto"), rows(activity));

		Intent intent = openRow(activity, 0);
		assertEquals(ActionBarArtista.class.getName(), intent.getComponent().getClassName());
		// The artist's id and name from the server row travel as extras to ActionBarArtista.
		assertEquals(2, intent.getIntExtra("codigoArtista", 0));
		assertEquals("Banda do Coreto", intent.getStringExtra("nomeArtista"));
	}

	@Test
	public void aServerSearchOfflineAsksToLogInFirst() {
		// Set before the screen is built, so the server search meets the offline state.
		ConnectionManager.getInstance().setState(ConnectionState.modo_offline);
		ActionBarPesquisa activity = searchServer("lua");

		assertEquals(context.getString(R.string.conectar_servidor_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Accepting the dialog opens the login screen and finishes the search screen.
		assertTrue(activity.isFinishing());
	}
}
