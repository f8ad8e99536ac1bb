package app.util;

import app.ui.FerramentasFragment;
import app.ui.NavegacaoFragment;
import app.ui.SetlistTabsFragment;

import com.gardetix.ActionBarAssinatura;
import com.gardetix.ActionBarDicionario;
import com.gardetix.ActionBarDicionarioDinamico;
import com.gardetix.ActionBarDownload;
import com.gardetix.ActionBarEditarCifra;
import com.gardetix.ActionBarImportarBackup;
import com.gardetix.ActionBarImportarSetList;
import com.gardetix.ActionBarPesquisa;
import com.gardetix.ActionBarPrincipal;
import com.gardetix.ActionBarRepertorio;
import com.gardetix.ActivityLogin;
import com.gardetix.SplashScreenConfiguracao;
import com.gardetix.SplashScreenDownloadBase;
import com.gardetix.SplashScreenMigracao;
import com.gardetix.VisualizadorActivity;
import com.obnotia.ActionBarInserirNovaCifraLight;

/**
 * The screens of the full edition: each getter gives the class that a screen role opens, for an
 * Intent or a new fragment. Where several getters name one role, the others hand on to the
 * first, so LightSession overrides only that one for the light edition's own screens.
 */
public class SessionData {

	// the main screen, with the browse, library and tools tabs
	public Class<?> getMainActivity() {
		return ActionBarPrincipal.class;
	}
	public Class<?> getMainActivityClass() {
		return getMainActivity();
	}

	// the subscription offers, opened wherever a screen offers to remove the ads
	public Class<?> getHomeActivity() {
		return ActionBarAssinatura.class;
	}

	// migration of version-2 data, opened while the old bases still hold data
	public Class<?> getMainScreen() {
		return SplashScreenMigracao.class;
	}

	// database setup: opened while the stored setup version is older than the app's, and after
	// each start's checks
	public Class<?> getOldVersionScreen() {
		return SplashScreenConfiguracao.class;
	}
	public Class<?> getSetupScreen() {
		return getOldVersionScreen();
	}

	// first screen after the setup: the login, which goes on to the main screen
	public Class<?> getStartActivityClass() {
		return ActivityLogin.class;
	}

	// steps to download a problem base by hand (extra problemaBase)
	public Class<?> getProblemBaseScreen() {
		return SplashScreenDownloadBase.class;
	}
	public Class<?> getDownloadBaseActivityClass() {
		return getProblemBaseScreen();
	}

	// restore of a .dcoff backup or an earlier user database (extra pathBackup)
	public Class<?> getBackupActivity() {
		return ActionBarImportarBackup.class;
	}
	public Class<?> getBackupRestoreScreen() {
		return getBackupActivity();
	}
	public Class<?> getImportBackupActivityClass() {
		return getBackupActivity();
	}

	// import of a .coff file
	public Class<?> getImportCoffActivityClass() {
		return ActionBarImportarSetList.class;
	}

	// search
	public Class<?> getSearchActivity() {
		return ActionBarPesquisa.class;
	}
	public Class<?> getPesquisaActivityClass() {
		return getSearchActivity();
	}

	// download from the server
	public Class<?> getDownloadActivity() {
		return ActionBarDownload.class;
	}

	// chord dictionary
	public Class<?> getDictionaryActivity() {
		return ActionBarDicionario.class;
	}

	// chord builder drawn on a keyboard
	public Class<?> getKeyboardDictionaryActivity() {
		return ActionBarDicionarioDinamico.class;
	}

	// setlist editor (extras codigoRepertorio, editarRepertorio)
	public Class<?> getSetlistActivity() {
		return ActionBarRepertorio.class;
	}
	public Class<?> getRepertorioActivity() {
		return getSetlistActivity();
	}

	// new chord sheet, typed or from a .txt file
	public Class<?> getInsertChordActivity() {
		return ActionBarInserirNovaCifraLight.class;
	}

	// chord sheet editor
	public Class<?> getCifraActivity() {
		return ActionBarEditarCifra.class;
	}
	public Class<?> getChordEditorActivity() {
		return getCifraActivity();
	}
	public Class<?> getChordActivityClass() {
		return getCifraActivity();
	}

	// chord sheet viewer
	public Class<?> getPlayerActivity() {
		return VisualizadorActivity.class;
	}
	public Class<?> getSongActivity() {
		return getPlayerActivity();
	}
	public Class<?> getSongActivityClass() {
		return getPlayerActivity();
	}
	public Class<?> getVisualizarCifraActivity() {
		return getPlayerActivity();
	}

	// browse tab
	public Class<?> getNavegacaoFragmentClass() {
		return NavegacaoFragment.class;
	}

	// library tab (recents, favourites and setlists)
	public Class<?> getSetListFragmentClass() {
		return SetlistTabsFragment.class;
	}

	// tools tab
	public Class<?> getFerramentasFragmentClass() {
		return FerramentasFragment.class;
	}

	// importer of exported favourites and setlists
	public Class<?> getImporterClass() {
		return Importer.class;
	}
}
