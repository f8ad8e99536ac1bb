/*
 * Checks how the subscription singleton decides the plan under Robolectric, where billing finds no
 * Play Store. Each test initializes the shared instance, and the @After method forgets it so the
 * next test builds a new one. Purchases are fed to onPurchasesUpdated directly as Purchase objects
 * built from JSON. The last test shows that a confirmed purchase is kept somewhere that outlives
 * the manager instance.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;

import app.cifras.AccountPlan;
import app.cifras.AppEvent;
import app.util.Singletons;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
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
        // Records the direction of each bus message, which assumes every message posted is a
        // MethodCallSpec.
        Observer observer = (observable, call) -> events.add(((MethodCallSpec) call).getDirection());
        // The bus is shared, so the observer is removed in finally to keep it from collecting
        // events of later tests.
        MessageBus.getInstance().addObserver(observer);
        try {
            SubscriptionManager manager = SubscriptionManager.getInstance();
            manager.initialize(app);
            // Runs the billing callbacks posted to the main thread before anything is asserted.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(AccountPlan.GRATUITA, AppEdition.getInstance().getFlavor());
            // No Play Store is reachable, so billing reports it unavailable and the manager stays
            // disconnected.
            assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, manager.getResponseCode());
            assertFalse(manager.isConnected());
            // Only the no-active-subscription event is posted.
            assertTrue(events.contains(AppEvent.sem_assinatura_ativa));
            assertFalse(events.contains(AppEvent.assinatura_ativa));
            assertFalse(manager.isRecentlyVerified());
            assertFalse(manager.hasActivePurchase());
        } finally {
            MessageBus.getInstance().deleteObserver(observer);
        }
    }

    @Test
    public void aPurchasePlayHasNotConfirmedLeavesThePlanFree() throws Exception {
        SubscriptionManager manager = SubscriptionManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());

        // pending payment, then bought but not yet acknowledged (Play can't be reached to acknowledge it)
        manager.onPurchasesUpdated(ok(), List.of(purchase("\"purchaseState\":4,\"acknowledged\":true")));
        // The pending update alone does not count as verified.
        assertFalse(manager.isRecentlyVerified());
        manager.onPurchasesUpdated(ok(), List.of(purchase("\"purchaseState\":0,\"acknowledged\":false")));
        // Runs whatever the unacknowledged purchase posted; without an acknowledgement the
        // purchase still does not count.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isRecentlyVerified());
    }

    @Test
    public void aConfirmedPurchaseCountsForTheNextStartsWhilePlayIsOutOfReach() throws Exception {
        SubscriptionManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Bought and already acknowledged, so this purchase is recorded as verified.
        SubscriptionManager.getInstance().onPurchasesUpdated(ok(), List.of(purchase("\"purchaseState\":0,\"acknowledged\":true")));

        // the next start of the app, where billing finds no Play Store
        newManager();
        SubscriptionManager manager = SubscriptionManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // Disconnected, yet the earlier confirmation still counts.
        assertFalse(manager.isConnected());
        assertTrue(manager.isRecentlyVerified());
    }

    @After
    public void newManager() throws Exception {
        // Forgets the singleton so each test gets a new instance.
        Singletons.forget(SubscriptionManager.class);
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /** A purchase of the monthly subscription as Play hands it to the app. */
    private static Purchase purchase(String state) throws Exception {
        // The state text is spliced in as the last members of the object, so it must be member
        // text without a trailing comma.
        return new Purchase("{\"orderId\":\"GPA.3\",\"productId\":\"assinatura_mensal_v2\",\"purchaseToken\":\"t3\"," + state + "}", "signature");
    }
}
