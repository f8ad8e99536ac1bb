/*
 * Free-edition subclass of the chord viewer that limits saving, favoriting and repertoire
 * additions, and fills three native ad slots. Nearly every method first runs the same exemption
 * test: the subscription manager reports a recent verification, or the app edition's flavor is not
 * GRATUITA. When that test passes, the method defers to the superclass or hides the ads. Otherwise
 * the limit checks in AppUtils decide, and a blocked action shows the subscription dialog instead.
 * Ads load through loadNativeAd into TemplateView slots found in onCreate and onDisplayUpdated,
 * and a MessageBus event reporting an active subscription hides every ad view at runtime.
 */
package com.cydetro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Repertorio;

import com.gardetix.VisualizadorActivity;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.ListingType;
import app.purchase.SubscriptionManager;
import app.ui.AssinaturaDialog;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.InterstitialAdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class VisualizadorActivityLight extends VisualizadorActivity {

    /**
     * The middle slot and its remove-ad button are looked up in onDisplayUpdated, not onCreate, so
     * they stay null until the display is first updated.
     */
    private TemplateView nativeAdMiddle;
    private TemplateView nativeAdFinal;
    private TextView removeAdButton;
    private TextView removeAdFinalButton;
    private TemplateView nativeAdTop;
    /**
     * Holds every native ad delivered to any slot, so onDestroy can call destroy on each one. It
     * grows with every load, including reloads after configuration changes.
     */
    private final List<NativeAd> loadedNativeAds = new ArrayList<>();

    @Override
    protected void favoriteArtist() {

        try {

            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

            // The test short-circuits: the artist limit in AppUtils is consulted only for a free
            // user without a recent verification.
            if ((subscriptionManager.isRecentlyVerified()) || (AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA) || (AppUtils.canAddItem(ListingType.artista, this))) {

                super.favoriteArtist();
            } else {

                AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
            }
        } catch (Exception e) {

            // Any exception in the check or the superclass call ends here with an error toast and
            // a log entry, and nothing is favorited.
            super.showToast(getString(R.string.problema_funcionalidade));
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the superclass result when the action is allowed. Returns false when the song limit
     * blocks the action, after showing the subscription dialog, and also when any step throws.
     */
    @Override
    protected boolean addToFavorites() {

        try {

            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

            if ((subscriptionManager.isRecentlyVerified()) || (AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA)) {

                return super.addToFavorites();
            } else {

                if (AppUtils.canAddItem(ListingType.musica, this)) {

                    return super.addToFavorites();
                } else {

                    AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
                    return false;
                }
            }
        } catch (Exception e) {

            super.showToast(getString(R.string.problema_funcionalidade));
            logger.error(e.getMessage(), e);
        }

        return false;
    }

    @Override
    protected void onDisplayUpdated(boolean supportActionDisplayed) {

        // The superclass runs first, so the layout is already updated before the middle slot is
        // looked up and bound.
        super.onDisplayUpdated(supportActionDisplayed);

        try {

            nativeAdMiddle = findViewById(R.id.templateViewNativoVisualizadorMeio);
            removeAdButton = findViewById(R.id.textViewRemoverAnuncio);

            // The click listener is set again on every display update; each call replaces the
            // previous one.
            removeAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // DialogType keys tell apart which button led to the subscriptions screen:
                    // this middle button or the final one set up in onCreate.
                    EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, DialogType.retirar_anuncio_visualizador.toString());
                    AppUtils.openMainActivity(activity);
                }
            });

            // Exempt users never see the middle slot. Free users see it only while
            // supportActionDisplayed is true, and each such update starts a new ad load for it.
            if ((SubscriptionManager.getInstance().isRecentlyVerified()) || (AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA)) {

                nativeAdMiddle.setVisibility(View.GONE);
                removeAdButton.setVisibility(View.GONE);
            } else {

                if (supportActionDisplayed) {

                    nativeAdMiddle.setVisibility(View.VISIBLE);
                    removeAdButton.setVisibility(View.VISIBLE);
                    loadNativeAd(nativeAdMiddle, getString(R.string.admob_native_visualizador));
                } else {

                    nativeAdMiddle.setVisibility(View.GONE);
                    removeAdButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds a new loader on every call, so repeated calls for the same template each request
     * their own ad. The default template style is applied to whichever ad arrives.
     */
    protected void loadNativeAd(TemplateView template, String unitID) {

        try {

            AdLoader adLoader = new AdLoader.Builder(this, unitID)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {

                            try {

                                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                                // The ad is tracked before it is styled and bound, so an ad whose
                                // binding throws is still destroyed in onDestroy.
                                loadedNativeAds.add(unifiedNativeAd);
                                template.setStyles(styles);
                                template.setNativeAd(unifiedNativeAd);
                            } catch (Exception e) {

                                logger.error(e.getMessage(), e);
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {

                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();

            // Loading is asynchronous: the listener above runs when an ad arrives, after this
            // method has returned.
            adLoader.loadAd(new AdRequest.Builder().build());

        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Only free, unverified users get the top and final slots shown and loaded. For everyone else
     * the slots keep the visibility set in the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            nativeAdTop = findViewById(R.id.templateViewNativoVisualizador);
            nativeAdFinal = findViewById(R.id.templateViewNativoVisualizadorFinal);
            removeAdFinalButton = findViewById(R.id.textViewRemoverAnuncioFinal);

            removeAdFinalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, DialogType.retirar_anuncio_visualizador_final.toString());
                    AppUtils.openMainActivity(activity);
                }
            });

            // This test is the exact negation of the exemption test used elsewhere, so both agree
            // on who sees ads.
            if ((!SubscriptionManager.getInstance().isRecentlyVerified()) && (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA)) {

                nativeAdTop.setVisibility(View.VISIBLE);
                nativeAdFinal.setVisibility(View.VISIBLE);
                removeAdFinalButton.setVisibility(View.VISIBLE);

                loadNativeAd(nativeAdTop, getString(R.string.admob_native_visualizador));
                loadNativeAd(nativeAdFinal, getString(R.string.admob_native_visualizador_final));

                // The interstitial is requested on every creation of this activity for free users,
                // after both native loads have started.
                InterstitialAdManager.getInstance().show(this);
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Saving and renaming share the same gate, AppUtils.canSaveMore. Exceptions here are only
     * logged and no toast is shown, unlike the favorite methods.
     */
    @Override
    protected void salvarCifraAtual() {

        try {

            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

            if ((subscriptionManager.isRecentlyVerified()) || (AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA) || (AppUtils.canSaveMore(this))) {

                super.salvarCifraAtual();
            } else {

                AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void adicionarMusicaAoRepertorio(Repertorio repAtual, Integer indexTom, BaseType ad) {

        try {

            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

            // Blocks only when all three hold: the user is unverified, the flavor is GRATUITA, and
            // the repertoire has no room. Returning here skips the superclass call.
            if ((!subscriptionManager.isRecentlyVerified()) && (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) && (!AppUtils.canAddSongToRepertory(repAtual, this))) {

                AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
                return;
            }
        } catch (Exception e) {

            // If the check throws, control leaves the try block and the song is still added by the
            // superclass call below.
            logger.error(e.getMessage(), e);
        }

        super.adicionarMusicaAoRepertorio(repAtual, indexTom, ad);
    }

    @Override
    public void update(Observable observable, Object data) {

        // The base class handles every bus message first; this override reacts only to the
        // assinatura_ativa direction.
        super.update(observable, data);

        try {

            // data must be a MethodCallSpec. Any other type ends in the catch block below and is
            // ignored here.
            MethodCallSpec methodCallSpec = (MethodCallSpec) data;
            if ((observable instanceof MessageBus) && (methodCallSpec.getDirection() == AppEvent.assinatura_ativa)) {

                // Views may only be changed on the UI thread, so the hiding is posted there rather
                // than done inline.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        nativeAdTop.setVisibility(View.GONE);
                        nativeAdMiddle.setVisibility(View.GONE);
                        nativeAdFinal.setVisibility(View.GONE);
                        removeAdButton.setVisibility(View.GONE);
                        removeAdFinalButton.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        try {

            // For exempt users, all five ad views are hidden. For free users, every handled
            // configuration change starts three new loads, one per slot, and each resulting ad
            // joins loadedNativeAds.
            if ((SubscriptionManager.getInstance().isRecentlyVerified()) || (AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA)) {

                nativeAdTop.setVisibility(View.GONE);
                nativeAdMiddle.setVisibility(View.GONE);
                nativeAdFinal.setVisibility(View.GONE);
                removeAdButton.setVisibility(View.GONE);
                removeAdFinalButton.setVisibility(View.GONE);
            } else {

                loadNativeAd(nativeAdTop, getString(R.string.admob_native_visualizador));
                loadNativeAd(nativeAdMiddle, getString(R.string.admob_native_visualizador));
                loadNativeAd(nativeAdFinal, getString(R.string.admob_native_visualizador_final));
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void showRenameDialog(String name) {

        try {

            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

            if ((subscriptionManager.isRecentlyVerified()) || (AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA) || (AppUtils.canSaveMore(this))) {

                super.showRenameDialog(name);
            } else {

                AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Places the chord drawer above the next-song bar at a fixed 150 dp. It then lifts
     * removeAdButtonHost so its bottom margin clears both the chord container and the space kept
     * for the ad.
     */
    @Override
    public void showNextSongButton() {

        try {

            chordContainer.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.layoutPassarMusica);
            layoutParams.height = AppUtils.dpToPixels(150);

            chordsDrawer.setLayoutParams(layoutParams);

            // a versão gratuita reserva mais espaço inferior para o anúncio
            int taxa = 30;
            if ((!SubscriptionManager.getInstance().isRecentlyVerified()) && (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA)) {

                taxa = 150;
            }

            // Example: for a free user (taxa 150) whose chordContainer height converts to 80 dp,
            // sumDisplay is 230, so the bottom margin is dpToPixels(230). An exempt user with the
            // same container gets dpToPixels(110).
            int sumDisplay = taxa + AppUtils.pxToDp(chordContainer.getLayoutParams().height);
            layoutParams = (RelativeLayout.LayoutParams) removeAdButtonHost.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, AppUtils.dpToPixels(20), AppUtils.dpToPixels(sumDisplay));

            removeAdButtonHost.setLayoutParams(layoutParams);
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Works like showNextSongButton without the chord container. The drawer is looked up again and
     * anchored above the next-song bar when a full repertoire is loaded, and otherwise above the
     * ad area.
     */
    @Override
    public void hideNextSongButton() {

        try {

            chordContainer.setVisibility(View.GONE);

            chordsDrawer = findViewById(R.id.slidingDrawer);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            if (fullRepertoire != null) {

                layoutParams.addRule(RelativeLayout.ABOVE, R.id.layoutPassarMusica);
            } else {

                layoutParams.addRule(RelativeLayout.ABOVE, R.id.relativeLayoutaAD);
            }

            layoutParams.height = AppUtils.dpToPixels(150);
            chordsDrawer.setLayoutParams(layoutParams);

            int taxa = 30;
            if ((!SubscriptionManager.getInstance().isRecentlyVerified()) && (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA)) {

                taxa = 150;
            }

            layoutParams = (RelativeLayout.LayoutParams) removeAdButtonHost.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // The bottom margin is taxa alone, 30 or 150 dp, because the hidden chord container
            // takes no room.
            layoutParams.setMargins(0, 0, AppUtils.dpToPixels(20), AppUtils.dpToPixels(taxa));

            removeAdButtonHost.setLayoutParams(layoutParams);
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        // Each native ad loaded during this activity is destroyed before the base teardown, so the
        // ads' resources are released while the activity still exists.
        for (NativeAd ad : loadedNativeAds)
            ad.destroy();
        super.onDestroy();
    }
}
