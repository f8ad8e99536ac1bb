/*
 * Checks, with Robolectric, that an artist's songs are downloaded from the server rule. The tests
 * cover: on first opening an artist with no songs, through the update button, with the network
 * off, in the full edition, and after the server refuses the token. Each step's outcome is a
 * dialog message. answer() reads that message, confirms the dialog and settles the tab, so the
 * dialogs are answered in the order they appear.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import app.dao.MusicDao;
import app.data.ArtistDao;
import app.data.MusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.util.SessionState;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.gardetix.ActionBarPrincipal;
import com.gardetix.ActivityLogin;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenUsuario;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import server.LoggedInServer;

/** An artist's songs are downloaded from the server, and fetched again for new ones. */
@RunWith(RobolectricTestRunner.class)
public class UpdateArtistTest {

	/**
	 * The server each test downloads from, set up and torn down around each test by its rule.
	 */
	@Rule
	public final LoggedInServer server = new LoggedInServer();

	/**
	 * Light databases by default. One test replaces them with the full ones before building its
	 * screen.
	 */
	private Context context;
	private BrowseTab tab;

	@Before
	public void lightEdition() throws Exception {
		context = FreshDatabases.light();
	}

	@After
	public void close() {
		tab.close();
	}

	/** The message of the last dialog shown, answered yes. */
	private String answer() {
		// Answers the last dialog shown.
		return answer((AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1));
	}

	private String answer(AlertDialog dialog) {
		// The message is read before the click, because confirming can dismiss the dialog.
		// Settling afterwards lets the next dialog, if any, appear before the following answer().
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();
		return message;
	}

	@Test
	public void withNoNetworkTheUpdateEndsAndTheNextOneDownloads() throws Exception {
		BrowseArtistsTest.artist(context, null, "Banda do Coreto");
		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("B");
		tab.tap("Banda do Coreto");
		// The connected network info is kept and then cleared. The offer to fetch still comes, but
		// the fetch ends in nao_possivel_buscar_musica.
		ShadowConnectivityManager network = shadowOf(context.getSystemService(ConnectivityManager.class));
		NetworkInfo connected = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		assertEquals(context.getString(R.string.artista_sem_musica_atualizar), answer());
		assertEquals(context.getString(R.string.nao_possivel_buscar_musica), answer());

		// With the network restored, the update button downloads the artist's four songs.
		network.setActiveNetworkInfo(connected);
		tab.fragment.getView().findViewById(R.id.btnAtualizarMusicas).performClick();
		tab.settle();
		assertEquals(4, new MusicaDao(context).findByArtista(new ArtistDao(context).findByName("Banda do Coreto")).size());
	}

	@Test
	public void downloadsAnArtistsSongsThenFindsNoNewOnes() throws Exception {
		BrowseArtistsTest.artist(context, null, "Banda do Coreto");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("B");
		tab.tap("Banda do Coreto");
		// an artist with no songs offers to fetch them
		assertEquals(context.getString(R.string.artista_sem_musica_atualizar), answer());
		// musicas_adicionada_artista is filled with the count, the artist name, and the titles in
		// quotes, joined by commas with "e" before the last one.
		assertEquals(String.format(context.getString(R.string.musicas_adicionada_artista), 4, "Banda do Coreto",
				"'Sanfona no Terreiro - Versão 1', 'Sanfona no Terreiro - Versão 2', 'Noite de São João' e 'Poeira da Estrada'"), answer());
		// The downloaded songs are listed by title.
		assertEquals("[Noite de São João, Poeira da Estrada, Sanfona no Terreiro - Versão 1, Sanfona no Terreiro - Versão 2]",
				tab.rows().toString());

		tab.fragment.getView().findViewById(R.id.btnAtualizarMusicas).performClick();
		tab.settle();
		// A second update finds no new songs.
		assertEquals(context.getString(R.string.nenhuma_musica_nova_encontrada), answer());
	}

	@Test
	public void theFullEditionKeepsTheNewVersionsOfASongBaseArtistInTheUsersBase() throws Exception {
		// Full-edition databases, where the artist already exists in the song base, so no artist
		// is inserted.
		context = FreshDatabases.full();

		tab = new BrowseTab(ActionBarPrincipal.class);
		tab.tap("B");
		tab.tap("Banda do Coreto");
		tab.fragment.getView().findViewById(R.id.btnAtualizarMusicas).performClick();
		tab.settle();
		// the song base has each song once: only the versions of Sanfona no Terreiro are new
		assertEquals(String.format(context.getString(R.string.musicas_adicionada_artista), 2, "Banda do Coreto",
				"'Sanfona no Terreiro - Versão 1' e 'Sanfona no Terreiro - Versão 2'"), answer());
		// The two new versions are saved under an artist of the same name in the user's base. The
		// tab lists both bases' songs together, five rows in all.
		Artist extra = new app.dao.ArtistDao(context).getArtistByName("Banda do Coreto");
		assertEquals(2, new MusicDao(context).findByArtist(extra).size());
		assertEquals(5, tab.rows().size());
	}

	@Test
	public void aRefusedTokenLogsInAgainOrOffersTheLoginScreen() throws Exception {
		BrowseArtistsTest.artist(context, null, "Banda do Coreto");
		// A token parsed from JSON with a value the server refuses.
		TokenUsuario expired = new Gson().fromJson("{\"token\":\"vencido\",\"usuario\":1}", TokenUsuario.class);
		Auth.getInstance().setTokenUsuario(expired);

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("B");
		tab.tap("Banda do Coreto");
		// Accepts the offer to fetch, which fails on the refused token.
		answer();
		// the signed-in user is logged in to the server again, and the next try downloads
		assertEquals(context.getString(R.string.nao_possivel_buscar_musica), answer());
		// Waits until the token object differs from the refused one before trying again.
		LoggedInServer.await(() -> Auth.getInstance().getTokenUsuario() != expired);
		tab.fragment.getView().findViewById(R.id.btnAtualizarMusicas).performClick();
		tab.settle();
		assertEquals(4, new MusicaDao(context).findByArtista(new ArtistDao(context).findByName("Banda do Coreto")).size());

		// with no signed-in user, the login screen is offered
		SessionState.getInstance().setUser(null);
		Auth.getInstance().setTokenUsuario(expired);
		tab.fragment.getView().findViewById(R.id.btnAtualizarMusicas).performClick();
		tab.settle();
		// The count is taken after settling. The last dialog is the failure, and the one before it
		// is the login offer, whose positive button starts ActivityLogin.
		int shown = ShadowDialog.getShownDialogs().size();
		assertEquals(context.getString(R.string.nao_possivel_buscar_musica), answer());
		assertEquals(context.getString(R.string.conectar_servidor_login), answer((AlertDialog) ShadowDialog.getShownDialogs().get(shown - 2)));
		assertEquals(ActivityLogin.class.getName(), shadowOf(tab.main).getNextStartedActivity().getComponent().getClassName());
	}
}
