/*
 * Tests the subscription screen with no Play billing service available, which is how Robolectric
 * runs. The screen asks for the store to be updated, lists the offers posted on MessageBus with
 * their discounts, and buys nothing on a tap. When the billing manager is handed a purchase, the
 * screen finishes and the purchase is logged to a local server. SubscriptionManager is a singleton
 * shared across tests, so it is forgotten after each one.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.cifras.AppEvent;
import app.purchase.SubscriptionManager;
import app.util.Singletons;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cydetro.R;
import com.facebook.internal.FacebookInitProvider;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.ProductViewHolder;
import com.gardetix.volley.ControlaVolley;
import com.obnotia.inapp.SkuDetalhe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocalServer;

/**
 * The subscription screen of the free plan (opened wherever the app offers to remove the ads).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarAssinaturaTest {

	/**
	 * Holds the local server's log file, which is removed after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void facebook() {
		// The content provider is set up before each screen is built, as the process would set it
		// up at start.
		Robolectric.setupContentProvider(FacebookInitProvider.class);
	}

	/** The billing manager is kept for the app's life: the next test starts on a free plan again. */
	@After
	public void freePlanAgain() throws Exception {
		Singletons.forget(SubscriptionManager.class);
	}

	@Test
	public void withoutAPlayStoreItAsksForOneAndTellsHowToCancel() {
		ActionBarAssinatura screen = Robolectric.buildActivity(ActionBarAssinatura.class).setup().get();
		// Idling lets the billing manager's failed connection to Play reach the screen, which then
		// shows the update dialog.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog playStore = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.atualizar_play_store), shadowOf(playStore).getMessage().toString());
		// Without Play nothing is verified, so the plan stays free.
		assertFalse(SubscriptionManager.getInstance().isRecentlyVerified());

		// Cancelling the subscription works without Play: it only shows the steps to follow.
		screen.findViewById(R.id.textViewCancelarAssinatura).performClick();
		AlertDialog steps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.passos_cancelar_assinatura), shadowOf(steps).getMessage().toString());
		assertTrue(steps.isShowing());
	}

	@Test
	public void playsOffersAreListedWithTheirDiscountsAndATapWithoutPlayBuysNothing() {
		ActionBarAssinatura screen = Robolectric.buildActivity(ActionBarAssinatura.class).setup().get();

		// the offers as the billing manager hands on Play's answer: the older plans and the promotion are not listed
		List<Object> play = new ArrayList<>();
		// The plans arrive with annual first and include the old monthly and promotional plans.
		// The screen lists only the three v2 plans, ordered monthly, six-monthly, annual.
		play.add(List.of(new SkuDetalhe("assinatura_anual_v2", "Anual", "", "R$ 79,90", "BRL"),
				new SkuDetalhe("assinatura_mensal", "Mensal antiga", "", "R$ 5,90", "BRL"),
				new SkuDetalhe("assinatura_mensal_v2", "Mensal", "", "R$ 9,90", "BRL"),
				new SkuDetalhe("assinatura_mensal_promocao", "Promoção", "", "R$ 4,90", "BRL"),
				new SkuDetalhe("assinatura_semestral_v2", "Semestral", "", "R$ 49,90", "BRL")));
		MessageBus.getInstance().notifyEventWithList(AppEvent.assinatura_detalhe, play);
		ListView list = screen.findViewById(R.id.entryList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ProductViewHolder row = new ProductViewHolder(list.getAdapter().getView(i, null, list));
			rows.add(row.getTitleView().getText() + " " + row.getPriceView().getText()
					+ (row.getDiscountView().getVisibility() == View.VISIBLE ? " " + row.getDiscountView().getText() : ""));
		}
		// The titles are the screen's own labels, not the titles Play gave. Only the prices are
		// taken from the offers.
		assertEquals(List.of("Assinatura mensal R$ 9,90", "Assinatura semestral R$ 49,90 17% de desconto",
				"Assinatura anual R$ 79,90 32% de desconto"), rows);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The tap cannot reach Play, so nothing is bought and the screen stays open.
		assertFalse(SubscriptionManager.getInstance().isRecentlyVerified());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aPurchasePlayReportsEndsTheFreePlanAndIsLoggedToTheServer() throws Exception {
		File log = folder.newFile("server.log");
		// The local server plays the app's server, answering from the stub folder and writing each
		// request to the log.
		LocalServer server = new LocalServer(0, new File("stubs/server"), log);
		server.start();
		// Points the app's requests at the local server. The property is cleared in the finally
		// block so later tests do not send requests to a server that has stopped.
		System.setProperty(ControlaVolley.SERVIDOR, server.getUrl());
		try {
			ActionBarAssinatura screen = Robolectric.buildActivity(ActionBarAssinatura.class).setup().get();
			assertFalse(SubscriptionManager.getInstance().isRecentlyVerified());

			// what Play hands the app when the user has bought the monthly subscription
			Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.cydetro\",\"productId\":\"assinatura_mensal_v2\","
					+ "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"t1\",\"acknowledged\":true}", "signature");
			// Play's OK answer with one purchase ends the free plan at once, so the screen
			// finishes within this call.
			SubscriptionManager.getInstance().onPurchasesUpdated(
					BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));

			assertTrue(screen.isFinishing());
			assertTrue(SubscriptionManager.getInstance().isRecentlyVerified());
			String logged = "";
			// The log is sent off the main thread. The loop keeps idling the main looper and polls
			// for up to 500 passes of 20 ms, about ten seconds, until the order id appears.
			for (int i = 0; i < 500 && !logged.contains("GPA.1"); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
				logged = Files.readString(log.toPath());
			}
			// event 8 (assinatura_comprada) with the purchase as Play gave it
			assertTrue(logged, logged.contains("logger/loggerEvento") && logged.contains("\"evento\":{\"codigo\":8}") && logged.contains("GPA.1"));
		} finally {
			System.clearProperty(ControlaVolley.SERVIDOR);
			server.stop();
		}
	}
}
