/*
 * Queues URL requests from native code, runs them as GET or POST async tasks started on the main
 * thread, and reports each outcome back through a native callback. A request is keyed by its name
 * string and moves from the pending maps to the processing maps. On error it goes into the error
 * list, and ErrorUrlRestore moves it back to pending for a retry. A HandlerThread runs
 * CheckStalledDownload every 5 seconds; it cancels requests stuck in the pre-execute state and
 * restarts processing. All state is static and shared across threads under three locks;
 * getInstance creates it and destroy nulls it, so getInstance must come first.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class JNIUrlQueueManager
{
	private static final String LOG_TAG = "JNIUrlQueueManager";

	/**
	 * ProcessNextUrl stops moving requests into processing once the processing maps hold this many
	 * entries.
	 */
	private static final int URL_MAXIMUM_CONCURRENT = 4;
	/**
	 * ErrorUrlAdd counts errors per name: the first error stores 1 and the second stores 2, and
	 * both are requeued; the third reaches 3 and is reported as an error.
	 */
	private static final int URL_ERROR_RETRIES = 3;
	public static final int URL_RETRIES = 4;

	public static final int URL_TYPE_GET = 0;
	public static final int URL_TYPE_POST = 1;

	/**
	 * ResultUrl reports CANCELLED to native code as ERROR and never reports FORBIDDEN.
	 */
	public static final int URL_RESULT_COMPLETED = 0;
	public static final int URL_RESULT_ERROR = 1;
	public static final int URL_RESULT_CANCELLED = 2;
	public static final int URL_RESULT_FORBIDDEN = 3;

	/**
	 * Stored per name in vUrlProcessingState; CheckStalledDownload only times requests in
	 * URL_STATE_PREEXECUTE.
	 */
	public static final int URL_STATE_NONE = 0;
	public static final int URL_STATE_PREEXECUTE = 1;
	public static final int URL_STATE_DOINBACKGROUND = 2;
	public static final int URL_STATE_POSTEXECUTE = 3;
	public static final int URL_STATE_CANCELLED = 4;

    // singleton reference
	private static JNIUrlQueueManager mInstance = null;

    private static int vUrlCounter;
    /**
     * Set under mLockQueue while ProcessNextUrl is dequeuing, so a second caller returns at once
     * instead of running its own loop.
     */
    private static boolean bIsDownloading;

	/**
	 * Pending requests; these three maps share keys and are always changed together under
	 * mLockQueue.
	 */
	private static HashMap<String, String> vUrlQueue;
	private static HashMap<String, String> vUrlParameters;
	private static HashMap<String, Integer> vUrlType;

	/**
	 * Requests already started and not yet finished by ResultUrl or moved back by ErrorUrlRestore.
	 */
	private static HashMap<String, String> vUrlProcessingQueue;
	private static HashMap<String, String> vUrlProcessingParameters;
	private static HashMap<String, Integer> vUrlProcessingType;
	private static HashMap<String, Integer> vUrlProcessingState;
	/**
	 * System.nanoTime of each request's last state change, used for the stall timeout.
	 */
	private static HashMap<String, Long> vUrlProcessingTime;

	private static HashMap<String, Integer> vUrlErrorCounter;
	/**
	 * Names waiting for ErrorUrlRestore to move them back to pending.
	 */
	private static ArrayList<String> vUrlErrorQueue;

	/**
	 * Filled on the main thread after each task is executed and used to cancel tasks.
	 */
	private static HashMap<String, JNIUrlAsyncGet> asyncGetTasks;
	private static HashMap<String, JNIUrlAsyncPost> asyncPostTasks;

	private static Object syncObject = new Object();
	private static Object syncObjectConnection = new Object();
	private static Object syncObjectError = new Object();

	private static ReentrantLock mLockQueue = new ReentrantLock();
	private static ReentrantLock mLockQueueError = new ReentrantLock();
	private static ReentrantLock mLockQueueConnection = new ReentrantLock();

	/**
	 * While true, queuing, error handling and the periodic check neither restore failed requests
	 * nor start new ones.
	 */
	private static boolean bIsConnectionLost = false;
	/**
	 * True once native code has been told the connection is lost, so the restored state is
	 * reported exactly once.
	 */
	private static boolean bFlashWasNotified = false;

	static HandlerThread handlerThread = null;
	static Looper looper = null;
	static Handler handler = null;

	// call from anywhere to get the singleton instance of JNIUrlQueueManager
	public static synchronized JNIUrlQueueManager getInstance()
	{
		// The first call builds all state; being synchronized keeps concurrent first calls from
		// creating two instances.
		if(mInstance == null)
		{
			mInstance = new JNIUrlQueueManager();

			vUrlCounter = 0;
			bIsDownloading =  false;
			vUrlQueue = new HashMap<String, String>();
			vUrlParameters = new HashMap<String, String>();
			vUrlType = new HashMap<String, Integer>();
			vUrlProcessingQueue = new HashMap<String, String>();
			vUrlProcessingParameters = new HashMap<String, String>();
			vUrlProcessingType = new HashMap<String, Integer>();
			vUrlProcessingState = new HashMap<String, Integer>();
			vUrlProcessingTime = new HashMap<String, Long>();
			vUrlErrorCounter = new HashMap<String, Integer>();
			vUrlErrorQueue = new ArrayList<String>();
			asyncGetTasks = new HashMap<String, JNIUrlAsyncGet>();
			asyncPostTasks = new HashMap<String, JNIUrlAsyncPost>();
			syncObject = new Object();
			syncObjectConnection = new Object();
			syncObjectError = new Object();
			// New locks are needed here because destroy sets the static ones to null.
			mLockQueue = new ReentrantLock();
			mLockQueueError = new ReentrantLock();
			mLockQueueConnection = new ReentrantLock();
			bIsConnectionLost = false;
			bFlashWasNotified = false;

			// Initialize the background thread.
			handlerThread = new HandlerThread("JNIUrlQueueManager");
			// The thread must be started before getLooper, which returns null for a thread that is
			// not alive.
			handlerThread.start();

			looper = handlerThread.getLooper();
			handler = new Handler(looper);
			Runnable runnable = new Runnable()
			{
			 	public void run()
			 	{
			 		try
			 		{
			 			CheckStalledDownload();
			 		}
			 		catch(Exception e)
			 		{
			 			// The return still runs the finally block, so the check is rescheduled
			 			// even after an exception.
			 			return;
			 		}
			 		finally
			 		{
			 			//do another check after 5000 ms
			 			handler.postDelayed(this, 5000);
			 		}
			 	}	
			};
			handler.postDelayed(runnable, 5000);
		}
		return mInstance;
	}

	/**
	 * Cancels all tasks and quits the background thread, then drops all state. A later getInstance
	 * call builds fresh maps, locks and thread.
	 */
	public void destroy()
	{
		// Tasks are cancelled first because StopAsync methods still need mLockQueue, which is
		// nulled below.
		StopAllTasks();
		// Quitting the looper ends the periodic stall check.
		handlerThread.quit();

		vUrlCounter = 0;
		bIsDownloading =  false;
		vUrlQueue = null;
		vUrlParameters = null;
		vUrlType = null;
		vUrlProcessingQueue = null;
		vUrlProcessingParameters = null;
		vUrlProcessingType = null;
		vUrlProcessingState = null;
		vUrlProcessingTime = null;
		vUrlErrorCounter = null;
		vUrlErrorQueue = null;
		asyncGetTasks = null;
		asyncPostTasks = null;
		syncObject = null;
		syncObjectConnection = null;
		syncObjectError = null;
		mLockQueue = null;
		mLockQueueError = null;
		mLockQueueConnection = null;
		bIsConnectionLost = false;
		bFlashWasNotified = false;

		mInstance = null;
	}

	// hides constructor in implicit call.
	private JNIUrlQueueManager()
    {
        // no implementation
    }

	/**
	 * Cancelled tasks stay in their maps until RemoveAsyncGetTask or RemoveAsyncPostTask drops
	 * them.
	 */
	public void StopAllTasks()
	{
		StopAsyncGetTasks();
		StopAsyncPostTasks();
	}

	public void StopAsyncGetTasks()
	{
    	// Locked because main-thread runnables in ProcessNextUrl add to this map concurrently.
    	mLockQueue.lock();
    	try
    	{
    		Iterator<Entry<String, JNIUrlAsyncGet>> it = asyncGetTasks.entrySet().iterator();
    		while (it.hasNext())
    		{
    			Entry<String, JNIUrlAsyncGet> pair = it.next();
    			JNIUrlAsyncGet task = pair.getValue();
    			task.cancel(true);
    		}
    	}
    	finally
    	{
    		mLockQueue.unlock();
    	}
	}

	public void StopAsyncPostTasks()
	{
    	mLockQueue.lock();
    	try
    	{
    		Iterator<Entry<String, JNIUrlAsyncPost>> it = asyncPostTasks.entrySet().iterator();
    		while (it.hasNext())
    		{
    			Entry<String, JNIUrlAsyncPost> pair = it.next();
    			JNIUrlAsyncPost task = pair.getValue();
    			task.cancel(true);
    		}
    	}
    	finally
    	{
    		mLockQueue.unlock();
    	}
	}

	/**
	 * Only the task and its state are dropped; the URL, parameters, type and time stay until
	 * ResultUrl.
	 */
	public void RemoveAsyncGetTask(String sQueueName)
	{
		mLockQueue.lock();
		try
		{
			asyncGetTasks.remove(sQueueName);
	    	vUrlProcessingState.remove(sQueueName);
		}
		finally
		{
			mLockQueue.unlock();
		}
	}

	public void RemoveAsyncPostTask(String sQueueName)
	{
		mLockQueue.lock();
		try
		{
			asyncPostTasks.remove(sQueueName);
	    	vUrlProcessingState.remove(sQueueName);
		}
		finally
		{
			mLockQueue.unlock();
		}
	}

	/**
	 * The calling code holds mLockQueue; marking the request cancelled first makes later stall
	 * checks skip it.
	 */
	private static void AsyncTaskGetCancel(String sQueueName)
	{
		SetAsyncTaskState(sQueueName, URL_STATE_CANCELLED);
		JNIUrlAsyncGet task = asyncGetTasks.get(sQueueName);
		task.cancel(true);
	}

	private static void AsyncTaskPostCancel(String sQueueName)
	{
		SetAsyncTaskState(sQueueName, URL_STATE_CANCELLED);
		JNIUrlAsyncPost task = asyncPostTasks.get(sQueueName);
		task.cancel(true);
	}

	/**
	 * Also stamps the time, so the stall timeout counts from the latest state change; calls in
	 * this class hold mLockQueue.
	 */
	public static void SetAsyncTaskState(String sQueueName, int iState)
	{
		vUrlProcessingState.put(sQueueName, Integer.valueOf(iState));
    	vUrlProcessingTime.put(sQueueName, Long.valueOf(System.nanoTime()));
	}

	private static void CheckStalledDownload()
	{
		mLockQueue.lock();
		try
    	{
 	 		long lDiff;
 	 		long lTime;
 	 		lTime = System.nanoTime();
 	 		Iterator<Entry<String, String>> it = vUrlProcessingQueue.entrySet().iterator();
    		while (it.hasNext())
    		{
    			Entry<String, String> pair = it.next();
    			// Requests in any other state are never timed out here.
    			if(vUrlProcessingState.get(pair.getKey()).intValue() != URL_STATE_PREEXECUTE)
    				continue;
    			
    			// elapsed time in milliseconds, 20 sec. time out
    	 		lDiff = (lTime - vUrlProcessingTime.get(pair.getKey()).longValue()) / 1000000;

    	 		// Example: a stamp taken 25,000,000,000 ns ago gives 25,000 ms, which exceeds
    	 		// 20,000, so the task is cancelled.
    	 		if(lDiff > 20000)
    	 		{
    	 			// The stored type decides which task map the cancelled task is looked up in.
    	 			if(vUrlProcessingType.get(pair.getKey()) == URL_TYPE_GET)
    	 				AsyncTaskGetCancel(pair.getKey());
    	 			else
    	 				AsyncTaskPostCancel(pair.getKey());
    	 		}
    		}
    	}
		finally
		{
			mLockQueue.unlock();
		}

 		// Runs after mLockQueue is released, and only while connected, to requeue failed requests
 		// and start pending ones.
 		if(bIsConnectionLost == false)
 		{
 			ErrorUrlRestore();
			if(bIsDownloading == false)
				ProcessNextUrl();
 		}
	}

	/**
	 * Moves pending requests into processing and posts their task creation to the main thread
	 * until none are pending or the limit is reached.
	 */
	public static void ProcessNextUrl()
	{
		mLockQueue.lock();
   		try
  		{
    		if(bIsDownloading || URL_MAXIMUM_CONCURRENT <= vUrlProcessingQueue.size())
    			return;
    		
    		// The loop below only runs when something is pending.
    		bIsDownloading = vUrlQueue.size() > 0;
  		}
    	finally
    	{
    		mLockQueue.unlock();
    	}

    	while (bIsDownloading)
    	{
        	mLockQueue.lock();
        	try
        	{
        		final String sName;
        		final String sUrl;
        		final String sParameters;
        		final int iType;

				// get data from stack.
       			vUrlCounter++;
    			Set<String> keys = vUrlQueue.keySet();
    			// HashMap iteration order decides which request goes next, so the earliest queued
    			// need not be first.
    			sName = keys.iterator().next();
    			sUrl = vUrlQueue.get(sName);
    			sParameters = vUrlParameters.get(sName);
    			iType = vUrlType.get(sName);
    			vUrlQueue.remove(sName);
    			vUrlParameters.remove(sName);
    			vUrlType.remove(sName);
    			
    			// put data into processing arrays
    			vUrlProcessingQueue.put(sName, sUrl); 
    			vUrlProcessingParameters.put(sName, sParameters); 
    			vUrlProcessingType.put(sName, iType);
    			
    			SetAsyncTaskState(sName, URL_STATE_NONE);

    			// start the Async task from the main thread
    			if(iType == URL_TYPE_POST)
    				MainActivity.getHandler().post(new Runnable()
    				{
    					public void run()
    					{
    						JNIUrlAsyncPost task = new JNIUrlAsyncPost(sName, sParameters);
    						task.execute(sUrl);
    						mLockQueue.lock();
    						try
    						{
    							asyncPostTasks.put(sName, task);
    						}
    						finally
    						{
    							mLockQueue.unlock();
    						}
    					} 
	       			});
    			else
    				MainActivity.getHandler().post(new Runnable()
    				{
    					public void run()
    					{
    						JNIUrlAsyncGet task = new JNIUrlAsyncGet(sName, sParameters);
    						task.execute(sUrl);
    						mLockQueue.lock();
    						try
    						{
    							asyncGetTasks.put(sName, task);
    						}
    						finally
    						{
    							mLockQueue.unlock();
    						}
    					} 
	       			});

    			// Example: with 6 pending and 3 processing, one pass leaves 5 pending and 4
    			// processing, and the loop stops at the limit.
    			bIsDownloading = vUrlQueue.size() > 0 && URL_MAXIMUM_CONCURRENT > vUrlProcessingQueue.size();
        	}
    		finally
    		{
    			mLockQueue.unlock();
    		}
    	}
	}
	

	// native call from C++
	public void QueueUrl(int name, String url, String parameters, int type)
	{
		// convert JNI to common code
		String sName = String.valueOf(name);

		// Failed requests are requeued first, under the connection lock so the flag cannot change
		// between check and restore.
		mLockQueueConnection.lock();
		try
		{
			if(bIsConnectionLost == false)
				ErrorUrlRestore();
		}
		finally
		{
			mLockQueueConnection.unlock();
		}

		mLockQueue.lock();
   		try
  		{
			// A name already pending is overwritten, since all maps are keyed by name.
			vUrlQueue.put(sName, url);
			vUrlParameters.put(sName, parameters);
			vUrlType.put(sName, type);
    	}
		finally
		{
			mLockQueue.unlock();
		}

		mLockQueueConnection.lock();
		try
		{
	       	// initiate new url.
			if(bIsConnectionLost == false)
				ProcessNextUrl();
		}
		finally
		{
			mLockQueueConnection.unlock();
		}
	}

	public void ResultUrl(String name, int resultcode, int length, byte[] result)
	{
		if(resultcode == URL_RESULT_ERROR)
		{
			// The first error after the connection is marked lost tells native code once.
			if(bFlashWasNotified == false && bIsConnectionLost == true)
			{
				NetworkConnectionChanged(bIsConnectionLost);
				bFlashWasNotified = true;
			}
			
			// A requeued error returns here without clearing processing entries or reporting;
			// ErrorUrlRestore moves it back later.
			if(ErrorUrlAdd(name) == true)
				return;
		}
		else if(resultcode == URL_RESULT_COMPLETED)
		{
			// A success after a reported loss means the connection is back: clear the flag, notify
			// native code and requeue failed requests.
			if(bFlashWasNotified == true)
			{
				bIsConnectionLost = false;
				NetworkConnectionChanged(bIsConnectionLost);
 				bFlashWasNotified = false;
				ErrorUrlRestore();
			}
		}
		

    	// Clearing the error count too lets a later request with the same name start with fresh
    	// retries.
    	mLockQueue.lock();
    	try
    	{
    		vUrlProcessingQueue.remove(name);
    		vUrlProcessingParameters.remove(name);
    		vUrlProcessingType.remove(name);
    		vUrlProcessingState.remove(name);
    		vUrlProcessingTime.remove(name);
        	if(vUrlErrorCounter.containsKey(name) == true)
        		vUrlErrorCounter.remove(name);
    	}
    	finally
    	{
    		mLockQueue.unlock();
    	}

        // The finished request freed a slot, so the next pending one can start.
        ProcessNextUrl();
        
        if(resultcode == URL_RESULT_CANCELLED)
        	resultcode = URL_RESULT_ERROR;
        
        // forbidden results are not reported back
        if(resultcode != URL_RESULT_FORBIDDEN)
        	UrlQueueCallback(Integer.parseInt(name), resultcode, length, result);
	}
	
    public void SetConnectionLost(boolean isLost)
	{
		mLockQueueConnection.lock();
		try
		{
			// Calls that do not change the state do nothing.
			if(bIsConnectionLost == isLost)
				return;

			bIsConnectionLost = isLost;
			// Native code hears of the restored connection only if it was told of the loss.
			if(bIsConnectionLost == false && bFlashWasNotified == true)
			{
				NetworkConnectionChanged(bIsConnectionLost);
				bFlashWasNotified = false;
				ErrorUrlRestore();
			}

			// initiate new url.
			if(bIsConnectionLost == false)
				ProcessNextUrl();
		}
		finally
		{
			mLockQueueConnection.unlock();
		}
	}
	
	/**
	 * Returns true when the name was queued for a retry and false once retries are used up, so
	 * ResultUrl reports the error.
	 */
	private boolean ErrorUrlAdd(String name)
	{
		mLockQueueError.lock();
    	try
    	{
    		if(vUrlErrorCounter.containsKey(name) == false)
    			vUrlErrorCounter.put(name, 1);
    		else
    		{
    			int counter = vUrlErrorCounter.get(name).intValue() + 1;
    			if(counter >= URL_ERROR_RETRIES)
    				return false;

    			vUrlErrorCounter.put(name, counter);
    		}
    		
    		vUrlErrorQueue.add(name);	
    	}
    	finally
       	{
       		mLockQueueError.unlock();
       	}
		
		// The error lock is released before the connection lock is taken.
		mLockQueueConnection.lock();
		try
		{
			if(bIsConnectionLost == false)
			{
				ErrorUrlRestore();
				// initiate new url.
				ProcessNextUrl();
			}
		}
		finally
		{
			mLockQueueConnection.unlock();
		}

		return true;
	}

	/**
	 * Each failed name is copied from processing back to pending so ProcessNextUrl restarts it;
	 * locks are taken in the order mLockQueueError, then mLockQueue.
	 */
	private static void ErrorUrlRestore()
	{
		mLockQueueError.lock();
    	try
    	{
    		boolean bThereWasError = vUrlErrorQueue.size() > 0;
    		for(String name : vUrlErrorQueue)
    		{
		   		String url = vUrlProcessingQueue.get(name);
		   		String parameters = vUrlProcessingParameters.get(name);
		   		int type = vUrlProcessingType.get(name).intValue();
  
		   		Log.d(LOG_TAG, "ErrorUrlRestore (" + name + ")");
		   		
		   		// add to queue
		    	mLockQueue.lock();
		    	try
		    	{
					vUrlQueue.put(name, url);
					vUrlParameters.put(name, parameters);
					vUrlType.put(name, type);

					vUrlProcessingQueue.remove(name);
					vUrlProcessingParameters.remove(name);
					vUrlProcessingType.remove(name);
			    	vUrlProcessingState.remove(name);
			    	vUrlProcessingTime.remove(name);
		    	}
		    	finally
		       	{
		       		mLockQueue.unlock();
		       	}
	       }
	       // The list is cleared after the loop, since removing items during the for-each would
	       // break the iteration.
	       if(bThereWasError == true)
	       	vUrlErrorQueue.clear();
    	}
    	finally
    	{
    		mLockQueueError.unlock();
    	}
	}
	
	// native methods
    private static native void UrlQueueCallback(int name, int resultcode, int length, byte[] result);
    private static native void NetworkConnectionChanged(boolean connectionLost);
}
