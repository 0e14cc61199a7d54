/*
 * Drives the MediaBrix ad SDK for two placements: it initializes the SDK, asks it to load ads,
 * keeps a loading flag and a loaded flag for each placement, and shows a loaded ad when asked.
 * Requests that arrive before the SDK reports it has started are held in toBePrecached, and
 * onStarted replays them. After that, Refresh goes straight to RefreshAds, which records the
 * placement in precaching and calls the SDK load. The SDK callbacks update the flags and lists,
 * retry a failed load, and report closes and rewards to MainActivity. oLockNetwork is taken around
 * changes to the two lists and in the two query methods.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Context;
import android.util.Log;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaBrixObserver implements IAdEventsListener {
	/**
	 * These placement names are what the SDK receives and passes back to the callbacks;
	 * RefreshAds, Show and the query methods map the MainActivity network names onto them.
	 */
	public static final String AD_TARGET_FLEX = "Android_Flex";
	public static final String AD_TARGET_VIEWS = "Android_Views";
	public static final String AD_TARGET_REWARDS = "Android_Rewards";
	private static final String LOG_TAG = "MediaBrixObserver";
	private Context mContext = null;
	private boolean mDebug;
	private boolean bDeviceIsInitialized = false;
	private boolean bFlexCaching = false;
	private boolean bViewsCaching = false;
	private boolean bRewardsCaching = false;
	/**
	 * A loaded flag is true from onAdReady until the placement closes or a new load starts.
	 */
	private boolean bFlexCached = false;
	private boolean bViewsCached = false;
	private boolean bRewardsCached = false;
	private boolean bShouldAutoStart = false;
	/**
	 * Set by the reward confirmation, and used and cleared only when the Views placement closes.
	 */
	private boolean bRewardsReceived = false;
	
	public static final String APP_ID = "YOUR_MEDIABRIX_APP_ID";
	private static final String BASE_URL = "http://mobile15.mediabrix.com/manifest";
	protected static final int RETRY_MAX_COUNT = 1;
	
	public String mCurrentNetwork = null;
	public String mLastNetwork = null;
	/**
	 * One counter is shared by all placements, and any onAdReady resets it to 1, so each run of
	 * failures gets one retry before it is given up.
	 */
	public int mRetryCount = RETRY_MAX_COUNT;
	
	/**
	 * precaching holds SDK placement names with a load in progress; toBePrecached holds
	 * MainActivity network names requested before the SDK started.
	 */
	private ArrayList<String> precaching = new ArrayList<String>();
	private ArrayList<String> toBePrecached = new ArrayList<String>();
	private Object oLockNetwork = new Object();
	private HashMap<String,String> mVariables = null;
	
	public MediaBrixObserver(Context context, boolean debug, HashMap<String,String> variables) {
		mContext = context;
		mDebug = debug;
		bDeviceIsInitialized = false;
		mVariables = variables;
		bRewardsCached = false;
		bViewsCached = false;
		bFlexCached = false;
		bViewsCaching = false;
		bFlexCaching = false;
	}

	protected interface IMediaBrixCallback {
		public void onServiceStart(MediaBrixObserver observer);
		public void onServiceStop(MediaBrixObserver observer);
	}
	protected IMediaBrixCallback _callInterface = null;

	public void Refresh(String network)
	{
		// Before start, a network is queued only once, and only if it is not already loading or
		// queued.
		if (bDeviceIsInitialized)
		{
			//if Android device is already initialized
			RefreshAds(network);
		}
		else if (!precaching.contains(network) && !toBePrecached.contains(network))
		{
		    //precache when startService callback is received
			if (mDebug) Log.d(LOG_TAG, "Refresh marking for precache Ad " + network);
			synchronized (oLockNetwork)
			{
				toBePrecached.add(network);
			}
		}
	}

	public void onCreate()
	{
		if (mDebug) Log.d(LOG_TAG, "Initializing MediaBrix with server[" + BASE_URL + "] APP_ID[" + APP_ID + "]");
		if (mDebug) Log.d(LOG_TAG, "initializing device");
		// Passes this object as the listener; the SDK calls onStarted on it, which releases the
		// queued requests.
		MediabrixAPI.getInstance().initialize(mContext, BASE_URL, APP_ID, this);
	}

	public void onPause()
	{
		if (mDebug) Log.d(LOG_TAG, "Pausing MediaBrix");
		MediabrixAPI.getInstance().onPause(mContext);
	}

	public void onResume()
	{
		if (mDebug) Log.d(LOG_TAG, "Resuming MediaBrix");
		MediabrixAPI.getInstance().onResume(mContext);
	}

	public void onDestroy()
	{
		if (mDebug) Log.d(LOG_TAG, "Destroying MediaBrix");
		MediabrixAPI.getInstance().onDestroy(mContext);
	}

	public void onAdDidFail(String mediabrixadNetwork)
	{
		if (mDebug) Log.d(LOG_TAG, "Ad Failed to load for "  + mediabrixadNetwork + " " + mRetryCount + " attempt(s) left");
		// With one retry allowed, a first failure for Flex drops the count to 0 and reloads Flex;
		// a second failure reaches the else branch.
		if (mRetryCount > 0)
		{
			--mRetryCount;
			if (AD_TARGET_FLEX.equals(mediabrixadNetwork))
			{
				this.bFlexCaching = false;
				reCreateFlex();
			}
			else if (AD_TARGET_VIEWS.equals(mediabrixadNetwork))
			{
				this.bViewsCaching = false;
				reCreateViews();
			}
		}
		else
		{
			JNIGoogleAnalytics analytics= JNIGoogleAnalytics.getInstance();
			if (AD_TARGET_FLEX.equals(mediabrixadNetwork))
			{
				synchronized (oLockNetwork)
				{
					precaching.remove(AD_TARGET_FLEX);
				}
				analytics.TrackEvent("Monetization.MediaBrix_SocialFlex", "onAdDidFail", null, -1);
			}
			else
			{
				synchronized (oLockNetwork)
				{
					precaching.remove(AD_TARGET_VIEWS);
				}
				analytics.TrackEvent("Monetization.MediaBrix_SocialViews", "onAdDidFail", null, -1);
			}
		}
	}

	public void RefreshAds(String sNetwork)
	{
		// onAdUnavailable uses this as its analytics label.
		mLastNetwork = sNetwork;
		// Adding the placement to precaching before the load means repeated Refresh calls are
		// ignored until onAdReady or a final failure removes it.
		if (!bViewsCached && sNetwork.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS) && !precaching.contains(AD_TARGET_VIEWS))
		{
			if (mDebug) Log.d(LOG_TAG, "Refreshing Ad Controllers " + sNetwork);
			synchronized (oLockNetwork) {precaching.add(AD_TARGET_VIEWS);}
			if (bDeviceIsInitialized)
			{
				reCreateViews();
			}
		}
		if (!bFlexCached && sNetwork.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX) && !precaching.contains(AD_TARGET_FLEX))
		{
			if (mDebug) Log.d(LOG_TAG, "Refreshing Ad Controllers " + sNetwork);
			synchronized (oLockNetwork) {precaching.add(AD_TARGET_FLEX);}
			if (bDeviceIsInitialized)
			{
				reCreateFlex();
			}
		}
	}
	
	private void reCreateFlex()
	{
		// The flag is cleared first so that IsAdLoaded reports false until the new onAdReady
		// arrives.
		this.bFlexCached = false;
		MediabrixAPI.getInstance().load(mContext, AD_TARGET_FLEX, mVariables);
	}

	private void reCreateViews()
	{
		this.bViewsCached = false;
		MediabrixAPI.getInstance().load(mContext, AD_TARGET_VIEWS, mVariables);
	}

	private void reCreateRewards()
	{
		this.bRewardsCached = false;
		MediabrixAPI.getInstance().load(mContext, AD_TARGET_REWARDS, mVariables);
	}

	private void NotifyAdDisappeared(boolean rewardReceived) {
		// mCurrentNetwork is set by Show and cleared here, so each shown ad is reported to
		// MainActivity at most once.
		if (mCurrentNetwork != null) {
			if (rewardReceived) {MainActivity.OnInterstitialGaveReward(mCurrentNetwork);}
			MainActivity.OnInterstitialAdDisappeared(mCurrentNetwork);
		    ((MainActivity)MainApplication.getInstance().GetContext()).setInterstitialShowing(false);
			mCurrentNetwork = null;
		}
	}
	
	public boolean needPrecachingAd(String network) {
		synchronized (oLockNetwork) {
			// Returns true only for a mapped network whose ad is not loaded and not loading; any
			// other name gives false.
			return ((network.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX) && !bFlexCached && !precaching.contains(AD_TARGET_FLEX)) || 
					(network.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS) && !bViewsCached && !precaching.contains(AD_TARGET_VIEWS)));
		}
	}

	public boolean IsAdLoaded(String network) {
		synchronized (oLockNetwork) {
			return (network.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX) ? bFlexCached : (network.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS) ? bViewsCached : false));
		}
	}

	public void Show(String network) {
		// The network is recorded even when it matches neither placement; in that case nothing is
		// shown, but a later close or unavailable callback will still report it.
		mCurrentNetwork = network;
		if (network.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX)) {
			MediabrixAPI.getInstance().show(mContext, AD_TARGET_FLEX);
		} else if (network.equals(MainActivity.AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS)) {
			MediabrixAPI.getInstance().show(mContext, AD_TARGET_VIEWS);
		}
		return;
	}

	@Override
	public void onAdClosed(String mediabrixadNetwork) {
		if (mDebug) Log.d(LOG_TAG, "onAdClosed(" + mediabrixadNetwork + ")");
		// A reward is passed on only when the Views placement closes after a reward confirmation.
		NotifyAdDisappeared((AD_TARGET_VIEWS.equals(mediabrixadNetwork) && this.bRewardsReceived));
		if (AD_TARGET_FLEX.equals(mediabrixadNetwork))
		{
			this.bFlexCached = false;
		}
		else if (AD_TARGET_VIEWS.equals(mediabrixadNetwork))
		{
			this.bViewsCached = false;
			this.bRewardsReceived = false;
		}
		else if (AD_TARGET_REWARDS.equals(mediabrixadNetwork))
		{
			this.bRewardsCached = false;
		}
		return;
	}

	@Override
	public void onAdReady(String mediabrixadNetwork) {
		Log.d(LOG_TAG, "onAdReady(" + mediabrixadNetwork + ")");
		// Any successful load restores the single retry.
		mRetryCount = RETRY_MAX_COUNT;
		if (AD_TARGET_FLEX.equals(mediabrixadNetwork))
		{
			this.bFlexCaching = false;
			this.bFlexCached = true;
			synchronized (oLockNetwork)
			{
				precaching.remove(AD_TARGET_FLEX);
			}
			JNIGoogleAnalytics analytics= JNIGoogleAnalytics.getInstance();
			analytics.TrackEvent("Monetization.MediaBrix_SocialFlex", "onAdDidLoad", null, -1);
		}
		else if (AD_TARGET_VIEWS.equals(mediabrixadNetwork))
		{
			this.bViewsCaching = false;
			this.bViewsCached = true;
			synchronized (oLockNetwork)
			{
				precaching.remove(AD_TARGET_VIEWS);
			}
			JNIGoogleAnalytics analytics= JNIGoogleAnalytics.getInstance();
			analytics.TrackEvent("Monetization.MediaBrix_SocialViews", "onAdDidLoad", null, -1);
		}
		else if (AD_TARGET_REWARDS.equals(mediabrixadNetwork))
		{
			this.bRewardsCaching = false;
			this.bRewardsCached = true;
			synchronized (oLockNetwork)
			{
				precaching.remove(AD_TARGET_REWARDS);
			}
			JNIGoogleAnalytics analytics= JNIGoogleAnalytics.getInstance();
			analytics.TrackEvent("Monetization.MediaBrix_SocialRewards", "onAdDidLoad", null, -1);
		}
		return;
	}

	@Override
	public void onAdRewardConfirmation(String mediabrixadNetwork) {
		Log.d(LOG_TAG, "onAdRewardConfirmation(" + mediabrixadNetwork + ")");
		this.bRewardsReceived = true;
		return;
	}

	@Override
	public void onAdUnavailable(String mediabrixadNetwork) {
		Log.d(LOG_TAG, "onAdUnavailable(" + mediabrixadNetwork + ")");
		JNIGoogleAnalytics analytics= JNIGoogleAnalytics.getInstance();
		analytics.TrackEvent("Monetization." + mLastNetwork, "onAdUnavailable", null, -1);
		// While an ad is showing, an unavailable ad counts as a dismissal with no reward;
		// otherwise it counts as a failed load and goes through the retry logic.
		if (mCurrentNetwork != null)
		{
			NotifyAdDisappeared(false);
		}
		else
		{
			onAdDidFail(mediabrixadNetwork);
		}
		return;
	}

	@Override
	public void onStarted(String sHostUrl) {
		Log.d(LOG_TAG, "onServiceStarted()");
		// Set before the replay so that RefreshAds actually calls the SDK load.
		this.bDeviceIsInitialized = true;
		synchronized (oLockNetwork)
		{
			for (String sNetwork : toBePrecached)
			{
				if (mDebug) Log.d(LOG_TAG, "Refreshig from marked for precache as " + sNetwork);
				// RefreshAds takes oLockNetwork again; Java monitors are reentrant, so this does
				// not block.
				RefreshAds(sNetwork);
			}
			toBePrecached.clear();
		}
		return;
	}

}
