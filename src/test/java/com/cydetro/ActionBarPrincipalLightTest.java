/*
 * Drives the light edition's main screen under Robolectric through members inherited from
 * MainScreenCase. Most tests call openLight first. Two tests instead call lightEdition, seed an
 * artist or a purchase, and only then call open, so the screen starts with that data already in
 * place. Each test then acts on the screen held in principal, through menu items, drawer rows and
 * dialogs. It checks the intents started, the pager's page, window flags, the welcome dialog and
 * the values SettingsStore reads back through the inherited context.
 */
package com.cydetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.cifras.AppEvent;
import app.cifras.DataSource;
import app.cifras.EntityType;
import app.cifras.ListingType;
import app.cifras.SearchCategory;
import app.cifras.TargetType;
import app.data.ArtistDao;
import app.model.Artist;
import app.util.SettingsStore;

import com.gardetix.ActionBarAssinatura;
import com.gardetix.ActionBarSobre;
import com.gardetix.MainScreenCase;
import com.gardetix.modelo.MessageBus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The light edition's main screen: its tabs, search, drawer settings, support rows and first dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPrincipalLightTest extends MainScreenCase {

	/**
	 * Reports whether the drawer has finished opening or closing. It idles the main looper five
	 * times, 200 ms each (one second in all), and calls computeScroll after each pass to advance
	 * the drawer's slide. Without these steps, isDrawerOpen would still report the state from
	 * before the click.
	 */
	private boolean drawerOpen() {
		DrawerLayout drawer = principal.findViewById(R.id.drawer);
		// the drawer slides as the screen draws its frames
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			drawer.computeScroll();
		}
		// The drawer counts as open only when its drawer_list panel is fully opened.
		return drawer.isDrawerOpen(principal.findViewById(R.id.drawer_list));
	}

	/**
	 * The three tab menu items map to pager pages 2, 1 and 0. They are clicked out of order so
	 * that each one has to move the pager.
	 */
	@Test
	public void switchesTabsOpensSearchAndTheDrawer() throws Exception {
		openLight();
		ViewPager pager = principal.findViewById(R.id.viewPagerPrincipal);

		shadowOf(principal).clickMenuItem(R.id.action_ferramentas);
		assertEquals(2, pager.getCurrentItem());
		shadowOf(principal).clickMenuItem(R.id.action_setlist);
		assertEquals(1, pager.getCurrentItem());
		shadowOf(principal).clickMenuItem(R.id.action_cifras);
		assertEquals(0, pager.getCurrentItem());

		shadowOf(principal).clickMenuItem(R.id.action_pesquisar);
		Intent search = shadowOf(principal).getNextStartedActivity();
		assertEquals(ActionBarPesquisaLight.class.getName(), search.getComponent().getClassName());
		// The search screen is started with FLAG_ACTIVITY_CLEAR_TOP. The mask keeps just that bit
		// of the intent's flags.
		assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		shadowOf(principal).clickMenuItem(android.R.id.home);
		assertTrue(drawerOpen());
		// back closes the drawer before anything else
		principal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		principal.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(drawerOpen());
	}

	/**
	 * Taps the named row under the drawer's settings group and picks list item row in the dialog
	 * that opens. If that dialog is still showing after idling, it also presses OK, because some
	 * choice dialogs only store the choice once confirmed.
	 */
	private void choose(String label, int row) {
		tapDrawer("Configurações", label);
		shadowOf(alert()).clickOnItem(row);
		idle();
		if (alert().isShowing()) {
			pressOk();
		}
	}

	@Test
	public void drawerSettingsAreStored() throws Exception {
		openLight();

		// Each list index stands for one enum value. For example, row 0 of the favourite song
		// order is stored as EntityType.artista, and row 1 of the search mode as
		// DataSource.servidor.
		choose("Ordenar músicas favoritas", 0);
		assertEquals(EntityType.artista, SettingsStore.getFavoriteSongOrder(context));
		choose("Ordenar músicas recentes", 1);
		assertEquals(TargetType.artista, SettingsStore.getRecentOrder(context));
		choose("Exibição dos artistas", 1);
		assertEquals(SearchCategory.genero, SettingsStore.getArtistDisplayMode(context));
		choose("Modo de pesquisa", 1);
		assertEquals(DataSource.servidor, SettingsStore.getSearchType(context));

		tapDrawer("Iluminação", "Deixar a tela apagar");
		// Turning the screen off is checked before keeping it on. This way each tap has to change
		// FLAG_KEEP_SCREEN_ON in the window's attributes.
		assertEquals(0, principal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tapDrawer("Iluminação", "Manter a tela ligada");
		assertTrue((principal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		tapDrawer("Dicas", "Não mostrar dicas");
		assertFalse(SettingsStore.isShowArtistTip(context));
		tapDrawer("Dicas", "Mostrar dicas");
		assertTrue(SettingsStore.isShowArtistTip(context));
	}

	@Test
	public void errorLogGoesByEmail() throws Exception {
		openLight();
		// The log is written into the data directory under the name the support row sends, so that
		// the attachment can be compared byte for byte.
		Files.write(Paths.get(SettingsStore.getDataDirectory(context) + "cifrasoffline.log"), "ERRO: teste\n".getBytes(StandardCharsets.UTF_8));

		tapDrawer("Suporte", "Enviar log de erros");

		Intent chooser = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("suporte@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// the attachment is the app's log, shared through its file provider
		Robolectric.buildContentProvider(FileProvider.class).create();
		Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = context.getContentResolver().openInputStream(log)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals("ERRO: teste\n", text);
		}
	}

	@Test
	public void aboutOpensFromTheDrawer() throws Exception {
		openLight();

		tapDrawer("Suporte", "Sobre");

		assertEquals(ActionBarSobre.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void freePlanIsWelcomedWithTheSubscriptionAndOfferedTheLicences() throws Exception {
		openLight();

		// The welcome dialog is found by its fragment tag. Its message must be the app's test
		// message, and its button must start the subscription screen.
		DialogFragment welcome = (DialogFragment) principal.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog");
		assertEquals(principal.getString(R.string.mensagem_teste_app),
				((TextView) welcome.getView().findViewById(R.id.textViewMensagem)).getText().toString());
		welcome.getView().findViewById(R.id.buttonAssinatura).performClick();
		idle();
		assertEquals(ActionBarAssinatura.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());

		tapDrawer("Assinatura e licença", "Comprar licença");
		// The first item of the licence list opens the store page of the pro package with
		// ACTION_VIEW.
		shadowOf(alert()).clickOnItem(0);
		idle();
		Intent store = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.gardetix.pro", store.getDataString());
	}

	@Test
	public void anArtistShownFromAScreenOnTopBringsBackTheBrowseTab() throws Exception {
		lightEdition();
		Artist artist = new Artist(null, null, "Ana Lua", "A", 0);
		// The artist is inserted before open, so the screen's data already holds it, and
		// artist.getId() carries the stored id into the event.
		new ArtistDao(context).insertArtist(artist);
		open();
		ViewPager pager = principal.findViewById(R.id.viewPagerPrincipal);
		shadowOf(principal).clickMenuItem(R.id.action_setlist);

		// the setlist editor, on top, shows a song's artist
		screen.pause();
		MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista,
				new ArrayList<Object>(Arrays.asList(artist.getId(), ListingType.artista)));
		assertEquals(1, pager.getCurrentItem());
		screen.resume();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void aSubscriberIsSparedTheOffers() throws Exception {
		lightEdition();
		// The purchase is recorded before open, so the screen starts as a subscriber's. It shows
		// no welcome dialog and takes the subscription title.
		purchase();
		open();

		assertNull(principal.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
		assertEquals(principal.getString(R.string.assinatura), principal.getSupportActionBar().getTitle());
	}
}
