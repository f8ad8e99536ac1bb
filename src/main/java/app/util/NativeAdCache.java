/*
 * Caches native ads per ad unit ID. For each unit, loadAds creates a fresh list and a used list,
 * then starts one loader that requests adLimit ads. Each delivered ad joins the fresh list, and
 * once the loader stops loading, a carregou_native_ads event naming the unit is posted on the
 * message bus. takeAd hands out fresh ads first and afterwards a random used one.
 */
package app.util;

import android.annotation.SuppressLint;

import app.cifras.AppEvent;
import com.gardetix.ApplicationCifrasOffline;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class NativeAdCache {
	
	/**
	 * A key present here means a load has been started for that unit.
	 */
	protected HashMap<String, List<NativeAd>> readyAds;
	protected HashMap<String, List<NativeAd>> usedAds;
	protected HashMap<String, AdLoader> loaders;
	private static NativeAdCache instance;
	
	public int adLimit;
		
	protected static final Logger logger = Logger.getLogger(NativeAdCache.class);
	
	private NativeAdCache() {
		super();
		
		String adUnitId;
		
		try {
			this.readyAds = new HashMap<>(); 
			this.usedAds = new HashMap<>();
			this.loaders = new HashMap<>();
			
			this.adLimit = AppConfig.getInstance().getWelcomeMessage().getFileSize();
			
			adUnitId = ApplicationCifrasOffline.getAppContext().getString(R.string.admob_native_navegacao);	
			loadAds(adUnitId);			
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		
	}
	
	public static NativeAdCache getInstance() {
		if (instance == null) {
			instance = new NativeAdCache();
		}
		
		return instance;
	}
	
	public NativeAd takeAd(final String adUnitId) {
		try {
			List<NativeAd> myAds = this.readyAds.get(adUnitId);
			List<NativeAd> oldAds = this.usedAds.get(adUnitId);
			
			// A null list means no load was started for this unit, and null is returned.
			if (myAds != null) {
				if (myAds.size() > 0) {
					NativeAd a = myAds.get(0);
					
					// Moves the first fresh ad to the used list before returning it, so each fresh
					// ad is handed out fresh only once.
					oldAds.add(a);
					myAds.remove(a);
					
					return a;					
				}
				else {
					// no fresh ad left: reuse a random one already shown
					if (oldAds.size() > 0) {
						return oldAds.get(AppUtils.randomInRange(0, oldAds.size()));
					}
				}
			}
			else {
				return null;
			}			
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return null;
	}
	
	@SuppressLint("MissingPermission")
	public void loadAds(final String adUnitId) {
		try {
			// A unit already present is not loaded twice, even while its first load is still
			// running.
			if (this.readyAds.get(adUnitId) != null) {
				return;
			}
			
			this.readyAds.put(adUnitId, new ArrayList<NativeAd>());
			this.usedAds.put(adUnitId, new ArrayList<NativeAd>());
		
			AdLoader adLoader = new AdLoader.Builder(ApplicationCifrasOffline.getAppContext(), adUnitId)
			.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
				@Override
				public void onNativeAdLoaded(final NativeAd nativeAd) {
					try {
						AdLoader l = loaders.get(adUnitId);
						
						readyAds.get(adUnitId).add(nativeAd); 
						// One request may deliver several ads; the event is posted only once the
						// loader reports that it has finished.
						if (!l.isLoading()) {
							ArrayList<Object> df = new ArrayList<Object>();
							df.add(adUnitId);								
							MessageBus.getInstance().notifyEventWithList(AppEvent.carregou_native_ads, df);
						}
					}
					catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}).withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
		            super.onAdFailedToLoad(adError);
		            
		            try {
			            // Retries only when no ad arrived; ads that did arrive are kept. Removing
			            // the key first lets the loadAds call below get past its already-present
			            // check.
			            if (readyAds.get(adUnitId).size() == 0) {
			            	readyAds.remove(adUnitId);
			            	usedAds.remove(adUnitId);
			            	loaders.remove(adUnitId);
		      
			            	loadAds(adUnitId);
			            }
		            }
					catch (Exception e) {
						logger.error(e.getMessage(), e);
					}		            		            
				}			
			})
			.withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

			adLoader.loadAds(new AdRequest.Builder().build(), this.adLimit);
            
			// onNativeAdLoaded looks the loader up here to ask whether loading has finished.
			loaders.put(adUnitId, adLoader);
		
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}	
	
}
