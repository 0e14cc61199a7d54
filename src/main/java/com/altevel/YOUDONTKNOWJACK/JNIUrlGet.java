package com.altevel.YOUDONTKNOWJACK;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JNIUrlGet {

	public static final String LOG_TAG = "JNIUrlGet";
	/**
	 * Static, so every instance shares the queue name of the most recently constructed one.
	 */
	private static String sQueueName = null;
	
	public JNIUrlGet(String queueName)
	{
		sQueueName = queueName;
	}

	// Execute a blocking URL Get.
    protected void execute(String URL, String parameters)
    {
    	// Initialize the result.
    	byte [] data = null;

    	// Set up and execute the HTTP Get
    	HttpClient client = new DefaultHttpClient();

        // Append the parameter list if we have any parameters
    	String longUrl = URL;
		// parameters must not be null. A one-character string is never appended, so "x" is
		// dropped.
		if (parameters.length() > 1) {
			longUrl += "?" + parameters;
		}
        HttpGet get = new HttpGet(longUrl);
        try {
            HttpResponse response = client.execute(get, Session.getInstance().GetHttpContext());
            StatusLine status = response.getStatusLine();
            if(status.getStatusCode() == HttpStatus.SC_OK) {
                // Request succeeded, get the data from the stream.
                data = EntityUtils.toByteArray(response.getEntity());
            } else {
                // Request failed, log the reason.
                Log.e(LOG_TAG, "Error: " + status.getReasonPhrase());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e){
            // A failed request reports 2 here, and only that.
            JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, JNIUrlQueueManager.URL_RESULT_CANCELLED, 0, null);
            return;
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        // Report the result: 1 on failure, 0 with the data on success
        if (data == null) {
        	JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, JNIUrlQueueManager.URL_RESULT_ERROR, 0, null);
        } else {
        	JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, JNIUrlQueueManager.URL_RESULT_COMPLETED, data.length, data);
        }
    }
}
