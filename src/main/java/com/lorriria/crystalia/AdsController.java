/*
 * Wraps two ad SDKs behind one lazily created singleton. Chartboost serves interstitials and a
 * more-apps page, and RevMob serves link ads that the code calls banners. setup must run first,
 * because it fills the key arrays, counters and availability flags that most methods index by enum
 * ordinal. The Chartboost session must be created and started, and RevMob started, before ads are
 * cached, loaded or shown. While m_AdsEnabled is false, nothing is cached, counted, loaded or
 * opened. State goes back to native code as JSON messages through AndroidNDKHelper.
 */
package com.lorriria.crystalia;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.easyndk.classes.AndroidNDKHelper;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.link.RevMobLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsController 
{
    private Activity m_Activity;
	private boolean m_AdsEnabled;
	private String m_ChartboostAppId;
	private String m_ChartboostAppSignature;
	RevMob m_Revmob;
	String TAG = "ADS CONTROLLER";
	
	/**
	 * Ordinals index m_InterstitialKeys and m_InterstitialCounter. The last constant,
	 * sInterstitialAds, is only the count (4), so it has no key or counter slot.
	 */
	public enum InterstitialAds
    {
		tInterstitialStartGame,
		tInterstitialLevelStart,
		tInterstitialLevelQuit,
		tInterstitialRetry,
		sInterstitialAds,
    }
	private String[] m_InterstitialKeys;
	private int[] m_InterstitialCounter;
	
	/**
	 * Ordinals index all four banner arrays. The last constant, sBannerAds, is the count (6) and
	 * never a placement.
	 */
	public enum BannerAds
    {
		tBannerMainMenu,       
		tBannerUpgradePage,   
		tBannerPauseMenu,    
		tBannerLevelFailed,     
		tBannerLevelFinished,  
		tBannerLoadingPage,   
		sBannerAds,
    }
	private String[] m_BannerKeys;
	private String[] m_BannerKeysHumanVersion;
	/**
	 * A slot stays null until loadAllBannerAds or loadBannerAds fills it, and openBanner sets it
	 * back to null after opening it.
	 */
	private RevMobLink[] m_Banners;
	/**
	 * RevMob listener callbacks write these flags. Only updateBannersAvailability reads them, to
	 * report them to native code.
	 */
	private boolean[] m_BannersAvailability;
	
	private static AdsController instance = null;
	
	//-----------------------------------
	// Instantiation
	public static AdsController getInstance()  
    {
		// Creates the instance on the first call. setup must still be called on it before other
		// methods, since they use the activity and arrays it sets.
		if(instance == null) 
        {
			instance = new AdsController();
		}
		return instance;
	} 
	
	public void setup(Activity a)  
    {
		m_Activity = a;
		
		// Ads stay off after setup until enableAds(true) is called.
		m_AdsEnabled = false;
		
		//-----------------------------------
		//Chartboost
		
		m_ChartboostAppId = "YOUR_CHARTBOOST_APP_ID";
		m_ChartboostAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
		
		//Interstitial
		m_InterstitialKeys = new String[InterstitialAds.sInterstitialAds.ordinal()];
		
		m_InterstitialKeys[InterstitialAds.tInterstitialStartGame.ordinal()] = "start_game";
		m_InterstitialKeys[InterstitialAds.tInterstitialLevelStart.ordinal()] = "level_start";
		m_InterstitialKeys[InterstitialAds.tInterstitialLevelQuit.ordinal()] = "level_quit";
		m_InterstitialKeys[InterstitialAds.tInterstitialRetry.ordinal()] = "retry";
		
		// Per-placement call counts that showInterstitial uses to show an ad only on every Nth
		// request.
		m_InterstitialCounter = new int[InterstitialAds.sInterstitialAds.ordinal()];
		for (int i = 0; i < InterstitialAds.sInterstitialAds.ordinal(); ++i)
        {
			m_InterstitialCounter[i] = 0;
		}
		
		//-----------------------------------
		//RevMob
		
		//Banner
		m_BannerKeys = new String[BannerAds.sBannerAds.ordinal()];
		
		m_BannerKeys[BannerAds.tBannerMainMenu.ordinal()] = "YOUR_REVMOB_MAIN_MENU_PLACEMENT_ID";
		m_BannerKeys[BannerAds.tBannerUpgradePage.ordinal()] = "YOUR_REVMOB_UPGRADE_PAGE_PLACEMENT_ID";
		m_BannerKeys[BannerAds.tBannerPauseMenu.ordinal()] = "YOUR_REVMOB_PAUSE_MENU_PLACEMENT_ID";
		m_BannerKeys[BannerAds.tBannerLevelFailed.ordinal()] = "YOUR_REVMOB_LEVEL_FAILED_PLACEMENT_ID";
		m_BannerKeys[BannerAds.tBannerLevelFinished.ordinal()] = "YOUR_REVMOB_LEVEL_FINISHED_PLACEMENT_ID";
		m_BannerKeys[BannerAds.tBannerLoadingPage.ordinal()] = "YOUR_REVMOB_LOADING_PAGE_PLACEMENT_ID";
		
		m_BannerKeysHumanVersion = new String[BannerAds.sBannerAds.ordinal()];
		
		m_BannerKeysHumanVersion[BannerAds.tBannerMainMenu.ordinal()] = "main_menu";
		m_BannerKeysHumanVersion[BannerAds.tBannerUpgradePage.ordinal()] = "upgrade_page";
		m_BannerKeysHumanVersion[BannerAds.tBannerPauseMenu.ordinal()] = "pause_menu";
		m_BannerKeysHumanVersion[BannerAds.tBannerLevelFailed.ordinal()] = "level_failed";
		m_BannerKeysHumanVersion[BannerAds.tBannerLevelFinished.ordinal()] = "level_finished";
		m_BannerKeysHumanVersion[BannerAds.tBannerLoadingPage.ordinal()] = "loading_page";
		
		m_Banners = new RevMobLink[BannerAds.sBannerAds.ordinal()];
		m_BannersAvailability = new boolean[BannerAds.sBannerAds.ordinal()];
		for (int i = 0; i < BannerAds.sBannerAds.ordinal(); ++i)
        {
			m_Banners[i] = null;
			m_BannersAvailability[i] = false;
			
		}
		
	}
	
	public void onStart() 
	{
	    Chartboost.onStart(m_Activity);
	}
	
	public void onResume()
	{
	    Chartboost.onResume(m_Activity);
	}
	
	public void onPause()
	{
	    Chartboost.onPause(m_Activity);
	}
	
	public void onStop() 
	{
	    Chartboost.onStop(m_Activity);
	}
	
	public void onDestroy()
	{
	    Chartboost.onDestroy(m_Activity);
	}
	
	/**
	 * Returns what Chartboost answers for a back press, so the caller can tell whether an ad view
	 * consumed it.
	 */
	public boolean isBackPressedFromChartboost()
    {
		return Chartboost.onBackPressed();
	}
	
	void log(String message)
    {
		Log.i(TAG, message);
	}
	
	public void enableAds(boolean enable)
    {
		m_AdsEnabled = enable;
	}
	
	//-----------------------------------
	//Chartboost
	public void createChartboostSession()
    {
		log("[Chartboost] Creating session...");
		
		// The app id, settings and delegate are set before onCreate, so callbacks from the session
		// reach m_ChartboostDelegate.
		Chartboost.startWithAppId(m_Activity, m_ChartboostAppId, m_ChartboostAppSignature);
		Chartboost.setImpressionsUseActivities(true);
		Chartboost.setDelegate(m_ChartboostDelegate);
		Chartboost.onCreate(m_Activity);
	}
	public void startChartboostSession()
    {
		log("[Chartboost] Starting session...");
		
		Chartboost.onStart(m_Activity);
		Chartboost.setShouldRequestInterstitialsInFirstSession(true);
		Chartboost.setShouldDisplayLoadingViewForMoreApps(true);
		Chartboost.setShouldPrefetchVideoContent(true);
		Chartboost.setShouldPauseClickForConfirmation(true);
		
		// Ads must be enabled before this call for the first caching of all four locations.
		// Otherwise each location is cached only later, when showInterstitial finds it missing.
		if (m_AdsEnabled)
        {
			Chartboost.cacheInterstitial(m_InterstitialKeys[InterstitialAds.tInterstitialStartGame.ordinal()]);
			Chartboost.cacheInterstitial(m_InterstitialKeys[InterstitialAds.tInterstitialLevelStart.ordinal()]);
			Chartboost.cacheInterstitial(m_InterstitialKeys[InterstitialAds.tInterstitialLevelQuit.ordinal()]);
			Chartboost.cacheInterstitial(m_InterstitialKeys[InterstitialAds.tInterstitialRetry.ordinal()]);
		}
	}
	
	/**
	 * interstitialAds is an InterstitialAds ordinal. The method returns true only when an ad was
	 * actually shown.
	 */
	public boolean showInterstitial(int interstitialAds)
    {
		if (m_AdsEnabled)
        {
			// The count rises before the checks. A level start passes only on calls 5, 10, 15 and
			// so on, level quit and retry only on every third call, and start game on every call.
			m_InterstitialCounter[interstitialAds]++;
			int counter = m_InterstitialCounter[interstitialAds];
			
			if (interstitialAds == InterstitialAds.tInterstitialLevelStart.ordinal() && counter % 5 != 0)
            {
				return false;
			}
			else if (interstitialAds == InterstitialAds.tInterstitialLevelQuit.ordinal() && counter % 3 != 0)
            {
				return false;
			}
			else if (interstitialAds == InterstitialAds.tInterstitialRetry.ordinal() && counter % 3 != 0)
            {
				return false;
			}
			
			String interstitialKey = m_InterstitialKeys[interstitialAds];
			if (!Chartboost.hasInterstitial(interstitialKey))
            {
				// Not cached yet: request it and don't count this attempt
				Chartboost.cacheInterstitial(interstitialKey);
				// Undoing the increment makes the next call retry the same count. For example, a
				// fifth level start with no cached ad leaves the counter at 4, and the next call
				// reaches 5 again.
				m_InterstitialCounter[interstitialAds]--;
				
				return false;
			}
			
			Chartboost.showInterstitial(interstitialKey);
			
			return true;
		}
		else
        {
			return false;
		}
	}
	
	public void showMoreApps()
    {
		// More apps reuses the start_game location key instead of a key of its own.
		Chartboost.showMoreApps(m_InterstitialKeys[InterstitialAds.tInterstitialStartGame.ordinal()]);
	}
	
	ChartboostDelegate m_ChartboostDelegate = new ChartboostDelegate()
    {
		@Override
		public void didDismissInterstitial(String location) 
		{
			// Re-caches the location just dismissed, so the next show there can find an ad.
			Chartboost.cacheInterstitial(location);
	    }
        
		@Override
		public void didCacheInterstitial(String location)
        {
			log("[Chartboost] Interstitial ad received : " + location);
        }
		
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
        {
            log("[Chartboost] Interstitial ad failed to load : " + location);
        }
        
        //----------------------------------------
        //More apps
        @Override
        public void didCacheMoreApps(String location)
        {
            log("[Chartboost] More apps received");
        }
            
        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error)
        {
            log("[Chartboost] More apps failed to load");
            // Sends an empty JSON object, so the native side receives only the message name.
            AndroidNDKHelper.SendMessageWithParameters("moreAppsLoadFailed", new JSONObject());
        }
              
	};
	
	//-----------------------------------
	//RevMob
	public void createRevMobSession()
    {
		log("[RevMob] Creating session...");
	}
	public void startRevMobSession()
    {
		log("[RevMob] Start session...");
		// m_Revmob stays null until this runs. Both banner loaders call createAdLink on it.
		m_Revmob = RevMob.start(m_Activity);
	}
	
	public void loadAllBannerAds() 
	{
		if (m_AdsEnabled)
        {
			for(int i = 0; i < BannerAds.sBannerAds.ordinal(); ++i)
            {
				// Final copy of the loop index, so each anonymous listener keeps its own placement
				// index rather than the changing i.
				final int thisBannerAds = i;
				
				RevMobAdsListener listener = new RevMobAdsListener()
                {           

				    //----------------------------------------
				    //Banner

					@Override
					public void onRevMobAdDisplayed() 
					{
				    }
					@Override
					public void onRevMobAdNotReceived(String arg0) 
					{
						log("[RevMob] Link ad failed to load : " + m_BannerKeysHumanVersion[thisBannerAds]);
						// The callback only changes the flag and sends no message. Native code
						// sees the new value at the next updateBannersAvailability.
						m_BannersAvailability[thisBannerAds] = false;
				    }
					@Override
					public void onRevMobAdReceived() 
					{
						log("[RevMob] Link ad received : " + m_BannerKeysHumanVersion[thisBannerAds]);
						m_BannersAvailability[thisBannerAds] = true;
				    }					
					@Override
					public void onRevMobAdClicked() 
					{
				    }
					@Override
					public void onRevMobAdDismiss() 
					{
				    }

					
					@Override
					public void onRevMobEulaIsShown() 
					{
				    }
					
					@Override
					public void onRevMobEulaWasAcceptedAndDismissed() 
					{
						
					}
					@Override
					public void onRevMobEulaWasRejected() 
					{
						
				    }
					@Override
					public void onRevMobSessionIsStarted() 
					{
						
				    }
					@Override
					public void onRevMobSessionNotStarted(String arg0) 
					{
				    }
					            
		        };
		        
		        // Creates one link per placement and replaces any link already in the slot.
		        m_Banners[i] = m_Revmob.createAdLink(m_Activity, m_BannerKeys[i], listener);
			}
			
			// Reports the flags as they stand when the loop ends, whatever values the listeners
			// have set by then.
			updateBannersAvailability();
		}
	}
	
	/**
	 * bannerAds is a BannerAds ordinal. Loads one placement the same way the loop in
	 * loadAllBannerAds does.
	 */
	public void loadBannerAds(final int bannerAds)
    {
		if (m_AdsEnabled)
        {
			RevMobAdsListener listener = new RevMobAdsListener()
            {
				
			    //----------------------------------------
			    //Banner
				
				@Override
				public void onRevMobAdDisplayed() 
				{
                
			    }
				@Override
				public void onRevMobAdNotReceived(String arg0) 
				{
					log("[RevMob] Link ad failed to load : " + m_BannerKeysHumanVersion[bannerAds]);
					m_BannersAvailability[bannerAds] = false;
			    }
				@Override
				public void onRevMobAdReceived() 
				{
					log("[RevMob] Link ad received : " + m_BannerKeysHumanVersion[bannerAds]);
					m_BannersAvailability[bannerAds] = true;
			    }					
				@Override
				public void onRevMobAdClicked() 
				{
				}
				@Override
				public void onRevMobAdDismiss() 
				{
			    }
				
				@Override
				public void onRevMobEulaIsShown() 
				{
			    }
				
				@Override
				public void onRevMobEulaWasAcceptedAndDismissed() 
				{
					
				}
				@Override
				public void onRevMobEulaWasRejected() 
				{
					
			    }
				@Override
				public void onRevMobSessionIsStarted() 
				{
					
			    }
				@Override
				public void onRevMobSessionNotStarted(String arg0) 
				{
			    }
		    	
	        };
	        
	        // Replaces any existing link for this placement.
	        m_Banners[bannerAds] = m_Revmob.createAdLink(m_Activity, m_BannerKeys[bannerAds], listener);
	        
	        updateBannersAvailability();
		}
	}
	
	public void openBanner(int bannerAds)
    {
		if (m_AdsEnabled)
        {
			// Opens the link and then clears the slot, so each loaded link is opened once and the
			// placement needs loadBannerAds again.
			m_Banners[bannerAds].open();
			m_Banners[bannerAds] = null;
		}
	}
	
	void updateBannersAvailability()
    {
		JSONObject message = new JSONObject();
		JSONArray bannerAvailability = new JSONArray();
		
		for (int i = 0; i < BannerAds.sBannerAds.ordinal(); ++i)
        {
			// Array positions follow BannerAds ordinals, so index 0 is main_menu and index 5 is
			// loading_page.
			bannerAvailability.put(m_BannersAvailability[i]);
		}
		
		try 
        {
			// If put throws, the exception is ignored and the message goes out without the array.
			message.put("bannersAvailability", bannerAvailability);
		} 
        catch (JSONException e)
        {
		}
		
		AndroidNDKHelper.SendMessageWithParameters("updateBannersAvailability", message);
	}

}
//------- END OF FILE -------
