/*
 * Loads one full-screen interstitial ad at construction, using the ad unit ID from string
 * resources, and shows it on request. The load is asynchronous. Before onAdLoaded fires, and again
 * after the ad is dismissed or fails to load, the held ad is null and show does nothing. Nothing
 * in this class starts another load, so while an instance lives, a dismissed ad is not replaced.
 */
package app.util;

import android.app.Activity;

import com.gardetix.ApplicationCifrasOffline;
import com.cydetro.R;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;

import org.apache.log4j.Logger;

public class InterstitialAdManager {

	/**
	 * Written only by the load callbacks: set on load, cleared on dismiss or failure; show reads
	 * it.
	 */
	private InterstitialAd interstitialAd;
    private static InterstitialAdManager instance;
	private final Logger logger = Logger.getLogger(InterstitialAdManager.class);

	public InterstitialAdManager() {
		super();
		
		try {
			AdRequest adRequest = new AdRequest.Builder().build();

			InterstitialAd.load(ApplicationCifrasOffline.getAppContext(), ApplicationCifrasOffline.getAppContext().getString(R.string.admob_visualizador_intersticial), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
								public void onAdDismissedFullScreenContent() {
                                	// Clearing the ad here makes later show calls no-ops, so the
                                	// same ad is not shown again.
                                	interstitialAd = null;
                                }

								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError) {

								}

								@Override
                                public void onAdClicked() {

                                }
                            });
                        }      
                        
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        	// A failed load leaves nothing to show, and no retry follows.
                        	interstitialAd = null;
                        }
                    });
			
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		
	}
	
	public static InterstitialAdManager getInstance() {
		if (instance == null) {
			instance = new InterstitialAdManager();
		}
		
		return instance;
	}
	
	public void show(Activity a) {
		try {
			// Skips silently when the ad has not finished loading or has already been dismissed.
			if (interstitialAd != null) {				
				interstitialAd.show(a);
			}				
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
	}
	
}
