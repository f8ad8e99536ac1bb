/*
 * Manages Play Billing subscriptions through a single shared instance: it connects, finds which of
 * the app's known subscription ids the user owns, acknowledges new purchases and caches product
 * details for the purchase screen. initialize must run first, since its context backs every id
 * list and the client is built only for the GRATUITA flavor. A successful connection starts the
 * asynchronous purchase and details queries. Results go out as MessageBus events, and the class
 * also observes that bus, so subscriptionActive changes through both. A Timer resends a
 * subscription token every 30 seconds between erro_log_assinatura and assinatura_logada events.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenAssinatura;
import com.gardetix.modelo.MessageBus;
import com.gardetix.volley.ControlaVolley;
import com.obnotia.inapp.SkuDetalhe;
import com.cydetro.R;
import com.facebook.appevents.AppEventsLogger;

import app.util.AppUtils;
import app.util.EventLogger;
import app.util.SettingsStore;

import app.cifras.AccountPlan;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.SubscriptionType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SubscriptionManager implements PurchasesUpdatedListener, Observer {

    /**
     * Base-36 digit characters: indices 0 to 9 hold '0' to '9' and indices 10 to 35 hold 'a' to
     * 'z', so index 10 is 'a' and index 35 is 'z'.
     */
    private static final char[] DIGITS36 = new char[36];
    static {
        for (int i = 0; i < 10; i++)
            DIGITS36[i] = (char)('0' + i);
        for (int i = 10; i < 36; i++)
            DIGITS36[i] = (char)('a' + i - 10);
    }
    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static SubscriptionManager instance;
    private static final Logger logger = Logger.getLogger(SubscriptionManager.class);
    /**
     * Product details keyed by the id the store reports. The map is replaced with an empty one at
     * the start of each querySkuDetails and filled when the response arrives. launchPurchaseFlow
     * and the purchase price logging read it.
     */
    HashMap<String, SkuDetails> skuDetailsById;
    private Context context;
    private BillingClient billingClient;
    /**
     * The latest purchase seen as purchased and acknowledged; null until then.
     */
    private Purchase purchase;
    private boolean subscriptionActive = false;
    private boolean connected = false;
    /**
     * True once a purchase list or purchase update has been handled; while false,
     * isRecentlyVerified relies on the stored verification date instead of subscriptionActive.
     */
    private boolean queried = false;
    private List<SkuDetalhe> skus;
    /**
     * Sent on each TokenRefreshTask run, after its user token is replaced with the current one
     * from Auth.
     */
    private TokenAssinatura token;
    private Timer tokenTimer;
    private Integer attempts;
    /**
     * Category of the first id of the last purchase marked active, as given by
     * getSubscriptionState.
     */
    private SubscriptionType subscriptionState;

    /**
     * Response code of the last billing setup attempt, stored for both success and failure.
     */
    private int responseCode;

    /**
     * Case-insensitive membership test. A null sku or list raises an exception inside the try,
     * which is logged and yields false.
     */
    private boolean containsSku(String sku, List<String> skuList) {
        try {
            for (String skuLista : skuList) {
                if (sku.equalsIgnoreCase(skuLista)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Registers on MessageBus first, so update sees every later event; the state starts as none
     * until a purchase is confirmed.
     */
    public SubscriptionManager() {
        MessageBus.getInstance().addObserver(this);
        this.attempts = 0;
        this.subscriptionState = SubscriptionType.none;
    }

    /**
     * Builds a new client with this object as the purchase listener and pending purchases enabled,
     * then connects. On code 0 (OK) the connection flag is set and the purchase query runs before
     * the details query, though both answer asynchronously. Any other code clears the flag, posts
     * sem_assinatura_ativa and logs the debug message with its code. A later disconnect only
     * clears the flag; nothing here reconnects.
     */
    private void startConnection() {
        try {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    responseCode = billingResult.getResponseCode();

                    if (billingResult.getResponseCode() == 0) {
                        connected = true;
                        queryActivePurchases();
                        querySkuDetails();
                    } else {
                        connected = false;
                        MessageBus.getInstance().notifyEvent(AppEvent.sem_assinatura_ativa);
                        logger.error(billingResult.getDebugMessage() + " [Código: " + billingResult
                                .getResponseCode() + "]");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Lazily creates the shared instance; its constructor registers it on MessageBus, so it
     * receives events even before initialize is called.
     */
    public static SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    /**
     * Null until the first details response builds the list.
     */
    public List<SkuDetalhe> getSkuDetails() {
        return skus;
    }

    /**
     * Matches the id exactly, checking v2 ids first, then legacy, then promo. An id in none of
     * them, or a missing context that makes a list null, gives none. Example: the string of
     * assinatura_semestral maps to antiga.
     */
    public SubscriptionType getSubscriptionState(String sku) {
        try {
            if (this.getV2Skus().contains(sku)) {
                return SubscriptionType.atual;
            } else if (this.getLegacySkus().contains(sku)) {
                return SubscriptionType.antiga;
            } else if (this.getPromoSkus().contains(sku)) {
                return SubscriptionType.promocional;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return SubscriptionType.none;
    }

    /**
     * Stores the context used by every id list and clears any earlier client. A connection starts
     * only for the GRATUITA flavor, so in other flavors billingClient stays null and
     * queryActivePurchases does nothing.
     */
    public void initialize(Context context) {
        try {
            this.context = context;
            this.billingClient = null;
            if (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                startConnection();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Before any purchase query has been handled, answers from the stored verification date: true
     * only if that date is in the past and less than one week old. Example: a date stored 3 days
     * ago gives true and one stored 8 days ago gives false. With no stored date or no context the
     * answer is false. After a query it just returns subscriptionActive.
     */
    public boolean isRecentlyVerified() {
        boolean recentlyVerified = false;
        try {
            if (!queried) {
                if (context != null) {
                    Date date = SettingsStore.getSubscriptionReleaseDate(context);
                    if (date == null) {
                        return false;
                    }
                    Calendar cal = Calendar.getInstance();
                    Date now = cal.getTime();
                    cal.setTimeInMillis(date.getTime());
                    // The window ends one calendar week after the stored date, not one week after
                    // now.
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    Date nextWeek = cal.getTime();
                    recentlyVerified = date.before(now) && now.before(nextWeek);
                }
            } else {
                return this.subscriptionActive;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return recentlyVerified;
    }

    /**
     * True only when the subscription is active and the first id of the stored purchase is one of
     * the legacy ids. With no stored purchase, the null dereference is caught and false is
     * returned.
     */
    public boolean hasActivePurchase() {
        try {
            List<String> mySkus = this.getLegacySkus();

            return this.subscriptionActive && mySkus.contains(this.purchase.getSkus().get(0));

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Opens the store's purchase screen with the cached details for sku and returns the store's
     * response code. Returns null if anything throws, for instance when details were never fetched
     * or no client exists.
     */
    public Integer launchPurchaseFlow(String sku, Activity activity) {
        try {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsById.get(sku))
                    .build();
            return this.billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Each run copies the current user token from Auth into token and queues it through
     * ControlaVolley; it runs on the Timer's own thread.
     */
    class TokenRefreshTask extends TimerTask {

        @Override
        public void run() {
            try {
                token.setTokenUsuario(Auth.getInstance().getTokenUsuario());
                ControlaVolley.getInstance().enqueueAssinatura(token, context);

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Schedules TokenRefreshTask to run at once and then every 30000 ms, that is every 30 seconds,
     * until update cancels the timer on assinatura_logada. Each call makes a new Timer, so update
     * calls this only when tokenTimer is null.
     */
    public void startTokenTimer() {
        try {
            this.tokenTimer = new Timer();
            TokenRefreshTask task = new TokenRefreshTask();
            tokenTimer.schedule(task, 0, 30000);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Asks the store for owned subscriptions. It runs only with a built, connected client, so
     * before setup finishes the call does nothing and posts no event. The flag is cleared first so
     * a stale true cannot survive a query that finds nothing.
     */
    public void queryActivePurchases() {
        try {
            if (this.billingClient != null && connected) {
                subscriptionActive = false;
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        try {
                            queried = true;

                            // Ids outside the app's seven known ids are ignored; the comparison
                            // does not regard case.
                            List<String> skuList = getAllSkus();

                            if (purchases != null && purchases.size() > 0) {
                                for (Purchase purchase : purchases) {

                                    // Only the first id of each purchase is considered.
                                    String sku = purchase.getSkus().get(0);
                                    if (containsSku(sku, skuList)) {
                                        // 1 is Purchase.PurchaseState.PURCHASED; other states,
                                        // such as pending, only produce the info log below.
                                        if (purchase.getPurchaseState() == 1) {
                                            // Each matching acknowledged entry overwrites the
                                            // stored purchase and state, so with several, the last
                                            // one handled wins.
                                            if (purchase.isAcknowledged()) {
                                                subscriptionActive = true;
                                                subscriptionState = getSubscriptionState(purchase.getSkus().get(0));

                                                Calendar recentlyVerified = Calendar.getInstance();
                                                SettingsStore.setSubscriptionReleaseDate(recentlyVerified.getTime(), context);
                                                SubscriptionManager.this.purchase = purchase;
                                                MessageBus.getInstance().notifyEvent(AppEvent.assinatura_ativa);
                                            } else {
                                                // An unacknowledged purchase is acknowledged first
                                                // and treated as active only when that call returns
                                                // OK; otherwise sem_assinatura_ativa is posted.
                                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                        AcknowledgePurchaseParams.newBuilder()
                                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                                .build();
                                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                                        new AcknowledgePurchaseResponseListener() {
                                                            @Override
                                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                    subscriptionActive = true;
                                                                    subscriptionState = getSubscriptionState(purchase.getSkus().get(0));

                                                                    Calendar recentlyVerified = Calendar.getInstance();
                                                                    SettingsStore.setSubscriptionReleaseDate(recentlyVerified.getTime(), context);
                                                                    SubscriptionManager.this.purchase = purchase;
                                                                    MessageBus.getInstance().notifyEvent(AppEvent.assinatura_ativa);
                                                                } else {
                                                                    subscriptionActive = false;
                                                                    MessageBus.getInstance().notifyEvent(AppEvent.sem_assinatura_ativa);
                                                                }
                                                            }
                                                        });
                                            }
                                        } else {
                                            logger.info("não PurchaseState.purchased\n" + purchase.getSkus());
                                        }
                                    }
                                }
                            }
                            // Runs before any acknowledgment answers, so a list holding only
                            // unacknowledged purchases posts sem_assinatura_atual_ativa here and
                            // may post assinatura_ativa later from the acknowledgment callback.
                            if (!subscriptionActive) {
                                MessageBus.getInstance().notifyEvent(AppEvent.sem_assinatura_atual_ativa);
                            }

                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            // Resetting queried makes isRecentlyVerified fall back to the stored
                            // date after a failed response.
                            queried = false;
                            MessageBus.getInstance().notifyEvent(AppEvent.assinatura_detalhe_on_error);
                        }
                    }
                });
            }
        } catch (
                Exception e) {
            logger.error(e.getMessage(), e);
            queried = false;
            MessageBus.getInstance().notifyEvent(AppEvent.assinatura_detalhe_on_error);
        }
    }

    /**
     * Store callback for purchase updates. A user cancel with no list returns silently, and code 6
     * (ERROR) is only reported to analytics. Codes other than OK do nothing. For OK, each
     * purchased entry is marked active, stored, announced and logged to analytics and the Facebook
     * purchase logger, after being acknowledged when needed; pending entries are skipped.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            if (purchases == null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                return;
            }
            if (billingResult.getResponseCode() == 6) {
                EventLogger.getInstance().logEvent(AnalyticsEvent.erro_comprar_assinatura, billingResult.getDebugMessage());
                return;
            }

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // An OK result with a null list throws here and lands in the outer catch, which
                // logs the code and posts assinatura_detalhe_on_error.
                for (Purchase purchase : purchases) {
                    try {
                        // Set for each handled purchase, so isRecentlyVerified switches to the
                        // live flag.
                        queried = true;

                        if (purchase.getPurchaseState() == 1) {
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                try {
                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        subscriptionActive = true;
                                                        subscriptionState = getSubscriptionState(purchase.getSkus().get(0));

                                                        Calendar recentlyVerified = Calendar.getInstance();
                                                        SettingsStore.setSubscriptionReleaseDate(recentlyVerified.getTime(), context);
                                                        SubscriptionManager.this.purchase = purchase;

                                                        MessageBus.getInstance().notifyEvent(AppEvent.assinatura_ativa);

                                                        EventLogger.getInstance().logEvent(AnalyticsEvent.assinatura_comprada, purchase.getOriginalJson());
                                                        try {
                                                            AppEventsLogger appEventLogger = AppEventsLogger.newLogger(context);
                                                            // Micros are divided by 1000000 with integer
                                                            // division, so 9990000 micros logs 9, not 9.99. A
                                                            // missing details entry throws and skips only this
                                                            // logging.
                                                            long price = skuDetailsById.get(purchase.getSkus().get(0)).getPriceAmountMicros() / 1000000L;
                                                            appEventLogger.logPurchase(AppUtils.toBigDecimal(price), Currency.getInstance(skuDetailsById.get(purchase.getSkus().get(0)).getPriceCurrencyCode()));

                                                        } catch (Exception e) {
                                                            logger.error(e.getMessage(), e);
                                                        }
                                                    } else {
                                                        subscriptionActive = false;

                                                        MessageBus.getInstance().notifyEvent(AppEvent.sem_assinatura_ativa);
                                                    }

                                                } catch (Exception e) {
                                                    logger.error(e.getMessage(), e);
                                                }
                                            }
                                        });

                            } else {
                                // Already acknowledged: the same steps as the acknowledgment
                                // success path, done at once.
                                this.subscriptionActive = true;
                                this.subscriptionState = getSubscriptionState(purchase.getSkus().get(0));

                                Calendar recentlyVerified = Calendar.getInstance();
                                SettingsStore.setSubscriptionReleaseDate(recentlyVerified.getTime(), context);
                                this.purchase = purchase;

                                MessageBus.getInstance().notifyEvent(AppEvent.assinatura_ativa);

                                EventLogger.getInstance().logEvent(AnalyticsEvent.assinatura_comprada, purchase.getOriginalJson());

                                try {
                                    AppEventsLogger appEventLogger = AppEventsLogger.newLogger(context);
                                    long price = skuDetailsById.get(purchase.getSkus().get(0)).getPriceAmountMicros() / 1000000L;
                                    appEventLogger.logPurchase(AppUtils.toBigDecimal(price), Currency.getInstance(skuDetailsById.get(purchase.getSkus().get(0)).getPriceCurrencyCode()));
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }

                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("billingResult.getResponseCode() = " + billingResult.getResponseCode());
            logger.error(e.getMessage(), e);
            MessageBus.getInstance().notifyEvent(AppEvent.assinatura_detalhe_on_error);
        }
    }

    /**
     * Unregisters from MessageBus when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            MessageBus.getInstance().deleteObserver(this);
            super.finalize();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Requests details for all seven known subscription ids. The map is replaced with an empty one
     * before the request, so launchPurchaseFlow finds nothing until the response arrives. The
     * response rebuilds skus and posts it as the single payload item of assinatura_detalhe. A
     * missing client or a null result list ends in assinatura_detalhe_on_error.
     */
    public void querySkuDetails() {
        try {
            List<String> skuList = this.getAllSkus();
            skuDetailsById = new HashMap<>();

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
                            try {
                                // skus is rebuilt from scratch, so ids missing from this response
                                // disappear from the list.
                                skus = new ArrayList<>();
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    String title = skuDetails.getTitle();
                                    String description = skuDetails.getDescription();
                                    String price = skuDetails.getPrice();
                                    String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                                    skus.add(new SkuDetalhe(sku, title, description, price, priceCurrencyCode));
                                    skuDetailsById.put(sku, skuDetails);
                                }
                                List<Object> param = new ArrayList<>();
                                param.add(skus);
                                MessageBus.getInstance().notifyEventWithList(AppEvent.assinatura_detalhe, param);

                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                MessageBus.getInstance().notifyEvent(AppEvent.assinatura_detalhe_on_error);
                            }
                        }
                    });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            MessageBus.getInstance().notifyEvent(AppEvent.assinatura_detalhe_on_error);
        }
    }

    /**
     * Reads 0, the same value as OK, until a setup result arrives.
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Builds a fixed seven-entry list from string resources in the order of the comments below,
     * without any store call. Entries carry no price or currency, and the v2 entries reuse the
     * titles and descriptions of the matching legacy entries. The result is null when no context
     * is set.
     */
    public List<SkuDetalhe> buildSkuDetails() {
        try {
            List<SkuDetalhe> skus = new ArrayList<>();
            SkuDetalhe skuDetalhe;

            // mensal legacy
            skuDetalhe = new SkuDetalhe();
            skuDetalhe.setSku(context.getString(R.string.assinatura_mensal));
            skuDetalhe.setTitulo(context.getString(R.string.assinatura_mensal_titulo));
            skuDetalhe.setDescricao(context.getString(R.string.assinatura_mensal_descricao));
            skus.add(skuDetalhe);

            // mensal v2
            skuDetalhe = new SkuDetalhe();
            skuDetalhe.setSku(context.getString(R.string.assinatura_mensal_v2));
            skuDetalhe.setTitulo(context.getString(R.string.assinatura_mensal_titulo));
            skuDetalhe.setDescricao(context.getString(R.string.assinatura_mensal_descricao));
            skus.add(skuDetalhe);

            // mensal promocao
            skuDetalhe = new SkuDetalhe();
            skuDetalhe.setSku(context.getString(R.string.assinatura_mensal_promocao));
            skuDetalhe.setTitulo(context.getString(R.string.assinatura_mensal_promocao_titulo));
            skuDetalhe.setDescricao(context.getString(R.string.assinatura_mensal_promocao_descricao));
            skus.add(skuDetalhe);

            // semestral legacy
            skuDetalhe = new SkuDetalhe();
            skuDetalhe.setSku(context.getString(R.string.assinatura_semestral));
            skuDetalhe.setTitulo(context.getString(R.string.assinatura_semestral_titulo));
            skuDetalhe.setDescricao(context.getString(R.string.assinatura_semestral_descricao));
            skus.add(skuDetalhe);

            // semestral v2
            skuDetalhe = new SkuDetalhe();
            skuDetalhe.setSku(context.getString(R.string.assinatura_semestral_v2));
            skuDetalhe.setTitulo(context.getString(R.string.assinatura_semestral_titulo));
            skuDetalhe.setDescricao(context.getString(R.string.assinatura_semestral_descricao));
            skus.add(skuDetalhe);

            // anual legacy
            skuDetalhe = new SkuDetalhe();
            skuDetalhe.setSku(context.getString(R.string.assinatura_anual));
            skuDetalhe.setTitulo(context.getString(R.string.assinatura_anual_titulo));
            skuDetalhe.setDescricao(context.getString(R.string.assinatura_anual_descricao));
            skus.add(skuDetalhe);

            // anual v2
            skuDetalhe = new SkuDetalhe();
            skuDetalhe.setSku(context.getString(R.string.assinatura_anual_v2));
            skuDetalhe.setTitulo(context.getString(R.string.assinatura_anual_titulo));
            skuDetalhe.setDescricao(context.getString(R.string.assinatura_anual_descricao));
            skus.add(skuDetalhe);

            return skus;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reacts to MessageBus events, including those this class posts itself. assinatura_ativa and
     * sem_assinatura_ativa set the active flag, assinatura_logada stops and clears the token
     * timer, and erro_log_assinatura starts it if none runs. A value that is not a MethodCallSpec
     * throws and is only logged; sem_assinatura_atual_ativa leaves the flag alone.
     */
    @Override
    public void update(Observable observable, Object value) {
        try {
            MethodCallSpec call = (MethodCallSpec) value;
            if (observable instanceof MessageBus) {
                if (call.getDirection() == AppEvent.assinatura_ativa) {
                    subscriptionActive = true;
                } else if (call.getDirection() == AppEvent.sem_assinatura_ativa) {
                    subscriptionActive = false;
                } else if (call.getDirection() == AppEvent.assinatura_logada) {
                    if (this.tokenTimer != null) {
                        this.tokenTimer.cancel();
                        // purge drops the cancelled task, and clearing the field lets a later
                        // erro_log_assinatura start a fresh timer.
                        this.tokenTimer.purge();
                        this.tokenTimer = null;
                    }
                } else if (call.getDirection() == AppEvent.erro_log_assinatura) {
                    if (tokenTimer == null) {
                        startTokenTimer();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public Purchase getPurchase() {
        return this.purchase;
    }

    /**
     * Concatenates the v2, legacy and promo ids, seven in all. If any part is null, as without a
     * context, addAll throws and null is returned.
     */
    public List<String> getAllSkus() {

        try {
            List<String> v2Skus = this.getV2Skus();
            List<String> legacySkus = this.getLegacySkus();
            List<String> promoSkus = this.getPromoSkus();

            List<String> allSkus = new ArrayList<>();
            allSkus.addAll(v2Skus);
            allSkus.addAll(legacySkus);
            allSkus.addAll(promoSkus);

            return allSkus;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * The three legacy ids from string resources, built fresh on each call; null when no context
     * has been set.
     */
    public List<String> getLegacySkus() {
        try {
            List<String> skus = new ArrayList<>();
            skus.add(context.getString(R.string.assinatura_mensal));
            skus.add(context.getString(R.string.assinatura_semestral));
            skus.add(context.getString(R.string.assinatura_anual));

            return skus;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * The three v2 ids from string resources; null without a context.
     */
    public List<String> getV2Skus() {
        try {
            List<String> skus = new ArrayList<>();
            skus.add(context.getString(R.string.assinatura_mensal_v2));
            skus.add(context.getString(R.string.assinatura_semestral_v2));
            skus.add(context.getString(R.string.assinatura_anual_v2));

            return skus;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * A single-item list with the promotional id; null without a context.
     */
    public List<String> getPromoSkus() {
        try {
            List<String> skus = new ArrayList<>();
            skus.add(context.getString(R.string.assinatura_mensal_promocao));

            return skus;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return null;
    }

}
