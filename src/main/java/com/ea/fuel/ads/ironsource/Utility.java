/*
 * Connects the game's native code to the IronSource mediation SDK for rewarded video and
 * interstitial ads. The static entry points in Utility check for a manager and forward to one
 * lazily created AndroidAdManager. That manager stores the placement, ad type and privacy flags.
 * It starts IronSource once per process, guarded by the static sInitialized flag, and pushes
 * consent metadata to IronSource and the mediated networks. It also listens to IronSource and
 * Unity Ads events and reports back through the native callbacks. initializeAds must run first;
 * until it creates the manager, every other entry point does nothing or returns false.
 */
package com.ea.fuel.ads.ironsource;

import android.content.Context;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import java.util.HashMap;
import java.util.Map;

public class Utility {

	/**
	 * Tag for Log.d, taken from the class's canonical name.
	 */
	private static final String LOG_TAG = Utility.class.getCanonicalName();
	/**
	 * Compile-time switch; while it is false, logDebug prints nothing, although callers still
	 * build the message strings they pass in.
	 */
	private static final boolean DEBUG_ENABLED = false;

	/**
	 * Every trace in this file goes through here, so DEBUG_ENABLED alone decides whether anything
	 * is logged.
	 */
	private static void logDebug(String msg)
	{
		if (DEBUG_ENABLED)
		{
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * Placement value that switches ads off; initializeAds compares it with equals and returns
	 * early on a match.
	 */
	private static final String DISABLED_AD_UNIT_ID  = "ffffffff";
	/**
	 * Passed to IronSource.init only on the first configure call of the process.
	 */
	private static final String APP_KEY              = "YOUR_IRONSOURCE_APP_KEY";
	/**
	 * The single shared manager: created by initializeAds, cleared by teardown, and checked for
	 * null by every other entry point before use.
	 */
	private static AndroidAdManager s_adManager      = null;
	/**
	 * Static, so it outlives a manager dropped by teardown; a manager created later skips
	 * initIronSource and only updates its placement.
	 */
	private static boolean sInitialized				 = false;

	/**
	 * Returns true only when GoogleApiAvailability reports SUCCESS for the game activity; any
	 * other result code counts as unavailable.
	 */
	private static boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(GameActivity.GetActivity());
		boolean hasPlayServices = (result == ConnectionResult.SUCCESS);

		return hasPlayServices;
	}

	//===================================================================
	// Public-facing interface
	//===================================================================
	public static void initializeAds(String placementName, String adType, String uid, boolean useTestContent, boolean isEligibleAge, boolean isEU, boolean isTrackingEnabled) {
		// Guards run in order: Play services first, then a null or disabled placement; either
		// failure returns without creating or touching the manager. A repeated call reuses the
		// existing manager and overwrites its stored settings.
		logDebug("initializeAds: adUnit=" + placementName + ", adType=" + adType + ", uid=" + uid + ", useTestContent=" + useTestContent + ", isEligibleAge=" + isEligibleAge + ", isEU="+ isEU + ", trackingEnabled=" + isTrackingEnabled);

		if (!checkPlayServices()) {
			logDebug("initializeAds: Device does not have Google Play installed.");
			return;
		}

		if (placementName == null || placementName.equals(DISABLED_AD_UNIT_ID))
		{
			logDebug("initializeAds: Ads disabled by server setting.");
			return;
		}

		if (s_adManager == null)
		{
			logDebug("initializeAds: Creating new RewardedAdImpl instance.");
			// The activity becomes the Context that initPrivacySettings later hands to Unity Ads
			// MetaData.
			s_adManager = new AndroidAdManager(GameActivity.GetActivity());
		}

		s_adManager.initialize(placementName, adType, uid, useTestContent, isEligibleAge, isEU, isTrackingEnabled);
	}

	/**
	 * Changes the placement and type and announces a new request; ignored until initializeAds has
	 * created the manager.
	 */
	public static void loadAd(String placementName, String adType) {
		logDebug("loadAd: adUnit=" + placementName + ", adType=" + adType);
		if (s_adManager == null)
		{
			logDebug("loadAd: RewardedAdImpl instance is null!");
			return;
		}
		s_adManager.updateAdPlacement(placementName, adType);
	}

	/**
	 * Drops only the reference; sInitialized stays true, so a later initializeAds builds a new
	 * manager whose configure goes straight to updateAdPlacement.
	 */
	static void teardown() {
		logDebug("teardown");
		s_adManager = null;
	}

	/**
	 * Forwards to IronSource.onResume; does nothing before initialization.
	 */
	static void onLifeCycleResume() {
		logDebug("onLifeCycleResume");
		if (s_adManager == null) {
			logDebug("onLifeCycleResume: RewardedAdImpl instance is null!");
			return;
		}
		s_adManager.onLifeCycleResume();
	}

	/**
	 * Forwards to IronSource.onPause; does nothing before initialization.
	 */
	static void onLifeCyclePause() {
		logDebug("onLifeCyclePause");
		if (s_adManager == null) {
			logDebug("onLifeCyclePause: RewardedAdImpl instance is null!");
			return;
		}
		s_adManager.onLifeCyclePause();
	}

	/**
	 * False before initialization, otherwise the manager's readiness check for its current ad type
	 * and placement.
	 */
	static boolean getAdsAvailable() {
		logDebug("getAdsAvailable");
		if (s_adManager == null) {
			logDebug("getAdsAvailable: RewardedAdImpl instance is null! Returning false.");
			return false;
		}
		return s_adManager.getAdsAvailable();
	}

	/**
	 * Without a manager nothing is shown and no native callback fires, so in that case the game
	 * gets no error either.
	 */
	static void showMovie(String customData) {
		logDebug("showMovie: customData=" + customData);
		if (s_adManager == null) {
			logDebug("showMovie: RewardedAdImpl instance is null!");
			return;
		}
		s_adManager.show(customData);
	}

	/**
	 * Before initialization the value is dropped, not stored; initializeAds takes its own tracking
	 * flag instead.
	 */
	static void enableTracking(boolean enable) {
		logDebug("enableTracking: enable=" + enable);
		if (s_adManager == null) {
			logDebug("enableTracking: RewardedAdImpl instance is null!");
			return;
		}
		s_adManager.enableTracking(enable);
	}

	//===================================================================
	// Native code functions
	//===================================================================
	// Native code functions for communicating back to the game
	public static native void NativeOnVideoAdRequested();
	/**
	 * Implemented in the game's native library. The manager calls Requested when a load begins and
	 * Loaded when an ad can be shown. Started fires on open, Error carries a message, and Closed
	 * says whether a reward follows.
	 */
	public static native void NativeOnVideoAdLoaded();
	public static native void NativeOnVideoAdError(String reason);
	public static native void NativeOnVideoAdClosed(boolean rewarded);
	/**
	 * The reward amount of the placement arrives as slotId and its reward name as msg.
	 */
	public static native void NativeOnVideoAdRewarded(int slotId, String msg);
	public static native void NativeOnVideoAdStarted();

	//===================================================================
	// AdMgr Class. Contains the callbacks...
	//===================================================================
	static class AndroidAdManager implements
			 RewardedVideoListener,
			 InterstitialListener,
			 IUnityAdsExtendedListener
	{
		/**
		 * Current placement and ad type. The type is matched case-insensitively against the
		 * IronSource AD_UNIT names, and any other value leads to "Unsupported ad type".
		 */
		private String mPlacementName 	  = null;
		private String mAdType  		  = null;
		private String mUID				  = null;
		private boolean mIsEligibleAge    = false;
		private boolean mIsEU			  = false; // True if the user is in a GDPR region
		/**
		 * Starts as true, but initialize overwrites it before any privacy settings are sent.
		 */
		private boolean mTrackingEnabled  = true;
		private boolean mUseTestContent	  = false;
		/**
		 * Set by a Unity Ads click and cleared by a Unity Ads start; while it is set, a
		 * rewarded-video click caches the placement so the close reports a reward.
		 */
		private boolean mWasUnityAdsClicked = false;

		/**
		 * Carries the rewarded placement from the reward callback to the close callback; non-null
		 * at close means the player earns the reward. It is cleared on open, on close and on show
		 * failure.
		 */
		private Placement mPlacementInfo;
		private Context activityContext;

		/**
		 * The context is kept only for building Unity Ads MetaData objects.
		 */
		public AndroidAdManager(Context context)
		{
			activityContext = context;
		}

		/**
		 * Every setting is stored before configure runs, because initPrivacySettings and
		 * updateAdPlacement read these fields.
		 */
		public void initialize(String placementName, String adType, String uid, boolean useTestContent, boolean isEligibleAge, boolean isEU, boolean isTrackingEnabled)
		{
			logDebug("AndroidAdManager::initialize");
			mPlacementName 		 = placementName;
			mAdType    			 = adType;
			mUID       			 = uid;
			mUseTestContent  	 = useTestContent;
			mIsEligibleAge       = isEligibleAge;
			mIsEU				 = isEU;
			mTrackingEnabled     = isTrackingEnabled;
			configure();
		}

		/**
		 * Both branches update the placement; only the first call in the process also registers
		 * listeners, sends privacy flags and starts the SDK.
		 */
		private void configure()
		{
			logDebug("AndroidAdManager::configure");
			if(!sInitialized)
			{
				initIronSource(APP_KEY);
				updateAdPlacement(mPlacementName, mAdType);
			}
			else
			{
				updateAdPlacement(mPlacementName, mAdType);
			}

		}

		/**
		 * Registers this manager as the rewarded and interstitial listener and sends the user id
		 * and privacy flags, all before IronSource.init starts both ad units.
		 */
		private void initIronSource(String appKey)
		{
			logDebug("AndroidAdManager::initIronSource: appKey=" + appKey);
			IronSource.setRewardedVideoListener(this);
			IronSource.setInterstitialListener(this);
			IronSource.setUserId(mUID);
			initPrivacySettings();

			IronSource.init(GameActivity.GetActivity(), appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);
			IronSource.shouldTrackNetworkState(GameActivity.GetActivity(), true);
			sInitialized = true;
		}

		/**
		 * Every flag comes from two booleans, with consent meaning eligible age and tracking
		 * enabled. Example: eligible age true, tracking false gives consent false, do_not_sell
		 * "true", is_child_directed "false", npa "1", optout "yes" and Vungle opted out. Runs at
		 * first init and again whenever tracking changes.
		 */
		private void initPrivacySettings()
		{
			logDebug("AndroidAdManager::initPrivacySettings");
    		/********************* IronSource consent and do-not-sell flag ************************/
			IronSource.setConsent(mIsEligibleAge && mTrackingEnabled);
			IronSource.setMetaData("do_not_sell", (!mTrackingEnabled) ? "true" : "false" );

			/********************* Child-directed flag *******/
			IronSource.setMetaData("is_child_directed", (!mIsEligibleAge) ? "true" : "false");

			/********************* Rewarded video server parameters *****/
    		Map<String, String> rewardedVideoParams = new HashMap<String, String>();
			// An under-age user gets coppa "yes" and underage "yes"; npa is "0" only when both
			// consent conditions hold.
			rewardedVideoParams.put("coppa", (!mIsEligibleAge) ? "yes" : "no");
    		rewardedVideoParams.put("npa", (mIsEligibleAge && mTrackingEnabled) ? "0" : "1");
    		rewardedVideoParams.put("optout", (!mTrackingEnabled) ? "yes" : "no");
    		rewardedVideoParams.put("underage", (!mIsEligibleAge) ? "yes" : "no");
    		IronSource.setRewardedVideoServerParameters(rewardedVideoParams);


    		/********************* Vungle consent *****/
    		if(mIsEligibleAge && mTrackingEnabled) {
                // Vungle follows the same rule as the IronSource consent: opted in only with
                // eligible age and tracking enabled.
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
            } else {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
            }

    		/********************* Unity Ads GDPR consent or COPPA flag *****/
			if(mIsEU) {
				//If in EU, then it should follow the consent the user submitted to the game
				MetaData mediatorMetaData = new MetaData(activityContext);
				// Only EU users send this value to Unity Ads through MetaData; elsewhere the Unity
				// COPPA flag goes through IronSource metadata instead, "true" when under age.
				mediatorMetaData.set("gdpr.consent", (mIsEligibleAge && mTrackingEnabled));
				mediatorMetaData.commit();
			} else {
				IronSource.setMetaData("UnityAds_COPPA", (!mIsEligibleAge) ? "true" : "false");
			}

    		// Sent for every region with the same consent rule as above.
    		MetaData multiAdsMetadata = new MetaData(activityContext);
    		multiAdsMetadata.set("privacy.consent", mIsEligibleAge && mTrackingEnabled);
    		multiAdsMetadata.commit();
    		
    		//So that we know when UnityAds Ads has been clicked.
    		UnityAds.addListener(this);

			/********************* Facebook Audience Network cache policy *****/
    		String FANConsentString = "IMAGE";
    		// A fixed value, independent of the user's flags.
    		IronSource.setMetaData("Facebook_IS_CacheFlag",FANConsentString);

    		/********************* AdMob child / under-age tags *****/
			//AdMob TFCD = Tag For Child Directed Treatment
			//AdMob TFUA = Tag For Under Age Of Consent
			String epomAudienceConsentString = (mIsEligibleAge) ? "false" : "true";
			// The same under-age value goes to TFUA in the EU and to TFCD elsewhere; for example,
			// an under-age user outside the EU gets AdMob_TFCD "true".
			if(mIsEU) {
				IronSource.setMetaData("AdMob_TFUA", epomAudienceConsentString);
			} else {
				IronSource.setMetaData("AdMob_TFCD", epomAudienceConsentString);
			}
		}
		
		//###################################################################
		// Server api
		//###################################################################
		public boolean getAdsAvailable()
		{
			// An ad counts as available only when the SDK has one ready and the placement is not
			// capped; an unsupported type returns false.
			boolean isAvailable = false;
			if (mAdType.equalsIgnoreCase(IronSource.AD_UNIT.REWARDED_VIDEO.toString()))
			{
				boolean isRewardedVideoAvailable = IronSource.isRewardedVideoAvailable();
				boolean isRewardedVideoPlacementCapped = IronSource.isRewardedVideoPlacementCapped(mPlacementName);
				logDebug("AndroidAdManager::getAdsAvailable: isRewardedVideoAvailable=" + isRewardedVideoAvailable + ", isRewardedVideoPlacementCapped=" + isRewardedVideoPlacementCapped);
				if (isRewardedVideoAvailable && !isRewardedVideoPlacementCapped)
				{
					isAvailable = true;
				}
			}
			else if (mAdType.equalsIgnoreCase(IronSource.AD_UNIT.INTERSTITIAL.toString()))
			{
				boolean isInterstitialReady = IronSource.isInterstitialReady();
				boolean isInterstitialPlacementCapped = IronSource.isInterstitialPlacementCapped(mPlacementName);
				logDebug("AndroidAdManager::getAdsAvailable: isInterstitialReady=" + isInterstitialReady + ", isInterstitialPlacementCapped=" + isInterstitialPlacementCapped);
				if (isInterstitialReady && !isInterstitialPlacementCapped)
				{
					isAvailable = true;
				}
			}
			else
			{
				logDebug("AndroidAdManager::getAdsAvailable: Unsupported ad type");
			}
			return isAvailable;
		}

		public void enableTracking(boolean enable) {
			logDebug("AndroidAdManager::enableTracking: enable=" + enable);
			// Settings are resent only on a change, so repeated calls with the same value send
			// nothing.
			if(mTrackingEnabled != enable) {
				// Store the new value and resend the privacy settings that depend on it.
				mTrackingEnabled = enable;
				initPrivacySettings();
			}
		}
		
		/**
		 * Availability is checked on the calling thread, then the show is posted to the UI thread.
		 * When no ad is available, an error is reported at once and nothing is posted. The
		 * runnable reads mPlacementName when it runs, not when it is posted.
		 */
		public void show(String customData)
		{
			logDebug("AndroidAdManager::show: customData=" + customData);
			if (mAdType.equalsIgnoreCase(IronSource.AD_UNIT.REWARDED_VIDEO.toString()))
			{
				if (getAdsAvailable())
				{
					GameActivity.GetActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							logDebug("AndroidAdManager::show: Showing rewarded video ad with placement name [" + mPlacementName + "]");
							IronSource.showRewardedVideo(mPlacementName);
					    }
					});
				}
				else
				{
					logDebug("AndroidAdManager::show: Rewarded video ad is not available.");
					NativeOnVideoAdError("Rewarded video ad is not available.");
				}
			}
			else if (mAdType.equalsIgnoreCase(IronSource.AD_UNIT.INTERSTITIAL.toString()))
			{
				if (getAdsAvailable())
				{
					GameActivity.GetActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							logDebug("AndroidAdManager::show: Showing interstitial ad with placement name [" + mPlacementName + "]");
							IronSource.showInterstitial(mPlacementName);
					    }
					});
				}
				else
				{
					logDebug("AndroidAdManager::show: Interstitial ad is not available.");
					NativeOnVideoAdError("Interstitial ad is not available.");
				}
			}
			else
			{
				logDebug("AndroidAdManager::show: Unsupported ad type.");
				NativeOnVideoAdError("Unsupported ad type.");
			}
		}
		
		/**
		 * For a supported type, this always emits Requested first, then Loaded at once if an ad is
		 * already available. Otherwise rewarded video waits for
		 * onRewardedVideoAvailabilityChanged, and an interstitial starts a load.
		 */
		public void updateAdPlacement(String placementName, String adType)
		{
			logDebug("AndroidAdManager::updateAdPlacement: placementName=" + placementName + ", adType=" + adType);
			// After these two steps the fields always hold the given arguments.
			if (mPlacementName != placementName)
			{
				mPlacementName = placementName;
			}
			
			if (mAdType != adType)
			{
				mAdType = adType;
			}
			
			// Notify that we're attempting to load an ad
			if (mAdType.equalsIgnoreCase(IronSource.AD_UNIT.REWARDED_VIDEO.toString()))
			{
				// Notify that we're requesting a new ad. The game should wait for NativeOnVideoAdLoaded() to return
				// before displaying the ad.
				logDebug("AndroidAdManager::updateAdPlacement: Calling NativeOnVideoAdRequested()");
				NativeOnVideoAdRequested();
				if (getAdsAvailable())
				{
					logDebug("AndroidAdManager::updateAdPlacement: Rewarded video ad available. Calling NativeOnVideoAdLoaded()");
					NativeOnVideoAdLoaded();
				}
			}
			else if (mAdType.equalsIgnoreCase(IronSource.AD_UNIT.INTERSTITIAL.toString()))
			{
				// Notify that we're requesting a new ad. The game should wait for NativeOnVideoAdLoaded() to return
				// before displaying the ad.
				logDebug("AndroidAdManager::updateAdPlacement: Calling NativeOnVideoAdRequested()");
				NativeOnVideoAdRequested();
				if (getAdsAvailable())
				{
					logDebug("AndroidAdManager::updateAdPlacement: Interstitial ad available. Calling NativeOnVideoAdLoaded()");
					NativeOnVideoAdLoaded();
				}
				else
				{
					// The result arrives later through onInterstitialAdReady or
					// onInterstitialAdLoadFailed.
					IronSource.loadInterstitial();
				}
			}
			else
			{
				logDebug("AndroidAdManager::updateAdPlacement: Unsupported ad type.");
				NativeOnVideoAdError("Unsupported ad type.");
			}		
		}

		//###################################################################
		// Logic
		//###################################################################
		public void onLifeCyclePause()
		{
			logDebug("AndroidAdManager::onLifeCyclePause");
			// IronSource receives the game activity, the same one that was passed to
			// IronSource.init.
			IronSource.onPause(GameActivity.GetActivity());
		}
		
		public void onLifeCycleResume()
		{
			logDebug("AndroidAdManager::onLifeCycleResume");
			IronSource.onResume(GameActivity.GetActivity());
		}

		//###################################################################
		// Ad Listeners
		//###################################################################
		@Override
		public void onRewardedVideoAdOpened()
	    {
			// Clears any placement left from an earlier ad, so only a reward from this showing
			// counts at close.
			logDebug("AndroidAdManager::onRewardedVideoAdOpened");
			NativeOnVideoAdStarted();
			mPlacementInfo = null;
	    }
	    
		@Override
	    public void onRewardedVideoAdClosed()
	    {
			logDebug("AndroidAdManager::onRewardedVideoAdClosed");
			// mPlacementInfo is non-null when adClosed() is just called after
	    	// the player has watched the entire movie.
			boolean playerWatchedEntireMovie = (mPlacementInfo != null);
			NativeOnVideoAdClosed(playerWatchedEntireMovie);

			if (playerWatchedEntireMovie)
			{
				// Rewarded follows Closed(true); the placement is then cleared so a second close
				// cannot pay out twice.
				NativeOnVideoAdRewarded(mPlacementInfo.getRewardAmount(), mPlacementInfo.getRewardName());
			}

			mPlacementInfo = null;
	    }
	    
		// Called by IronSource after it determines whether it is possible to serve an ad.
		@Override
	    public void onRewardedVideoAvailabilityChanged(boolean available)
	    {
			// Only true is reported as Loaded; false is only logged, so the game keeps waiting.
			logDebug("AndroidAdManager::onRewardedVideoAvailabilityChanged: available="+available);
			if (available) {
				logDebug("AndroidAdManager::onRewardedVideoAvailabilityChanged: Ad available. Calling NativeOnVideoAdLoaded()");
				NativeOnVideoAdLoaded();
			}
	    }
	    
		// Callback indicating that the user is about to view a rewarded video.
		@Override
	    public void onRewardedVideoAdStarted() 
	    {
			logDebug("AndroidAdManager::onRewardedVideoAdStarted");
	    }

		// Callback indicating that the rewarded video has ended.
		@Override
	    public void onRewardedVideoAdEnded()
	    {
			logDebug("AndroidAdManager::onRewardedVideoAdEnded");
	    }

		@Override
	    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError)
	    {
			// Clearing the placement here stops a later close from granting a reward for a failed
			// showing.
			logDebug("AndroidAdManager::onRewardedVideoAdShowFailed");
			// Clear the PlacementData
			mPlacementInfo = null;
			
		    // Notify that we've completed (ie, failed) the ad load after attempting to show the ad
			if (ironSourceError != null)
			{
				NativeOnVideoAdError(ironSourceError.getErrorMessage());
			}
			else
			{
				NativeOnVideoAdError("AndroidAdManager::onRewardedVideoAdShowFailed: Failed to show ad. Network possibly unavailable.");
			}
	    }

		// Called when the user should be rewarded for choosing to view the video
		@Override
		public void onRewardedVideoAdRewarded(Placement placement)
		{
			// Only caches the placement; the game is told later, in onRewardedVideoAdClosed.
			mPlacementInfo = placement;
			int rewardAmount = placement.getRewardAmount();
			String rewardName = placement.getRewardName();
			logDebug("AndroidAdManager::onRewardedVideoAdRewarded: rewardType=" + rewardName + ", rewardAmount=" + rewardAmount);
		}

		// Called by IronSource when the user has clicked on the ad.
		@Override
	    public void onRewardedVideoAdClicked(Placement placement)
		{
			// A click normally leaves the placement alone; with a pending Unity Ads click it is
			// cached as if the reward callback had arrived.
			logDebug("AndroidAdManager::onRewardedVideoAdClicked");

			//UnityAds:
			//When we click, we won't get a callback that a player watched an entire clip, so we'll fake it and cache the output placement
	        if(mWasUnityAdsClicked) {
	        	mPlacementInfo = placement;
	        }
		}

	    /************* Interstitial Listeners *************/
		// Invoked when the interstitial ad was loaded successfully.
		@Override
		public void onInterstitialAdReady() {
			// Answers the loadInterstitial call made in updateAdPlacement.
			logDebug("AndroidAdManager::onInterstitialAdReady");
			// Notify that we've completed loading the ad
			NativeOnVideoAdLoaded();
		}

		// Invoked when the interstitial ad failed to load.
		@Override
		public void onInterstitialAdLoadFailed(IronSourceError error) {
			logDebug("AndroidAdManager::onInterstitialAdLoadFailed");
			if (error != null) {
				NativeOnVideoAdError(error.getErrorMessage());
			}
			else {
				NativeOnVideoAdError("Failed to load interstitial ad.");
			}
		}

		// Invoked each time the interstitial ad was opened.
		@Override
		public void onInterstitialAdOpened() {
			logDebug("AndroidAdManager::onInterstitialAdOpened");
			// Interstitials report Started just as rewarded video does, so the game needs one
			// start handler.
			NativeOnVideoAdStarted();
		}

		// Invoked each time the interstitial ad was closed.
		@Override
		public void onInterstitialAdClosed() {
			logDebug("AndroidAdManager::onInterstitialAdClosed");
			// Interstitials never grant a reward.
			NativeOnVideoAdClosed(false);
		}

		// Invoked when the ad was shown.
		@Override
		public void onInterstitialAdShowSucceeded() {
			logDebug("AndroidAdManager::onInterstitialAdShowSucceeded");
		}

		// Invoked when the ad failed to show.
		@Override
		public void onInterstitialAdShowFailed(IronSourceError error) {
			// A null error still yields a message, so the game always gets a non-null reason.
			logDebug("AndroidAdManager::onInterstitialAdShowFailed");
			if (error != null) {
				NativeOnVideoAdError(error.getErrorMessage());
			}
			else {
				NativeOnVideoAdError("Failed to show interstitial ad.");
			}
		}

		//Called when interstitial is clicked
		@Override
		public void onInterstitialAdClicked() {
			logDebug("AndroidAdManager::onInterstitialAdClicked");
		}


		//######################## Unity Ads callbacks ##################################
		@Override
		public void onUnityAdsReady(String placementId) {
			logDebug("AndroidAdManager::onUnityAdsReady");
		}

		//Called when user clicks video
		@Override
		public void onUnityAdsClick(String placementId) {
			logDebug("AndroidAdManager::onUnityAdsClick");
	        // Paired with onRewardedVideoAdClicked, which checks this flag.
	        mWasUnityAdsClicked = true;
		}

		@Override
		public void onUnityAdsStart(String placementId) {
			logDebug("AndroidAdManager::onUnityAdsStart");
	        // Resetting on start keeps a click from an earlier Unity ad from affecting the next
	        // one.
	        mWasUnityAdsClicked = false;

		}

		@Override
		public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
			logDebug("AndroidAdManager::onUnityAdsPlacementStateChanged");
		}

		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
			logDebug("AndroidAdManager::onUnityAdsError: message=" + message);
		}

		@Override
		public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
			// Logged only; Unity Ads finish, ready, state and error events change no state here.
			logDebug("AndroidAdManager::onUnityAdsFinish");
		}
	}
}
