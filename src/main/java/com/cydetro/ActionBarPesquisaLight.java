/*
 * Puts a rewarded-video gate in front of server searches, and a limit check in front of
 * favoriting, for free-plan users whose subscription is not recently verified; everyone else gets
 * the ActionBarPesquisa behaviour directly. searchServer keeps the query in pendingPesquisa and
 * calls showRewardVideoDialog, which starts loading a RewardedAd and shows a three-button dialog.
 * When the user earns the reward, handleReward records a release date and runs the kept query. The
 * dialog buttons and the ad callbacks share rewardedAd, watchVideoPending and currentAdRequest.
 * activity2 must be set in onCreate before any dialog is built.
 */
package com.cydetro;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.gardetix.ActionBarPesquisa;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.AppEdition;

import app.purchase.SubscriptionManager;
import app.ui.AssinaturaDialog;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.SettingsStore;
import app.cifras.AccountPlan;
import app.cifras.AnalyticsEvent;
import app.cifras.DialogType;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class ActionBarPesquisaLight extends ActionBarPesquisa {
    /**
     * Holds the loaded ad between onAdLoaded and the watch tap; null means no ad is ready, which
     * is the case while loading, after a failed load and after the ad is dismissed.
     */
    private RewardedAd rewardedAd;
    private boolean watchVideoPending;
    /**
     * Identity token of the newest load; callbacks compare their own token against it, so results
     * of an older load started by an earlier dialog are dropped instead of overwriting rewardedAd.
     */
    private Object currentAdRequest;
    /**
     * Query held back by searchServer until the reward arrives; each new gated search overwrites
     * it, so only the latest query runs.
     */
    private String pendingPesquisa;
    /**
     * Set to this in onCreate and passed as the Context to the ad SDK and the dialogs, so it is
     * null until onCreate has run.
     */
    protected ActionBarPesquisaLight activity2;

    /**
     * The ad load starts and the choice dialog appears at once, so the user may tap watch before
     * the ad arrives. watchVideoPending carries that tap over to onAdLoaded.
     */
    private void showRewardVideoDialog(String admobId, String message){
        try {
            // State is reset before the new load: clearing rewardedAd stops a tap from showing an
            // ad left from an earlier dialog, and the fresh token makes every callback of older
            // loads return early.
            watchVideoPending = false;
            rewardedAd = null;
            final Object adRequestToken = new Object();
            currentAdRequest = adRequestToken;
            AdRequest rewardAdRequest = new AdRequest.Builder().build();

            RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(final RewardedAd ad) {
                    // Compared by reference: a later call to showRewardVideoDialog replaces
                    // currentAdRequest, which makes this load stale, so its ad is discarded.
                    if (adRequestToken != currentAdRequest) {
                        return;
                    }
                    rewardedAd = ad;
                    // Dismissal clears rewardedAd so the same ad object is not shown again; a
                    // failure to show is only logged and leaves rewardedAd set.
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            logger.error(adError.getMessage());
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            rewardedAd = null;
                        }
                    });

                    // the user already chose to watch before the ad finished loading
                    if (watchVideoPending) {
                        // Cleared before showing so the deferred tap is honoured only once.
                        watchVideoPending = false;
                        EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_reward_ad, admobId);
                        OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                try {
                                    // Errors from handleReward are logged here so they do not
                                    // propagate into the ad SDK's callback.
                                    handleReward(rewardItem);
                                } catch (Exception e) {
                                    try {
                                        logger.error(e.getMessage(), e);
                                    } catch (Exception ee) {
                                        logger.error(ee.getMessage(), ee);
                                    }
                                }
                            }
                        };
                        rewardedAd.show(activity2, rewardListener);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Same stale-load check as in onAdLoaded: a failure from an older load must
                    // not show an error for the current dialog.
                    if (adRequestToken != currentAdRequest) {
                        return;
                    }
                    try {
                        rewardedAd = null;
                        try {
                            // With no network the user gets a non-cancelable notice whose OK
                            // button only closes it; with a network the failure is shown as a
                            // toast and logged with the SDK error code. A tap waiting in
                            // watchVideoPending is not played and stays set until the next
                            // showRewardVideoDialog resets it.
                            boolean networkAvailable = AppUtils.isNetworkAvailable(activity2);
                            if (!networkAvailable) {
                                AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity2);
                                errorDialog.setIcon(R.drawable.icon48x48);
                                errorDialog.setTitle(getString(R.string.sem_conexao));
                                errorDialog.setCancelable(false).
                                        setMessage(getString(R.string.verifique_conexao)).
                                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                errorDialog.show();
                            } else {
                                AppUtils.showToast(getString(R.string.problema_carregar_video_premiado), activity2);
                                logger.error("ActionBarPrincipalLight - " + adError.getMessage() + "\nError code: " + adError.getCode());
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    } catch (Exception e){
                        logger.error(e.getMessage(), e);
                    }
                }
            };
            // The load runs asynchronously, so the dialog below is already on screen when either
            // callback fires.
            RewardedAd.load(activity2, admobId, rewardAdRequest, rewardedAdLoadCallback);

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity2);
            dialog.setMessage(message).
                    setPositiveButton(activity2.getString(R.string.assistir_video), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // AlertDialog closes after any button tap, so when no ad is loaded
                                // yet the video starts by itself once loading ends, with no
                                // further prompt.
                                if (rewardedAd != null) {
                                    EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_reward_ad, admobId);
                                    watchVideoPending = false;

                                    OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
                                        @Override
                                        public void onUserEarnedReward(RewardItem rewardItem) {
                                            try {
                                                handleReward(rewardItem);
                                            } catch (Exception e) {
                                                try {
                                                    logger.error(e.getMessage(), e);
                                                } catch (Exception ee) {
                                                    logger.error(ee.getMessage(), ee);
                                                }
                                            }
                                        }
                                    };
                                    rewardedAd.show(activity2, rewardListener);
                                } else {
                                    watchVideoPending = true;
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    });
            // Subscribe logs the event with the label reward and opens the main activity; the held
            // search is not run.
            dialog.setNeutralButton(activity2.getString(R.string.assinar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, "reward");
                                AppUtils.openMainActivity(activity2);
                                dialog.cancel();
                            } catch (Exception e){
                                logger.error(e.getMessage(), e);
                            }
                        }
                    });
            dialog.setNegativeButton(activity2.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialog.setIcon(R.drawable.icon48x48);
            dialog.setTitle(activity2.getString(R.string.app_name_default));
            // Not cancelable, so the user must pick a button; after Cancel an ad that finishes
            // loading is kept but not shown, because watchVideoPending is still false.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Acts only on a reward whose type equals Reward_Pesquisa_Servidor, ignoring case; any other
     * type is ignored. It stores AppUtils.getDateOffset() as the server-search release date, which
     * searchServer later checks with isDateInFuture, then calls the superclass search so the held
     * query runs without passing through the gate in this class again.
     */
    public void handleReward(RewardItem rewardItem) {
        try {
            if (rewardItem.getType().equalsIgnoreCase("Reward_Pesquisa_Servidor")) {
                SettingsStore.setServerSearchReleaseDate(AppUtils.getDateOffset(), this);
                super.searchServer(this.pendingPesquisa);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void favoriteItem(Integer curPosition) {
        try {
            // Nothing happens when the list is empty. A free-plan user whose subscription is not
            // recently verified, and who may not add this item's nav type, sees the subscription
            // dialog and the item is not favorited; all other cases go to the superclass. Any
            // exception shows a problem toast.
            ItemListAdapter adapter = ((ItemListAdapter)this.resultList.getAdapter());
            int itemCount = adapter.getItemCount();
            if (itemCount > 0) {
                TitleItem item = adapter.getItem(curPosition);

                if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                    if (!AppUtils.canAddItem(item.getNavType(), this)) {
                        AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
                        return;
                    }
                }
                super.favoriteItem(curPosition);
            }
        }
        catch (Exception e) {
            AppUtils.showToast(getString(R.string.problema_funcionalidade), this);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity2 = this;
    }

    @Override
    protected void searchServer(String pesquisa) {
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                if (!AppUtils.isDateInFuture(SettingsStore.getServerSearchReleaseDate(this))) {
                    if (AppUtils.hasSavedData()) {
                        // Saved before the dialog so handleReward, called later from the ad
                        // callback, knows which query to run.
                        this.pendingPesquisa = pesquisa;
                        showRewardVideoDialog(getString(R.string.admob_reward_pesquisa_servidor), getString(R.string.mensagem_video_premiado_liberar_dia));
                    } else {
                        super.searchServer(pesquisa);
                    }
                    return;
                }
            }
            super.searchServer(pesquisa);
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }
}
