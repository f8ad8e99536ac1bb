/*
 * Puts a rewarded-video gate in front of backup export, backup import, setlist export and setlist
 * import for free-plan users whose subscription is not recently verified; otherwise each operation
 * goes straight to ActionBarPrincipal. Each gated override calls showRewardAd with its own ad unit
 * resource, and the two setlist overrides first store their argument in pendingSetlist. When the
 * ad grants a reward, onRewardEarned chooses the superclass operation by the reward type, so the
 * type set on each ad unit must match one of the four strings it checks. The dialog buttons and
 * the ad callbacks share rewardedAd, watchVideoPending and currentAdRequest.
 */
package com.cydetro;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.gardetix.ActionBarPrincipal;
import com.gardetix.modelo.AppEdition;

import app.purchase.SubscriptionManager;
import app.util.AppUtils;
import app.util.EventLogger;
import app.cifras.AccountPlan;
import app.cifras.AnalyticsEvent;
import app.cifras.FavoriteType;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class ActionBarPrincipalLight extends ActionBarPrincipal {
    /**
     * The ad ready to show, or null while loading, after a failed load and after dismissal; the
     * watch button tests it to choose between showing now and waiting.
     */
    private RewardedAd rewardedAd;
    private boolean watchVideoPending;
    /**
     * Token of the latest load; each callback compares its own token with it by reference and
     * returns early when a newer showRewardAd call has replaced it.
     */
    private Object currentAdRequest;
    /**
     * Set only by startExport and startCoffImport before the dialog, and read by onRewardEarned;
     * the backup operations ignore it, and a later gated setlist call overwrites it.
     */
    private FavoriteType pendingSetlist;

    /**
     * Loads the ad and shows the choice dialog at once. A watch tap made before the ad arrives is
     * kept in watchVideoPending and played by onAdLoaded.
     */
    private void showRewardAd(String admobId, String message){
        try {
            // Reset before loading so neither an ad nor a pending tap from an earlier dialog
            // carries over to this one.
            watchVideoPending = false;
            rewardedAd = null;
            final Object adRequestToken = new Object();
            currentAdRequest = adRequestToken;
            AdRequest rewardAdRequest = new AdRequest.Builder().build();

            RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(final RewardedAd ad) {
                    // A stale load, because a newer showRewardAd call replaced currentAdRequest;
                    // its ad is dropped.
                    if (adRequestToken != currentAdRequest) {
                        return;
                    }
                    rewardedAd = ad;
                    // Dismissal clears rewardedAd so the ad is not reused; a show failure is only
                    // logged.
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
                        // Cleared first so the deferred tap plays the ad only once.
                        watchVideoPending = false;
                        EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_reward_ad, admobId);
                        OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                try {
                                    // Errors in onRewardEarned are logged here so they do not
                                    // escape into the ad SDK's callback.
                                    onRewardEarned(rewardItem);
                                } catch (Exception e) {
                                    try {
                                        logger.error(e.getMessage(), e);
                                    } catch (Exception ee) {
                                        logger.error(ee.getMessage(), ee);
                                    }
                                }
                            }
                        };
                        rewardedAd.show(activity, rewardListener);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Failures of a replaced load are ignored so they cannot show an error for the
                    // current dialog.
                    if (adRequestToken != currentAdRequest) {
                        return;
                    }
                    try {
                        rewardedAd = null;
                        try {
                            // No network gives a blocking notice with a plain OK button; otherwise
                            // a toast is shown and the SDK message and code are logged. A pending
                            // tap is not played and stays set until the next showRewardAd resets
                            // it.
                            boolean networkAvailable = AppUtils.isNetworkAvailable(activity);
                            if (!networkAvailable) {
                                AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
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
                                AppUtils.showToast(getString(R.string.problema_carregar_video_premiado), activity);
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
            // Asynchronous load; its callbacks may fire before or after the user taps a button in
            // the dialog below.
            RewardedAd.load(activity, admobId, rewardAdRequest, rewardedAdLoadCallback);

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(message).
                    setPositiveButton(activity.getString(R.string.assistir_video), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The dialog closes after this tap, so when the ad is not loaded
                                // yet it starts by itself once onAdLoaded sees watchVideoPending.
                                if (rewardedAd != null) {
                                    EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_reward_ad, admobId);
                                    watchVideoPending = false;

                                    OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
                                        @Override
                                        public void onUserEarnedReward(RewardItem rewardItem) {
                                            try {
                                                onRewardEarned(rewardItem);
                                            } catch (Exception e) {
                                                try {
                                                    logger.error(e.getMessage(), e);
                                                } catch (Exception ee) {
                                                    logger.error(ee.getMessage(), ee);
                                                }
                                            }
                                        }
                                    };
                                    rewardedAd.show(activity, rewardListener);
                                } else {
                                    watchVideoPending = true;
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    });
            // Subscribe logs the event with the label reward and opens the main activity without
            // running the gated operation.
            dialog.setNeutralButton(activity.getString(R.string.assinar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, "reward");
                        AppUtils.openMainActivity(activity);
                        dialog.cancel();
                    } catch (Exception e){
                        logger.error(e.getMessage(), e);
                    }
                }
            });
            dialog.setNegativeButton(activity.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialog.setIcon(R.drawable.icon48x48);
            dialog.setTitle(activity.getString(R.string.app_name_default));
            // Not cancelable, so one of the three buttons must be chosen; Cancel leaves the
            // operation unrun.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Free users whose subscription is not recently verified must watch the backup-export ad;
     * everyone else exports at once.
     */
    @Override
    protected void startBackup(){
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                showRewardAd(getString(R.string.admob_reward_backup_exportar), getString(R.string.mensagem_video_premiado_funcionalidade));
            } else {
                super.startBackup();
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Branches on the reward type, ignoring case; an unknown type does nothing. It calls
     * superclass methods so the operation runs without going back through the gated overrides
     * here. Example: a reward of type reward_setlist_exportar runs super.startExport with the
     * setlist stored when startExport was gated.
     */
    public void onRewardEarned(RewardItem rewardItem) {
        try {
            if (rewardItem.getType().equalsIgnoreCase("Reward_Backup_Exportar")) {
                super.startBackup();
            } else if (rewardItem.getType().equalsIgnoreCase("Reward_Backup_Importar")) {
                super.startDcoffImport();
            } else if (rewardItem.getType().equalsIgnoreCase("Reward_Setlist_Exportar")) {
                super.startExport(this.pendingSetlist);
            } else if (rewardItem.getType().equalsIgnoreCase("Reward_Setlist_Importar")) {
                super.startCoffImport(this.pendingSetlist);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Same gate as startBackup, using the backup-import ad unit; the reward runs
     * super.startDcoffImport.
     */
    @Override
    protected void startDcoffImport(){
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                showRewardAd(getString(R.string.admob_reward_backup_importar), getString(R.string.mensagem_video_premiado_funcionalidade));
            } else {
                super.startDcoffImport();
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The setlist is stored before the dialog because the reward arrives later in a callback that
     * has no argument for it.
     */
    @Override
    protected void startExport(FavoriteType setlist){
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                this.pendingSetlist = setlist;
                showRewardAd(getString(R.string.admob_reward_setlist_exportar), getString(R.string.mensagem_video_premiado_funcionalidade));
            } else {
                super.startExport(setlist);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Like startExport, keeps the setlist for onRewardEarned and gates with the setlist-import ad
     * unit.
     */
    @Override
    protected void startCoffImport(FavoriteType setlist){
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                this.pendingSetlist = setlist;
                showRewardAd(getString(R.string.admob_reward_setlist_importar), getString(R.string.mensagem_video_premiado_funcionalidade));
            } else {
                super.startCoffImport(setlist);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

}
