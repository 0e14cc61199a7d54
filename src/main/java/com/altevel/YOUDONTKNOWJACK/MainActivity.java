/*
 * Hosts the game's native engine and wraps it with the Android work it cannot do itself: the
 * activity lifecycle, touch and key input, login, in-app purchases, interstitial ads, push
 * registration and up to three overlaid video players. Startup is gated by the
 * LoadingScreenCurrent bitmask, which starts with the OpenGL, login and OpenUDID bits set. The
 * OpenUDID monitor thread calls runCallback, which starts the Facebook or guest login. The
 * server's login reply then lands in runCallback again, and once every bit has been cleared
 * HideLoadingScreen calls StartGameCallback exactly once. Most state is static so that it outlives
 * a recreated activity: the GL view, the loading flags and the per-slot video arrays.
 * mPurchaseInProgress and mInterstitialShowing keep the lifecycle callbacks from tearing down
 * billing and the GL view while store or ad screens sit in front.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.amazon.device.messaging.ADM;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Receipt;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.altevel.util.Base64;
import com.altevel.util.Base64DecoderException;
import com.altevel.util.IabHelper;
import com.altevel.util.IabResult;
import com.altevel.util.Purchase;
import com.millennialmedia.android.MMAdViewSDK;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import me.kiip.sdk.Kiip;

import org.OpenUDID.OpenUDID_manager;
import org.fmod.FMODAudioDevice;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity
{
	private final static String LOG_TAG = "MainActivity";
	//
	private static Context mContext = null;
	/**
	 * Created only once in SetupViews and kept in a static field, so a recreated activity reuses
	 * the same GL surface instead of building a new renderer.
	 */
	public static GLView mGLView = null;
	public static FrameLayout mFrameLayout = null;
	// Flags
	public static boolean bIsResumed = false;
	/**
	 * Set whenever a back press is handled while resumed; the code shown here only resets it in
	 * onCreate.
	 */
	public static boolean bBackPressed = false;
	/**
	 * True once StartGameCallback has been sent for this session, which makes StartFBGame and
	 * HideLoadingScreen no-ops on a second call; Reset and uninitializeGame clear it so a later
	 * login can start the game again.
	 */
	public static boolean bStartGameCalled = false;
	// Static cached variables
	private static Rect mScreenViewport;
	private static float fScreenScale;
	private static String sScreenLayout;
	/**
	 * These URLs are cached in onCreate and handed to StartGameCallback; sAssetUrl later has the
	 * server's build folder appended by the login reply.
	 */
	private static String sServiceUrl = "";
	private static String sAssetUrl = "";
	private static String sFacebook_app = "";
	private static String sFacebook_link = "";
	private static ImageView mLoadingScreen = null;
	// Constants
	public static final String PUSH_NOTIFICATION = "Notification";
	public static final String PUSH_NOTIFICATION_START = "Start";
	// Privates
	private static final String OPENUDID_CALLBACK = "OpenUDID";
	public static final String FACEBOOK_CALLBACK_MESSAGE = "FacebookJvGId";
	public static final String GUEST_MODE_CALLBACK_MESSAGE = "GuestMode";
	public static final String CALLBACK_PUSH_REGISTER_GOOGLE = "CallbackPushRegisterGoogle";
	public static final String CALLBACK_PUSH_UNREGISTER_GOOGLE = "CallbackPushUnRegisterGoogle";
	public static final String CALLBACK_PUSH_REGISTER_AMAZON = "CallbackPushRegisterAmazon";
	public static final String CALLBACK_PUSH_UNREGISTER_AMAZON = "CallbackPushUnRegisterAmazon";
	private static final String PUSH_EXTRA_MESSAGE = "message";
	private static final String PREFERENCES_FILENAME = "Preferences_data";
	private static final int PUSH_NOTIFICATION_NONE = 0;
	private static final int PUSH_NOTIFICATION_GOOGLE = 1;
	private static final int PUSH_NOTIFICATION_AMAZON = 2;
	private static int iPushNotificationProvider = PUSH_NOTIFICATION_NONE;
	public static final String VALIDATE_PURCHASE_CALLBACK = "ValidatePurchaseCallback";
	// Privates static
	private static int LoadingScreenCurrent = 7;
	/**
	 * Player id from the server's login reply, sent with every purchase validation; onDestroy sets
	 * it back to null.
	 */
	private static String sJvid;
	/**
	 * Created on the UI thread in onCreate, so Runnables posted to it (ReturnToLogin, the delayed
	 * store re-query) run on the main looper.
	 */
	private static Handler mHandler;
	/**
	 * Latches once the OpenUDID callback has run, so onResume does not start another polling
	 * thread; uninitializeGame clears it for the next login.
	 */
	private static boolean bOpenUDIDCalledback = false;
	private static boolean mInitialized = false;
	private static SharedPreferences mPreferences;
	/**
	 * Loads the native libraries in a fixed order and lets the engine initialise before any native
	 * method of this class is called; the check skips both steps when the application already
	 * marks the main activity as running.
	 */
	static
	{
		if (!MainApplication.getInstance().bMainActivityIsRunning)
		{
			System.loadLibrary("fmodex");
			System.loadLibrary("FxPlayerMobile_shipping");
			System.loadLibrary("mdj");
			NativeAppInit();
		}
	}

	/**
	 * Engine-wide native setup, called only from the static initializer above and therefore once
	 * per class load.
	 */
	public static native void NativeAppInit();

	private static String sClientVersion = "";
	private static String sGameUrl = "";
	private static String sEmailSignupUrl = "";
	private static String sTokenOverrideSet = null;
	/**
	 * Holds "google" or another store name read from resources in onCreate; every purchase,
	 * restore and push branch compares against "google" and treats anything else as the Amazon
	 * path.
	 */
	private static String sPurchase_manager = null;
	private static View mOverLayScreen = null;
	private static View mGrayBackground = null;
	/**
	 * Set when the renderer reports itself ready and cleared in onPause; RendererAndFocusReady
	 * needs it together with window focus before it restarts video and hides the overlays.
	 */
	private static boolean bRendererIsReady = false;
	private RestClient mRestClient;
	private static MainActivity _instance = null;
	// Globals
	private static String ad_id;
	/**
	 * Sampling rate taken from the login reply's ga_rate; it stays at 100 when that value cannot
	 * be parsed.
	 */
	public static int iGoogleAnalyticsRate = 100;
	/**
	 * Set in onPause when the screen is already off, which tells onPause not to pause video again
	 * and tells InitializeVideoView to re-prepare slots instead of wiping them;
	 * RendererAndFocusReady clears it when the screen is back.
	 */
	private static boolean bWasScreenTurnedOff = false;
	private static int iScreenWidth;
	private static int iScreenHeight;
	// Video Support
	private static final int VIDEO_VIEW_COUNT = 3;
	/**
	 * Slot indexes into the parallel arrays below; every array is indexed by the same slot number
	 * 0..VIDEO_VIEW_COUNT-1.
	 */
	private static final int VIDEO_VIEW_ONE = 0;
	private static final int VIDEO_VIEW_TWO = 1;
	/**
	 * Engine-side id of the video held by each slot, with -1 meaning the slot is free; FindVideoId
	 * and FindEmptyVideoView search this array.
	 */
	private static int[] iVideoId = new int[VIDEO_VIEW_COUNT];
	private static boolean[] bMediaIsPrepared = new boolean[VIDEO_VIEW_COUNT];
	private static boolean[] bMediaIsCompleted = new boolean[VIDEO_VIEW_COUNT];
	private static boolean[] bMediaIsLooping = new boolean[VIDEO_VIEW_COUNT];
	private static boolean[] bMediaIsPaused = new boolean[VIDEO_VIEW_COUNT];
	private static boolean[] bMediaIsHidden = new boolean[VIDEO_VIEW_COUNT];
	private static int[] iMediaDuration = new int[VIDEO_VIEW_COUNT];
	private static int[] iMediaPosition = new int[VIDEO_VIEW_COUNT];
	private static VideoView[] mVideoView = new VideoView[VIDEO_VIEW_COUNT];
	private static MediaPlayer[] mMediaPlayer = new MediaPlayer[VIDEO_VIEW_COUNT];
	private static String[] mVideoUri = new String[VIDEO_VIEW_COUNT];
	/**
	 * Guards the monitor thread's MediaPlayer reference, so StopVideo cannot stop playback while
	 * the monitor is querying the player it is stopping.
	 */
	private static Object mVideoLock = new Object();
	// Privates
	private static runnableOpenUDIDMonitor mOpenUDIDMonitor;
	private static runnableVideoMonitor mVideoMonitor;
	private static Thread mOpenUDIDMonitorThread;
	private static Thread mVideoMonitorThread;
	// Audio control variables
	private static AudioManager mAudioManager = null;
	/**
	 * Current music-stream volume as a whole percent, refreshed in onCreate and after volume key
	 * releases.
	 */
	private static int iAudioVolume = -1;
	// Purchase Manager
	private static String mCurrentItemId;
	/**
	 * Item and transaction ids of the purchase being validated, set by the store handlers and read
	 * when VALIDATE_PURCHASE_CALLBACK arrives.
	 */
	private static String mCurrentTransactionId;
	/**
	 * True from RequestPurchase until the validation reply; while set, onStart, onStop, onPause
	 * and onResume leave billing, video and the GL view alone, because the store screen has only
	 * moved the activity to the background.
	 */
	private static Boolean mPurchaseInProgress = false;
	private static ProgressDialog mProgressdlg = null;
	private static Handler facebookHandler = null;
	// Loading screen flags
	public final static int LoadingScreenOff = 0x00;
	/**
	 * Bit flags for LoadingScreenCurrent; onCreate ORs the three non-zero bits to 7, and the game
	 * starts only when HideLoadingScreen has cleared all of them.
	 */
	public final static int LoadingScreenOpenGL = 0x01;
	public final static int LoadingScreenLogin = 0x02;
	public final static int LoadingScreenOpenUdid = 0x04;
	// Constants
	public static final String AD_NETWORK_BRIGHTROLL = "brightroll";
	public static final String AD_NETWORK_MOPUB = "mopub";
	public static final String AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX = "mediabrix.socialflex";
	public static final String AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS = "mediabrix.socialviews";
	/**
	 * Registered in onResume and unregistered in onPause, with bConnectionRegistered tracking
	 * whether unregistering is needed.
	 */
	public ConnectionChangeReceiver mConnectionChangeReceiver = new ConnectionChangeReceiver();
	private boolean bConnectionRegistered = false;
	private static MediaBrixObserver mMediaBrix = null;
	private PowerManager mPowerManager = null;
	/**
	 * Shown by ShowResumeDialog and dismissed from onRenderInited once the renderer is back.
	 */
	private static AlertDialog mResumeDialog = null;
	// Interstitial variables
	private MoPubInterstitial mInterstitial;
	private MoPubInterstitial.InterstitialAdListener mInterstitialLoaderListener;
	/**
	 * Number of reloads left when MoPub reports a load but the ad is not ready; reset to 3 after a
	 * successful load.
	 */
	private int mInterstitialRetryCount = 3;
	private boolean mInterstitialShowing = false; // Keep track if an interstitial ad is showing up
	/**
	 * True only after a load that left the ad ready; ShowInterstitialAd needs it as well as
	 * isReady before it shows anything.
	 */
	private boolean mInterstitialLoaded = false;
	/**
	 * Interstitial Ad
	 */
	public void setInterstitialShowing(boolean isShowing)
	{
		mInterstitialShowing = isShowing;
	}

	public boolean getInterstitialShowing()
	{
		return mInterstitialShowing;
	}

	public final String getJvId()
	{
		return sJvid;
	}

	/**
	 * Builds an encrypted portal call for the server to check a store purchase; the reply comes
	 * back through runCallback as VALIDATE_PURCHASE_CALLBACK, which reports success or failure to
	 * the engine.
	 */
	private void ValidateTokenPurchases(String sku, String transactionId, String price)
	{
		JellyServerCall.JellyCryptArgs args = new JellyServerCall.JellyCryptArgs();
		JsonObject purchase = new JsonObject();
		purchase.addProperty("item_id", sku);
		purchase.addProperty("order_id", transactionId);
		purchase.addProperty("price", price);
		String jsonValue = purchase.toString();
		args.addArg("call", "addAndroidTransaction");
		args.addArg("jvid", sJvid);
		args.addArg("args", jsonValue);
		// The access token is only attached for Facebook users; guest players are identified by
		// jvid alone.
		if (FacebookManager.Instance() != null && FacebookManager.Instance().isLoggedIn())
		{
			args.addArg("access_token", FacebookManager.Instance().getAccessToken());
		}
		Log.d(LOG_TAG, "Calling Portal loader [ValidateTokenPurchases]");
		// Fire-and-forget: the result arrives later on runCallback, which is where
		// mPurchaseInProgress is cleared and the progress dialog hidden.
		JellyServerCall.PortalCall(VALIDATE_PURCHASE_CALLBACK, args.getEncryptedArgs());
	}

	static public MainActivity GetInstance()
	{
		return _instance;
	}

	public static void HideLoadingScreen(int iMSG)
	{
		Log.d(LOG_TAG, "HideLoadingScreen with value = " + iMSG + " LoadingScreenCurrent = " + LoadingScreenCurrent);
		// Clears one startup bit and starts the game when none remain; a bit that is already clear
		// is ignored, so repeated calls for the same bit do nothing. Example: from 7, clearing
		// LoadingScreenOpenUdid (4) leaves 3, clearing LoadingScreenLogin (2) leaves 1, and only
		// when OpenGL (1) is cleared does it reach 0.
		if ((LoadingScreenCurrent & iMSG) != 0 && MainApplication.getInstance().GetContext() != null)
		{
			// XOR is only applied after the AND test has shown the bit is set, so here it always
			// clears and never sets a bit.
			LoadingScreenCurrent ^= iMSG;
			Log.d(LOG_TAG, "LoadingScreenCurrent = " + LoadingScreenCurrent);
			// bStartGameCalled keeps a second trip through zero, such as after a resume, from
			// sending StartGameCallback again.
			if (LoadingScreenCurrent == 0 && !bStartGameCalled)
			{
				if (mMediaBrix != null)
				{
					mMediaBrix.onCreate();
				}
				// Facebook users start with their token and user id through StartFBGame; everyone
				// else starts in guest form with empty token and id.
				if (FacebookManager.Instance() != null && FacebookManager.Instance().isLoggedIn())
				{
					StartFBGame();
				}
				else
				{
					bStartGameCalled = true;
					StartGameCallback("", "", sJvid, sAssetUrl, sServiceUrl, MainApplication.getInstance().getUDID(), sEmailSignupUrl, sGameUrl, sClientVersion, sTokenOverrideSet);
				}
				// Forces the mask to zero on this path, even though it is already zero when this
				// branch is entered.
				LoadingScreenCurrent = 0;
				if (mLoadingScreen != null)
				{
					mLoadingScreen.setVisibility(View.INVISIBLE);
				}
				if (mGrayBackground != null)
				{
					mGrayBackground.setVisibility(View.VISIBLE);
				}
				Log.d(LOG_TAG, "Starting game...");
			}
			if (mGLView != null)
			{
				mGLView.setVisibility(View.VISIBLE);
			}
		}
	}

	static public Context GetContext()
	{
		return mContext;
	}

	public static Handler getHandler()
	{
		return mHandler;
	}
	private String mDebugMessage = "";
	private int mFacebookError = 0;
	private String mFacebookErrMsg = "";

	public void runCallback(final String _sMessage, final JSONObject _sData)
	{
		// Single entry point for server and helper replies, dispatched by message name. The login
		// branches read jvid, the build folder and ga_rate; the purchase branch decodes the
		// validation result; the push branches record whether the server has stored the
		// registration; the OpenUDID branch, which is called with null data, starts push
		// registration and login.
		if (_sMessage.equals(FACEBOOK_CALLBACK_MESSAGE) || _sMessage.equals(GUEST_MODE_CALLBACK_MESSAGE))
		{
			Log.d(LOG_TAG, "runCallback (" + _sMessage + ", " + _sData + ")");
			MainActivity mainActivity = (MainActivity) GetContext();
			try
			{
				// Any "error" key in a login reply ends the method here, after showing a dialog
				// chosen by the error code.
				if (_sData.has("error"))
				{
					// Code -42 offers two choices; each button resends the Facebook login with a
					// merge mode, and the reply comes back into this method.
					if (_sData.getString("error").equals("-42"))
					{
						JNICommon.MessageBox_Buttons(mainActivity.getResources().getString(R.string.merge_error_title),
								mainActivity.getResources().getString(R.string.merge_error_message), mainActivity.getResources().getString(R.string.merge_error_button_yes),
								mainActivity.getResources().getString(R.string.merge_error_button_no),
								/* Positive Listener */
								new OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										JellyMobileLogin("LOGIN_AND_MERGE");
									}
								},
								/* Negative Listener */
								new OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										JellyMobileLogin("LOGIN_WITHOUT_MERGING");
									}
								});
					}
					else if (_sData.getString("error").equals("-43"))
					{
						// Code -43 marks the activity as shutting down before the dialog that
						// exits it, and picks the message for Google or Amazon users.
						MainApplication.getInstance().mainActivityIsShuttingdown = true;
						if (sPurchase_manager.equals("google"))
						{
							JNICommon.MessageBox_Button_ExitActivity(mainActivity.getResources().getString(R.string.upgrade_error_title), mainActivity.getResources().getString(
									R.string.upgrade_error_message_google), mainActivity.getResources().getString(R.string.upgrade_error_button));
						}
						else
						{
							JNICommon.MessageBox_Button_ExitActivity(mainActivity.getResources().getString(R.string.upgrade_error_title), mainActivity.getResources().getString(
									R.string.upgrade_error_message_amazon), mainActivity.getResources().getString(R.string.upgrade_error_button));
						}
					}
					else if (_sData.getString("error").equals("-26"))
					{
						JNICommon.MessageBox_Button_ExitActivity(mainActivity.getResources().getString(R.string.server_error_title), mainActivity.getResources().getString(
								R.string.server_error_message), mainActivity.getResources().getString(R.string.server_error_button));
					}
					else
					{
						// For an unknown code the server's error string itself becomes the dialog
						// body.
						JNICommon.MessageBox_Button_ExitActivity(mainActivity.getResources().getString(R.string.maintenance_error_title), _sData.getString("error"), mainActivity
							.getResources().getString(R.string.maintenance_error_button));
					}
					return;
				}
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Can't parse" + _sData.toString());
				e.printStackTrace();
				mainActivity.onFacebookError("Can't parse" + _sData.toString());
				return;
			}
			try
			{
				// A missing jvid or build key jumps to the JSONException handler below, which
				// shows the Facebook error dialog instead of starting the game.
				sJvid = _sData.getString("jvid");
				// Appends the server's build folder to the base asset URL. Example: base "assets/"
				// with build "42" gives "assets/42/".
				sAssetUrl += _sData.getString("build") + "/";
				iGoogleAnalyticsRate = Integer.parseInt(_sData.getString("ga_rate"));
				// Clears the login bit, which starts the game if the OpenGL and OpenUDID bits are
				// already clear.
				HideLoadingScreen(LoadingScreenLogin);
			}
			catch (NumberFormatException e)
			{
				Log.e(LOG_TAG, "Can't convert ga_rate to integer in " + _sData.toString());
				iGoogleAnalyticsRate = 100;
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Can't find jvid in " + _sData.toString());
				e.printStackTrace();
				mainActivity.onFacebookError("Can't find jvid");
			}
		}
		else if (_sMessage.equals(VALIDATE_PURCHASE_CALLBACK))
		{
			if (_sData.has("response"))
			{
				try
				{
					// The response is Base64 text decoded with the fixed key argument into a JSON
					// string; decoding and parsing failures all count as a failed purchase.
					String mResponse = Base64.decode(_sData.getString("response"), "j3lly");
					JSONObject jsonObject = new JSONObject(mResponse);
					// A reply without "error" keeps -1 and is a failure; any other error value,
					// including 0, is reported as a successful purchase.
					int iError = -1;
					if (jsonObject.has("error"))
					{
						iError = jsonObject.getInt("error");
					}
					if (iError == -1)
					{
						Log.d(LOG_TAG, "OnPurchaseFail [" + mCurrentItemId + "]");
						OnPurchaseFail(mCurrentItemId, false);
					}
					else
					{
						Log.d(LOG_TAG, "OnPurchaseSuccessful [" + mCurrentItemId + "]");
						OnPurchaseSuccessful(mCurrentItemId, mCurrentTransactionId);
					}
				}
				catch (JSONException e)
				{
					OnPurchaseFail(mCurrentItemId, false);
					Log.e(LOG_TAG, "Error parsing json [" + e.toString() + "]");
				}
				catch (Base64DecoderException e)
				{
					OnPurchaseFail(mCurrentItemId, false);
					Log.e(LOG_TAG, "Error decoding response " + e.toString() + "]");
				}
				catch (UnsupportedEncodingException e)
				{
					OnPurchaseFail(mCurrentItemId, false);
					Log.e(LOG_TAG, "Error decoding response " + e.toString() + "]");
				}
			}
			else
			{
				Log.e(LOG_TAG, "Response callback error.. no response object!!!");
				OnPurchaseFail(mCurrentItemId, false);
			}
			// Runs for every outcome, so the lifecycle guards are released and the spinner started
			// by the store handler is hidden.
			mPurchaseInProgress = false;
			mProgressdlg.hide();
		}
		else if (_sMessage.equals(CALLBACK_PUSH_REGISTER_GOOGLE))
		{
			try
			{
				// Only an "error" of "0" counts as stored on the server; any other reply leaves
				// the flag unchanged, so the next GCMRegister call sends the registration again.
				if (_sData.has("error") && _sData.getString("error").equals("0"))
				{
					GCMRegistrar.setRegisteredOnServer(mContext, true);
				}
				else
				{
					Log.e(LOG_TAG, "Registration to push notification server failed");
				}
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Registration to push notification server failed big time with an error parsing json [" + e.toString() + "]");
			}
		}
		else if (_sMessage.equals(CALLBACK_PUSH_UNREGISTER_GOOGLE))
		{
			try
			{
				if (_sData.has("error") && _sData.getString("error").equals("0"))
				{
					GCMRegistrar.setRegisteredOnServer(mContext, false);
				}
				else
				{
					Log.e(LOG_TAG, "Unregistration to push notification server failed");
				}
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Unregistration to push notification server failed big time with an error parsing json [" + e.toString() + "]");
			}
		}
		else if (_sMessage.equals(CALLBACK_PUSH_REGISTER_AMAZON))
		{
			try
			{
				if (_sData.has("error") && _sData.getString("error").equals("0"))
				{
					// Amazon push has no registrar flag, so the stored state is kept in the
					// preferences file under RegisteredOnServer, which ADMIsRegisteredOnServer
					// reads.
					SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();
					mPreferencesEditor.putBoolean("RegisteredOnServer", true);
					mPreferencesEditor.commit();
				}
				else
				{
					Log.e(LOG_TAG, "Registration to push notification server failed");
				}
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Registration to push notification server failed big time with an error parsing json [" + e.toString() + "]");
			}
		}
		else if (_sMessage.equals(CALLBACK_PUSH_UNREGISTER_AMAZON))
		{
			try
			{
				if (_sData.has("error") && _sData.getString("error").equals("0"))
				{
					SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();
					mPreferencesEditor.remove("RegisteredOnServer");
					mPreferencesEditor.commit();
				}
				else
				{
					Log.e(LOG_TAG, "Unregistration to push notification server failed");
				}
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Unregistration to push notification server failed big time with an error parsing json [" + e.toString() + "]");
			}
		}
		else if (_sMessage.equals(OPENUDID_CALLBACK))
		{
			// The order matters: push registration needs the UDID, login is started next, and only
			// then is the OpenUDID bit cleared, so the game cannot start before login has been
			// attempted.
			bOpenUDIDCalledback = true;
			PushNotificationRegister();
			ReadyToLogin();
			HideLoadingScreen(LoadingScreenOpenUdid);
		}
		else
		{
			Log.e(LOG_TAG, "Unhandled message: " + _sMessage);
		}
	}

	public void onFacebookError(final String _error)
	{
		// On OK, tears down the Facebook session, application flags and native common state before
		// ReturnToLogin leaves this activity.
		JNICommon.MessageBox_Button_handler("Facebook Error", _error, "OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						FacebookManager.Instance().shutdown();
						MainApplication.getInstance().resetValidFlags();
						MainApplication.getInstance().setContext(null);
						JNICommon.Reset();
						SessionEvents.clear();
						FacebookManager.release_manager();
						//
						ReturnToLogin(_error);
					}
				});
	}

	public static void StartFBGame()
	{
		// Guarded by bStartGameCalled, so only the first call per session starts the game; it
		// needs FacebookManager to be logged in, since it reads its token and user data.
		if (!bStartGameCalled)
		{
			bStartGameCalled = true;
			FacebookManager facebookManager = FacebookManager.Instance();
			StartGameCallback(facebookManager.getAccessToken(), facebookManager.getUserData().getUserId(), GetInstance().getJvId(), sAssetUrl, sServiceUrl, MainApplication.getInstance().getUDID(),
				sEmailSignupUrl, sGameUrl, sClientVersion, sTokenOverrideSet);
		}
	}

	/**
	 * Returns to the login screen after shutting down Facebook and resetting
	 * the game state.
	 */
	public void GotoLoginScreen()
	{
		// Stops the native game first, then shuts down Facebook and pending URL tasks, so no
		// callbacks arrive after the session state has been cleared.
		Reset();
		// Stop Facebook here
		if (FacebookManager.Instance() != null)
		{
			FacebookManager.Instance().shutdown();
		}
		MainApplication.getInstance().resetValidFlags();
		SessionEvents.clear();
		FacebookManager.release_manager();
		//
		MainApplication.getInstance().mainActivityIsShuttingdown = true;
		JNIUrlQueueManager.getInstance().StopAllTasks();
		JNICommon.Reset();
		MainActivity._instance = null;
		// View visibility may only change on the UI thread, so showing the loading image and
		// spinner is posted there.
		runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mLoadingScreen != null)
					{
						mLoadingScreen.setVisibility(View.VISIBLE);
					}
					if (mProgressBar != null)
					{
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
			});
		// Clears bOpenUDIDCalledback and bStartGameCalled, so the next resume polls OpenUDID again
		// and a new login can start the game.
		uninitializeGame();
	}

	@Override
	public void finalize()
	{
	}

	public void hackedBackPress()
	{
		super.onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored until the window has focus, and also while the activity is already
		// shutting down.
		if (bIsResumed && !MainApplication.getInstance().mainActivityIsShuttingdown)
		{
			bBackPressed = true;
			// Once the game runs and no purchase is open, back is handed to the engine; otherwise
			// the default back handling closes this activity.
			if (mPurchaseInProgress == false && bStartGameCalled == true)
			{
				OnBackPress();
				DimSoftMenu();
			}
			else
			{
				super.onBackPressed();
				// If back is pressed before the game started, the login screen is opened again and
				// this activity finishes.
				if (!bStartGameCalled)
				{
					if (mGLView != null)
					{
						mGLView.onPause();
					}
					Intent intent = new Intent(this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					finish();
				}
				MainApplication.getInstance().mainActivityIsShuttingdown = true;
			}
		}
	}

	protected void onStart()
	{
		super.onStart();
		Log.d(LOG_TAG, "LifeCycle onStart()");
		// A Facebook error saved by onActivityResult is shown here, once the activity is visible
		// again, and then cleared.
		if (mFacebookError != 0)
		{
			onFacebookError(mFacebookErrMsg);
			mFacebookError = 0;
		}
		NativeCacheObject();
		// While a purchase or interstitial is in front, billing from the previous start is still
		// alive and is not set up twice.
		if (mPurchaseInProgress == false && mInterstitialShowing == false)
		{
			Initialize_PurchaseManager();
			// Store item metadata is asked for again 30 s after every start, reusing the last
			// query that QuerySkuDataJson stored.
			if (mStoreItemsJson != null)
			{
				// Query the store items again after a delay
				mHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							QueryItemsMetaDataJson(mStoreItemsJson);
						}
					}, 30000);
			}
		}
		Sound.start();
	}

	public void onStop()
	{
		super.onStop();
		Log.d(LOG_TAG, "LifeCycle onStop()");
		Sound.stop();
		NativeClearObject();
		// Billing is kept alive while the store or an ad screen covers the activity, so its result
		// can still be delivered.
		if (mPurchaseInProgress == false && mInterstitialShowing == false)
		{
			Uninitialize_PurchaseManager();
		}
		// Pending URL requests are cancelled on every stop, whatever the purchase state.
		JNIUrlQueueManager.getInstance().StopAllTasks();
	}

	public void Reset()
	{
		Log.d(LOG_TAG, "Reset()");
		// Stops the native game and marks the app as backed out, so StartGameCallback may be sent
		// again later.
		StopJackGame();
		bStartGameCalled = false;
		MainApplication.getInstance().backedOut = true;
		MainApplication.getInstance().resetValidFlags();
	}

	public final Thread GetThread()
	{
		return mCurrentThread;
	}

	public void superOnBackPress()
	{
		super.onBackPressed();
	}

	public void ReturnToLogin(String reason)
	{
		final MainActivity activity = this;
		// Posted through mHandler instead of run in place, so it runs after the current callback
		// or dialog click has returned.
		Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					MainApplication.getInstance().backedOut = true;
					MainApplication.getInstance().isResuming = false;
					MainApplication.getInstance().setContext(null);
					mContext = null;
					if (mGLView != null)
					{
						mGLView.onPause();
					}
					MainApplication.getInstance().mainActivityIsShuttingdown = true;
					//
					Intent intent = new Intent(activity, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					activity.startActivity(intent);
					uninitializeGame();
					finish();
				}
			};
		// The login activity uses FLAG_ACTIVITY_NO_HISTORY, and this activity finishes after
		// starting it, so neither stays on the back stack.
		mHandler.post(r);
	}

	public void OpenVirtualKeyboard(boolean multiline)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			Configuration config = getResources().getConfiguration();
			// The soft keyboard is only shown when no hardware keyboard is exposed.
			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			{
				mGLView.setMultilineTextfieldMode(multiline);
				// restartInput makes the IME request a new input connection, so the multiline mode
				// just set on the GL view takes effect.
				imm.restartInput(mGLView);
				imm.showSoftInput(mGLView, 0);
			}
		}
	}

	public void CloseVirtualKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			Configuration config = getResources().getConfiguration();
			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			{
				imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
			}
		}
	}

	/**************************************** Purchase Manager Handlers ****************************************/
	// Amazon
	private void Initialize_PurchaseManager_Amazon()
	{
		// The observer is not kept here; later code reaches it through
		// AznPurchaseObserver.GetInstance, and UnreferenceInstance releases it.
		new AznPurchaseObserver(MainActivity.this, mResponseCompleteAmazon);
	}

	private void Initialize_PurchaseManager_Google()
	{
		String base64EncodedPublicKey = BillingSecurity.getEncodedKeyString();
		// Setup runs asynchronously; the BillingHelper wiring below runs straight away, but
		// queries wait for mInitialized, which is set only in the setup callback.
		mBillingHelper = new IabHelper(MainActivity.this, base64EncodedPublicKey);
		mBillingHelper.enableDebugLogging(false);
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					if (!result.isSuccess())
					{
						Log.e(LOG_TAG, "Could not setup in app billing! " + result.getMessage());
					}
					else
					{
						// The helper may have been disposed in onStop before setup finishes, hence
						// the null check.
						if (mBillingHelper != null && mBillingHelper.isBillingSupported())
						{
							BillingHelper.getInstance().QueryPurchases(); // Query owned purchases
							BillingHelper.getInstance().mInitialized = true;
						}
					}
				}
			});
		// Hands the shared BillingHelper this activity, the helper and the handlers that purchase,
		// restore and item queries report back through.
		BillingHelper.getInstance().SetContext(this);
		BillingHelper.getInstance().SetIabBillingHelper(mBillingHelper);
		BillingHelper.getInstance().SetTransactionHandler(mTransactionCompleteGoogle);
		BillingHelper.getInstance().SetQueryItemDataListener(mQueryListener);
	}

	private void Initialize_PurchaseManager()
	{
		// Called from onStart; sPurchase_manager must already be read from resources, which
		// onCreate does.
		if (sPurchase_manager.equals("google"))
		{
			Initialize_PurchaseManager_Google();
		}
		else
		{
			Initialize_PurchaseManager_Amazon();
		}
	}

	private void Uninitialize_PurchaseManager()
	{
		if (sPurchase_manager.equals("google"))
		{
			// Disposing and clearing mBillingHelper is what makes the purchase methods skip the
			// Google path until the next onStart.
			if (mBillingHelper != null)
			{
				mBillingHelper.dispose();
				mBillingHelper = null;
				BillingHelper.getInstance().mInitialized = false;
			}
		}
		else
		{
			AznPurchaseObserver.UnreferenceInstance();
		}
	}

	public void RestoreStorePurchases_Amazon()
	{
		AznPurchaseObserver.GetInstance().QueryPurchases();
	}

	public void RestoreStorePurchases_Google()
	{
		BillingHelper.getInstance().QueryPurchases(mGoogleRestorePurchases);
	}

	public void RestoreStorePurchases()
	{
		if (sPurchase_manager.equals("google"))
		{
			if (mBillingHelper != null)
			{
				RestoreStorePurchases_Google();
			}
		}
		else
		{
			if (AznPurchaseObserver.GetInstance() != null)
			{
				RestoreStorePurchases_Amazon();
			}
		}
	}

	private boolean OnPurchaseManager_Result(int requestCode, int resultCode, Intent data)
	{
		// Returns true only when the Google helper consumed the result; on false onActivityResult
		// hands the result to Facebook.
		boolean bResult = false;
		if (sPurchase_manager.equals("google"))
		{
			if (mBillingHelper != null)
			{
				// Reinstalls the purchase handler before the helper processes the result, so the
				// completion is delivered to this activity's current handler.
				BillingHelper.getInstance().SetTransactionHandler(mTransactionCompleteGoogle);
				bResult = mBillingHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}
		return bResult;
	}

	/**************************************** Ads ****************************************/
	private MoPubInterstitial.InterstitialAdListener mInterstitialAdShownListener = new MoPubInterstitial.InterstitialAdListener()
		{
			@Override
			public void onInterstitialLoaded(MoPubInterstitial interstitial)
			{
			}

			@Override
			public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
			{
				Log.e(LOG_TAG, "there was a error in Interstitial Ad[" + errorCode.toString() + "]");
			}

			@Override
			public void onInterstitialShown(MoPubInterstitial interstitial)
			{
				// Used only while a MoPub ad is up: it records the show for analytics, and on
				// dismissal it tells the engine the ad is gone and reloads the next one.
				mInterstitialShowing = true;
				Log.d(LOG_TAG, "Interstitial Ad Shown");
				JNIGoogleAnalytics.getInstance().TrackEvent("Monetization.Mopub", "ShowAd", null, -1);
			}

			@Override
			public void onInterstitialDismissed(MoPubInterstitial interstitial)
			{
				Log.d(LOG_TAG, "Interstitial Ad Dismissed");
				OnInterstitialAdDisappeared(AD_NETWORK_MOPUB);
				ReloadInterstitialAd();
			}
		};

	private void ReloadInterstitialAd()
	{
		// Clears the showing flag first, so lifecycle callbacks resume normal handling once the ad
		// has closed.
		mInterstitialShowing = false;
		Log.d(LOG_TAG, "Interstitial Ad done showing... Reloading Ad");
		// Switches back to the loader listener, whose callbacks set mInterstitialLoaded and run
		// the retry count.
		mInterstitial.setInterstitialAdListener(mInterstitialLoaderListener);
		// Loads again only when no ad is already waiting.
		if (!mInterstitial.isReady())
		{
			mInterstitial.load();
			mInterstitial.setInterstitialAdListener(mInterstitialLoaderListener);
		}
	}

	private boolean _networkUsesPercents(JsonArray networkArray)
	{
		// True when every entry has a "percent" key; an empty array also returns true, which
		// chooseAdNetwork avoids by checking the size first.
		boolean usesPercents = true;
		for (JsonElement element : networkArray)
		{
			if (!element.getAsJsonObject().has("percent"))
			{
				usesPercents = false;
				break;
			}
		}
		return usesPercents;
	}

	private boolean _checkForNetworks(JsonArray networkArray)
	{
		// True when every entry names a "network"; chooseAdNetwork refuses the list otherwise.
		boolean hasNetworks = true;
		for (JsonElement element : networkArray)
		{
			if (!element.getAsJsonObject().has("network"))
			{
				hasNetworks = false;
				break;
			}
		}
		return hasNetworks;
	}

	public void precacheAd(final String network)
	{
		// Only the two MediaBrix networks are precached, and only when the observer reports that a
		// new ad is needed; the load itself runs on the UI thread.
		if (network.equals(AD_NETWORK_BRIGHTROLL))
		{
			Log.d(LOG_TAG, "precacheAd(" + network + ") not supported yet");
		}
		else if (network.equals(AD_NETWORK_MOPUB))
		{
			Log.d(LOG_TAG, "precacheAd(" + network + ") not supported yet");
		}
		else if (network.equals(AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX) && mMediaBrix.needPrecachingAd(network))
		{
			Log.d(LOG_TAG, "precacheAd(" + network + ") in progress");
			JNIGoogleAnalytics.getInstance().TrackEvent("Monetization.MediaBrix_SocialFlex", "precacheAd", null, -1);
			runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mMediaBrix.Refresh(network);
					}
				});
		}
		else if (network.equals(AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS) && mMediaBrix.needPrecachingAd(network))
		{
			Log.d(LOG_TAG, "precacheAd(" + network + ") in progress");
			JNIGoogleAnalytics.getInstance().TrackEvent("Monetization.MediaBrix_SocialViews", "precacheAd", null, -1);
			runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mMediaBrix.Refresh(network);
					}
				});
		}
	}

	public boolean chooseAdNetwork(String networkJson)
	{
		boolean shown = false;
		// Strips newlines and tabs from the JSON before Gson parses it, so the input must be a
		// JSON array of objects.
		String _networkJson = networkJson.replaceAll("\n", "");
		_networkJson = _networkJson.replaceAll("\t", "");
		JsonElement root = new Gson().fromJson(_networkJson, JsonElement.class);
		JsonArray array = root.getAsJsonArray();
		Log.d(LOG_TAG, "chooseAdNetwork[" + networkJson + "]");
		// An empty array returns false without logging.
		if (array.size() != 0)
		{
			if (_checkForNetworks(array))
			{
				// If every entry has a percent, one network is picked by weighted random draw;
				// otherwise the networks are tried in listed order until one shows.
				if (_networkUsesPercents(array))
				{
					Log.d(LOG_TAG, "Choosing Ad network off random percents");
					// Seeded from uptime; nextInt(100) gives a value in 0..99 to compare against
					// the running percent total.
					Random rnd = new Random(SystemClock.uptimeMillis());
					int rndPercent = rnd.nextInt(100);
					int currentPercent = 0;
					Log.d(LOG_TAG, "Using compare percent[" + rndPercent + "]");
					String network = null;
					// Pick the network whose cumulative percent range holds the random value
					for (JsonElement element : array)
					{
						JsonObject object = element.getAsJsonObject();
						// Entries with 0 percent are skipped here, so they can never be picked in
						// this first pass.
						int networkPercent = object.get("percent").getAsInt();
						if (networkPercent == 0)
						{
							continue;
						}
						currentPercent += networkPercent;
						// Picks the first entry whose running total exceeds the draw. Example:
						// mopub 60 and socialflex 40 with a draw of 75: the total becomes 60, 75
						// is not below it, then 100, so socialflex is chosen.
						if (rndPercent < currentPercent)
						{
							network = object.get("network").getAsString();
							Log.d(LOG_TAG, "Choosing network[" + network + "]");
							shown = _launchAd(network);
							break;
						}
					}
					// Reached when the chosen network could not show an ad, or no entry matched
					// because the percents add up to the draw or less.
					if (!shown && network != null)
					{
						Log.d(LOG_TAG, "Could not show network[" + network + "] ad! Trying another");
						// currentPercent keeps the total from the first pass, so the test holds
						// for every entry here; the loop tries each other listed network in array
						// order and returns as soon as one shows.
						for (JsonElement element : array)
						{
							JsonObject object = element.getAsJsonObject();
							int networkPercent = object.get("percent").getAsInt();
							currentPercent += networkPercent;
							if (rndPercent < currentPercent)
							{
								String newNetwork = object.get("network").getAsString();
								if (!newNetwork.equals(network))
								{
									Log.d(LOG_TAG, "Choosing network[" + newNetwork + "]");
									shown = _launchAd(newNetwork);
								}
								if (shown)
								{
									return shown;
								}
								Log.d(LOG_TAG, "Could not launch ad from network[" + newNetwork + "]");
							}
						}
					}
					return shown;
				}
				// Percent-less lists are simply tried in order, and the first network that reports
				// an ad shown wins.
				for (JsonElement element : array)
				{
					if (_launchAd(element.getAsJsonObject().get("network").getAsString()))
					{
						return true;
					}
				}
				return shown;
			}
			// Reached when some entry has no network key; the call returns false.
			Log.e(LOG_TAG, "No network data provided with Ad call!");
			shown = false;
		}
		return shown;
	}

	private boolean _launchAd(final String network)
	{
		boolean shown = false;
		// Precaching the same network is queued on the UI thread first, so MediaBrix starts
		// loading a replacement ad whatever happens here.
		runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					precacheAd(network);
				}
			});
		// Returns true only when an ad is actually being shown; brightroll always returns false,
		// so chooseAdNetwork moves on to another network.
		if (network.equals(AD_NETWORK_BRIGHTROLL))
		{
			Log.d(LOG_TAG, "_launchAd (" + network + ") not implemented yet");
		}
		else if (network.equals(AD_NETWORK_MOPUB))
		{
			shown = ShowInterstitialAd();
		}
		else if (network.equals(AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX) && mMediaBrix.IsAdLoaded(AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX))
		{
			Log.d(LOG_TAG, "_launchAd (" + network + ")");
			JNIGoogleAnalytics.getInstance().TrackEvent("Monetization.MediaBrix_Socialflex", "ShowAd", null, -1);
			// The current network, the showing flag and the return value are set before Show runs
			// on the UI thread; the loaded state is checked again there because it may change
			// before that Runnable runs.
			mMediaBrix.mCurrentNetwork = network;
			shown = true;
			mInterstitialShowing = true;
			runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (mMediaBrix.IsAdLoaded(AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX))
						{
							Log.d(LOG_TAG, "show(SocialFlex)");
							mMediaBrix.Show(AD_NETWORK_MEDIA_BRIX_SOCIAL_FLEX);
						}
						else
						{
							Log.e(LOG_TAG, "SocialFlex not loaded.");
						}
					}
				});
		}
		else if (network.equals(AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS) && mMediaBrix.IsAdLoaded(AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS))
		{
			Log.d(LOG_TAG, "_launchAd (" + network + ")");
			JNIGoogleAnalytics.getInstance().TrackEvent("Monetization.MediaBrix_SocialViews", "ShowAd", null, -1);
			mMediaBrix.mCurrentNetwork = network;
			shown = true;
			mInterstitialShowing = true;
			runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (mMediaBrix.IsAdLoaded(AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS))
						{
							Log.d(LOG_TAG, "show(SocialViews)");
							mMediaBrix.Show(AD_NETWORK_MEDIA_BRIX_SOCIAL_VIEWS);
						}
						else
						{
							Log.e(LOG_TAG, "SocialViews ad not loaded");
						}
					}
				});
		}
		return shown;
	}

	public boolean ShowInterstitialAd()
	{
		boolean showing = false;
		// Both the SDK's isReady and this activity's own loaded flag must be true; otherwise a
		// load is started in the background and the method returns false.
		if (mInterstitial.isReady() && mInterstitialLoaded)
		{
			// Cleared here and set on the UI thread just before show, so the flag is only true
			// once the show call has been made.
			mInterstitialShowing = false;
			showing = true;
			runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mInterstitialShowing = true;
						mInterstitial.setInterstitialAdListener(mInterstitialAdShownListener);
						Log.d(LOG_TAG, "Showing Interstitial Ad and setting show var to true...");
						// When show fails, a new load is started and the flag cleared, so the
						// activity's lifecycle handling is not held back by an ad that never
						// appeared.
						if (!mInterstitial.show())
						{
							Log.e(LOG_TAG, "There was a error showing interstitial ad");
							mInterstitialShowing = false;
							mInterstitial.load();
						}
						else
						{
							OnInterstitialAdDisappeared(AD_NETWORK_MOPUB);
						}
					}
				});
		}
		else
		{
			runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The engine waits for OnInterstitialAdDisappeared, so this one-shot
						// listener reports it whether the load succeeds, fails or the ad is later
						// dismissed.
						mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener()
							{
								@Override
								public void onInterstitialLoaded(MoPubInterstitial interstitial)
								{
									if (interstitial.isReady())
									{
										OnInterstitialAdDisappeared(AD_NETWORK_MOPUB);
									}
									else
									{
										Log.d(LOG_TAG, "Interstitial loaded but still seems to not be ready...");
										OnInterstitialAdDisappeared(AD_NETWORK_MOPUB);
									}
								}

								@Override
								public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
								{
									Log.e(LOG_TAG, "Could not load Interstitial Ad [" + errorCode.toString() + "]");
									OnInterstitialAdDisappeared(AD_NETWORK_MOPUB);
								}

								@Override
								public void onInterstitialShown(MoPubInterstitial interstitial)
								{
									mInterstitialShowing = true;
									Log.d(LOG_TAG, "onInterstitialShown: Ad up and showing");
									JNIGoogleAnalytics.getInstance().TrackEvent("Monetization.Mopub", "ShowAd", null, -1);
								}

								@Override
								public void onInterstitialDismissed(MoPubInterstitial interstitial)
								{
									ReloadInterstitialAd();
									OnInterstitialAdDisappeared(AD_NETWORK_MOPUB);
									mInterstitialShowing = false;
									Log.d(LOG_TAG, "onInterstitialDismissed: Ad has been closed");
								}
							});
						mInterstitial.load();
					}
				});
			// This branch returns false, so the caller can try another network while this load
			// runs.
			mInterstitialShowing = false;
		}
		return showing;
	}

	/**
	 * Relays store item metadata from BillingHelper to the engine through OnQueryItems.
	 */
	private BillingHelper.OnQueryItemMetaDataListener mQueryListener = new BillingHelper.OnQueryItemMetaDataListener()
		{
			@Override
			public void OnMetaDataReceived(String mResult)
			{
				OnQueryItems(mResult);
			}
		};
	private Thread mCurrentThread = null;
	/**
	 * Last SKU query string sent to a store, reused by onStart's delayed re-query; null until the
	 * first query.
	 */
	private String mStoreItemsJson = null;
	private String loginSelection = null;

	/**
	 * Callbacks only log the outcome of a token refresh; no state changes here.
	 */
	protected Facebook.ServiceListener mFacebookTokenExtenListener = new Facebook.ServiceListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				Log.d(LOG_TAG, "onComplete Token refresh ");
			}

			@Override
			public void onFacebookError(FacebookError e)
			{
				Log.d(LOG_TAG, "onFacebookError Token refresh [" + e.getMessage() + "]");
			}

			@Override
			public void onError(Error e)
			{
				Log.d(LOG_TAG, "onError Token refresh [" + e.getMessage() + "]");
			}
		};

	/**
	 * Polls every 250 ms until OpenUDID reports that it is initialised, then posts the OpenUDID
	 * callback to the UI thread once and ends. onPause cancels it through MonitorCancel; onResume
	 * starts a new one while no callback has arrived yet.
	 */
	private class runnableOpenUDIDMonitor implements Runnable
	{
		private boolean bKeepOnRunning = true;

		public void MonitorCancel()
		{
			bKeepOnRunning = false;
		}

		@Override
		public void run()
		{
			while (bKeepOnRunning == true)
			{
				if (OpenUDID_manager.isInitialized() == true)
				{
					// Goes through the application's current context rather than the outer
					// instance, so the callback reaches the activity that is now registered there.
					final MainActivity activity = (MainActivity) MainApplication.getInstance().GetContext();
					activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activity.runCallback(OPENUDID_CALLBACK, null);
							}
						});
					// Stops the loop right after posting, so the callback is posted only once per
					// thread.
					bKeepOnRunning = false;
				}
				if (bKeepOnRunning == true)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (InterruptedException e)
					{
						Log.e(LOG_TAG, "runnableopenUDIDMonitor can't sleep.");
					}
				}
			}
		}
	}
	/**
	 * Time and position of the previous touch event, kept between onTouchEvent calls to derive
	 * distance and speed.
	 */
	private long time_delta = 0;
	private long time_curr = 0;
	private long time_pre = 0;

	//
	private class runnableVideoMonitor implements Runnable
	{
		/**
		 * Samples the playing video once a second and flags a stall. When playback seems stuck the
		 * GL view background turns gray, and it is cleared again once the position moves.
		 */
		private boolean bKeepOnRunning = true;
		private MediaPlayer mMediaPlayer;
		private int iDuration;
		private int iCurrentPosition;
		private int iLastPosition;
		private int iColor;
		private int iCounterStuck;
		/**
		 * Stall threshold in samples. With the post-increment check, the fifth equal sample after
		 * a reset is the first to trigger, about five seconds at the one-second poll.
		 */
		private static final int VIDEO_STUCK_COUNTER_MAX = 3;

		/**
		 * Called from PlayVideo to point the monitor at a new player, resetting the duration, last
		 * position, stall count and color.
		 */
		public void MonitorStart(MediaPlayer _mMediaPlayer)
		{
			synchronized (mVideoLock)
			{
				mMediaPlayer = _mMediaPlayer;
				iDuration = 0;
				iLastPosition = 0;
				iCounterStuck = 0;
				iColor = 0;
			}
		}

		/**
		 * Detaches only when the given player is the one being watched, so stopping an unrelated
		 * slot does not blind the monitor.
		 */
		public void MonitorStop(MediaPlayer _mMediaPlayer)
		{
			synchronized (mVideoLock)
			{
				if (mMediaPlayer == _mMediaPlayer)
				{
					mMediaPlayer = null;
				}
			}
		}

		public void MonitorCancel()
		{
			bKeepOnRunning = false;
		}

		private void MonitorSetVariables()
		{
			if (iDuration == 0)
			{
				if (mMediaPlayer.isPlaying() == true)
				{
					iDuration = mMediaPlayer.getDuration();
				}
			}
		}

		/**
		 * Posts a color change only when the value differs from the last one sent, so the UI
		 * thread is not flooded once a second.
		 */
		private void MonitorChangeColor(final int _iColor)
		{
			if (iColor != _iColor)
			{
				iColor = _iColor;
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mGLView.setBackgroundColor(_iColor);
						}
					});
			}
		}

		@Override
		public void run()
		{
			while (bKeepOnRunning == true)
			{
				// All player queries are made while holding mVideoLock, so StopVideo cannot
				// release the player in the middle of a sample.
				synchronized (mVideoLock)
				{
					if (mMediaPlayer != null)
					{
						try
						{
							if (mMediaPlayer.isPlaying() == true)
							{
								if (iDuration == 0)
								{
									iDuration = mMediaPlayer.getDuration();
								}
								iCurrentPosition = mMediaPlayer.getCurrentPosition();
								// An unchanged position counts as a stuck sample. The count is
								// only reset after a stall has been flagged, so isolated equal
								// samples before that add up over time.
								if (iCurrentPosition == iLastPosition)
								{
									if (iCounterStuck++ > VIDEO_STUCK_COUNTER_MAX)
									{
										MonitorChangeColor(0x404040);
										Log.e(LOG_TAG, "runnableVideoMonitor video seems to be stuck!");
									}
								}
								else
								{
									// Movement after a flagged stall restores the background to 0
									// and restarts the count.
									if (iCounterStuck > VIDEO_STUCK_COUNTER_MAX)
									{
										MonitorChangeColor(0x00);
										iCounterStuck = 0;
									}
								}
								iLastPosition = iCurrentPosition;
							}
							else
							{
								Log.e(LOG_TAG, "runnableVideoMonitor video isn't playing");
							}
						}
						catch (IllegalStateException ex)
						{
							Log.e(LOG_TAG, "Illegal MediaPlayer state: " + ex.getMessage());
						}
					}
				}
				if (bKeepOnRunning == true)
				{
					try
					{
						// One sample a second; the catch for IllegalStateException above keeps a
						// player in a bad state from ending the thread.
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						Log.e(LOG_TAG, "runnableVideoMonitor can't sleep.");
					}
				}
			}
		}
	}

	/**
	 * Runs on the UI thread, where it was created in field initialisation, and reads the result
	 * that AznPurchaseObserver stored before sending the message; with no observer it reports a
	 * generic purchase failure.
	 */
	private Handler mResponseCompleteAmazon = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (AznPurchaseObserver.GetInstance() != null)
				{
					AznPurchaseObserver.ResponseStatus status = AznPurchaseObserver.GetInstance().GetResponseStatus();
					switch (AznPurchaseObserver.GetInstance().GetResponseType())
					{
					case DataResponse:
						if (status == AznPurchaseObserver.ResponseStatus.SUCCESS)
						{
							OnQueryItems(AznPurchaseObserver.GetInstance().GetSkuMetaDataJson());
						}
						break;
					case PurchaseResponse:
					{
						String sku = AznPurchaseObserver.GetInstance().getCurrentSku();
						// Store SKUs carry an "android_" prefix that the engine's item ids do not.
						// Example: "android_coins100" becomes "coins100"; replaceAll removes every
						// occurrence, not only the leading one.
						String jack_sku = sku.replaceAll("android_", "");
						mCurrentItemId = jack_sku;
						String dialogHeader = "Working";
						String dialogBody = "Purchasing...";
						// The spinner stays up until the validation reply in runCallback hides it,
						// or is hidden below when the store reported a failure.
						mProgressdlg = ProgressDialog.show(MainActivity.GetContext(), dialogHeader, dialogBody, true, true);
						mProgressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// A successful store purchase is not reported to the engine directly; it
						// is first validated by the server with the store's request id and price.
						if (status == AznPurchaseObserver.ResponseStatus.SUCCESS)
						{
							Item item = AznPurchaseObserver.GetInstance().GetSKUData(sku);
							mCurrentTransactionId = AznPurchaseObserver.GetInstance().GetRequestId();
							Log.d(LOG_TAG, "Validate Purchase [" + jack_sku + "]");
							ValidateTokenPurchases(jack_sku, AznPurchaseObserver.GetInstance().GetRequestId(), item.getPrice());
						}
						else
						{
							// Store failure clears the lifecycle guard and tells the engine with a
							// message box.
							mPurchaseInProgress = false;
							mProgressdlg.hide();
							mProgressdlg = null;
							OnPurchaseFail(jack_sku, true);
						}
						break;
					}
					case PurchaseUpdateResponse:
					{
						// Every receipt is handed to the engine with its prefix stripped, and then
						// the restore is reported as complete even when there were no receipts.
						Set<Receipt> count = AznPurchaseObserver.GetInstance().GetReceipts();
						for (Receipt item : count)
						{
							String jack_sku = item.getSku().replace("android_", "");
							OnRestorePurchase(jack_sku, item.getPurchaseToken());
						}
						OnRestorePurchaseComplete(true);
						break;
					}
					default:
						// Unknown response
						break;
					}
				}
				else
				{
					OnPurchaseFail("error", true);
				}
			}
		};
	/**
	 * Null whenever Google billing is not set up; most purchase methods use it as the test for
	 * whether the Google path is available.
	 */
	IabHelper mBillingHelper = null;
	private Handler mGoogleRestorePurchases = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// An unsuccessful query result ends the handler without calling
				// OnRestorePurchaseComplete.
				if (BillingHelper.getInstance().GetPurchaseResult().isSuccess() == true)
				{
					Log.d(LOG_TAG, "Retrieving purchases....");
					// No inventory, or one without purchases, is reported to the engine as a
					// failed restore.
					if (BillingHelper.getInstance().GetPurchasese() == null || BillingHelper.getInstance().GetPurchasese().hasPurchases() == false)
					{
						Log.d(LOG_TAG, "Restore Failed");
						OnRestorePurchaseComplete(false);
					}
					else
					{
						List<Purchase> purchases = BillingHelper.getInstance().GetPurchasese().getAllPurchases();
						if (purchases != null)
						{
							for (Purchase item : purchases)
							{
								Log.d(LOG_TAG, "Restoring SKU [" + item.getSku() + "]");
								// Restored purchases are identified to the engine by order id,
								// with the "android_" prefix removed as in the purchase handlers.
								String jack_sku = item.getSku().replace("android_", "");
								OnRestorePurchase(jack_sku, item.getOrderId());
							}
							OnRestorePurchaseComplete(true);
						}
						else
						{
							Log.d(LOG_TAG, "Restore Failed");
							OnRestorePurchaseComplete(false);
						}
					}
				}
			}
		};
	private Handler mTransactionCompleteGoogle = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (BillingHelper.getInstance() != null)
				{
					String dialogHeader = "Working";
					String dialogBody = "Purchasing...";
					// Opens the spinner before the result is checked; the failure path hides it at
					// once, and success leaves it until runCallback handles the validation reply.
					mProgressdlg = ProgressDialog.show(MainActivity.GetContext(), dialogHeader, dialogBody, true, true);
					mProgressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					if (BillingHelper.getInstance().GetPurchaseResult().isSuccess() == true)
					{
						String transaction = BillingHelper.getInstance().GetLatestPurchase().getOrderId();
						String sku = BillingHelper.getInstance().GetLatestPurchase().getSku();
						String jack_sku = sku.replaceAll("android_", "");
						// Copies of the ids are kept in static fields because the validation
						// reply, which needs them, arrives later on runCallback.
						mCurrentItemId = new String(jack_sku);
						mCurrentTransactionId = new String(transaction);
						Log.d(LOG_TAG, "Validate Purchase [" + jack_sku + "] OrderId [" + transaction + "]");
						ValidateTokenPurchases(jack_sku, transaction, "");
						Log.d(LOG_TAG, " ValidateTokenPurchases Called [" + jack_sku + "] OrderId [" + transaction + "]");
					}
					else
					{
						// On failure the SKU comes from the request BillingHelper last sent, since
						// no purchase object exists.
						mPurchaseInProgress = false;
						mProgressdlg.hide();
						mProgressdlg = null;
						String sku = BillingHelper.getInstance().GetCurrentRequestItem();
						String jack_sku = sku.replaceAll("android_", "");
						OnPurchaseFail(jack_sku, true);
						Log.d(LOG_TAG, " OnPurchaseFail Called [" + jack_sku + "] Error [" + BillingHelper.getInstance().GetPurchaseResult().getMessage() + "]");
					}
				}
				else
				{
					OnPurchaseFail("error", true);
				}
			}
		};
	/**
	 * Swipe threshold compared against velocity in onTouchEvent; velocity is the change in step
	 * distance divided by milliseconds between events.
	 */
	public final static float VEL_DELTA = 2.0f;
	public static final int ACTION_POINTER_2_MOVE = 0x107;
	// Native touch/gesture
	public static final int GEST_EVENT_NONE = 0;
	/**
	 * Action and gesture kind are separate NativeOnGesture arguments, so constants in different
	 * roles share values: END and NONE are 0, BEGIN and PAN 1, GESTURE and ZOOM 2, SWIPE and
	 * SIMPLE 3.
	 */
	public static final int GEST_EVENT_END = 0;
	public static final int GEST_EVENT_BEGIN = 1;
	public static final int GEST_EVENT_PAN = 1;
	public static final int GEST_EVENT_GESTURE = 2;
	public static final int GEST_EVENT_ZOOM = 2;
	public static final int GEST_EVENT_SWIPE = 3;
	public static final int GEST_EVENT_SIMPLE = 3;
	/**
	 * Per-event touch state kept between onTouchEvent calls; dist_pre starts at -1 until the first
	 * event has stored a distance.
	 */
	protected float x1 = 0, x2 = 0, y1 = 0, y2 = 0;
	protected float x1_pre = 0, y1_pre = 0;
	protected float x_scale = 1, y_scale = 1;
	protected float dist_curr = -1, dist_pre = -1;
	protected float dist_delta = 0;
	protected float velocity = 0;

	public void QueryItemsMetaDataJson(final String mSKUsQuery)
	{
		// Queued on the UI thread; the query only goes out when the chosen store is ready, meaning
		// Google setup has finished or the Amazon observer exists, and is dropped silently
		// otherwise.
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (sPurchase_manager.equals("google") && mBillingHelper != null && BillingHelper.getInstance().mInitialized == true)
					{
						QuerySkuDataJson_Google(mSKUsQuery);
					}
					else if (sPurchase_manager.equals("amazon") && AznPurchaseObserver.GetInstance() != null)
					{
						QuerySkuDataJson_Amazon(mSKUsQuery);
					}
				}
			});
	}

	/**
	 * Google support is read from BillingHelper when the helper exists; any other case falls back
	 * to the Amazon observer, and false is returned when neither is available.
	 */
	public boolean IsBillingSupported()
	{
		boolean bSupported = false;
		if (sPurchase_manager.equals("google") && mBillingHelper != null)
		{
			bSupported = BillingHelper.getInstance().IsBillingSupported();
		}
		else if (AznPurchaseObserver.GetInstance() != null)
		{
			bSupported = AznPurchaseObserver.GetInstance().IsBillingSupported();
		}
		return bSupported;
	}

	/**
	 * Sets mPurchaseInProgress before asking the store, so the pause and stop that follow as the
	 * store screen opens leave billing running; nothing happens if the chosen store is not set up.
	 */
	public void RequestPurchase(String sku)
	{
		if (sPurchase_manager.equals("google") && mBillingHelper != null)
		{
			mPurchaseInProgress = true;
			BillingHelper.getInstance().RequestPurchase(sku);
		}
		else if (sPurchase_manager.equals("amazon") && AznPurchaseObserver.GetInstance() != null)
		{
			mPurchaseInProgress = true;
			AznPurchaseObserver.GetInstance().requestPurchase(sku);
		}
	}

	private void QuerySkuDataJson_Google(final String mSKUsQuery)
	{
		BillingHelper instance = BillingHelper.getInstance();
		if (instance != null && mSKUsQuery != null)
		{
			instance.QueryItemsMetaDataJson(mSKUsQuery);
			// The query is remembered only after it was sent, so onStart's re-query repeats the
			// last accepted request.
			mStoreItemsJson = mSKUsQuery;
		}
	}

	private void QuerySkuDataJson_Amazon(final String mSKUsQuery)
	{
		AznPurchaseObserver instance = AznPurchaseObserver.GetInstance();
		if (instance != null)
		{
			instance.QueryItemsMetaDataJson(mSKUsQuery);
			mStoreItemsJson = mSKUsQuery;
		}
	}

	/**
	 * Indeterminate spinner laid over the game in the bottom right corner; it is shown during
	 * loading and resumes and hidden once renderer and focus are ready.
	 */
	ProgressBar mProgressBar = null;

	public ProgressBar getProgressBar()
	{
		return mProgressBar;
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs the startup sequence: routes push and deep-link launches, records which login
		// button brought the user here, sets the window and layout, caches the URLs the game start
		// needs, and creates the ad, reward and push hooks. Login itself starts later, from the
		// OpenUDID callback.
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "LifeCycle onCreate()");
		// The application context must point at this activity early, because the OpenUDID monitor
		// and dialogs look the activity up through it.
		MainApplication.getInstance().setContext(this);
		MainApplication.getInstance().initOpenUDID();
		JNISharedPreferencesManager.init(this);
		// All three startup bits are set here, giving 7; HideLoadingScreen clears them one at a
		// time.
		LoadingScreenCurrent = LoadingScreenOff | LoadingScreenOpenGL | LoadingScreenLogin | LoadingScreenOpenUdid;
		MainApplication.getInstance().mainActivityIsShuttingdown = false;
		String urlData = null;
		Intent launchIntent = getIntent();
		// Clearing the intent stops onResume from handing the same launch URI to OnHandleOpenUrl a
		// second time.
		setIntent(null); // clear the intent
		// Check the intent
		if (launchIntent != null)
		{
			urlData = launchIntent.getStringExtra(PUSH_NOTIFICATION);
			// A cold start from a push notification is sent through the login activity first,
			// because this activity depends on a login selection.
			if (urlData != null && urlData.equals(PUSH_NOTIFICATION_START))
			{
				if (MainApplication.getInstance().bMainActivityIsRunning == false)
				{
					Intent intent = new Intent(this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					return;
				}
			}
			else
			{
				// Check for FaceBook Data passed to this activity
				urlData = launchIntent.getStringExtra(LoginActivity.URL_DATA);
				// URL data put in by the login activity means Facebook login was chosen.
				if (urlData != null)
				{
					loginSelection = LoginActivity.BUTTON_SELECTION_FB;
				}
				else
				{
					// Check if some other activity passed data
					Uri uri = launchIntent.getData();
					if (uri != null)
					{
						// A deep link on a cold start is forwarded to the login activity with its
						// URI; if the game is already running it is treated as a Facebook session
						// and passed to the engine below.
						if (MainApplication.getInstance().bMainActivityIsRunning == false)
						{
							Intent intent = new Intent(this, LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.setData(uri);
							startActivity(intent);
							finish();
							return;
						}
						loginSelection = LoginActivity.BUTTON_SELECTION_FB;
						urlData = uri.toString();
					}
				}
			}
		}
		// The native side is created before the open-URL data is passed to it.
		NativeOnCreate();
		if (urlData != null)
		{
			OnHandleOpenUrl(urlData);
		}
		// Request progress indicators on the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features must be requested before content is set, which is why this runs here
		// while setContentView waits until onResume.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Set MM sdk log level
		MMAdViewSDK.logLevel = 2;
		// Published before the Facebook and push id lookups below, which run through the static
		// JNICommon helpers.
		_instance = this;
		sPurchase_manager = getResources().getString(R.string.purchase_manager);
		JNICommon.GetJackFacebookId();
		JNICommon.GetJackFacebookUrl();
		JNICommon.GetJackServerPushUrl();
		if (sPurchase_manager.equals("google"))
		{
			JNICommon.GetJackServerPushIdGoogle();
		}
		else
		{
			JNICommon.GetJackServerPushIdAmazon();
		}
		bBackPressed = false;
		mFacebookError = 0;
		// If no Facebook data decided the login, the login activity's button choice is used;
		// anything other than the Facebook or guest button becomes an empty string, which
		// ReadyToLogin logs as a failed login.
		if (loginSelection == null)
		{
			String selection = (launchIntent != null) ? launchIntent.getStringExtra(LoginActivity.BUTTON_SELECTION) : null;
			if (LoginActivity.BUTTON_SELECTION_FB.equals(selection) || LoginActivity.BUTTON_SELECTION_GM.equals(selection))
			{
				loginSelection = selection;
			}
			else
			{
				loginSelection = "";
			}
		}
		// Being offline is only logged here; RunConnectionThread on resume shows the no-connection
		// dialog.
		if (IsOnline() == false)
		{
			Log.e(LOG_TAG, "Device isn't connected to the internet\n");
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		DimSoftMenu();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ComputeAudioVolume();
		mContext = this;
		iScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		iScreenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		// On this one device model the reported height is reduced by 20 pixels before any layout
		// or video sizing uses it.
		if (Build.MODEL.equals("Kindle Fire"))
		{
			iScreenHeight = iScreenHeight - 20;
		}
		// A display at least 728 pixels wide gets the tablet ad unit, anything narrower the phone
		// unit.
		if (iScreenWidth >= 728)
		{
			ad_id = getResources().getString(R.string.ad_id_tablet);
		}
		else
		{
			ad_id = getResources().getString(R.string.ad_id_phone);
		}
		// Set up the views
		SetupViews();
		// Load Preferences
		mPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		// Debug device info
		String deviceInfo = "Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		deviceInfo += "\nDevice: " + android.os.Build.DEVICE;
		deviceInfo += "\nDisplay: " + android.os.Build.FINGERPRINT;
		deviceInfo += "\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		deviceInfo += "\nOS API Level: " + android.os.Build.VERSION.SDK_INT;
		Log.v("DeviceInfo", deviceInfo);
		sScreenLayout = Platform.getPlatformLayout(iScreenWidth, iScreenHeight);
		mScreenViewport = Platform.getContentViewportForDevice();
		fScreenScale = Platform.getContentScaleFactorForDevice();
		// The engine gets the layout name, full screen size, content viewport edges and scale
		// before any game content is loaded.
		SetGameLayout(sScreenLayout, iScreenWidth, iScreenHeight, mScreenViewport.left, mScreenViewport.top, mScreenViewport.right, mScreenViewport.bottom, fScreenScale);
		// Cache these for later use. These are required to launch the Game
		// Callback, so they have to be cached before that call.
		sServiceUrl = JNICommon.GetJackServerUrl();
		sAssetUrl = getResources().getString(R.string.AssetUrl);
		sEmailSignupUrl = getResources().getString(R.string.EmailSignupUrl);
		sGameUrl = JNICommon.GetJackFacebookUrl();
		// ClientVersion is initialised with this context before its static getter is read.
		ClientVersion.getInstance(this);
		sClientVersion = ClientVersion.getClientVersion();
		// Load Interstitial Ad if available
		mInterstitialLoaderListener = new MoPubInterstitial.InterstitialAdListener()
			{
				@Override
				public void onInterstitialShown(MoPubInterstitial interstitial)
				{
					Log.d(LOG_TAG, "Interstitial Ad onInterstitialShown");
				}

				@Override
				public void onInterstitialLoaded(MoPubInterstitial interstitial)
				{
					// isReady can be false even after a load; the listener then reloads up to
					// mInterstitialRetryCount times before giving up and clearing
					// mInterstitialLoaded.
					if (mInterstitial.isReady())
					{
						Log.d(LOG_TAG, "Interstitial Ad loaded successfully");
						mInterstitialRetryCount = 3;
						mInterstitialLoaded = true;
					}
					else
					{
						Log.d(LOG_TAG, "Interstitial Ad not ready to be shown... Retrying(" + mInterstitialRetryCount + ")");
						if (mInterstitialRetryCount > 0)
						{
							mInterstitialRetryCount--;
							mInterstitial.load();
						}
						else
						{
							Log.d(LOG_TAG, "Interstitial Ad cannot be shown... Failed Retries");
							mInterstitialLoaded = false;
						}
					}
				}

				@Override
				public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode)
				{
					Log.e(LOG_TAG, "Interstitial Ad loaded failed");
				}

				@Override
				public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial)
				{
					Log.e(LOG_TAG, "Interstitial Ad Dismissed");
				}
			};
		// Register Push Notification Callback
		registerReceiver(mHandleMessageReceiver, new IntentFilter(getPackageName() + ".DISPLAY_MESSAGE"));
		// Media Brix Ad Support
		mMediaBrix = new MediaBrixObserver(this, false, GetMediaBrixVariables());
		mInterstitial = new MoPubInterstitial(this, ad_id);
		mInterstitial.setInterstitialAdListener(mInterstitialLoaderListener);
		facebookHandler = new Handler();
		// Both handlers are bound to the UI thread, so work posted from SDK or network callbacks
		// comes back onto it.
		mHandler = new Handler();
		// Kiip rewards are tracked for analytics and then passed to the engine with their
		// quantity, transaction id and signature.
		Kiip.OnContentListener onContentListener = new Kiip.OnContentListener()
			{
				@Override
				public void onContent(Kiip kiip, String content, int quantity, String transactionId, String signature)
				{
					JNIGoogleAnalytics.getInstance().TrackEvent("Monetization.Kiip", "Reward Received Tokens", content, quantity);
					OnKiipContentCallback(content, quantity, transactionId, signature);
				}
			};
		Kiip.getInstance().setOnContentListener(onContentListener);
		// The first interstitial starts loading right away, so one can be ready before the game
		// asks for an ad.
		mInterstitial.load();
		// Progress spinner in the bottom right corner
		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		// 60 by 60 pixel spinner pinned to the bottom right by the RelativeLayout rules.
		RelativeLayout.LayoutParams progress_layout = new RelativeLayout.LayoutParams(60, 60);
		progress_layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		progress_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		mProgressBar.setLayoutParams(progress_layout);
		// Added after SetupViews' children, so the dimming overlay and the spinner draw above the
		// game and loading image.
		mFrameLayout.addView(mOverLayScreen);
		mFrameLayout.addView(mProgressBar, progress_layout);
		mLoadingScreen.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setFocusableInTouchMode(false);
		// A recreated activity whose game already started marks itself as running straight away,
		// instead of waiting for ReadyToLogin.
		if (bStartGameCalled == true)
		{
			MainApplication.getInstance().SetActivityRunning(true);
		}
	}

	/**
	 * Every name in the MediaBrixBundle string array is also the name of a string resource, and
	 * the map pairs each name with that resource's value; a name with no matching resource makes
	 * getString throw.
	 */
	private HashMap<String, String> GetMediaBrixVariables()
	{
		String[] mMediaBrixBundle = getResources().getStringArray(R.array.MediaBrixBundle);
		HashMap<String, String> mMediaBrixVariables = new HashMap<String, String>();
		for (String variable : mMediaBrixBundle)
		{
			mMediaBrixVariables.put(variable, getResources().getString(getResources().getIdentifier(variable, "string", getPackageName())));
		}
		return mMediaBrixVariables;
	}

	/**
	 * Builds the view stack back to front: gray background, three video views, the GL view, then
	 * the loading image. FrameLayout draws later children on top, so the GL view covers the
	 * videos.
	 */
	private void SetupViews()
	{
		// The old frame is emptied because the static GL view must leave its previous parent
		// before it can be added to the new frame.
		if (mFrameLayout != null)
		{
			mFrameLayout.removeAllViews();
			mFrameLayout = null;
		}
		mFrameLayout = new FrameLayout(this);
		// Video and Game screens
		{
			mGrayBackground = new View(this);
			mGrayBackground.setBackgroundColor(0xff404040);
			mGrayBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mGrayBackground.setVisibility(View.INVISIBLE);
			mGrayBackground.setFocusableInTouchMode(false);
		}
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mFrameLayout.setBackgroundColor(0x404040);
		mFrameLayout.addView(mGrayBackground);
		// Each slot's VideoView is created with listeners that capture its index and is centred at
		// its natural size until onPrepared resizes it.
		for (int i = VIDEO_VIEW_ONE; i < VIDEO_VIEW_COUNT; i++)
		{
			InitializeVideoView(i);
			mFrameLayout.addView(mVideoView[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		// Create the OpenGL view only once
		if (mGLView == null)
		{
			// The GL view is built only once, with this activity as both context and owner, and
			// kept for later instances.
			mGLView = new GLView(this, this);
		}
		mFrameLayout.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mLoadingScreen = new ImageView(this);
		mLoadingScreen.setImageResource(R.drawable.loading);
		mLoadingScreen.setLayoutParams(params);
		mLoadingScreen.setScaleType(ImageView.ScaleType.CENTER);
		mLoadingScreen.setVisibility(View.VISIBLE);
		// The overlay is only created here; onCreate adds it to the frame after the spinner's
		// setup, so it sits above the loading image.
		mOverLayScreen = new View(this);
		mOverLayScreen.setBackgroundColor(0x55000000);
		mOverLayScreen.setLayoutParams(params);
		mOverLayScreen.setVisibility(View.INVISIBLE);
		mOverLayScreen.setFocusableInTouchMode(false);
		mFrameLayout.addView(mLoadingScreen);
	}

	/**
	 * Starts the login chosen in onCreate, creating the Facebook manager first when Facebook or
	 * auto-login is used. It only runs the login while the game has not started and the login bit
	 * is still set, so a resumed session does not log in twice.
	 */
	private void ReadyToLogin()
	{
		if (FacebookManager.Instance() == null)
		{
			if (loginSelection.equals(LoginActivity.BUTTON_SELECTION_FB) || MainApplication.getInstance().AutoLogin() == true)
			{
				sFacebook_app = JNICommon.GetJackFacebookId();
				sFacebook_link = JNICommon.GetJackFacebookUrl();
				FacebookManager.init_manager(MainActivity.this, new String[] { "publish_stream" }, sFacebook_app);
			}
		}
		//
		// Start facebook -- check for user data
		//
		if (bStartGameCalled == false)
		{
			Log.d(LOG_TAG, "Logging In [loginSelection = " + loginSelection + " ActivityRunning = " + MainApplication.getInstance().bMainActivityIsRunning + "]");
			// Auto-login is switched off before logging in, so a failure sends the user back to
			// the login screen instead of retrying automatically.
			if ((loginSelection.equals(LoginActivity.BUTTON_SELECTION_FB) || MainApplication.getInstance().AutoLogin() == true) && ((LoadingScreenCurrent & LoadingScreenLogin) != 0))
			{
				MainApplication.getInstance().SetAutoLogin(false);
				// Listeners are registered before login() so no auth, user-data or logout event
				// can be missed; the game login only goes out once the user data has arrived.
				SessionEvents.addAuthListener(new SessionEvents.AuthListener()
					{
						@Override
						public void onAuthSucceed()
						{
						}

						@Override
						public void onAuthFail(String error)
						{
							JNICommon.MessageBox_Button_handler("Facebook", "There was a error Authorizing login[" + error + "]", "OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										FacebookManager.Instance().shutdown();
										SessionEvents.clear();
										ReturnToLogin("User Cancel Login");
									}
								});
						}
					});
				SessionEvents.addUserDataListener(new SessionEvents.UserDataListener()
					{
						@Override
						public void onUserDataComplete(SessionEvents.UserData data)
						{
							// Posted to facebookHandler so the server login runs on the UI thread,
							// whatever thread delivered the user data.
							facebookHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										JellyMobileLogin(null);
									}
								});
						}

						@Override
						public void onUserDataFail(String _sError)
						{
							Log.e(LOG_TAG, "Failed retrieving user data [" + _sError + "]");
							facebookHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											FacebookManager.Instance().logout();
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										// Marks the logout as a relogin, which makes
										// onLogoutFinish show the error dialog and return to the
										// login screen.
										mFacebookRelogin = true;
									}
								});
						}
					});
				final MainActivity activity = this;
				SessionEvents.addLogoutListener(new SessionEvents.LogoutListener()
					{
						@Override
						public void onLogoutBegin()
						{
						}

						@Override
						public void onLogoutError()
						{
							Log.d(LOG_TAG, "Logout facebook error");
						}

						@Override
						public void onLogoutFinish()
						{
							// Only a logout caused by missing user data leads back to the login
							// screen; other logouts are ignored here.
							if (mFacebookRelogin == true)
							{
								mFacebookRelogin = false;
								runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											JNICommon.MessageBox_Button_handler("Facebook Error", "Could not get user information!", "Back", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														MainApplication.getInstance().resetValidFlags();
														MainApplication.getInstance().setContext(null);
														FacebookManager.Instance().shutdown();
														FacebookManager.release_manager();
														SessionEvents.clear();
														Intent intent = new Intent(activity, LoginActivity.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
														MainApplication.getInstance().mainActivityIsShuttingdown = true;
														startActivity(intent);
														mContext = null;
														if (mGLView != null)
														{
															mGLView.onPause();
														}

														MainApplication.getInstance().setContext(null);
														MainActivity.this.finish();
													}
												});
										}
									});
							}
						}
					});
				FacebookManager.Instance().init();
				FacebookManager.Instance().login();
			}
			else if (loginSelection.equals(LoginActivity.BUTTON_SELECTION_GM) && ((LoadingScreenCurrent & LoadingScreenLogin) != 0))
			{
				// Guest mode skips Facebook and asks the server directly; its reply arrives in
				// runCallback as GUEST_MODE_CALLBACK_MESSAGE.
				JellyServerCall.MobileCall(GUEST_MODE_CALLBACK_MESSAGE, null);
			}
			else
			{
				Log.e(LOG_TAG, "Failed login! bMainActivityIsRunning = " + MainApplication.getInstance().bMainActivityIsRunning + ", loginSelection = " + loginSelection
					+ " LoadingScreenCurrent = " + LoadingScreenCurrent);
			}
			// Marked running even when no login branch matched, so the static initializer will not
			// load the native libraries again.
			MainApplication.getInstance().SetActivityRunning(true);
		}
	}

	/**
	 * Set by the user-data failure handler and consumed once by onLogoutFinish.
	 */
	private boolean mFacebookRelogin = false;

	@Override
	protected void onRestart()
	{
		Log.d(LOG_TAG, "LifeCycle onRestart");
		super.onRestart();
		MainActivity._instance = this;
		MainApplication.getInstance().setContext(this);
		// onDestroy nulls the static frame, so a restarted instance rebuilds its views.
		if (mFrameLayout == null)
		{
			SetupViews();
		}
	}

	/**
	 * Draws the overlay and spinner onto a canvas supplied by the caller; both views must exist.
	 */
	public void draw(Canvas c)
	{
		mOverLayScreen.draw(c);
		mProgressBar.draw(c);
	}

	/**
	 * Sends the Facebook id and token to the server; the reply comes back in runCallback. type is
	 * null for a normal login or a merge mode string from the -42 dialog, and nothing is sent once
	 * the game has started.
	 */
	public static void JellyMobileLogin(String type)
	{
		if (bStartGameCalled == false)
		{
			JellyServerCall.JellyArgs args = new JellyServerCall.JellyArgs();
			args.addArg("fbid", FacebookManager.Instance().getUserData().getUserId());
			args.addArg("access_token", FacebookManager.Instance().getAccessToken());
			if (type != null)
			{
				args.addArg("merge", type);
			}
			JellyServerCall.MobileCall(FACEBOOK_CALLBACK_MESSAGE, args.getArgs());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if (OnPurchaseManager_Result(requestCode, resultCode, data) == false)
		{
			// Results not consumed by billing are offered to Facebook; an error extra in the
			// result is saved so onStart can show it once the activity is visible.
			super.onActivityResult(requestCode, resultCode, data);
			if (FacebookManager.Instance() == null)
			{
				Log.e(LOG_TAG, "Can't process Facebook Activity result.");
			}
			else
			{
				FacebookManager.Instance().onAuthorizeCallback(requestCode, resultCode, data);
				if (resultCode == RESULT_OK)
				{
					String sError = "Unknown Error has occurred";
					if (data != null && data.hasExtra("error") == true)
					{
						sError = data.getStringExtra("error");
						// The saved code is RESULT_OK, which is non-zero and so serves as the flag
						// onStart tests.
						mFacebookError = resultCode;
						mFacebookErrMsg = sError;
					}
					Log.e(LOG_TAG, "Facebook Error:" + sError);
				}
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// The engine is told about memory pressure after the platform's own handling.
		OnLowMemoryNative();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(LOG_TAG, "LifeCycle onPause()");
		// Clearing bIsResumed makes touch and key events pass to the default handlers until focus
		// returns.
		bIsResumed = false;
		bRendererIsReady = false;
		// Clearing mIsConnected makes the next resume run the connection check again.
		mIsConnected = false;
		if (bConnectionRegistered == true)
		{
			unregisterReceiver(mConnectionChangeReceiver);
			bConnectionRegistered = false;
		}
		NativeOnPause();
		Log.d(LOG_TAG, "mInterstitialShowing = " + mInterstitialShowing);
		// While a purchase or ad screen is in front, video, monitors, the GL thread and MediaBrix
		// keep running, since that screen is expected to return here.
		if (mPurchaseInProgress == false && mInterstitialShowing == false)
		{
			// If the screen went off during an earlier pause, the videos were already paused, so
			// their saved positions are not overwritten.
			if (bWasScreenTurnedOff == false)
			{
				PauseVideo();
			}
			if (mVideoMonitor != null)
			{
				mVideoMonitor.MonitorCancel();
				mVideoMonitor = null;
			}
			if (mVideoMonitorThread != null)
			{
				mVideoMonitorThread = null;
			}
			if (mOpenUDIDMonitor != null)
			{
				mOpenUDIDMonitor.MonitorCancel();
				mOpenUDIDMonitor = null;
			}
			if (mOpenUDIDMonitorThread != null)
			{
				mOpenUDIDMonitorThread = null;
			}
			if (mGLView != null)
			{
				mGLView.onPause(); // This will pause the OpenGL thread !
			}
			if (mMediaBrix != null)
			{
				mMediaBrix.onPause();
			}
		}
		// Checked after the pause work, so the flag describes this pause for the next
		// InitializeVideoView and onPause calls.
		if (mPowerManager.isScreenOn() == false)
		{
			bWasScreenTurnedOff = true;
		}
	}
	private boolean mIsConnected = false;

	/**
	 * Checks the connection on a separate thread and shows the no-connection dialog on failure;
	 * once a check has passed, later calls skip the check until onPause clears the flag.
	 */
	private void RunConnectionThread()
	{
		final Activity activity = this;
		Runnable r = new Runnable()
			{
				public void run()
				{
					if (mIsConnected == false)
					{
						if (JNICommon.hasActiveInternetConnection(activity) == false)
						{
							JNICommon.showNoConnectionDialog(true);
							mIsConnected = false;
						}
						else
						{
							mIsConnected = true;
						}
					}
				}
			};
		Thread connectionThread = new Thread(r);
		connectionThread.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "LifeCycle onResume()");
		DimSoftMenu();
		// The OpenUDID monitor starts only while no callback has been received, so login starts at
		// most once per session.
		if (bOpenUDIDCalledback == false)
		{
			Log.d(LOG_TAG, "Starting mOpenUDIDMonitor");
			mOpenUDIDMonitor = new runnableOpenUDIDMonitor();
			mOpenUDIDMonitorThread = new Thread(mOpenUDIDMonitor);
			mOpenUDIDMonitorThread.start();
		}
		else
		{
			Log.d(LOG_TAG, "Skipping mOpenUDIDMonitor");
		}
		NativeOnResume();
		Log.d(LOG_TAG, "mInterstitialShowing = " + mInterstitialShowing);
		// Views are only attached and the GL view resumed when the resume does not follow a
		// purchase or ad screen, mirroring onPause.
		if (mPurchaseInProgress == false && mInterstitialShowing == false)
		{
			setContentView(mFrameLayout);
			if (mProgressBar != null)
			{
				mProgressBar.setVisibility(View.VISIBLE);
			}
			if (mOverLayScreen != null)
			{
				mOverLayScreen.setVisibility(View.VISIBLE);
			}
			mGLView.onResume();
		}
		// MediaBrix is resumed on every resume, unlike onPause, which skips pausing it while an ad
		// or purchase is in front.
		if (mMediaBrix != null)
		{
			mMediaBrix.onResume();
		}
		// Registered on each resume and unregistered on each pause, with bConnectionRegistered
		// tracking the state.
		registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		bConnectionRegistered = true;
		RunConnectionThread();
		// onCreate cleared the launch intent, so only an intent set later on this activity reaches
		// OnHandleOpenUrl here.
		Intent launchIntent = getIntent();
		Uri launch_uri = null;
		if (launchIntent != null)
		{
			launch_uri = launchIntent.getData();
		}
		if (launch_uri != null)
		{
			OnHandleOpenUrl(launch_uri.toString());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean _bHasFocus)
	{
		super.onWindowFocusChanged(_bHasFocus);
		Log.d(LOG_TAG, "We " + ((_bHasFocus != false) ? "REALLY" : "DON'T") + " have focus now!");
		// Focus is one of the two conditions RendererAndFocusReady needs; the loading image stays
		// visible while startup bits remain, otherwise the dimming overlay shows until the
		// renderer is ready.
		if (_bHasFocus != false)
		{
			bIsResumed = true;
			//
			SetFocus(true);
			RendererAndFocusReady();
			hideSoftKeyboard();
			if (LoadingScreenCurrent != 0)
			{
				if (mLoadingScreen != null)
				{
					mLoadingScreen.setVisibility(View.VISIBLE);
				}
			}
			else if (mOverLayScreen != null)
			{
				mOverLayScreen.setVisibility(View.VISIBLE);
			}
			if (mProgressBar != null)
			{
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * bMessageBox selects whether the engine shows a message box; store-side failures pass true,
	 * server validation failures false.
	 */
	public static native void OnPurchaseFail(String sItemsId, boolean bMessageBox);

	public static native void OnPurchaseSuccessful(String sItemsId, String sTransactionId);

	private native void OnKiipContentCallback(String moment, int quantity, String message, String access_token);

	private static native void OnRestorePurchase(String sItemsId, String sTransactionId);

	private static native void OnRestorePurchaseComplete(boolean bSucess);

	private native void OnQueryItems(String result);

	public static native void OnJackResumeUpdate();

	public static native void OnInterstitialAdDisappeared(String mNetwork);

	public static native void OnInterstitialGaveReward(String sNetwork);

	/**
	 * A non-cancelable dialog that onRenderInited dismisses once the renderer is back.
	 */
	public void ShowResumeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("Resuming Game....");
		builder.setCancelable(false);
		mResumeDialog = builder.create();
		mResumeDialog.show();
		SetFocus(true);
	}

	/**
	 * Called both when focus returns and when the renderer finishes, and acts only when both have
	 * happened and the screen is on, so the order of those two events does not matter. It then
	 * restarts monitoring and video, hides the overlays and unpauses the engine.
	 */
	private void RendererAndFocusReady()
	{
		if (bRendererIsReady == true && bIsResumed == true && mPowerManager.isScreenOn() == true)
		{
			Log.d(LOG_TAG, "RendererAndFocusReady() Both Renderer and Focus are ready restart flash and video");
			// The screen is on again
			bWasScreenTurnedOff = false;
			DimSoftMenu();
			// A new video monitor thread is started only if onPause cancelled the last one.
			if (mVideoMonitor == null)
			{
				mVideoMonitor = new runnableVideoMonitor();
				mVideoMonitorThread = new Thread(mVideoMonitor);
				mVideoMonitorThread.start();
			}
			SetPause(false);
			RestartVideoOnFocus();
			if (mLoadingScreen != null)
			{
				mLoadingScreen.setVisibility(View.INVISIBLE);
			}
			if (mOverLayScreen != null)
			{
				mOverLayScreen.setVisibility(View.INVISIBLE);
			}
			mProgressBar.setVisibility(View.INVISIBLE);
			// The engine is told last, after the views are uncovered and video restarted.
			OnJackResumeUpdate();
		}
		else
		{
			Log.d(LOG_TAG, "RendererAndFocusReady () bRendererIsReady = " + ((bRendererIsReady) ? "true" : "false") + " bIsResumed = " + ((bIsResumed) ? "true" : "false"));
		}
	}

	/**
	 * Called when the renderer finishes initialising; the work is moved to the UI thread because
	 * it touches dialogs and views.
	 */
	public void onRenderInited()
	{
		runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					bRendererIsReady = true;
					// Any resume dialog still showing is dismissed before the readiness check.
					if (mResumeDialog != null && mResumeDialog.isShowing())
					{
						mResumeDialog.dismiss();
						try
						{
							Thread.sleep(100L);
							mResumeDialog = null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					RendererAndFocusReady();
				}
			});
	}

	/**
	 * Resets the per-session flags and tears down Facebook, so the next login starts from scratch.
	 */
	protected void uninitializeGame()
	{
		bOpenUDIDCalledback = false;
		bStartGameCalled = false;
		if (FacebookManager.Instance() != null)
		{
			FacebookManager.Instance().shutdown();
			SessionEvents.clear();
			FacebookManager.release_manager();
		}
	}

	/**
	 * Full teardown only happens while the application marks this activity as running; otherwise
	 * only the platform's onDestroy runs. Static view and helper references are cleared so a new
	 * instance rebuilds them.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d(LOG_TAG, "LifeCycle onDestroy()");
		sJvid = null;
		if (MainApplication.getInstance().bMainActivityIsRunning == true)
		{
			MainApplication.getInstance().SetActivityRunning(false);
			MainApplication.getInstance().mainActivityIsShuttingdown = false;
			mGLView.clearFocus();
			try
			{
				// Both calls are in one try block, so a failure while unregistering is logged and
				// the rest of teardown still runs.
				unregisterReceiver(mHandleMessageReceiver);
				GCMRegistrar.onDestroy(this);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "UnRegister Receiver Error: " + e.getMessage());
			}
			JNIUrlQueueManager.getInstance().destroy();
			mFrameLayout = null;
			MainActivity._instance = null;
			Sound = null;
			mInterstitial.destroy();
			mOverLayScreen = null;
			if (mProgressBar != null)
			{
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			if (mProgressdlg != null)
			{
				mProgressdlg.dismiss();
			}
			mProgressdlg = null;
			mProgressBar = null;
			mLoadingScreen = null;
			mGrayBackground = null;
			mGLView = null;
			if (mMediaBrix != null)
			{
				mMediaBrix.onDestroy();
			}
			mMediaBrix = null;
			mPowerManager = null;
			Log.d(LOG_TAG, "onDestroy Called");
			JNIGoogleAnalytics.getInstance().DestroySession();
			JNIGoogleAnalytics.release();
			// Billing is released and cached temp files deleted before the platform teardown.
			Uninitialize_PurchaseManager();
			DeleteTempFiles();
			super.onDestroy();
		}
		else
		{
			super.onDestroy();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Passes a typed character code to the engine.
	 */
	public void onChar(int iChar)
	{
		NativeOnChar(iChar);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys go to the engine only after focus is gained; until then back is swallowed and other
		// keys take the default path. Volume keys always go to the platform.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (!bIsResumed)
			{
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_MENU:
			// Menu is sent to the engine as D-pad up, both on press and on release.
			NativeOnKey(true, KeyEvent.KEYCODE_DPAD_UP);
			return true;
		default:
			if (!bIsResumed)
			{
				return super.onKeyDown(keyCode, event);
			}
			NativeOnKey(true, keyCode);
			return true;
		}
		// Back reaches here when resumed, and the default handling then leads to onBackPressed.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (!bIsResumed)
			{
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_MENU:
			NativeOnKey(false, KeyEvent.KEYCODE_DPAD_UP);
			return true;
		default:
			if (!bIsResumed)
			{
				return super.onKeyUp(keyCode, event);
			}
			NativeOnKey(false, keyCode);
			return true;
		}
		// Back and volume releases reach here, so the volume percent is refreshed after the
		// platform has applied the key.
		ComputeAudioVolume();
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Turns raw touches into mouse, gesture and per-pointer events for the engine. One pointer
	 * gives pan or swipe, two pointers give zoom with a scale factor, and every pointer is also
	 * forwarded by id.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (true == bIsResumed)
		{
			int i;
			int action = event.getAction();
			int p_count = event.getPointerCount();
			x1 = event.getX(0);
			y1 = event.getY(0);
			// Time since the previous event in milliseconds, used as the divisor for velocity.
			time_curr = SystemClock.uptimeMillis();
			time_delta = time_curr - time_pre;
			// For one pointer, the step distance from the previous event's first-pointer position.
			dist_curr = (float) Math.sqrt(((x1 - x1_pre) * (x1 - x1_pre)) + ((y1 - y1_pre) * (y1 - y1_pre)));
			dist_delta = dist_curr - dist_pre;
			// Velocity is the change in step length per millisecond. Example: a 30 px step after a
			// 10 px step, 5 ms apart, gives 20/5 = 4, above VEL_DELTA, so the move counts as a
			// swipe.
			velocity = Math.abs(dist_delta / time_delta);
			if (p_count == 1)
			{
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:
					NativeOnTouchMouse(action, x1, y1);
					NativeOnGesture(GEST_EVENT_BEGIN, GEST_EVENT_PAN, x1, y1, 0, 0, 1);
					break;
				case MotionEvent.ACTION_UP:
					NativeOnTouchMouse(action, x1, y1);
					NativeOnGesture(GEST_EVENT_END, GEST_EVENT_PAN, x1, y1, 0, 0, 1);
					break;
				case MotionEvent.ACTION_MOVE:
					NativeOnTouchMouse(action, x1, y1);
					// A fast move ends the pan and sends a swipe carrying the step deltas and
					// velocity; slower moves continue the pan with the deltas.
					if (velocity > VEL_DELTA)
					{
						NativeOnGesture(GEST_EVENT_END, GEST_EVENT_PAN, x1, y1, 0, 0, 1);
						NativeOnGesture(GEST_EVENT_SIMPLE, GEST_EVENT_SWIPE, x1, y1, x1 - x1_pre, y1 - y1_pre, velocity);
					}
					else
					{
						NativeOnGesture(GEST_EVENT_GESTURE, GEST_EVENT_PAN, x1, y1, x1 - x1_pre, y1 - y1_pre, 1);
					}
					break;
				}
			}
			else
			{
				// With two or more pointers only the first two are used, and the distance is
				// measured between them.
				x2 = event.getX(1);
				y2 = event.getY(1);
				dist_curr = FloatMath.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
				dist_delta = dist_curr - dist_pre;
				switch (action)
				{
				case MotionEvent.ACTION_MOVE:
					// The zoom scale is current spread over previous spread. Example: fingers 200
					// px apart that were 160 px apart give 1.25.
					NativeOnGesture(GEST_EVENT_GESTURE, GEST_EVENT_ZOOM, x1, y1, 0, 0, dist_curr / dist_pre);
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					NativeOnGesture(GEST_EVENT_BEGIN, GEST_EVENT_ZOOM, x1, y1, 0, 0, 1);
					break;
				case MotionEvent.ACTION_POINTER_2_UP:
				case MotionEvent.ACTION_POINTER_UP:
					NativeOnGesture(GEST_EVENT_END, GEST_EVENT_ZOOM, x1, y1, 0, 0, 1);
					break;
				}
			}
			// Saved after dispatch, so the next event measures against this one.
			x1_pre = x1;
			y1_pre = y1;
			dist_pre = dist_curr;
			time_pre = time_curr;
			// Force unknown number of touch points into the native layer
			for (i = 0; i < p_count; i++)
			{
				NativeOnTouch(event.getPointerId(i), action, event.getX(i), event.getY(i));
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private static native void OnHandleOpenUrl(String message);

	private static native void NativeOnKey(boolean pressed, int keyCode);

	private static native void NativeOnChar(int iChar);

	private static native void NativeOnOrientation(int a, boolean landscape);

	private static native void SetFocus(boolean bFocus);

	private static native void SetPause(boolean bPause);

	private static native void OnLowMemoryNative();

	private native void NativeOnCreate();

	private native void NativeCacheObject();

	private native void NativeClearObject();

	private static native void StopJackGame();

	/**
	 * Starts the game in the engine with the login identity and the URLs cached in onCreate; for
	 * guests the token and id are empty strings.
	 */
	private static native void StartGameCallback(String accessToken, String fbid, String jvid, String assetUrl, String serviceUrl, String udid, String emailSignupUrl, String gameUrl,
		String clientVersion, String tokenOverrideSet);

	private static native void NativeOnOpenFile(final String sFileName);

	private static native void NativeOnTouch(int idx, int action, float x, float y);

	private static native void NativeOnTouchMouse(int _action, float _x, float _y);

	private static native void NativeOnGesture(int _action, int _gest, float _x, float _y, float _d_x, float _d_y, float _s);

	/**
	 * Sends the screen layout name, full screen size, content viewport edges and content scale to
	 * the engine.
	 */
	private static native void SetGameLayout(String sScreenLayout, int iScreenWidth, int iScreenHeight, int iScreenLeft, int iScreenTop, int iScreenRight, int iScreenBottom,
		float fScreenScale);

	private static native void OnBackPress();

	public static native void NativeOnPause();

	public static native void NativeOnResume();

	/**
	 * True when an active network exists and is connected or connecting.
	 */
	public boolean IsOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public String GetPublicIP()
	{
		URL whatismyip;
		try
		{
			whatismyip = new URL("http://automation.whatismyip.com/n09230945.asp");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return "0.0.0.0";
		}
		BufferedReader inIP;
		try
		{
			inIP = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "0.0.0.0";
		}
		String s;
		try
		{
			// Only the first line of the reply is used; the stream is not read further.
			s = inIP.readLine();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "0.0.0.0";
		}
		Log.d(LOG_TAG, "Current Public IP = " + s);
		return s;
	}

	/**
	 * Sets up one video slot: the prepared listener sizes the view and reports duration,
	 * completion re-shows other videos and tells the engine, and error frees the slot. The last
	 * step decides, from the screen state, whether to wipe the slot's static state or re-prepare
	 * the video it held.
	 */
	private void InitializeVideoView(final int viewIndex)
	{
		mVideoView[viewIndex] = new VideoView(this);
		mVideoView[viewIndex].setVisibility(View.INVISIBLE);
		mVideoView[viewIndex].setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// A preparation that finishes after the slot was freed only resets the flags
					// and does not keep the player.
					if (iVideoId[viewIndex] == -1)
					{
						iMediaPosition[viewIndex] = 0;
						bMediaIsPrepared[viewIndex] = false;
						bMediaIsCompleted[viewIndex] = false;
						bMediaIsLooping[viewIndex] = false;
						bMediaIsPaused[viewIndex] = false;
						bMediaIsHidden[viewIndex] = false;
						return;
					}
					// The player is kept per slot so StopVideo and the monitor can reach it later.
					mMediaPlayer[viewIndex] = mp;
					iMediaDuration[viewIndex] = mp.getDuration();
					mp.setLooping(bMediaIsLooping[viewIndex]);
					int ViewWidth;
					int ViewHeight;
					int NewWidth;
					int NewHeight;
					float ratioX;
					float ratioY;
					float fRatio;
					ViewWidth = mp.getVideoWidth();
					ViewHeight = mp.getVideoHeight();
					ratioX = (float) iScreenWidth / ViewWidth;
					ratioY = (float) iScreenHeight / ViewHeight;
					// Scale the video to cover the whole screen
					fRatio = (ratioX >= ratioY) ? ratioX : ratioY;
					// The larger ratio fills the screen and crops the other side. Example: 640x480
					// video on a 1280x800 screen gives ratios 2.0 and 1.67, so 2.0 is used and the
					// view becomes 1280x960.
					NewWidth = (int) (ViewWidth * fRatio);
					NewHeight = (int) (ViewHeight * fRatio);
					ViewGroup.LayoutParams lp = mVideoView[viewIndex].getLayoutParams();
					lp.width = NewWidth;
					lp.height = NewHeight;
					mVideoView[viewIndex].setLayoutParams(lp);
					// Position 0 means a fresh video, so the engine gets the prepared result with
					// the duration; a saved position means the slot is being restored, so playback
					// seeks back to where it paused.
					if (iMediaPosition[viewIndex] == 0)
					{
						JNIVideoManager.getInstance().Callback(iVideoId[viewIndex], JNIVideoManager.VIDEO_RESULT_PREPARED, iMediaDuration[viewIndex]);
					}
					else
					{
						mVideoView[viewIndex].seekTo(iMediaPosition[viewIndex]);
					}
					bMediaIsPrepared[viewIndex] = true;
					// Clearing the GL view's background lets the video beneath show through.
					if (mGLView != null)
					{
						mGLView.setBackgroundColor(0x00);
					}
				}
			});
		mVideoView[viewIndex].setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					bMediaIsCompleted[viewIndex] = true;
					iMediaPosition[viewIndex] = 0;
					// Other videos hidden while this one played are shown and resumed before the
					// engine learns of completion.
					ShowAllPlayingVideo(iVideoId[viewIndex]);
					JNIVideoManager.getInstance().Callback(iVideoId[viewIndex], JNIVideoManager.VIDEO_RESULT_COMPLETED, 0);
					// After completion a slot that is no longer prepared gets the gray background;
					// otherwise the background stays clear.
					if (bMediaIsPrepared[viewIndex] == false)
					{
						if (mGLView != null)
						{
							mGLView.setBackgroundColor(0x404040);
						}
					}
					else
					{
						if (mGLView != null)
						{
							mGLView.setBackgroundColor(0x00);
						}
					}
				}
			});
		mVideoView[viewIndex].setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					// On error the monitor stops watching this slot's player, the slot is hidden
					// and reset, and the engine gets an error result before the id is cleared.
					if (mVideoMonitor != null)
					{
						mVideoMonitor.MonitorStop(mMediaPlayer[viewIndex]);
					}
					mVideoView[viewIndex].setVisibility(View.INVISIBLE);
					iMediaPosition[viewIndex] = 0;
					bMediaIsPrepared[viewIndex] = false;
					bMediaIsCompleted[viewIndex] = false;
					bMediaIsLooping[viewIndex] = false;
					bMediaIsPaused[viewIndex] = false;
					bMediaIsHidden[viewIndex] = false;
					JNIVideoManager.getInstance().Callback(iVideoId[viewIndex], JNIVideoManager.VIDEO_RESULT_ERROR, 0);
					iVideoId[viewIndex] = -1;
					if (mGLView != null)
					{
						mGLView.setBackgroundColor(0x404040);
					}
					// Returning true marks the error as handled, so MediaPlayer does not call the
					// completion listener as well.
					return true;
				}
			});
		// With the screen off nothing is changed. With it on, a normal start wipes the slot, while
		// a return from a screen-off pause re-prepares a slot that was prepared, keeping its id
		// and path.
		if (mPowerManager.isScreenOn() == true)
		{
			if (bWasScreenTurnedOff == false)
			{
				iVideoId[viewIndex] = -1;
				iMediaPosition[viewIndex] = 0;
				bMediaIsPrepared[viewIndex] = false;
				bMediaIsCompleted[viewIndex] = false;
				bMediaIsLooping[viewIndex] = false;
				bMediaIsPaused[viewIndex] = false;
			}
			else if (bMediaIsPrepared[viewIndex] == true)
			{
				PrepareVideo(iVideoId[viewIndex], mVideoUri[viewIndex], bMediaIsLooping[viewIndex], viewIndex);
			}
		}
	}

	/**
	 * Returns the slot holding the given engine video id, or -1 if none does.
	 */
	private int FindVideoId(int iVideoName)
	{
		for (int i = VIDEO_VIEW_ONE; i < VIDEO_VIEW_COUNT; i++)
		{
			if (iVideoId[i] == iVideoName)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Searches from the last slot down and takes the first free one, or stops and reuses the first
	 * slot whose video has completed; returns -1 when every slot is busy.
	 */
	private int FindEmptyVideoView()
	{
		int i = VIDEO_VIEW_COUNT;
		while (--i >= 0)
		{
			if (iVideoId[i] == -1)
			{
				return i;
			}
			if (bMediaIsCompleted[i] == true)
			{
				StopVideo(iVideoId[i]);
				return i;
			}
		}
		Log.e(LOG_TAG, "Can't find an empty videoView");
		return -1;
	}

	/**
	 * Loads a video into a slot. viewIndex is either a fixed slot, used when re-preparing, or
	 * JNIVideoManager.VIDEO_NEW to pick one. Paths containing "http" are streamed; others are
	 * mapped to raw resources. Preparation is asynchronous and finishes in the slot's onPrepared.
	 */
	public void PrepareVideo(int iVideoName, String sPath, final boolean bIsLooping, final int viewIndex)
	{
		int iIndex;
		if (viewIndex != JNIVideoManager.VIDEO_NEW)
		{
			iIndex = viewIndex;
		}
		else
		{
			iIndex = FindEmptyVideoView();
			if (iIndex < 0)
			{
				return;
			}
		}
		// A slot that is already playing is left alone, and the call does nothing.
		if (mVideoView[iIndex].isPlaying() == true)
		{
			return;
		}
		if (sPath != null)
		{
			mVideoView[iIndex].setVisibility(View.VISIBLE);
			bMediaIsHidden[iIndex] = false;
			// Only a newly picked slot has its id, looping, position and path reset; a re-prepared
			// slot keeps its saved position so onPrepared can seek back.
			if (iIndex != viewIndex)
			{
				iVideoId[iIndex] = iVideoName;
				bMediaIsLooping[iIndex] = bIsLooping;
				bMediaIsCompleted[iIndex] = false;
				iMediaPosition[iIndex] = 0;
				mVideoUri[iIndex] = sPath;
			}
			Uri remoteFile;
			Uri localFile;
			if (sPath.contains("http") == true)
			{
				remoteFile = Uri.parse(sPath);
				mVideoView[iIndex].setVideoURI(remoteFile);
			}
			else
			{
				String tempStr = sPath;
				// One specific path is swapped for a different raw file before mapping.
				if (sPath.equals("videos/Static.mp4"))
				{
					tempStr = "videos/noise.mp4";
				}
				// Map "videos/<name>.<ext>" to the raw resource "<name>"
				tempStr = "android.resource://" + getPackageName() + "/raw" + tempStr.substring(6).split("\\.(?=[^\\.]+$)")[0].toLowerCase(Locale.US);
				localFile = Uri.parse(tempStr);
				mVideoView[iIndex].setVideoURI(localFile);
			}
		}
	}

	/**
	 * Starts a prepared slot that is not already playing and points the monitor at its player;
	 * either way every other playing video is then paused and hidden.
	 */
	public void PlayVideo(int iVideoName)
	{
		int iIndex = FindVideoId(iVideoName);
		if (iIndex < 0)
		{
			return;
		}
		if (bMediaIsPrepared[iIndex] == true && mVideoView[iIndex].isPlaying() == false)
		{
			bMediaIsHidden[iIndex] = false;
			mVideoView[iIndex].setVisibility(View.VISIBLE);
			mVideoView[iIndex].start();
			if (mVideoMonitor != null)
			{
				mVideoMonitor.MonitorStart(mMediaPlayer[iIndex]);
			}
		}
		HideAllPlayingVideo(iVideoName);
		DimSoftMenu();
	}

	/**
	 * Releases a slot: stops playback if playing, detaches the monitor and resets the slot's
	 * state, then frees the id; a slot that was never prepared only has its id and looping
	 * cleared.
	 */
	public void StopVideo(int iVideoName)
	{
		int iIndex = FindVideoId(iVideoName);
		if (iIndex < 0)
		{
			return;
		}
		if (bMediaIsPrepared[iIndex] == true)
		{
			// Stopping under mVideoLock keeps the monitor thread from sampling this player while
			// it stops.
			synchronized (mVideoLock)
			{
				if (mVideoView[iIndex].isPlaying() == true)
				{
					mVideoView[iIndex].stopPlayback();
				}
			}
			if (mVideoMonitor != null)
			{
				mVideoMonitor.MonitorStop(mMediaPlayer[iIndex]);
			}
			mMediaPlayer[iIndex] = null;
			iMediaPosition[iIndex] = 0;
			// Duration -1 marks the slot as having no length known.
			iMediaDuration[iIndex] = -1;
			bMediaIsPrepared[iIndex] = false;
			bMediaIsHidden[iIndex] = false;
			mVideoView[iIndex].setVisibility(View.INVISIBLE);
		}
		iVideoId[iIndex] = -1;
		bMediaIsLooping[iIndex] = false;
	}

	/**
	 * Pauses every playing, pausable slot and saves its position, which RestartVideoOnFocus and
	 * onPrepared use to continue later.
	 */
	public void PauseVideo()
	{
		for (int i = VIDEO_VIEW_ONE; i < VIDEO_VIEW_COUNT; i++)
		{
			if (bMediaIsPrepared[i] == true)
			{
				if (mVideoView[i].isPlaying() == true)
				{
					if (mVideoView[i].canPause() == true)
					{
						iMediaPosition[i] = mVideoView[i].getCurrentPosition();
						mVideoView[i].pause();
						bMediaIsPaused[i] = true;
					}
				}
			}
		}
	}

	/**
	 * Shows every slot not marked hidden and resumes those paused; hidden slots are kept
	 * invisible, and the GL view is made visible again.
	 */
	public void ResumeVideo()
	{
		for (int i = VIDEO_VIEW_ONE; i < VIDEO_VIEW_COUNT; i++)
		{
			if (bMediaIsHidden[i] == false)
			{
				mVideoView[i].setVisibility(View.VISIBLE);
				if (bMediaIsPaused[i] == true)
				{
					mVideoView[i].resume();
					bMediaIsPaused[i] = false;
				}
			}
			else
			{
				mVideoView[i].setVisibility(View.INVISIBLE);
			}
		}
		mGLView.setVisibility(View.VISIBLE);
	}

	/**
	 * Pauses and hides every prepared, playing video except the given one; a video that cannot
	 * pause is still hidden, and the hidden flag lets ShowAllPlayingVideo bring it back.
	 */
	public void HideAllPlayingVideo(int iVideoName)
	{
		for (int i = VIDEO_VIEW_ONE; i < VIDEO_VIEW_COUNT; i++)
		{
			if (iVideoId[i] != iVideoName)
			{
				if (bMediaIsPrepared[i] == true)
				{
					if (mVideoView[i].isPlaying() == true)
					{
						if (mVideoView[i].canPause() == true)
						{
							mVideoView[i].pause();
							bMediaIsPaused[i] = true;
						}
						bMediaIsHidden[i] = true;
						mVideoView[i].setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Undoes HideAllPlayingVideo for every slot but the given one: hidden prepared videos are
	 * shown again and resumed if they were paused.
	 */
	public void ShowAllPlayingVideo(int iVideoName)
	{
		for (int i = VIDEO_VIEW_ONE; i < VIDEO_VIEW_COUNT; i++)
		{
			if (iVideoId[i] != iVideoName)
			{
				if (bMediaIsPrepared[i] == true)
				{
					if (bMediaIsHidden[i] == true)
					{
						mVideoView[i].setVisibility(View.VISIBLE);
						if (bMediaIsPaused[i] == true)
						{
							mVideoView[i].resume();
							bMediaIsPaused[i] = false;
						}
					}
				}
			}
		}
		mGLView.setVisibility(View.VISIBLE);
	}

	private void RestartVideoOnFocus()
	{
		for (int i = VIDEO_VIEW_ONE; i < VIDEO_VIEW_COUNT; i++)
		{
			// Only slots paused part-way through and not hidden are replayed; PlayVideo then hides
			// the others.
			if (iMediaPosition[i] > 0 && bMediaIsHidden[i] == false)
			{
				PlayVideo(iVideoId[i]);
			}
		}
	}

	public void OpenURL(final String url)
	{
		String formattedUrl = url;
		if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("market://"))
		{
			formattedUrl = "http://" + url;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(browserIntent);
	}

	/**
	 * Records that the user rated, then opens the Google or Amazon store page only when
	 * bPurchaseInApp is true.
	 */
	public void RateApplication(Boolean bPurchaseInApp)
	{
		SharedPreferences.Editor mPreferencesEditor;
		// Remember "Rated" setting
		mPreferencesEditor = mPreferences.edit();
		//
		mPreferencesEditor.putBoolean("hasRated", true);
		mPreferencesEditor.commit();
		//
		if (bPurchaseInApp == true)
		{
			if (sPurchase_manager.equals("google"))
			{
				OpenURL("market://details?id=" + getPackageName());
			}
			else
			{
				OpenURL("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
			}
		}
	}

	/**
	 * Reads the flag written by RateApplication; false before the first rating.
	 */
	public boolean HasRatedApplication()
	{
		return mPreferences.getBoolean("hasRated", false);
	}

	/**
	 * Hides the soft keyboard from whatever view has focus, but only while no hardware keyboard is
	 * exposed, matching CloseVirtualKeyboard.
	 */
	public void hideSoftKeyboard()
	{
		InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mInputMethodManager != null)
		{
			Configuration config = getResources().getConfiguration();
			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			{
				View mFocusedView = getCurrentFocus();
				if (mFocusedView != null)
				{
					mInputMethodManager.hideSoftInputFromWindow(mFocusedView.getWindowToken(), 0);
				}
			}
		}
	}

	private void ComputeAudioVolume()
	{
		if (mAudioManager == null)
		{
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		// Whole percent of the music stream's maximum, truncated. Example: level 7 of 15 gives
		// 700/15 = 46.
		iAudioVolume = (int) ((100.0f * mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		Log.d(LOG_TAG, "Audio Volume is: " + iAudioVolume + "%");
	}
	/**
	 * FMOD output device, started in onStart and stopped in onStop; onDestroy drops the reference.
	 */
	private FMODAudioDevice Sound = new FMODAudioDevice();

	/**************************************** PUSH NOTIFICATIONS ****************************************/
	private void PushNotificationRegister()
	{
		// GCM is tried first, and Amazon Device Messaging only when GCM is not available on the
		// device.
		if (GCMRegister() == false)
		{
			if (ADMRegister() == false)
			{
				Log.d(LOG_TAG, "Can't find support for any push notification service");
			}
		}
	}

	/**
	 * Returns false only when the GCM checks or calls throw, which is how a device without GCM
	 * support is detected.
	 */
	private boolean GCMRegister()
	{
		try
		{
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means the device has no GCM registration yet, so one is requested; the
			// id is delivered outside this activity.
			if (regId.equals("") == true)
			{
				GCMRegistrar.register(this, JNICommon.GetJackServerPushIdGoogle());
			}
			else
			{
				// An existing id not yet stored on the server is sent to it; the reply comes back
				// through runCallback as CALLBACK_PUSH_REGISTER_GOOGLE, which sets the registrar's
				// flag.
				if (GCMRegistrar.isRegisteredOnServer(this) == false)
				{
					String urls[] =
						{ JNICommon.GetJackServerPushUrl() + "registergoogle.php?udid=" + MainApplication.getInstance().getUDID() + "&regId=" + regId + "&projId="
							+ JNICommon.GetJackServerPushIdGoogle() + "&osApi=" + Build.VERSION.SDK };
					mRestClient = new RestClient(CALLBACK_PUSH_REGISTER_GOOGLE);
					mRestClient.execute(urls);
				}
			}
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, "Device doesn't support Google CDM for Android");
			return false;
		}
		return true;
	}

	/**
	 * Uses reflection so that builds or devices without the ADM class return false instead of
	 * failing when the class is used.
	 */
	private boolean ADMIsSupported()
	{
		try
		{
			Class.forName("com.amazon.device.messaging.ADM");
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Written by the Amazon push callbacks in runCallback.
	 */
	private boolean ADMIsRegisteredOnServer()
	{
		return mPreferences.getBoolean("RegisteredOnServer", false);
	}

	/**
	 * Returns true whenever ADM is available, whether it starts a registration, sends the id to
	 * the server, or has nothing to do.
	 */
	private boolean ADMRegister()
	{
		if (ADMIsSupported() == true)
		{
			ADM mADM = new ADM(this);
			if (mADM.isSupported() == true)
			{
				if (mADM.getRegistrationId() == null)
				{
					mADM.startRegister();
				}
				else if (ADMIsRegisteredOnServer() == false)
				{
					// The registration id is sent with the UDID and client id; a success reply
					// sets RegisteredOnServer through runCallback.
					String urls[] =
						{ JNICommon.GetJackServerPushUrl() + "registeramazon.php?udid=" + MainApplication.getInstance().getUDID() + "&regId=" + mADM.getRegistrationId() + "&clientId="
							+ JNICommon.GetJackServerPushIdAmazon() + "&osApi=" + Build.VERSION.SDK };
					mRestClient = new RestClient(CALLBACK_PUSH_REGISTER_AMAZON);
					mRestClient.execute(urls);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts an ADM unregistration only when the device has a registration id.
	 */
	private void ADMUnregister()
	{
		if (ADMIsSupported() == true)
		{
			ADM mADM = new ADM(this);
			if (mADM.isSupported() == true)
			{
				final String ADMId = mADM.getRegistrationId();
				if (ADMId != null)
				{
					mADM.startUnregister();
				}
			}
		}
	}
	/**
	 * Registered in onCreate for the package's DISPLAY_MESSAGE action and unregistered in
	 * onDestroy; it only logs the message text.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String newMessage = intent.getExtras().getString(PUSH_EXTRA_MESSAGE);
				Log.d(LOG_TAG, "New Message: " + newMessage);
			}
		};

	/**
	 * Dims the status and navigation bars on API 14 and later; called on create, resume, focus and
	 * after video starts because the system can restore the bars.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void DimSoftMenu()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * Deletes plain files named "temp_*" in the app cache directory; it returns early when there
	 * is no cache directory or it is not a directory.
	 */
	private void DeleteTempFiles()
	{
		File cache = null;
		String[] files;
		try
		{
			cache = getCacheDir();
			if (cache == null)
			{
				return;
			}
			if (cache.isDirectory() == false)
			{
				return;
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Couldn't find cache folder" + e.getMessage());
		}
		FilenameFilter filenameFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					// Only names starting with "temp_" pass, so other cached files are kept.
					return filename.startsWith("temp_");
				}
			};
		files = cache.list(filenameFilter);
		for (int i = 0; i < files.length; i++)
		{
			File f = new File(cache, files[i]);
			if (f != null)
			{
				// Subdirectories that match the prefix are left alone.
				if (f.isFile())
				{
					f.delete();
				}
			}
		}
	}
}
