/*
 * Fetches a URL with HTTP GET on a background thread, parses the body as JSON and passes it to
 * MainActivity.runCallback under the callback name given to the constructor. getJSONfromURL does
 * the blocking work; doInBackground feeds it the first execute argument, and onPostExecute
 * delivers the result or shows the no-connection dialog on null.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

// Async task to get a JSON Object with a callback
public class RestClient extends AsyncTask<String, Void, JSONObject>
{
	private static final String LOG_TAG = "RestClient";
	
    private String sCallback;
    
    public RestClient(String callback)
    {
        sCallback = callback;
    }

    public static JSONObject getJSONfromURL(String url) {
     
        //initialize
        InputStream is = null;
        String result = "";
        JSONObject jObject = null;
     
        //http get
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams params = httpclient.getParams();
        // Lets the client follow redirect chains that revisit a URL instead of failing on them.
        params.setParameter("http.protocol.allow-circular-redirects", true);
        HttpGet httpget = new HttpGet(url);     
     
        // Five attempts run with iRetry 0 to 4; failures at 0, 1 and 2 wait 250, 500 and 750 ms,
        // while attempts 3 and 4 follow at once.
        for(int iRetry=0; iRetry <= 4; iRetry++)
        {
        	try{
        		try
        		{
        			HttpResponse response = httpclient.execute(httpget, Session.getInstance().GetHttpContext());
        			// Any other status has its entity consumed, releasing the connection before
        			// the next attempt.
        			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        			{
        				// retrieve the response
        				is = response.getEntity().getContent();
        				// The stream stays open and is read after the loop, so shutdown must wait
        				// until reading ends.
        				break;
        			}
        			else
        				response.getEntity().consumeContent();
        		}
        		catch(AssertionError e)
        		{
        			
        		}
        		catch(Exception e)
        		{
        			
        		}

        		if(iRetry < 3)
        			Thread.sleep((iRetry + 1) * 250);
        	}
        	catch(Exception e){
        		e.getLocalizedMessage();
        	}
        }

        //convert response to string
        if(is != null){
	        try{
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                        // readLine strips line endings, so each line gets a newline back; "{}"
	                        // becomes "{}\n", which still parses.
	                        sb.append(line + "\n");
	                }
	                is.close();
	                result=sb.toString();
	        }
	        catch(Exception e){
	                Log.e(LOG_TAG, "Error converting result "+e.toString());
	        }
        }
        httpclient.getConnectionManager().shutdown();

        //try parse the string to a JSON object
        if(result != null){
	        try{
	                // When no attempt succeeded, result is still empty, so parsing throws and the
	                // method returns null.
	                jObject = new JSONObject(result);
	        }
	        catch(JSONException e){
	                Log.e(LOG_TAG, "Error parsing data "+e.toString());
	        }
        }
        return jObject;      
    }

    protected JSONObject doInBackground(String... urls)
    {
        return getJSONfromURL(urls[0]);
    }
    protected void onPostExecute(JSONObject json)
    {
        if(json != null)
        {
            Activity activity = (Activity)MainApplication.getInstance().GetContext();
            if(activity != null)
            {
                // A result arriving while another activity is current is dropped without a
                // callback.
                if(activity instanceof MainActivity)
                    ((MainActivity)activity).runCallback(sCallback, json);
            }
        }
        else
        {
            Log.e(LOG_TAG, "json result is null.");
            JNICommon.showNoConnectionDialog(true);
        }
    }
}
