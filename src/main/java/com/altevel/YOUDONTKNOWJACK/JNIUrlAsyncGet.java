/*
 * Performs one HTTP GET on an AsyncTask worker and reports the outcome to JNIUrlQueueManager under
 * the task's queue name. The state moves to PREEXECUTE, then DOINBACKGROUND, then POSTEXECUTE as
 * the task runs. doInBackground leaves a result code in iResult, and onPostExecute passes that
 * code and the body to ResultUrl before removing the task from the queue. Failed attempts are
 * retried after a growing pause; a 403 or a cancellation stops early.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class JNIUrlAsyncGet extends AsyncTask<String, Integer, byte[]> {

	public static final String LOG_TAG = "JNIUrlAsyncGet";
	
	private String sQueueName;
	
	private String sParameters;
	
	/**
	 * sParam is a query string without the leading "?", and sName keys every call into the queue
	 * manager.
	 */
	public JNIUrlAsyncGet(String sName, String sParam)
	{
		sQueueName = sName;
		sParameters = sParam;
	}
	
	protected byte[] doInBackground(String... url) {
		if (!isCancelled())
		{
			byte [] result = null;
	   
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			// Lets the client follow redirects that lead back to a URL already visited.
			client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			        
			String sRequestUrl = url[0];
	        
			// Parameters of length 0 or 1 are not appended, so "a" is dropped while "a=1" becomes
			// url?a=1.
			if (sParameters.length() > 1)
			{
				sRequestUrl += "?"+sParameters;
			}
	        HttpGet request = new HttpGet(sRequestUrl);

	        JNIUrlQueueManager.getInstance().SetAsyncTaskState(sQueueName, JNIUrlQueueManager.URL_STATE_DOINBACKGROUND);
	        
	        final int uiMaxRetry = JNIUrlQueueManager.URL_RETRIES;
	        
	        // Makes up to URL_RETRIES + 1 attempts and stops once the task is cancelled.
	        for (int iRetry = 0; iRetry <= uiMaxRetry && !isCancelled(); iRetry++)
	        {
	        	try {
	           
	        		// Each attempt reuses the same request and the HTTP context held by Session.
	        		HttpResponse response = client.execute(request, Session.getInstance().GetHttpContext());
	            
	        		StatusLine status = response.getStatusLine();
	        		if( status.getStatusCode() != HttpStatus.SC_OK )
	        		{
	        			// A 403 ends the task at once with FORBIDDEN and no retry; its body is
	        			// consumed first so the connection can be released.
	        			if( status.getStatusCode() == HttpStatus.SC_FORBIDDEN )
	        			{
		        			response.getEntity().consumeContent();
		        			
		        			client.getConnectionManager().shutdown();
		        			iResult = JNIUrlQueueManager.URL_RESULT_FORBIDDEN;
		                    
		        			return null;
	        			}	        				
	        			
	        			// Other non-200 codes drop the body and fall through to the retry logic,
	        			// as thrown exceptions do.
	        			response.getEntity().consumeContent();
	        			
	        		}
	        		else
	        		{	        		
	        			result = EntityUtils.toByteArray(response.getEntity());

	        			//we're done here.
	        			client.getConnectionManager().shutdown();
	        			break;
	        		}
	           
	        	} catch (AssertionError e) {
	        		// failures fall through to the retry below
	        	} catch (ClientProtocolException e) {
	        	} catch (UnknownHostException  e) {
	        	} catch (IOException e) {
	        	} catch (Exception e) {
	        	} 
	        
	        	// A cancellation seen after a failed attempt takes precedence over the
	        	// last-attempt error.
	        	if (isCancelled())
	        	{
	        		client.getConnectionManager().shutdown();
	        		iResult = JNIUrlQueueManager.URL_RESULT_CANCELLED;

	        		return null;
	        	}
	        	else if (iRetry == uiMaxRetry)
	        	{
		        	client.getConnectionManager().shutdown();
		        	
		        	iResult = JNIUrlQueueManager.URL_RESULT_ERROR;
	        		
		        	return null;
	        	}
	        	else
	        	{
	        		Log.d(LOG_TAG, "JNIUrlAsyncGet::execute ("+sQueueName+") iRetry = "+iRetry+" sleeping "+((iRetry+1) * 500)+"ms");

		    		try {
	    				// The pause grows by 500 ms per failure: 500 ms after attempt 0 and 1000
	    				// ms after attempt 1; the final attempt gets no pause.
	    				Thread.sleep( (iRetry+1) * 500 );
	    			} catch (Exception e) {
	    				e.getLocalizedMessage();    				
	    			} 
	        	}
	        }
	        
	        // Reached only when the loop condition sees a cancellation after a pause; AsyncTask
	        // then calls onCancelled, not onPostExecute.
	        if (result == null)
	        {
	        	client.getConnectionManager().shutdown();
	        	iResult = JNIUrlQueueManager.URL_RESULT_ERROR;
	        
	        	return null;
	        }
	        
	        iResult = JNIUrlQueueManager.URL_RESULT_COMPLETED;
	       
	        return result;
		}
		else
		{
			iResult = JNIUrlQueueManager.URL_RESULT_CANCELLED;

        	return null;
		}
	}

	@Override
	protected void onPreExecute() {
		JNIUrlQueueManager.getInstance().SetAsyncTaskState(sQueueName, JNIUrlQueueManager.URL_STATE_PREEXECUTE);
		
    }
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	/**
	 * Written on the worker thread and read in onPostExecute, and AsyncTask makes the worker's
	 * writes visible there.
	 */
	private int iResult;
	
	@Override
	protected void onPostExecute(byte[] result) {
		JNIUrlQueueManager.getInstance().SetAsyncTaskState(sQueueName, JNIUrlQueueManager.URL_STATE_POSTEXECUTE);
		
		// A null body is reported with length 0.
		if (result == null)
		{
			JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, iResult, 0, null);
		}
		else
		{
			JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, iResult, result.length, result);
		}
		
		JNIUrlQueueManager.getInstance().RemoveAsyncGetTask(sQueueName);
    }

	@Override
	protected void onCancelled() {
		// A cancelled task reports CANCELLED (no state 3), then is removed from the queue.
		JNIUrlQueueManager.getInstance().ResultUrl(sQueueName, JNIUrlQueueManager.URL_RESULT_CANCELLED, 0, null);
		JNIUrlQueueManager.getInstance().RemoveAsyncGetTask(sQueueName);
	}
}
