package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;

import app.cifras.AccountPlan;
import app.cifras.AppEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    @Test
    public void freePlanStaysFreeWithoutAPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        final List<AppEvent> events = new ArrayList<>();
        Observer observer = (observable, call) -> events.add(((MethodCallSpec) call).getDirection());
        MessageBus.getInstance().addObserver(observer);
        try {
            SubscriptionManager manager = SubscriptionManager.getInstance();
            manager.initialize(app);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(AccountPlan.GRATUITA, AppEdition.getInstance().getFlavor());
            assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, manager.getResponseCode());
            assertFalse(manager.isConnected());
            assertTrue(events.contains(AppEvent.sem_assinatura_ativa));
            assertFalse(events.contains(AppEvent.assinatura_ativa));
            assertFalse(manager.isRecentlyVerified());
            assertFalse(manager.hasActivePurchase());
        } finally {
            MessageBus.getInstance().deleteObserver(observer);
        }
    }
}
