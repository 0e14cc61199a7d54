package com.altevel.YOUDONTKNOWJACK;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class JNIUrlPost
{
    public static final String LOG_TAG = "JNIUrlPost";

	/**
	 * Static, so every instance shares the queue name of the most recently constructed one.
	 */
	private static String sQueueName = null;
	public JNIUrlPost(final String queueName)
	{
		sQueueName = queueName;
	}
    
    /**
     * Blocking: the request runs on the caller's thread. Exactly one result reaches the manager.
     */
    public void execute(String URL, String parameters)
    {
        byte [] data = null;
        
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL);
        try {
        	// Split the parameter list into separate parameter+value entries
        	String[] sPostParameters = parameters.split("&");
        	ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        	for (String keyvalue : sPostParameters) {
        		// Get the first equals '=' in the key/value pair.
        		int firstequal = keyvalue.indexOf("=");
        		// Parse out the key and value as separate values.
        		String key = firstequal < 0 ? keyvalue : keyvalue.substring(0, firstequal );
        		// Splits at the first '=' only. For example, "a=b=c" gives key "a" and value
        		// "b=c". A bare key such as "flag" (or an empty string) has no value.
        		String value = firstequal < 0 ? null : keyvalue.substring(firstequal+1);
        		// Add the key/value to the list of parameters.
        		nameValuePair.add(new BasicNameValuePair(key, value));
        	}
        	
        	// Encode the URL parameter list
            post.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            
            // Execute the post
            HttpResponse response = client.execute(post, Session.getInstance().GetHttpContext());
            StatusLine status = response.getStatusLine();
            if(status.getStatusCode() == HttpStatus.SC_OK) {
                // Request succeeded, get the data from the stream.
                data = EntityUtils.toByteArray(response.getEntity());
            } else {
                // Request failed, log the reason.
                Log.e(LOG_TAG, "Error: " + status.getReasonPhrase());
            }
        } catch (UnsupportedEncodingException e) {
            // Only printed. The null data below then reports result 1.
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
