package com.altevel.YOUDONTKNOWJACK;

// JNI URL Queue classes
public class JNIUrlQueue {

	public static final String LOG_TAG = "JNIUrlQueue";

	/**
	 * Forwards the request to JNIUrlQueueManager unchanged.
	 */
	public void QueueUrl(int name, String url, String parameters, int type)
	{
		// Hand off the queuing request to the URL Queue Manager.
		JNIUrlQueueManager.getInstance().QueueUrl(name, url, parameters, type);
	}
	
}
