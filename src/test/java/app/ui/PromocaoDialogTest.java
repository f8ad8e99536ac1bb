package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.db.FreshDatabases;
import app.util.AppConfig;
import app.util.Singletons;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.gardetix.ActionBarAssinatura;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The subscription promotion that the free plan's main screen offers while the remote settings
 * run one (promocao_ativa, until promocao_validade): its offer opens the subscription screen; once
 * its date has passed, the plain subscription offer comes instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class PromocaoDialogTest {

	private BrowseTab tab;

	/** The remote settings are read once for the app's life: the next test reads them anew. */
	@After
	public void close() throws Exception {
		tab.close();
		Singletons.forget(AppConfig.class);
	}

	@Test
	public void thePromotionRunsUntilItsDateAndLeadsToTheSubscriptionScreen() throws Exception {
		FreshDatabases.light();
		Date end = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7));
		promotion(end);

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		PromocaoDialog promocao = (PromocaoDialog) tab.main.getSupportFragmentManager().findFragmentByTag("PromocaoDialog");
		TextView validade = promocao.getView().findViewById(R.id.textViewValidade);
		assertEquals(tab.main.getString(R.string.assinatura_mensal_texto_validade, new SimpleDateFormat("dd/MM/yyyy").format(end)),
				validade.getText().toString());

		promocao.getView().findViewById(R.id.imageViewOferta).performClick();
		tab.settle();
		Intent next = shadowOf(tab.main).getNextStartedActivity();
		assertEquals(ActionBarAssinatura.class.getName(), next.getComponent().getClassName());
		tab.close();

		promotion(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
		tab = new BrowseTab(ActionBarPrincipalLight.class);
		assertNull(tab.main.getSupportFragmentManager().findFragmentByTag("PromocaoDialog"));
		assertTrue(tab.main.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog") instanceof AssinaturaDialog);
	}

	/** The remote settings of a running promotion, as Firebase hands them on. */
	private static void promotion(Date end) {
		AppConfig.getInstance().getWelcomeMessage().setFavorite(true);
		AppConfig.getInstance().getWelcomeMessage().setUpdatedAt(end);
	}
}
