/*
 * Tests the screen that lists what a subscription gives. It shows three benefits, and it stays
 * open when the offers arrive on MessageBus. The shared SubscriptionManager is forgotten after the
 * test, so the next one starts on a free plan.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cifras.AppEvent;
import app.purchase.SubscriptionManager;
import app.util.Singletons;

import com.gardetix.modelo.MessageBus;
import com.obnotia.inapp.SkuDetalhe;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen that tells what a subscription gives, and stays open while Play lists the offers. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarAssinaturaVantagemTest {

	@After
	public void freePlanAgain() throws Exception {
		Singletons.forget(SubscriptionManager.class);
	}

	@Test
	public void listsWhatASubscriptionGives() {
		ActionBarAssinaturaVantagem screen = Robolectric.buildActivity(ActionBarAssinaturaVantagem.class).setup().get();
		RecyclerView list = screen.findViewById(com.cydetro.R.id.recyclerView);
		// A RecyclerView creates no rows until it has been measured and laid out. Without these
		// two calls, findViewHolderForAdapterPosition would find nothing.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);

		assertEquals(3, list.getAdapter().getItemCount());
		TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(com.facebook.core.R.id.title);
		assertEquals("Repertórios Ilimitados", first.getText().toString());

		// the offers, as the billing manager hands on Play's answer
		List<Object> offers = new ArrayList<>();
		offers.add(List.of(new SkuDetalhe("assinatura_mensal_v2", "Mensal", "Um mês", "R$ 9,90", "BRL")));
		MessageBus.getInstance().notifyEventWithList(AppEvent.assinatura_detalhe, offers);
		shadowOf(Looper.getMainLooper()).idle();
		// The offers event must leave this screen open, unlike a purchase, which closes the
		// subscription screen.
		assertFalse(screen.isFinishing());
	}
}
