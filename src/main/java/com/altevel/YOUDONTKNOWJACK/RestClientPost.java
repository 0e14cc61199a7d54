/*
 * Sends an HTTP POST with a form body on a background thread, parses the response as JSON and
 * passes it to MainActivity.runCallback under the constructor's callback name. execute needs two
 * arguments, the URL and a body such as "a=1&b=2"; getJSONfromURL turns the body into a UTF-8 form
 * entity, makes up to five attempts and parses the first 200 response. Unlike RestClient, a null
 * result is only logged.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Async task to get a JSON Object to perform POST requests with a callback
public class RestClientPost extends AsyncTask<String, Void, JSONObject>
{
    private static final String LOG_TAG = "RestClientPost";

    private String sCallback;
    public RestClientPost(String callback)
    {
        sCallback = callback;
    }

    public static JSONObject getJSONfromURL(String url, String postbody) {
     
        //initialize
        String result = null;
        JSONObject jObject = null;
        UrlEncodedFormEntity post_parameters = null;
     
        //http post
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams params = httpclient.getParams();
        params.setParameter("http.protocol.allow-circular-redirects", true);
        HttpPost httppost = new HttpPost(url);
        //parse the body, create post parameters
        if(postbody != null && !postbody.equals(""))
        {
        	String [] sPostBinding = postbody.split("&");//split the arguments by the token
	        ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
	        // Each pair splits at its first '=', so "b=x=y" gives key "b" and value "x=y"; every
	        // segment needs an '=', because indexOf returns -1 otherwise and substring(0, -1)
	        // throws.
	        for(String keyvalue : sPostBinding)//split by equals in the token
	        {
	        	int firstequal = keyvalue.indexOf("=");
	        	String key = keyvalue.substring(0,firstequal);
	        	String value = keyvalue.substring(firstequal+1);
	        	nameValuePair.add(new BasicNameValuePair(key, value));
	        }
	        try {
	        	// The entity URL-encodes keys and values, so they must arrive unencoded; "%20"
	        	// would be sent as "%2520".
	        	post_parameters = new UrlEncodedFormEntity(nameValuePair, "UTF-8");//parse the http body
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				post_parameters = null;
			}
        }
        
	    int iRetry;
	    // A failed attempt at iRetry 0 to 3 sleeps 250 to 1000 ms and continues, while a failure
	    // at iRetry 4 falls through to shutdown and return null, so the loop ends only by break or
	    // return.
	    for(iRetry=0; iRetry <= 4; iRetry++)
	    {
	        try{
	        	try{
	        		if(post_parameters != null)
	        			httppost.setEntity(post_parameters);//attach the post parameters
	        		HttpResponse response = httpclient.execute(httppost, Session.getInstance().GetHttpContext());
	        		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        			//get the result
	        			result = EntityUtils.toString(response.getEntity(), "UTF-8");
	        			// The body is already copied into result, so shutting down here loses
	        			// nothing.
	        			httpclient.getConnectionManager().shutdown();
	        			break;//finished successfully
	        		}
	        		// Releases the connection of a non-200 response before the next attempt.
	        		response.getEntity().consumeContent();
	        	}
	        	catch(AssertionError e){
	        	}
	        	catch(Exception e){
	        	}
	        	if(iRetry != 4)
	        	{
	        		//ie: sleep 250 msec, try again, sleep 500 msec, try again, sleep 750, try again, sleep 1000, last try.
	        		Thread.sleep((iRetry + 1) * 250);
	        		continue;
	        	}
	        }
	        catch(Exception e){
	        	e.getLocalizedMessage();
	        	// An interrupted sleep lands here and moves to the next attempt without waiting.
	        	continue;
	        }
	        //ie: quit
	        httpclient.getConnectionManager().shutdown();
	        return null;
	    }
	    //try parse the string to a JSON object
	    if(result == null){
	    	jObject = null;
	    }
	    else{
		    try{
		        // A body that is not a JSON object is logged and yields null.
		        jObject = new JSONObject(result);
		    }
		    catch(JSONException e){ Log.e(LOG_TAG, "Error parsing data "+e.toString()); }
	    }
	    
        return jObject;   
    }

    protected JSONObject doInBackground(String... urls)
    {
        // urls[1] is the form body and must be present.
        return getJSONfromURL(urls[0], urls[1]);
    }
    protected void onPostExecute(JSONObject json)
    {
        // A null result only logs; no callback runs and no dialog is shown.
        if(json != null)
        {
            Activity activity = (Activity)MainApplication.getInstance().GetContext();
            if(activity != null)
            {
                if(activity instanceof MainActivity)
                    ((MainActivity)activity).runCallback(sCallback, json);
            }
        }
        else
        	Log.e(LOG_TAG, "RestClientPost json result is null.");
    }
}
