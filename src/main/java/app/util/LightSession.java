package app.util;

import com.cydetro.ActionBarPesquisaLight;
import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.VisualizadorActivityLight;
import com.obnotia.ActionBarEditarCifraLight;

/**
 * The screens of the light edition: its own main screen, search, editor and viewer; every other
 * role opens the same screen as in the full edition.
 */
public class LightSession extends SessionData {

	@Override
	public Class<?> getMainActivity() {
		return ActionBarPrincipalLight.class;
	}

	@Override
	public Class<?> getSearchActivity() {
		return ActionBarPesquisaLight.class;
	}

	@Override
	public Class<?> getCifraActivity() {
		return ActionBarEditarCifraLight.class;
	}

	@Override
	public Class<?> getPlayerActivity() {
		return VisualizadorActivityLight.class;
	}
}
