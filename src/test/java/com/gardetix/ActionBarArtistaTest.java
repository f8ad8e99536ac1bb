/*
 * Opens ActionBarArtista for the artist Ana Lua, as the search screen would, with the local server
 * standing in for the song server. Each test starts from fresh light-edition databases and a light
 * session, and the screen is destroyed after each test. The rows, menus and list dialogs are read
 * and driven through SearchScreen's static helpers. Results are checked both in the intents the
 * screen starts and in the songs stored by the DAOs. LoggedInServer.await waits for work the
 * screen runs off the main thread.
 */
package com.gardetix;

import static com.gardetix.SearchScreen.downloadSummary;
import static com.gardetix.SearchScreen.listDialog;
import static com.gardetix.SearchScreen.menu;
import static com.gardetix.SearchScreen.openRow;
import static com.gardetix.SearchScreen.pick;
import static com.gardetix.SearchScreen.rows;
import static com.gardetix.SearchScreen.storedSongs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.cifras.BaseType;
import app.cifras.Edition;
import app.dao.ArtistDao;
import app.dao.MusicDao;
import app.data.ChordDao;
import app.data.MusicaDao;
import app.db.FreshDatabases;
import app.model.Song;
import app.util.LightSession;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.cydetro.R;
import com.cydetro.VisualizadorActivityLight;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LoggedInServer;

/**
 * A server artist's songs, opened as the search screen opens them on the light edition's free
 * plan: listed from the local server, one opened in the viewer once it is stored, downloaded one
 * by one or all at once; in the full edition, what its song base lacks; a server that does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarArtistaTest {

	/**
	 * The rule serves the artist's songs to the screen. A test can stop it to simulate an
	 * unreachable server.
	 */
	@Rule
	public LoggedInServer server = new LoggedInServer();

	private Context context;
	private ActivityController<ActionBarArtista> controller;
	private ActionBarArtista activity;

	@Before
	public void openLightEdition() throws Exception {
		// Every test starts on the light edition's database with a light session. The full-edition
		// test replaces both before it opens the screen.
		context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		SessionHolder.getInstance().setSession(new LightSession());
	}

	private void openAnaLua() {
		Intent intent = new Intent(context, ActionBarArtista.class);
		// The screen reads the artist's code and name from these extras.
		intent.putExtra("codigoArtista", 1);
		intent.putExtra("nomeArtista", "Ana Lua");
		controller = Robolectric.buildActivity(ActionBarArtista.class, intent).setup();
		activity = controller.get();
	}

	private void listAnaLua() {
		openAnaLua();
		// the free plan leaves a place for an ad after the songs
		assertEquals(Arrays.asList("Manhã de Feira", "Rio Sem Pressa", "Varanda Azul", null), rows(activity));
	}

	@After
	public void close() {
		controller.destroy();
	}

	@Test
	public void opensASongInTheViewerOnceItIsStored() throws Exception {
		listAnaLua();
		openRow(activity, 1);
		// The song is stored before the viewer starts, so waiting for a started activity means the
		// download has finished.
		LoggedInServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(VisualizadorActivityLight.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the stored song's id. Loading it back from the database proves that the
		// song and its chord were saved.
		Song song = new MusicaDao(context).findById(viewer.getIntExtra("codigoMusica", 0));
		assertEquals("Rio Sem Pressa", song.getName());
		assertEquals("A", new ChordDao(context).loadChord(song).getKey());
	}

	@Test
	public void opensTheChosenVersionOfASongWithTwo() throws Exception {
		listAnaLua();
		openRow(activity, 0);
		LoggedInServer.await(() -> listDialog() != null);
		pick(1);
		// Picking version 2 and confirming stores both versions of the song, but opens only the
		// version that was picked.
		listDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("Manhã de Feira - Versão 2", viewer.getStringExtra("nomeMusica"));
		assertEquals(List.of("Manhã de Feira - Versão 1", "Manhã de Feira - Versão 2"), storedSongs("Ana Lua"));
	}

	@Test
	public void downloadsOneSongAndThenTheOthers() throws Exception {
		listAnaLua();
		menu(activity, 2, R.id.menu_baixar_musica);
		// Downloading from row 2 stores only that row's song, Varanda Azul.
		assertEquals(context.getString(R.string.uma_musica_adicionada), downloadSummary());
		assertEquals(List.of("Varanda Azul"), storedSongs("Ana Lua"));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.findViewById(R.id.buttonSalvarTodas).performClick();

		// Three songs are new: Varanda Azul is already stored, and Manhã de Feira adds two
		// versions. The summary therefore counts three, while the stored list holds four names.
		assertEquals(String.format(context.getString(R.string.musicas_adicionadas_artista), 3), downloadSummary());
		assertEquals(List.of("Manhã de Feira - Versão 1", "Manhã de Feira - Versão 2", "Rio Sem Pressa", "Varanda Azul"), storedSongs("Ana Lua"));
	}

	@Test
	public void downloadsTheSongOfItsRowPastTheAdPlaces() throws Exception {
		// With quantidadeItensParaAD set to 1, an ad place follows every song, giving six rows.
		// Row 4 then holds the third song, so the menu must map row 4 to song index 2 rather than
		// to index 4.
		context.getSharedPreferences("userconfig", Context.MODE_PRIVATE).edit().putInt("quantidadeItensParaAD", 1).commit();
		openAnaLua();
		assertEquals(Arrays.asList("Manhã de Feira", null, "Rio Sem Pressa", null, "Varanda Azul", null), rows(activity));
		menu(activity, 4, R.id.menu_baixar_musica);
		assertEquals(context.getString(R.string.uma_musica_adicionada), downloadSummary());
		assertEquals(List.of("Varanda Azul"), storedSongs("Ana Lua"));
	}

	@Test
	public void theFullEditionAddsWhatItsSongBaseLacks() throws Exception {
		String songBase = "main.3100000.com.cydetro.obb";
		context = FreshDatabases.start(Edition.FULL, songBase);
		// The full edition's song base is copied from the server stubs into the data directory
		// under the name the edition expects.
		Files.copy(new File("stubs/server/base/main.obb").toPath(), new File(SettingsStore.getDataDirectory(context) + songBase).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		SessionHolder.getInstance().setSession(new SessionData());
		listAnaLua();

		activity.findViewById(R.id.buttonSalvarTodas).performClick();
		// the song base has each song once: only the versions are new
		assertEquals(String.format(context.getString(R.string.musicas_adicionadas_artista), 2), downloadSummary());
		assertEquals(List.of("Manhã de Feira - Versão 1", "Manhã de Feira - Versão 2"),
				new MusicDao(context).listNamesByArtist(new ArtistDao(context).getArtistByName("Ana Lua")));

		openRow(activity, 1);
		LoggedInServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(VisualizadorActivity.class.getName(), viewer.getComponent().getClassName());
		// Here the song is opened from the song base itself. The viewer is told the song's id and
		// the native base type, instead of a copy stored from the server.
		assertEquals(102, viewer.getIntExtra("codigoMusica", 0));
		assertEquals(BaseType.nativa.ordinal(), viewer.getIntExtra("tipoBase", -1));
	}

	@Test
	public void aServerThatDoesNotAnswerEndsTheWait() {
		server.stop();
		openAnaLua();

		// The wait ends once the failure toast is shown and the progress dialog has closed.
		LoggedInServer.await(() -> context.getString(R.string.problema_baixar_lista_musicas).equals(ShadowToast.getTextOfLatestToast())
				&& !ShadowDialog.getLatestDialog().isShowing());
		// After the failure no adapter is ever set, so the list stays empty.
		assertEquals(null, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter());
	}
}
