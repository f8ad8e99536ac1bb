/*
 * Sets up the application process by storing the application context, registering with the message
 * bus, and, for the free edition only, starting subscriptions and the mobile ads SDK. Other
 * screens read the context, fragment manager and loaded interstitial through static getters. The
 * first interstitial is requested once ad initialization completes. Later loads are requested from
 * the bus handler when an event reports no active subscription and no interstitial has loaded yet.
 */
package com.gardetix;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;

import app.purchase.SubscriptionManager;
import app.util.OfflineLogObserver;
import app.util.NativeAdCache;
import app.cifras.AccountPlan;
import app.cifras.AppEvent;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.apache.log4j.Logger;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.initialization.InitializationStatus;

import androidx.multidex.MultiDex;

public class ApplicationCifrasOffline extends Application implements Observer {

    protected final Logger logger = Logger.getLogger(ApplicationCifrasOffline.class);

    /**
     * These static fields are shared across the process through the getters. appContext is null
     * until onCreate assigns it, and fragmentManager stays null until setFragmentManager is
     * called.
     */
    private static Context appContext;
    private static InterstitialAd interstitialAd;
    private static FragmentManager fragmentManager;

    /**
     * This flag starts false and becomes true on the first successful load. Nothing in this class
     * clears it, so once an ad has loaded, update stops requesting new ones.
     */
    private boolean interstitialLoaded;

    public static Context getAppContext() {
        return ApplicationCifrasOffline.appContext;
    }

    public static FragmentManager getFragmentManager() {
        return ApplicationCifrasOffline.fragmentManager;
    }

    public static InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    // Método que carrega o intersticial
    private void loadInterstitial() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // The load is posted to the main looper, so it runs on the main thread whether it is
            // started from the ads initialization callback or from update on the bus's notifying
            // thread.
            Handler mainHandler = new Handler(this.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This reads the static appContext, so it depends on onCreate having
                        // assigned it first. The ad unit id comes from a string resource.
                        InterstitialAd.load(ApplicationCifrasOffline.getAppContext(),
                                appContext.getString(R.string.admob_splash_intersticial), adRequest,
                                new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        // A failed load clears the ad but leaves the flag as it
                                        // was. If no ad has ever loaded, a later no-subscription
                                        // event will try again.
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdLoaded(InterstitialAd ad) {
                                        interstitialLoaded = true;
                                        interstitialAd = ad;
                                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                            @Override
                                            public void onAdShowedFullScreenContent() {

                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                // After the ad is dismissed, getInterstitialAd
                                                // returns null until another load succeeds, because
                                                // the flag stops update from loading again.
                                                interstitialAd = null;
                                            }
                                        });
                                    }
                                });
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public static void setFragmentManager(final FragmentManager fragmentManager) {
        ApplicationCifrasOffline.fragmentManager = fragmentManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The context is stored before anything else, because loadInterstitial and the log
            // observer depend on it.
            ApplicationCifrasOffline.appContext = getApplicationContext();
            MessageBus.getInstance().addObserver(this);
            try {
                // The log observer is configured only if it is not configured yet. Its own try
                // block keeps a logging failure from blocking the ads setup below.
                if (!OfflineLogObserver.getInstance(this).isConfigured())
                    OfflineLogObserver.getInstance(this).configure();
                MessageBus.getInstance().addObserver(OfflineLogObserver.getInstance(this));
            } catch (Exception fex) {
                logger.error(fex.getMessage(), fex);
            }
            // Only the GRATUITA plan starts subscriptions and ads. In other plans no interstitial
            // is ever loaded.
            if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                interstitialLoaded = false;
                SubscriptionManager.getInstance().initialize(this);
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // The request configuration, the native ad cache and the first
                        // interstitial load all wait for ads initialization to complete.
                        MobileAds.setRequestConfiguration(
                                new RequestConfiguration.Builder()
                                        .setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"))
                                        .build());
                        NativeAdCache.getInstance();
                        loadInterstitial();
                    }
                });
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    // Método que controla o carregamento do Intersticial quando não há assinatura ativa
    @Override
    public void update(Observable observable, Object object) {
        try {
            // The cast runs before the observable check, so an object that is not a MethodCallSpec
            // throws here. The exception is caught and logged below, as is a null object reaching
            // getDirection.
            MethodCallSpec spec = (MethodCallSpec) object;
            if (observable instanceof MessageBus) {
                if (spec.getDirection() == AppEvent.sem_assinatura_ativa) {
                    if (!interstitialLoaded) {
                        loadInterstitial();
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

}
