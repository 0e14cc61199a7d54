/*
 * Static helpers and a few instance methods for the native game layer. They reach the current
 * activity (through MainApplication.GetContext(), MainActivity.GetContext() or the static
 * mContext), turn most requests into work posted to the UI thread, and return config values,
 * device facts or file contents. Server and app identifiers for the dev, stage or live
 * configuration are resolved once and cached as application parameters. Modal message boxes share
 * the static _isDialogOpen flag, which dialogSem guards, so only one of the guarded boxes is shown
 * at a time. The constructor must run before any method that reads mContext or displaySize.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

public class JNICommon {
	private static final String LOG_TAG = "JNICommon";

	/**
	 * Set only by the constructor and cleared by Reset(); MessageBox_Button, OpenUrl,
	 * RateApplication and HasRatedApplication cast it to an activity, so they need a constructed
	 * instance and no Reset() since then.
	 */
	private static Context mContext = null;

	/**
	 * True while a guarded message box is on screen. MessageBox_Buttons and
	 * MessageBox_Button_handler set it; it is cleared when any CustomAlertDialog stops, or by the
	 * click handler in MessageBox_Button_ui.
	 */
	private static boolean _isDialogOpen = false;
	protected interface OnStopCallback
	{
		void onStopCall();
	}
	
	public static Object JniCommonTag = new Object();

	/**
	 * Shared stop callback given to every dialog from MessageBoxImpl, so closing any of them,
	 * guarded or not, clears _isDialogOpen.
	 */
	private static OnStopCallback _onstop = new OnStopCallback()
	{
		public void onStopCall()
		{
			_isDialogOpen = false;
		}
	};
	/**
	 * AlertDialog that reports its onStop to a callback before running the normal stop, so
	 * dismissal by any route reaches the open flag.
	 */
	private static class CustomAlertDialog extends AlertDialog
	{
		protected OnStopCallback _callback;
		
		public CustomAlertDialog(Context context, OnStopCallback callback)
		{
			super(context);
			_callback = callback;
		}
		
		@Override
		protected void onStop()
		{
			if(_callback != null)
			{
				_callback.onStopCall();
			}
			super.onStop();
		}
	}

	/**
	 * Takes the activity from MainActivity.GetContext() and records it as mContext, then reads the
	 * default display size once; GetDisplayWidth/Height return these stored values even if the
	 * screen later rotates.
	 */
	public JNICommon()
	{
		Activity activity = (Activity)MainActivity.GetContext();
		mContext			= activity;
		WindowManager wm	= (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display		= wm.getDefaultDisplay();
		displaySize			= new Point();

		displaySize.x = display.getWidth();
		displaySize.y = display.getHeight();
	}
	
	/**
	 * Drops the static activity reference. Later calls that cast mContext would then fail until a
	 * new instance is built.
	 */
	public static void Reset()
	{
		mContext = null;
	}
	/**
	 * The context must be an Activity, because of the cast. A non-null active network counts as
	 * available; whether it is actually connected is not checked.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ((Activity) ctx).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetworkInfo != null;
	}
	
	/**
	 * Must not run on the UI thread, since it opens a real HTTP connection. It returns true only
	 * for an HTTP 200 response; any IOException is logged and yields false.
	 */
	protected static boolean canConnectToUrl(String url, Context ctx) {
        boolean bIsActive = false;
        if(isNetworkAvailable(ctx)) {
	        try {
	        	HttpURLConnection urlc = (HttpURLConnection) (new URL(url).openConnection());
	            urlc.setRequestProperty("User-Agent", "Test");
	            urlc.setRequestProperty("Connection", "close");
	            // 1200 ms bounds only the connect phase of each probe.
	            urlc.setConnectTimeout(1200);
	            urlc.connect();
	            bIsActive = urlc.getResponseCode() == 200;
	        } catch (IOException e) {
	            Log.e(LOG_TAG, "Error checking internet connection", e);
	        }
        } else {
        	Log.d(LOG_TAG, "No network available!");
        }
        return bIsActive;
	}
	
	/**
	 * Probes four public sites and then the game server URL, in order, and stops at the first 200.
	 * With no network, each of the five probes fails fast inside canConnectToUrl; otherwise the
	 * worst case is five timed-out connects.
	 */
	public static boolean hasActiveInternetConnection(Context ctx) {
		boolean bIsActive = false;
	    String strServerUrl = GetJackServerUrl();
        String[] servers = { "http://www.google.com/", "http://www.yahoo.com/", "http://www.msn.com/", "http://www.baidu.com/", strServerUrl };
	    for(String s : servers) {
	    	if(canConnectToUrl(s, ctx)) {
	    		bIsActive = true;
	    		break;
	    	}
	    }
	    return bIsActive;
	}
	
	public static String GetJackGoogleAnalyticsId(){
		Activity activity = (Activity)MainApplication.getInstance().GetContext();
		return activity.getResources().getString(R.string.google_analytics_id);
	}
	
	public static String GetServerConfigType(){
		Activity activity = (Activity)MainApplication.getInstance().GetContext();
		return activity.getResources().getString(R.string.ServerConfig);
	}
		
	public static String GetJackFacebookId(){
		// Same lazy pattern as the other Get* config lookups: return the cached parameter if
		// present, else choose the string resource by the ServerConfig value and cache the result.
		String facebookid = MainApplication.getInstance().GetParameter(MainApplication.PARAMETER_FACEBOOKID);
		if(facebookid == null) {
			Activity activity = (Activity)MainApplication.getInstance().GetContext();		
			String urlConfig = activity.getResources().getString(R.string.ServerConfig);
			if (urlConfig.equals("dev")){
				facebookid = activity.getResources().getString(R.string.facebook_app_id_dev);
			} else if (urlConfig.equals("stage")) {
				facebookid = activity.getResources().getString(R.string.facebook_app_id_stage);
			} else if (urlConfig.equals("live")) {
				facebookid = activity.getResources().getString(R.string.facebook_app_id_live);
			} else {
				Log.e(LOG_TAG, "Invalid Server Config!!");
			}
			// For an unknown config value the cached value is null, so the next call repeats the
			// lookup and logs again. For example, "stage" stores facebook_app_id_stage, and every
			// later call returns it without touching resources.
			MainApplication.getInstance().SetParameter(MainApplication.PARAMETER_FACEBOOKID, facebookid);
		}
		return facebookid;
	}

	public static String GetJackFacebookUrl(){
		String facebooklink = MainApplication.getInstance().GetParameter(MainApplication.PARAMETER_FACEBOOKURL);
		if(facebooklink == null) {
			Activity activity = (Activity)MainApplication.getInstance().GetContext();		
			String urlConfig = activity.getResources().getString(R.string.ServerConfig);
			if (urlConfig.equals("dev")){
				facebooklink = activity.getResources().getString(R.string.facebook_app_link_dev);
			} else if (urlConfig.equals("stage")) {
				facebooklink = activity.getResources().getString(R.string.facebook_app_link_stage);
			} else if (urlConfig.equals("live")) {
				facebooklink = activity.getResources().getString(R.string.facebook_app_link_live);
			} else {
				Log.e(LOG_TAG, "Invalid Server Config!!");
			}
			MainApplication.getInstance().SetParameter(MainApplication.PARAMETER_FACEBOOKURL, facebooklink);
		}
		return facebooklink;
	}
	
	public static String GetJackServerUrl(){
		String url = MainApplication.getInstance().GetParameter(MainApplication.PARAMETER_SERVERURL);
		// Also used by hasActiveInternetConnection as its last probe target, so a null here puts a
		// null URL into that list.
		if(url == null) {
			Activity activity = (Activity)MainApplication.getInstance().GetContext();
			String urlConfig = activity.getResources().getString(R.string.ServerConfig);
			if (urlConfig.equals("dev")){
				url = activity.getResources().getString(R.string.ServiceUrldev);
			} else if (urlConfig.equals("stage")) {
				url = activity.getResources().getString(R.string.ServiceUrlstage);
			} else if (urlConfig.equals("live")) {
				url = activity.getResources().getString(R.string.ServiceUrllive);
			} else {
				Log.e(LOG_TAG, "Invalid Server Config!!");
			}
			MainApplication.getInstance().SetParameter(MainApplication.PARAMETER_SERVERURL, url);
		}
		return url;
	}
	public static String GetJackServerPushUrl(){
		String url = MainApplication.getInstance().GetParameter(MainApplication.PARAMETER_SERVERPUSHURL);
		if(url == null) {		
			Activity activity = (Activity)MainApplication.getInstance().GetContext();
			String urlConfig = activity.getResources().getString(R.string.ServerConfig);
			if (urlConfig.equals("dev")){
				url = activity.getResources().getString(R.string.PushUrlDev);
			} else if (urlConfig.equals("stage")) {
				url = activity.getResources().getString(R.string.PushUrlStage);
			} else if (urlConfig.equals("live")) {
				url = activity.getResources().getString(R.string.PushUrlLive);
			} else {
				Log.e(LOG_TAG, "Invalid Server Config!!");
			}
			MainApplication.getInstance().SetParameter(MainApplication.PARAMETER_SERVERPUSHURL, url);
		}
		return url;
	}
	public static String GetJackServerPushIdGoogle(){
		String googleId = MainApplication.getInstance().GetParameter(MainApplication.PARAMETER_PUSHIDGOOGLE);
		if(googleId == null) {		
			Activity activity = (Activity)MainApplication.getInstance().GetContext();	
			String urlConfig = activity.getResources().getString(R.string.ServerConfig);
			if (urlConfig.equals("dev")){
				googleId = activity.getResources().getString(R.string.PushIdGoogleDev);
			} else if (urlConfig.equals("stage")) {
				googleId = activity.getResources().getString(R.string.PushIdGoogleStage);
			} else if (urlConfig.equals("live")) {
				googleId = activity.getResources().getString(R.string.PushIdGoogleLive);
			} else {
				Log.e(LOG_TAG, "Invalid Google Server Config!!");
			}
			MainApplication.getInstance().SetParameter(MainApplication.PARAMETER_PUSHIDGOOGLE, googleId);
		}
		return googleId;
	}
	
	public static String GetJackServerPushIdAmazon(){
		String amazonId = MainApplication.getInstance().GetParameter(MainApplication.PARAMETER_PUSHIDAMAZON);
		if(amazonId == null) {
			Activity activity = (Activity)MainApplication.getInstance().GetContext();
			String urlConfig = activity.getResources().getString(R.string.ServerConfig);
			if (urlConfig.equals("dev")){
				amazonId = activity.getResources().getString(R.string.PushIdAmazonClientIdDev);
			} else if (urlConfig.equals("stage")) {
				amazonId = activity.getResources().getString(R.string.PushIdAmazonClientIdStage);
			} else if (urlConfig.equals("live")) {
				amazonId = activity.getResources().getString(R.string.PushIdAmazonClientIdLive);
			} else {
				Log.e(LOG_TAG, "Invalid Amazon Server Config!!");
			}
			MainApplication.getInstance().SetParameter(MainApplication.PARAMETER_PUSHIDAMAZON, amazonId);
		}
		return amazonId;
	}
	
	/**
	 * Launches the home screen as a new task, which sends the game to the background rather than
	 * finishing it.
	 */
	public static void GotoHomeScreen()
	{
		Activity activity = (Activity)MainApplication.getInstance().GetContext();
		
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(startMain);
	}
	
	/**
	 * This and the following purchase and ad methods cast the current context to MainActivity and
	 * delegate directly, so they must be called while that activity is current; they do not switch
	 * threads.
	 */
	public static void RequestPurchase(String sku) {
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		activity.RequestPurchase(sku);
	}
	
	public static boolean IsBillingSupported() {
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		return activity.IsBillingSupported();
	}
	public static void QueryItemsMetaDataJson(String skuFilter) {
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		activity.QueryItemsMetaDataJson(skuFilter);
	}
	
	public static void precacheAd(String ad) {
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		activity.precacheAd(ad);
	}
	
	public static boolean chooseAdNetwork(String json) {
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		return activity.chooseAdNetwork(json);
	}
	
	public static boolean ShowInterstitialAd(){
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		return activity.ShowInterstitialAd();
	}
	
	/**
	 * Flow: record the request, wait briefly, ask Kiip for the moment and, if a poptart comes
	 * back, pause the native side, video and GL view, then show it; dismissing it resumes them in
	 * reverse order and shows the resume dialog.
	 */
	public static void ShowRewardKiip(final String moment){
		final MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		
		if(activity != null) {
			final JNIGoogleAnalytics tracker = JNIGoogleAnalytics.getInstance();
			// -1 is passed as the event value for every Kiip event here.
			tracker.TrackEvent("Monetization.Kiip", "Requested", moment, -1);

			Runnable r = new Runnable() {
				public void run() {
					// Short delay before saving the Kiip moment
					try{
						// The runnable is posted with runOnUiThread, so this 400 ms sleep happens
						// on the UI thread before the moment is saved.
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Kiip.getInstance().saveMoment(moment, new Kiip.Callback() {
					    @Override
					    public void onFinished(Kiip k, Poptart poptart) {
					    	tracker.TrackEvent("Monetization.Kiip", "Reward Shown", moment, -1);
					    	
					    	// Both listeners are attached before show() so that the dismiss path
					    	// is in place when the popup appears.
					    	if(poptart != null){
					    		poptart.setOnDismissListener(new Poptart.OnDismissListener() {							
									@Override
									public void onDismiss(Poptart popup) {
							    		Log.d(LOG_TAG, "Kiip.Poptart.onDismiss - resuming gl and video");
							    		MainActivity.mGLView.onResume();
							    		activity.ResumeVideo();
							    		MainActivity.NativeOnResume();
							    		if(activity.mProgressBar != null) {
								    		activity.mProgressBar.setVisibility(View.VISIBLE);
								    	}
								    	activity.ShowResumeDialog();
									}
								});
					    	
						    	poptart.setOnShowListener(new Poptart.OnShowListener() {
									@Override
									public void onShow(Poptart popup) {
										Log.d(LOG_TAG, "Kiip.Poptart.onShow - pausing gl and video");
										if(activity.mProgressBar != null) {
											activity.mProgressBar.setVisibility(View.VISIBLE);
										}
									}
								});
					    	
						    	// Remove notification for faster popup.
						        poptart.setNotification(null);
						        // Pausing happens before show() so that the game is halted while
						        // the reward is displayed; onDismiss undoes each step.
						        MainActivity.NativeOnPause();
						        activity.PauseVideo();
					    		MainActivity.mGLView.onPause();
					            poptart.show(activity);
					    	}
					    	else {
					    		// Without a poptart, only video and the native side are resumed
					    		// here.
					    		Log.e(LOG_TAG, "Kiip Poptart Null!");
					    		activity.ResumeVideo();
					    		MainActivity.NativeOnResume();
					    	}
					    }
					 	
					    @Override
					    public void onFailed(Kiip k, Exception e) {
					    	// On failure the error is only logged; nothing here pauses or resumes
					    	// the game.
					    	Log.e(LOG_TAG, "Kiip failed with exception [" + e.getMessage() + "]");
					    	e.printStackTrace();
					    }			
					});
				}
			};
			activity.runOnUiThread(r);
		}		
	}
	
	/**
	 * Posts r only when the current context is a MainActivity; otherwise r is dropped without
	 * running.
	 */
	public static void RunOnActivityThread(Runnable r)
	{
		Activity activity = (Activity)MainApplication.getInstance().GetContext();
		
		if(activity instanceof MainActivity)
		{
			activity.runOnUiThread(r);
		}
	}
	
	public static void GotoLoginScreen() {
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		// The auto-login flag is stored before navigating, so the login screen can read it;
		// AutoLoginFacebook sets it true, this method sets it false.
		MainApplication.getInstance().SetAutoLogin(false);
		activity.GotoLoginScreen();	
		Log.d(LOG_TAG, "Returning to Login Screen...");
	}
	
	public static void AutoLoginFacebook() {
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		MainApplication.getInstance().SetAutoLogin(true);
        if(activity != null) {
        	activity.GotoLoginScreen();
    		Log.d(LOG_TAG, "Returning to Login Screen...");
		}
	}
		
	public static void RestoreStorePurchases() {
		final MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
        if(activity != null) {
        	Runnable r = new Runnable() {
        		public void run() {
        	    	activity.RestoreStorePurchases();
        		}
        	};
        	// The restore call is posted to the UI thread through RunOnActivityThread, so it is
        	// skipped if the current context is not a MainActivity.
        	RunOnActivityThread(r);
        }
	}
	
	/**
	 * Three cases, each only if there is an activity. Not logged in: go back to login now. Logged
	 * in and logging out: wait for the logout result, success or failure, then go back to login.
	 * Logged in and not logging out: nothing happens.
	 */
	public static void OnScaleformShutdown(){
		final MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
		final JvGFbMgrFacade fb = new JvGFbMgrFacade();
		if(activity != null && !fb.IsLoggedIn()){
			activity.ReturnToLogin("Logout");
		} else if(activity != null && fb.IsLoggedIn() && JvGFbMgrFacade.isLoggingOut){
			JvGFbMgrFacade.ILogout l = new JvGFbMgrFacade.ILogout() {
				@Override
				public void onLogoutFinish() {
					// Each listener unregisters itself first, so a single logout result triggers
					// exactly one return to login.
					JvGFbMgrFacade.RemoveLogutListener(this);
					activity.ReturnToLogin("Logout");					
				}
				
				@Override
				public void onLogoutFail(String reason) {
					JvGFbMgrFacade.RemoveLogutListener(this);
					activity.ReturnToLogin("Logout");
				}
			};
			JvGFbMgrFacade.AddLogoutListener(l);
		}
	}
	
	public static void OnRenderingStarted()
	{
		MainActivity activity = (MainActivity)MainApplication.getInstance().GetContext();
        if(activity != null) {
			activity.onRenderInited();
		}
	}
	
	/**
	 * Builds an unshown CustomAlertDialog on the current context and wires in _onstop; callers add
	 * buttons and show it, on the UI thread.
	 */
	static AlertDialog MessageBoxImpl(String title, String message)
	{		
		Context context = MainApplication.getInstance().GetContext();
		AlertDialog dialog = new CustomAlertDialog(context, _onstop);
		dialog.setTitle(title);
		dialog.setMessage(message);

		return dialog;
	}
	
	/**
	 * One fair permit, used as a mutex so that the check of _isDialogOpen and the setting of it
	 * cannot interleave between callers.
	 */
	static final Semaphore dialogSem = new Semaphore(1, true);
	public static void MessageBox_Buttons(String title, String message, String button1, String button2, DialogInterface.OnClickListener button1_listener, DialogInterface.OnClickListener button2_listener) {		
		// The permit is released in finally, so an exception from show() cannot leave later boxes
		// blocked.
		dialogSem.acquireUninterruptibly();
		try {
			// If a guarded box is already open, the request is dropped, not queued; its listeners
			// never run.
			if(!_isDialogOpen){
				AlertDialog dialog = MessageBoxImpl(title, message);
					dialog.setButton(button1, button1_listener);
					dialog.setButton2(button2, button2_listener);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();		
				// Set only after show() returns, and reset by the dialog's onStop when it closes.
				_isDialogOpen = true;
			}
		} finally {
			dialogSem.release();
		}
	}
	
	/**
	 * Single-button variant of the same guarded, non-cancelable box; call it on the UI thread,
	 * since it creates and shows the dialog directly.
	 */
	public static void MessageBox_Button_handler(String title, String message, String button, DialogInterface.OnClickListener handler) {
		dialogSem.acquireUninterruptibly();
		try {
			if(!_isDialogOpen){
				AlertDialog dialog = MessageBoxImpl(title, message);		
				dialog.setButton(button, handler);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				_isDialogOpen = true;
			}
		} finally {
			dialogSem.release();
		}
	}
	
	/**
	 * Wraps the handler variant with a click listener that only logs and clears the flag.
	 */
	public static void MessageBox_Button_ui(final String title, final String message, final String button){
		MessageBox_Button_handler(title, message, button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i)
			{
				Log.i(LOG_TAG, "MessageBox_Button - OnClick ([" + title + "] " + message + ")");			
				// Cleared at once on click, before onStop would also clear it.
				_isDialogOpen = false;
			}
		});
	}
	
	/**
	 * Uses mContext rather than the application's current context, so it depends on the
	 * constructor having run.
	 */
	public static void MessageBox_Button(final String title, final String message, final String button)
	{		
		// The box is built inside the posted runnable, because dialogs must be created on the UI
		// thread.
		Activity activity = (Activity)mContext;
		Runnable messageBoxRun = new Runnable() {			
			@Override
			public void run() {
				MessageBox_Button_ui(title, message, button);
			}
		};
		activity.runOnUiThread(messageBoxRun);		
	}

	/**
	 * On click, shuts down the Facebook manager, then resets if the game was started or returns to
	 * login with message otherwise, and finally stops all queued URL tasks. The current context must be
	 * a MainActivity.
	 */
	public static void MessageBox_Button_ExitActivity(final String title, final String message, final String button)
	{
		// Logged at error level so the reason for the forced exit shows in the log.
		Log.e(LOG_TAG, "MessageBox_Button_ExitActivity (" + title + ", " + message + ", " + button);

		final Activity activity = (Activity)MainApplication.getInstance().GetContext();

		Runnable messageBoxRun = new Runnable()
		{
			public void run()
			{				
				MessageBox_Button_handler(
						title, 
						message, 
						button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// The cast happens only on click; if the current context at call
								// time was not a MainActivity, it throws then.
								MainActivity mainActivity = (MainActivity) activity;
								if (FacebookManager.Instance() != null)
								{
									FacebookManager.Instance().shutdown();
								}
								// The message passed in is reused as the reason for ReturnToLogin
								// when the game has not started.
								if (MainActivity.bStartGameCalled) {
									mainActivity.Reset();
								} else {
									mainActivity.ReturnToLogin(message);
								}
								JNIUrlQueueManager.getInstance().StopAllTasks();
							}
						}
					);
			}
		};
		
		Log.d(LOG_TAG, "Activity value = " + activity + " messageBoxRun value = " + messageBoxRun);
		activity.runOnUiThread(messageBoxRun);
	}
	
	/**
	 * Unguarded box: it does not check or set _isDialogOpen, although closing it still clears the
	 * flag through _onstop.
	 */
	public static void MessageBox(final String title, final String message, final boolean okButton)
	{		
		Activity activity = (Activity)MainApplication.getInstance().GetContext();
		Runnable messageBoxRun = new Runnable() {			
			@Override
			public void run() {
				AlertDialog dialog = MessageBoxImpl(title, message);
				if(okButton)
				{
					// The empty listener only lets the button exist; the dialog closes itself
					// after any button click.
					dialog.setButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int i)
						{				
						}
					});
				}
				dialog.show();
			}
		};
		activity.runOnUiThread(messageBoxRun);
	}

	/**
	 * When button is non-null, finish must be non-null too, because it is unboxed on click; true
	 * ends the activity that was current at call time.
	 */
	public static void MessageBox(final String title, final String message, final String button, final Boolean finish)
	{		
		final Activity activity = (Activity)MainApplication.getInstance().GetContext();
		Runnable messageBoxRun = new Runnable() {			
			@Override
			public void run() {
				AlertDialog dialog = MessageBoxImpl(title, message);
				if(button != null)
				{
					dialog.setButton(button, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// The Boolean is auto-unboxed here.
							if(finish)
							{
								activity.finish();
							}
						}
					});
				}
				dialog.show();
			}
		};
		activity.runOnUiThread(messageBoxRun);
	}

	/**
	 * Offers the wireless settings screen or a second button whose label and effect depend on
	 * exitActivity: quit runs the exit path, cancel only closes the dialog.
	 */
	public static void showNoConnectionDialog(final boolean exitActivity)
	{
		final Context context = MainApplication.getInstance().GetContext();
		// The builder is set up on the calling thread; only show() is posted to the UI thread.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setCancelable(false);

		builder.setMessage(context.getResources().getString(R.string.internet_connection_error_message));
		builder.setTitle(context.getResources().getString(R.string.internet_connection_error_title));
		builder.setPositiveButton(context.getResources().getString(R.string.internet_connection_error_button_wifi_settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		// The label resource is chosen by the same flag that later decides whether clicking exits.
		builder.setNegativeButton(context.getResources().getString(exitActivity?R.string.internet_connection_error_button_quit:R.string.internet_connection_error_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Exit path: shut down the social manager, then reset and stop all URL tasks if
				// the game had started, otherwise finish the activity.
				if(exitActivity){
					Activity activity = (Activity)MainApplication.getInstance().GetContext();
					if (FacebookManager.Instance() != null)
					{
						FacebookManager.Instance().shutdown();
					}
					if(MainActivity.bStartGameCalled) {
						if(activity instanceof MainActivity) {
							((MainActivity)activity).Reset();
						}						
						JNIUrlQueueManager.getInstance().StopAllTasks();
					} else {					
						activity.finish();
					}
				}
			}
		});
		// Repeats the negative-button exit path for a cancel event, so both routes leave the app
		// in the same state.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(exitActivity){				
					Activity activity = (Activity)MainApplication.getInstance().GetContext();
					if (FacebookManager.Instance() != null)
					{
						FacebookManager.Instance().shutdown();
					}
					if(MainActivity.bStartGameCalled) {
						if(activity instanceof MainActivity) {
							((MainActivity)activity).Reset();
						}						
						JNIUrlQueueManager.getInstance().StopAllTasks();
					} else {					
						activity.finish();
					}
				}				
			}
		});

		// The context must be an Activity for this cast to post the show.
		Runnable r = new Runnable() {
			public void run() {
				builder.show();
			}
		};
		
		((Activity)context).runOnUiThread(r);
	}
	
	/**
	 * 
	 * @brief   Size of the device display, read when this object is created.
	 */
	private Point displaySize;		

	/**
	 * 
	 * @brief   Native call to get the height of device display.
	 */
	public int GetDisplayHeight ()
	{
		return displaySize.y;	

	}

	/**
	 * 
	 * @brief   Native call to get the width of device display.
	 */
	public int GetDisplayWidth ()			
	{				
		return displaySize.x;		
	}

	/**
	 * Instance method returning the app's private data directory; it returns null, after logging a
	 * warning, if the package lookup fails.
	 */
	public final String GetDataDirectory ()
	{
		String ret = null;
		MainActivity activity = (MainActivity)MainActivity.GetContext();
		final PackageManager packageManager = activity.getPackageManager();
		final String packageName = activity.getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			ret = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, "Error Package name not found: " + packageName, e);
		}

		Log.i(LOG_TAG, "Data Directory: " + ret);
		return ret;
	}
	
	/**
	 * Specialized version of {@link Intent#createChooser(Intent, CharSequence)}
	 * which only lists E-Mail activities.
	 * 
	 * @param source
	 *            The original intent you'd like to start.
	 * @param chooserTitle
	 *            Text to display in the chooser title.
	 * @return A new choosing intent right for launching a chooser.
	 * 
	 * @see Intent#createChooser(Intent, CharSequence)
	 */
	public static Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
		Activity activity = (Activity)MainApplication.getInstance().GetContext();
		
	    // Intents are removed from the bottom with remove(0), so the first mail app found becomes
	    // the chooser's main target.
	    Stack<Intent> intents = new Stack<Intent>();
	    // The mailto query is used only to find which apps handle mail; the address itself is not
	    // passed to the result.
	    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null));
	    List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(i, 0);

	    for(ResolveInfo ri : activities) {
	        Intent target = new Intent(source);
	        target.setPackage(ri.activityInfo.packageName);
	        intents.add(target);
	    }

	    if(!intents.isEmpty()) {
	        Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
	        // The other per-app intents are offered as extra choices. For example, three mail apps
	        // give one main target plus two initial intents.
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
	        return chooserIntent;
	    } else {
	        // With no mail app found, it falls back to an ordinary chooser over the unchanged
	        // source intent.
	        return Intent.createChooser(source, chooserTitle);
	    }
	}

	/**
	 * Shows a two-button error box on the UI thread: one button opens a mail-only chooser with the
	 * prepared message, the other runs the exit path with an empty reason.
	 */
	public static void SendEmail(final String to, final String subject, final String body)
	{
		final Activity activity = (Activity)MainApplication.getInstance().GetContext();
		Runnable emailRun = new Runnable() {
			public void run() {
				final Intent email_intent = new Intent(Intent.ACTION_SEND);
				email_intent.setType("message/rfc822");

				email_intent.putExtra(Intent.EXTRA_EMAIL,      new String[]{to});  // Sets the E-Mail Recipient
				email_intent.putExtra(Intent.EXTRA_SUBJECT,    subject);           // Sets the Title of the message
				email_intent.putExtra(Intent.EXTRA_TEXT,       body);              // Sets the Body of the message
				
				final String title = activity.getResources().getString(R.string.flash_error_title);
				final String message = activity.getResources().getString(R.string.flash_error_message);
				final String ok = activity.getResources().getString(R.string.flash_error_button_email);
				final String quit = activity.getResources().getString(R.string.flash_error_button_quit);
				
				// Goes through the guarded box, so if another guarded box is open, no choice is
				// shown and nothing is sent.
				MessageBox_Buttons(title, message, ok, quit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i)
						{
							try
							{
								email_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

								activity.startActivity(createEmailOnlyChooserIntent(email_intent, "Send Error"));
							}
							catch (ActivityNotFoundException ex)
							{
								Log.e(LOG_TAG, "SendEmail: ActivityNotFoundException [" + ex.getMessage() + "]");
								// With no mail app able to take the intent, it falls back to the
								// forced-exit box.
								MessageBox_Button_ExitActivity("Error", "No E-mail client installed or choosen!", "OK");
							}
						}},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// The context is read at click time, not captured when the box was
							// built.
							MainActivity mainActivity = (MainActivity)MainApplication.getInstance().GetContext();
							if (FacebookManager.Instance() != null)
							{
								FacebookManager.Instance().shutdown();
							}
							if (MainActivity.bStartGameCalled) {
								mainActivity.Reset();
							} else {
								mainActivity.ReturnToLogin("");
							}
							JNIUrlQueueManager.getInstance().StopAllTasks();
						}});
			};
		};
		activity.runOnUiThread(emailRun);
	}

	/**
	 * Like RateApplication, it posts to the UI thread through mContext, which must be a
	 * MainActivity.
	 */
	public void OpenUrl(final String url) {
		Log.d(LOG_TAG, "OpenUrl (" + url + ")");
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MainActivity)mContext).OpenURL(url);
			}
		});
	}

	public void RateApplication(final boolean flag) {
		Log.d(LOG_TAG, "RateApplication (" + (flag?"true":"false") + ")");
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MainActivity)mContext).RateApplication(flag);
			}
		});
	}
	
	/**
	 * Unlike its neighbours, it calls the activity directly on the calling thread.
	 */
	public boolean HasRatedApplication() {
		return ((MainActivity)mContext).HasRatedApplication();
	}

	/**
	 * Clipboard access runs on the UI thread through the older text ClipboardManager, which
	 * supports only plain text.
	 */
	public static void ClipboardCopy(final String text) {
		final Activity activity = (Activity)MainApplication.getInstance().GetContext();
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    android.text.ClipboardManager clipboard =
                                    (android.text.ClipboardManager)activity.getSystemService(
                                                    Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
            }
		});
	}

	/**
	 * Reads an asset into one string; readLine strips line breaks, so "a\nb" comes back as "ab".
	 * On any failure it returns the text read so far, which may be empty.
	 */
	public static String ReadTextFileAssets(String p_filename, Context p_context)
	{
		String ReturnString = "";
		InputStream inputStream = null;
		InputStreamReader inputreader = null;
		BufferedReader buffreader = null;

		try
		{
			inputStream = p_context.getResources().getAssets().open(p_filename, 0);

			inputreader = new InputStreamReader(inputStream);
			buffreader = new BufferedReader(inputreader);
			String line;

			// String concatenation copies the whole result on every line, so the cost grows
			// quadratically with file length.
			while (( line = buffreader.readLine()) != null)
			{
				ReturnString += line;
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		finally
		{
			// The closes are in one try block, so an exception from an earlier close skips the
			// later ones.
			try
			{
				if(inputreader != null) {
					inputreader.close();
				}
				if(inputStream != null) {
					inputStream.close();
				}
				if(buffreader != null) {
					buffreader.close();
				}
			}
			catch (Exception e)
			{
				e.getMessage();
			}
		}
		return ReturnString;
	}
	
	/**
	 * Reads p_path/p_filename with the platform default charset and joins lines without
	 * separators; a missing or unreadable file yields the text read so far, usually empty.
	 */
	public static String ReadTextFile(String p_path, String p_filename, Context p_context)
	{
		Log.d(LOG_TAG, "ReadTextFile (" + p_path + ", " + p_filename + ")");
		
		StringBuilder ReturnString = new StringBuilder();

		File myDir = new File(p_path);
		File file = new File(myDir, p_filename);

		try
		{
			FileInputStream fIn = new FileInputStream(file);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));

			String aDataRow = "";

			try
			{
				while ((aDataRow = myReader.readLine()) != null)
				{
					ReturnString.append(aDataRow);
				}
			}
			finally
			{
				// The reader is closed in finally, which also closes the underlying file stream.
				myReader.close();
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		
		return ReturnString.toString();
	}
	
	/**
	 * Creates or overwrites p_path/p_filename with p_data in the default charset; the directory
	 * must already exist, and an IOException is printed and otherwise ignored.
	 */
	public static void WriteTextFile(String p_path, String p_filename, String p_data, Context p_context)
	{
		// The full data is written to the debug log, so large payloads produce long log lines.
		Log.d(LOG_TAG, "WriteTextFile (" + p_path + ", " + p_filename + ", " + p_data + ")");
		
		File myDir = new File(p_path);
		File file = new File(myDir, p_filename);

		try
		{
			// FileOutputStream without append mode truncates any existing file before writing.
			FileOutputStream os = new FileOutputStream(file);

			OutputStreamWriter out = new OutputStreamWriter(os);
			try
			{
				out.write(p_data);

				out.flush();
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

	}
}
