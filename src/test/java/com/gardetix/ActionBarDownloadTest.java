/*
 * Runs the light edition's download screen against the local LoggedInServer. Before each test, a
 * fresh light base and a LightSession are set up, and after each test, the activity built by
 * searchArtist is destroyed. The first test searches an artist, checks the listed songs, previews
 * one without saving it, then saves one and then all through the SearchScreen helpers. The second
 * test shows that an artist already stored stops the free plan's search behind a rewarded video.
 * The third test sets the connection offline and follows the dialog to the login screen.
 */
package com.gardetix;

import static com.gardetix.SearchScreen.downloadSummary;
import static com.gardetix.SearchScreen.menu;
import static com.gardetix.SearchScreen.openRow;
import static com.gardetix.SearchScreen.rows;
import static com.gardetix.SearchScreen.storedSongs;
import static com.gardetix.SearchScreen.watchTheRewardedVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.cifras.ConnectionState;
import app.cifras.Edition;
import app.data.ArtistDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.util.ConnectionManager;
import app.util.LightSession;
import app.util.SessionHolder;

import com.cydetro.R;
import com.obnotia.ActionBarEditarCifraLight;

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

import server.LoggedInServer;

/**
 * The download screen of the light edition's free plan, opened from the tools tab, against the
 * local server: an artist searched by name, its songs listed, one previewed, one saved and then all;
 * the free plan's gate once songs are saved; offline, the login screen offered first.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDownloadTest {

	/**
	 * The rule serves the server's answers during each test, and its await is used to wait for the
	 * screen's responses.
	 */
	@Rule
	public LoggedInServer server = new LoggedInServer();

	private Context context;
	/**
	 * Kept so close() can destroy the activity; every test must call searchArtist first, or
	 * controller is still null there.
	 */
	private ActivityController<ActionBarDownload> controller;
	private ActionBarDownload activity;

	@Before
	public void openLightEdition() throws Exception {
		context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		// A LightSession makes the screen behave as the light edition's free plan.
		SessionHolder.getInstance().setSession(new LightSession());
	}

	@After
	public void close() {
		controller.destroy();
	}

	/**
	 * Builds a new screen on each call and types the name before tapping search.
	 */
	private void searchArtist(String name) {
		controller = Robolectric.buildActivity(ActionBarDownload.class, new Intent(context, ActionBarDownload.class)).setup();
		activity = controller.get();
		((EditText) activity.findViewById(R.id.editTextArtista)).setText(name);
		activity.findViewById(R.id.imageButtonPesquisarDownload).performClick();
	}

	@Test
	public void findsAnArtistListsPreviewsAndSavesItsSongs() throws Exception {
		searchArtist("coreto");

		Spinner artists = activity.findViewById(R.id.spinnerArtista);
		// The artist spinner gets its adapter only when the search answer arrives.
		LoggedInServer.await(() -> artists.getAdapter() != null);
		assertEquals("Banda do Coreto", artists.getSelectedItem());
		assertEquals(List.of("Sanfona no Terreiro", "Noite de São João", "Poeira da Estrada"), rows(activity));

		// a tap previews the sheet, unsaved, in the chord sheet screen
		openRow(activity, 1);
		// Opening the preview is asynchronous; the wait ends once an activity start is queued.
		LoggedInServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActionBarEditarCifraLight.class.getName(), preview.getComponent().getClassName());
		assertEquals("Noite de São João", preview.getStringExtra("nomeMusica"));
		assertEquals("D", preview.getStringExtra("tom"));
		// Previewing stores nothing: the artist is still missing from the local base.
		assertEquals(null, new ArtistDao(context).findByName("Banda do Coreto"));

		// Downloads row 2, Poeira da Estrada, through its row menu.
		menu(activity, 2, R.id.menu_baixar_musica);
		assertEquals(context.getString(R.string.uma_musica_adicionada), downloadSummary());
		assertEquals(List.of("Poeira da Estrada"), storedSongs("Banda do Coreto"));

		// The one-song summary dialog is dismissed before saving all the songs.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.findViewById(R.id.buttonSalvarTodas).performClick();
		assertEquals(String.format(context.getString(R.string.musicas_adicionadas), 3), downloadSummary());
		// Sanfona no Terreiro is stored as two numbered versions, so four entries are stored while
		// the summary reports 3.
		assertEquals(List.of("Noite de São João", "Poeira da Estrada", "Sanfona no Terreiro - Versão 1", "Sanfona no Terreiro - Versão 2"), storedSongs("Banda do Coreto"));
	}

	@Test
	public void withSongsSavedTheFreePlanSearchesOnlyAfterARewardedVideo() throws Exception {
		// One artist already in the local base is enough for the free plan to put the search
		// behind a rewarded video.
		new ArtistDao(context).insertArtist(new Artist(null, null, "Noel Rosa", "N", 0));
		searchArtist("coreto");

		assertEquals(context.getString(R.string.mensagem_video_premiado_liberar_dia), watchTheRewardedVideo());
		// The search never runs: the artist spinner stays hidden and has no adapter.
		assertEquals(View.GONE, activity.findViewById(R.id.spinnerArtista).getVisibility());
		assertEquals(null, ((Spinner) activity.findViewById(R.id.spinnerArtista)).getAdapter());
	}

	@Test
	public void offlineTheSearchAsksToLogInFirst() {
		// ConnectionManager is a shared instance, and the offline state is set before the screen
		// is built.
		ConnectionManager.getInstance().setState(ConnectionState.modo_offline);
		searchArtist("coreto");

		assertEquals(context.getString(R.string.conectar_servidor_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
