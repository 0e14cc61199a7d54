package com.altevel.YOUDONTKNOWJACK;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Posts form data off the UI thread and reports through JNIUrlQueueManager. iResult: 0 success, 1
 * failed or no data, 2 cancelled, 3 forbidden. Task states: 1 started, 2 downloading, 3 complete.
 */
public class JNIUrlAsyncPost  extends AsyncTask<String, Integer, byte []> {
	
    public static final String LOG_TAG = "JNIUrlAsyncPost";
    private String sQueueName;
    private int iResult;
    private String sParameters;
    
    public JNIUrlAsyncPost(String szQueueName, String szParameters) {
    	super();
        sQueueName = szQueueName;
        sParameters = szParameters;
    }
    
    /**
     * Only szURL[0] is used; any further URLs are ignored.
     */
    protected byte [] doInBackground(String... szURL) {
        if (isCancelled() == false) {
        	// Initialize the result.
        	byte [] data = null;

        	// Set up and execute the HTTP Post.
        	UrlEncodedFormEntity post_parameters = null;
		    HttpParams httpParameters = new BasicHttpParams();
		    // Connection setup may take up to 3000 ms, and each wait for data up to 5000 ms.
		    int timeoutConnection = 3000;
		    //Set the timeout in milliseconds until a connection is established.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    //Set the default socket timeout in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 5000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    HttpClient client = new DefaultHttpClient(httpParameters);
		    // Lets redirect chains revisit the same URL instead of failing.
		    client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		    HttpPost post = new HttpPost(szURL[0]);
		    // Task state 2: downloading.
		    JNIUrlQueueManager.getInstance().SetAsyncTaskState(sQueueName, JNIUrlQueueManager.URL_STATE_DOINBACKGROUND);
			// A null or empty parameter string sends the post with no body.
			if ((sParameters != null) && (sParameters.equals("") == false)) {
				// Split the parameter list into separate parameter+value entries
				String[] sPostParameters = sParameters.split("&");
		    	ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		    	for (String keyvalue : sPostParameters) {
		    		// Get the first equals '=' in the key/value pair.
		    		int firstequal = keyvalue.indexOf("=");
		    		// Parse out the key and value as separate values.
		    		String key = firstequal < 0 ? keyvalue : keyvalue.substring(0, firstequal );
		    		// Splits at the first '=' only, so the value may contain '='. For example,
		    		// "a=b=c" gives key "a" and value "b=c". A bare key such as "flag" has no value.
		    		String value = firstequal < 0 ? null : keyvalue.substring(firstequal+1);
		    		// Add the key/value to the list of parameters.
		    		nameValuePair.add(new BasicNameValuePair(key, value));
		    	}

		    	try {
		    		// Encode the URL parameter list
					post_parameters = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, the post is still sent, but with no body.
					e.printStackTrace();
					// Clear the parameter list on an error
					post_parameters = null;
				}		    	
			}

		    // Retry the connection on failure
        	for (int iRetry = 0; (iRetry <= JNIUrlQueueManager.URL_RETRIES) && (isCancelled() == false); iRetry++) {
                try{
                	// Apply POST parameters if there are any.
                	if (post_parameters != null) {
                		// The same entity object is attached on every retry.
                		post.setEntity(post_parameters);
                	}
                	// Execute the post
                    HttpResponse response = client.execute(post, Session.getInstance().GetHttpContext());

                    // Check the status of the post
                    StatusLine status = response.getStatusLine();
                    // Only 200 returns data. 403 ends at once with result 3 and no retry. Any
                    // other status is retried.
                    if(status.getStatusCode() == HttpStatus.SC_OK) {
                        // Request succeeded, get the data from the stream and shut down the client.
                        data = EntityUtils.toByteArray(response.getEntity());
                        client.getConnectionManager().shutdown();
                        break;
                    } else if(status.getStatusCode() == HttpStatus.SC_FORBIDDEN){
                        // Download failed, report the failure.
                        Log.e(LOG_TAG, "ERROR Download failed for POST " + szURL[0]);
                        // Consuming the body releases the connection before the client is shut
                        // down or reused.
                        response.getEntity().consumeContent();
                        client.getConnectionManager().shutdown();
                        iResult = JNIUrlQueueManager.URL_RESULT_FORBIDDEN;
                        return null;
                    } else {
                        // Download failed, consume any data and retry.
                        response.getEntity().consumeContent();
                    }
                } catch (java.lang.AssertionError e) {
                } catch (ClientProtocolException e) {
                } catch (UnknownHostException e) {
                } catch (IOException e) {
                } catch (Exception e) {
                }

                // Check the result if we got cancelled during the retry loop.
                if (isCancelled() == true) {
        			// Cancellation is checked after every attempt, whether it succeeded or failed.
        			client.getConnectionManager().shutdown();
        			iResult = JNIUrlQueueManager.URL_RESULT_CANCELLED;
                	return null;
                }
                
                // Final retry fail will stop attempts
        		if (iRetry == JNIUrlQueueManager.URL_RETRIES) {
        			// iRetry runs from 0 to 4, giving five attempts in all.
        			Log.e(LOG_TAG, "JNIUrlAsyncPost::execute (" + sQueueName + ") Abort after iRetry = " + iRetry  );
                    client.getConnectionManager().shutdown();
        			iResult = JNIUrlQueueManager.URL_RESULT_ERROR;
                	return null;
        		}

        		// Wait and try again.
        		long lWait = 500*(iRetry + 1);
        		// The wait grows by 500 ms per attempt: 500, 1000, 1500, 2000. No wait follows the
        		// last attempt.
        		try {
        			Thread.sleep(lWait);
                } catch (Exception e) {
                	e.getLocalizedMessage();
                }
        	}

            // No data received, report a failure
            if (data == null) {
    			// Reached when the loop condition sees cancellation after a wait. This is reported
    			// as 1, not 2.
    			client.getConnectionManager().shutdown();
    			iResult = JNIUrlQueueManager.URL_RESULT_ERROR;
            	return null;
            }
            
            // Success!
			iResult = JNIUrlQueueManager.URL_RESULT_COMPLETED;
            return data;
        }
        
        // The task was cancelled
        iResult = JNIUrlQueueManager.URL_RESULT_CANCELLED;
        return null;
        
    }

    protected void onPreExecute() {
        // Just set the task state (1: started).
        JNIUrlQueueManager.getInstance().SetAsyncTaskState(sQueueName, JNIUrlQueueManager.URL_STATE_PREEXECUTE);
    }

    protected void onProgressUpdate(Integer... progress) {
        // Progress updates are not used.
    }

    /**
     * Runs on the UI thread. When there is no data, it passes length 0 and null.
     */
    protected void onPostExecute(byte [] data) {
        // Task state 3: complete.
        JNIUrlQueueManager.getInstance().SetAsyncTaskState(sQueueName, JNIUrlQueueManager.URL_STATE_POSTEXECUTE);

        // Call back to the Manager to set the result and then remove the Task from the list of running tasks.
        if (data == null) {
        	// No data, just return the state of the request.
        	JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, iResult, 0, null);
        } else {
        	// Return the result and the data to the JNI callback.
        	JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, iResult, data.length, data);
        }
        JNIUrlQueueManager.getInstance().RemoveAsyncPostTask(sQueueName);
    }

    /**
     * On cancel, reports CANCELLED and removes the task. State 3 is never set.
     */
    protected void onCancelled() {
    	// Perform post cancel cleanup.
    	JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, JNIUrlQueueManager.URL_RESULT_CANCELLED, 0, null);
    	JNIUrlQueueManager.getInstance().RemoveAsyncPostTask(sQueueName);
    }   

}
