// Stand-in for the Google Analytics (v1) GoogleAnalyticsTracker: logs every event, page view,
// custom variable, item and transaction that it would send, and keeps items and transactions
// until trackTransactions (sent) or clearTransactions (dropped). Calls need a started session.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static final String TAG = "GoogleAnalyticsTracker";
	/** Scope of setCustomVar without one (page scope). */
	private static final int DEFAULT_SCOPE = 3;
	private static GoogleAnalyticsTracker sInstance;

	private boolean mSession;
	private final List<Item> mItems = new ArrayList<Item>();
	private final List<Transaction> mTransactions = new ArrayList<Transaction>();

	private GoogleAnalyticsTracker()
	{
	}

	public static synchronized GoogleAnalyticsTracker getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public synchronized void setSampleRate(int percent)
	{
		Log.i(TAG, "setSampleRate " + percent);
	}

	public synchronized void setDebug(boolean debug)
	{
		Log.i(TAG, "setDebug " + debug);
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context)
	{
		Log.i(TAG, "startNewSession account=" + accountId + " dispatchPeriod=" + dispatchPeriod);
		// The account, period and context are only logged; the real tracker stores hits and
		// dispatches them on that period.
		mSession = true;
	}

	public synchronized void stopSession()
	{
		checkSession();
		Log.i(TAG, "stopSession");
		mSession = false;
	}

	public synchronized void setDispatchPeriod(int seconds)
	{
		checkSession();
		Log.i(TAG, "setDispatchPeriod " + seconds);
	}

	public synchronized void trackEvent(String category, String action, String label, int value)
	{
		checkSession();
		Log.i(TAG, "trackEvent category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}

	public synchronized void trackPageView(String page)
	{
		checkSession();
		Log.i(TAG, "trackPageView " + page);
	}

	public synchronized void setCustomVar(int index, String name, String value, int scope)
	{
		checkSession();
		Log.i(TAG, "setCustomVar index=" + index + " name=" + name + " value=" + value + " scope=" + scope);
	}

	public synchronized void setCustomVar(int index, String name, String value)
	{
		setCustomVar(index, name, value, DEFAULT_SCOPE);
	}

	public synchronized void addItem(Item item)
	{
		checkSession();
		Log.i(TAG, "addItem " + item);
		mItems.add(item);
	}

	public synchronized void addTransaction(Transaction transaction)
	{
		checkSession();
		Log.i(TAG, "addTransaction " + transaction);
		mTransactions.add(transaction);
	}

	public synchronized void trackTransactions()
	{
		checkSession();
		for (Transaction t : mTransactions)
		{
			// Nothing is sent; each transaction and item is only logged, where the real tracker
			// queues hits for dispatch.
			Log.i(TAG, "sent transaction " + t);
		}
		for (Item i : mItems)
		{
			Log.i(TAG, "sent item " + i);
		}
		mTransactions.clear();
		mItems.clear();
	}

	public synchronized void clearTransactions()
	{
		checkSession();
		Log.i(TAG, "clearTransactions: dropped " + mTransactions.size() + " transaction(s), " + mItems.size() + " item(s)");
		mTransactions.clear();
		mItems.clear();
	}

	private void checkSession()
	{
		if (!mSession)
		{
			throw new IllegalStateException("no session started");
		}
	}
}
