/*
 * Installs either a plain SessionData or a LightSession in the SessionHolder singleton, reads it
 * back, and asserts the activity or fragment class that each role getter returns. Several roles
 * are reachable under two getter names, and both names must give the same class. The light session
 * swaps in its own main, search, chord editor and viewer screens, while home and backup resolve to
 * the same classes as the full edition. These are plain JUnit tests with no Robolectric runner,
 * because only Class objects are compared.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import app.ui.FerramentasFragment;
import app.ui.NavegacaoFragment;
import app.ui.SetlistTabsFragment;

import com.cydetro.ActionBarPesquisaLight;
import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.VisualizadorActivityLight;
import com.gardetix.ActionBarAssinatura;
import com.gardetix.ActionBarDownload;
import com.gardetix.ActionBarEditarCifra;
import com.gardetix.ActionBarImportarBackup;
import com.gardetix.ActionBarPesquisa;
import com.gardetix.ActionBarPrincipal;
import com.gardetix.ActivityLogin;
import com.gardetix.SplashScreenConfiguracao;
import com.gardetix.SplashScreenMigracao;
import com.gardetix.VisualizadorActivity;
import com.obnotia.ActionBarEditarCifraLight;

import org.junit.Test;

/**
 * The screen each role opens, per edition: the session that SplashScreenLight or the full start
 * puts in SessionHolder decides every screen change.
 */
public class SessionDataTest {

	@Test
	public void fullEditionOpensTheFullScreensUnderEveryNameOfARole() {
		// Setting a new session replaces whatever an earlier test left in the singleton. Reading
		// it back through getSession also checks that the holder returns the instance that was
		// set.
		SessionHolder.getInstance().setSession(new SessionData());
		SessionData session = SessionHolder.getInstance().getSession();

		assertEquals(ActionBarPrincipal.class, session.getMainActivity());
		assertEquals(ActionBarPrincipal.class, session.getMainActivityClass());
		assertEquals(ActionBarPesquisa.class, session.getPesquisaActivityClass());
		assertEquals(ActionBarEditarCifra.class, session.getChordEditorActivity());
		// The player and the chord viewer are the same screen in the full edition.
		assertEquals(VisualizadorActivity.class, session.getPlayerActivity());
		assertEquals(VisualizadorActivity.class, session.getVisualizarCifraActivity());
		assertEquals(ActionBarAssinatura.class, session.getHomeActivity());
		// Setup and main screen resolve to the two splash screens, not to ActionBarPrincipal,
		// which is the main activity role.
		assertEquals(SplashScreenConfiguracao.class, session.getSetupScreen());
		assertEquals(SplashScreenMigracao.class, session.getMainScreen());
		// The start screen of the full edition is the login screen.
		assertEquals(ActivityLogin.class, session.getStartActivityClass());
		assertEquals(ActionBarImportarBackup.class, session.getBackupRestoreScreen());
		// Besides activities, the session supplies the fragment classes for the browse, setlist
		// and tools tabs.
		assertEquals(NavegacaoFragment.class, session.getNavegacaoFragmentClass());
		assertEquals(SetlistTabsFragment.class, session.getSetListFragmentClass());
		assertEquals(FerramentasFragment.class, session.getFerramentasFragmentClass());
	}

	@Test
	public void lightEditionOpensItsOwnScreensAndSharesTheOthers() {
		SessionHolder.getInstance().setSession(new LightSession());
		SessionData session = SessionHolder.getInstance().getSession();

		// Each light role is checked under both of its names, as in the full-edition test.
		assertEquals(ActionBarPrincipalLight.class, session.getMainActivity());
		assertEquals(ActionBarPrincipalLight.class, session.getMainActivityClass());
		assertEquals(ActionBarPesquisaLight.class, session.getSearchActivity());
		assertEquals(ActionBarPesquisaLight.class, session.getPesquisaActivityClass());
		assertEquals(ActionBarEditarCifraLight.class, session.getCifraActivity());
		assertEquals(ActionBarEditarCifraLight.class, session.getChordActivityClass());
		assertEquals(VisualizadorActivityLight.class, session.getSongActivity());
		assertEquals(VisualizadorActivityLight.class, session.getSongActivityClass());
		// Download has no light variant of its own.
		assertEquals(ActionBarDownload.class, session.getDownloadActivity());
		// Home and backup give the same classes as the full edition, so these screens are shared.
		assertEquals(ActionBarAssinatura.class, session.getHomeActivity());
		assertEquals(ActionBarImportarBackup.class, session.getBackupActivity());
	}
}
