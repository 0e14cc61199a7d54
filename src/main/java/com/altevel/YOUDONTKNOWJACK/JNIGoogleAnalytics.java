/*
 * Wraps one shared GoogleAnalyticsTracker so native code can report sessions, events, page views,
 * e-commerce transactions and custom variables. The first construction posts a setup runnable to
 * the activity thread. That runnable publishes the shared instance, configures the tracker, starts
 * a session and runs install, retention and age-range tracking. Most public methods post their
 * work through JNICommon.RunOnActivityThread. Every method acts on instance.mTracker, the shared
 * object's tracker, rather than on its own object's field. Caught tracker exceptions are logged or
 * answered by re-fetching the tracker instead of being passed back to the caller.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.android.SessionEvents;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class JNIGoogleAnalytics {

	/**
	 * Set by the setup runnable on the object it publishes; the methods below always read it
	 * through instance, not through this.
	 */
	private GoogleAnalyticsTracker mTracker;
	
	/**
	 * Assigned only inside the constructor's posted runnable and cleared by release(), so it is
	 * null until that runnable has run.
	 */
	private static JNIGoogleAnalytics instance = null;

	/**
	 * The new object is not stored here; until the posted setup runs, instance stays null and each
	 * caller gets a fresh object.
	 */
	public static JNIGoogleAnalytics getInstance() {
		if (instance != null) {
			return instance;
		} else {
			return new JNIGoogleAnalytics();
		}
	}
	
	/**
	 * Afterwards the posted methods hit a NullPointerException on instance.mTracker, and their
	 * handlers skip the re-fetch because instance is null.
	 */
	public static void release() {
		instance = null;
	}
	
	/**
	 * Read from the purchase_manager string resource during setup and appended to transaction
	 * store names; it stays null if no activity existed then.
	 */
	private static String android_store;
	
	private static final String LOG_TAG = "JNIGoogleAnalytics";
	
	/**
	 * Used as the name of the preferences file, not as a key; the three constants below are keys
	 * inside that file.
	 */
	private static final String YDKJ_INSTALLED_KEY = "YDKJAppInstalled";
	private static final String YDKJ_INSTALLED_TIME_IN_SECS = "YDKJInstallTimeStamp";
	private static final String YDKJ_DAY_ONE_KEY = "YDKJDayOneRetain";
	private static final String YDKJ_DAY_SEVEN_KEY = "YDKJDaySevenRetain";
	/**
	 * Setup runs later on the activity thread. There the tracker is fetched and configured before
	 * NewSession and TrackInstall, because both dereference instance.mTracker.
	 */
	private JNIGoogleAnalytics() {
		
		final JNIGoogleAnalytics analytics = this;
		
		if (instance == null) {
		
			Runnable r = new Runnable() {
				public void run() {
					instance = analytics;
					
					analytics.mTracker = GoogleAnalyticsTracker.getInstance();
					analytics.mTracker.setSampleRate(MainActivity.iGoogleAnalyticsRate);
					analytics.mTracker.setDebug(false);
					
					Activity act = MainActivity.GetInstance();
					
					if (act != null) {
						android_store = act.getResources().getString(R.string.purchase_manager);
					}
					
					// NewSession receives 30 as sessionInterval and runs before TrackInstall, so
					// the install and retention events follow startNewSession.
					analytics.NewSession(30);
					
					analytics.TrackInstall();
				}
			};
		
			JNICommon.RunOnActivityThread(r);
		}
	}
	
	/**
	 * Runs on the calling thread, unlike the posted methods; from setup it therefore runs on the
	 * activity thread.
	 */
	public void NewSession(int sessionInterval)
	{	
		try
		{
			instance.mTracker.startNewSession(JNICommon.GetJackGoogleAnalyticsId(), sessionInterval, MainApplication.getInstance().GetContext());
		}
		catch (IllegalStateException e)
		{
			Log.e(LOG_TAG, "Analytics NewSession failed with: "+e.getMessage());
		} 
		catch( NullPointerException e)
		{
			// A null tracker is replaced by a fresh getInstance() result, but this call does not
			// retry starting the session.
			instance.mTracker = GoogleAnalyticsTracker.getInstance();
		}
		
	}
	
	/**
	 * Posted counterpart of DestroySession; the session stops only when the activity thread runs
	 * the runnable.
	 */
	public void StopSession() {
		
		Runnable r = new Runnable() {
			public void run() {
				try
				{
					instance.mTracker.stopSession();
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics StopSession failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
	}
	
	/**
	 * Stops the session at once on the calling thread and checks both instance and mTracker first,
	 * so after release() it does nothing.
	 */
	public void DestroySession() {
		
		if ((instance != null) && (instance.mTracker != null))
		{
			try
			{
				instance.mTracker.stopSession();
			}
			catch (IllegalStateException e)
			{
				Log.e(LOG_TAG, "Analytics StopSession failed with: "+e.getMessage());
			}
			catch (NullPointerException e)
			{
				instance.mTracker = GoogleAnalyticsTracker.getInstance();
			}
		}
	}
	
	/**
	 * Integer division rounds down for positive input: 86399 seconds give 0 days and 172800 give
	 * 2.
	 */
	private int ConvertSecondsToDays(int seconds) {
		return seconds / 86400;
	}
	
	/**
	 * Only sets the tracker's dispatch period to time on the activity thread; no dispatch call is
	 * made here.
	 */
	public void DispatchSynchronous(final int time) {
		Runnable r = new Runnable() {
			public void run() {
				
				try
				{
					instance.mTracker.setDispatchPeriod(time);
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics SetDispatchPeriod failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
		
	}
	
	/**
	 * Replaces the rate applied from MainActivity.iGoogleAnalyticsRate during setup, once the
	 * posted runnable runs.
	 */
	public void SetSampleRate (final int value) {
		Runnable r = new Runnable() {
			public void run() {
				Log.d(LOG_TAG, "SetSampleRate ("+value+")");
				
				try
				{
					instance.mTracker.setSampleRate(value);
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics SetSampleRate failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
	}
	
	public void TrackEvent(final String category, final String action, 
			final String label, final int value)
	{
		Runnable r = new Runnable() {
			public void run() {
				try
				{
					// Throughout this class, a NullPointerException re-fetches the shared tracker
					// (when release() has not cleared instance) and drops the event instead of
					// retrying it.
					instance.mTracker.trackEvent(category, action, label, value);
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics TrackEvent failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
		
	}
	
	public void TrackPageView(final String page)
	{
		Runnable r = new Runnable() {
			public void run() {
				try
				{
					instance.mTracker.trackPageView(page);
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics TrackPageView failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
		
	}
		
	/**
	 * Submits the transactions and items previously handed over by AddTransaction and AddItem;
	 * ClearTransactions discards them instead.
	 */
	public void TrackTransactions()
	{
		Runnable r = new Runnable() {
			public void run() {
				try
				{
					instance.mTracker.trackTransactions();
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics TrackTransactions failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
	}
	
	public void ClearTransactions()
	{
		Runnable r = new Runnable() {
			public void run() {
				try
				{
					instance.mTracker.clearTransactions();
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics ClearTransactions failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
	}
	
	public void AddItem(final String orderId, final String itemSKU, 
			final double price, final long count,
			final String itemName, final String itemCategory)
	{
		Runnable r = new Runnable() {
			public void run() {
				// The item is built inside the runnable, so a builder exception surfaces on the
				// activity thread and never reaches the caller.
				Item.Builder builder = new Item.Builder(orderId, itemSKU, price, count);
				
				builder.setItemCategory(itemCategory);
				
				builder.setItemName(itemName);
				
				Item item = builder.build();
				
				try
				{
					instance.mTracker.addItem(item);
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics AddItem failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
	}
	
	public void AddTransaction(final String name, final double totalPrice,
			final String storeName, final double totalTax, final double shippingCost)
	{
		Runnable r = new Runnable() {
			public void run() {
				Transaction.Builder builder = new Transaction.Builder(name, totalPrice);
				
				// Example: storeName "Shop" with android_store "x" becomes "Shop_x"; a null
				// android_store gives "Shop_null" through string concatenation.
				builder.setStoreName(storeName+"_"+android_store);
				builder.setTotalTax(totalTax);
				builder.setShippingCost(shippingCost);
				
				Transaction transaction = builder.build();
				
				try
				{
					instance.mTracker.addTransaction(transaction);
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Analytics AddTransaction failed with: "+e.getMessage());
				}
				catch (NullPointerException e)
				{
					if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		};
		
		JNICommon.RunOnActivityThread(r);
		
	}
	
	/**
	 * scope is passed through unchanged; TrackInstall instead uses the three-argument setCustomVar
	 * for slot 2.
	 */
	public void SetCustomVariableAtIndex(final int idx, final String name,
			final String value, final int scope) {
				 
		Runnable r = new Runnable() {
			public void run() {
				 try
				 {
					 instance.mTracker.setCustomVar(idx, name, value, scope);
				 }
				 catch (IllegalStateException e)
				 {
					 Log.e(LOG_TAG, "Analytics SetCustomVar failed with: "+e.getMessage());
				 }
				 catch (NullPointerException e)
				 {
					 if (instance != null) instance.mTracker = GoogleAnalyticsTracker.getInstance();
				 }
			}
		};
		
		JNICommon.RunOnActivityThread(r);
	}
	
	/**
	 * Sends "Install" only on the first launch, when no install time is stored yet. Retention
	 * events are sent once each, guarded by preference flags. The context must be an Activity, or
	 * the cast below throws.
	 */
	public void TrackInstall() {
		
		// Get number of seconds since first launch
		Activity activity = (Activity) MainApplication.getInstance().GetContext();
		
		SharedPreferences prefs;
		SharedPreferences.Editor editPreferences;
		
		prefs = activity.getSharedPreferences(YDKJ_INSTALLED_KEY, Context.MODE_PRIVATE);
		
		editPreferences = prefs.edit();
		
		Calendar calendar = Calendar.getInstance();
		
		int iSecondsSinceInstall;
		// Milliseconds are divided by 1000 and then cast, so the stored and compared times are
		// both whole seconds.
		int iSecondsSinceEpoch = (int) (calendar.getTimeInMillis() / 1000);
		
		// The first run only records the timestamp and reports the install, so no retention event
		// can fire on that run.
		if (!prefs.contains(YDKJ_INSTALLED_TIME_IN_SECS)) {
		  	// This is only staged here; the commit() after both branches writes it.
		  	editPreferences.putInt(YDKJ_INSTALLED_TIME_IN_SECS, iSecondsSinceEpoch);
		  	
			// Report install
			try
			{
				instance.mTracker.trackEvent("App", "Install", "none", -1);
			}
			catch(IllegalStateException e)
			{
				Log.e(LOG_TAG, "TrackEvent failed with: "+e.getMessage());
			}
		} else {
		  	// The 0 default cannot apply, because contains() was just checked.
		  	int iOldTime = prefs.getInt(YDKJ_INSTALLED_TIME_IN_SECS, 0);
		  	iSecondsSinceInstall = iSecondsSinceEpoch - iOldTime;				  	
			// Example: a launch 90000 seconds after install gives 1 day, so Day 1 fires if its
			// flag is absent.
			int iDaysSinceInstall = ConvertSecondsToDays(iSecondsSinceInstall);
				  	
			// Flags are staged before the send, so a send that throws is not retried later. The
			// else-if allows one retention event per run: a first return after 8 days sends Day 1
			// now and Day 7 on the next run.
			if (iDaysSinceInstall >= 1 && !prefs.contains(YDKJ_DAY_ONE_KEY)) {
				editPreferences.putBoolean(YDKJ_DAY_ONE_KEY, true);
				
				// Report day one retention
				try
				{
					instance.mTracker.trackEvent("App", "Retain", "Day 1", -1);
				}
				catch(IllegalStateException e)
				{
					Log.e(LOG_TAG, "TrackEvent failed with: "+e.getMessage());
				}
				catch( NullPointerException e)
				{
					instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}

			} else if (iDaysSinceInstall >= 7 && !prefs.contains(YDKJ_DAY_SEVEN_KEY)) {
			  	editPreferences.putBoolean(YDKJ_DAY_SEVEN_KEY, true);
			  	
			  	// Report day seven retention
				try
				{
					instance.mTracker.trackEvent("App", "Retain", "Day 7", -1);
				}
				catch(IllegalStateException e)
				{
					Log.e(LOG_TAG, "TrackEvent failed with: "+e.getMessage());
				}
				catch( NullPointerException e)
				{
					instance.mTracker = GoogleAnalyticsTracker.getInstance();
				}

			}
		}
		
		// commit() writes synchronously, so the stored time and flags reach disk before age
		// tracking starts.
		editPreferences.commit();
		
		// Facebook age
		SessionEvents.UserData user = null;
		
		if (FacebookManager.Instance() != null)
		{
			user = FacebookManager.Instance().getUserData();
		}
		
		// Stays empty when FacebookManager or its user data is absent, which leaves the range
		// "unknown".
		String sBday = "";
		if (user != null)
		{
			sBday = user.getBirthday();
		}
		
		String sAgeRange = "unknown";
		
		
		if (sBday != null && !sBday.equals(""))
		{
			Date birthDate = null;
			
			// SimpleDateFormat puts a two-digit year in a century near the current date. A parse
			// failure leaves birthDate null and the range "unknown".
			DateFormat format = new SimpleDateFormat("MM/dd/yy");
			try {
				birthDate = format.parse(sBday);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "Exception when trying to parse user birthday from facebook");				
			}
			
			if (birthDate != null)
			{
				
				Date currentDate = new Date();
				// Subtracts calendar years only (getYear() counts from 1900), so a birthday still
				// to come this year already counts as a full year.
				int iAge = currentDate.getYear() - birthDate.getYear();
				
				// Examples: 12 gives "unknown", 17 gives "13-17", 24 gives "18-24", 49 gives
				// "35-49" and 50 gives "50+".
				if (iAge < 13) {
					sAgeRange = "unknown";
				}else if (iAge < 18) {
					sAgeRange = "13-17";
				}else if (iAge < 25){
					sAgeRange = "18-24";
				}else if (iAge < 35){
					sAgeRange = "25-34";
				}else if (iAge < 50){
					sAgeRange = "35-49";
				}else {
					sAgeRange = "50+";
				}
			}
		}
	
		try
		{
			// Slot 2 always receives a value, "unknown" when no age could be derived.
			instance.mTracker.setCustomVar(2, "Age", sAgeRange);
		}
		catch(IllegalStateException e)
		{
			Log.e(LOG_TAG, "TrackEvent failed with: "+e.getMessage());
		}
		catch( NullPointerException e)
		{
			instance.mTracker = GoogleAnalyticsTracker.getInstance();
		}
			
	}
		
}
