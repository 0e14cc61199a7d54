/*
 * Builds server request URLs and sends them through REST client objects whose constructor takes
 * the given callBack string. MobileCall sends a request to jellymobile.php carrying device id, app
 * version code and platform, then the caller's arguments. PortalCall posts its arguments joined by
 * "&" to jellyportal.php. JellyArgs collects "key=value" strings for these calls, and
 * JellyCryptArgs encodes each value with Key first.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.altevel.util.Base64;

import java.util.ArrayList;

public class JellyServerCall
{
	private static final String LOG_TAG = "JellyServerCall";
	private static final String Key = "YOUR_ENCODING_KEY";

	public static class JellyArgs
	{
		protected ArrayList<String> argList = new ArrayList<String>();

		public void addArg(String argKey, String argVal)
		{
			// The key and value are stored as given, without escaping.
			argList.add(argKey + "=" + argVal);
		}

		public final String[] getArgs()
		{
			return argList.toArray(new String[1]);
		}
	}

	public static class JellyCryptArgs extends JellyArgs
	{
		@Override
		public void addArg(String argKey, String argVal)
		{
			// A pair with a null key or value is skipped without notice.
			if(argKey != null && argVal != null)
			{
				String encodedVal = Base64.encode(argVal, Key);
				super.addArg(argKey, encodedVal);
			}
		}

		public final String[] getEncryptedArgs()
		{
			return argList.toArray(new String[1]);
		}
	}

	public static void MobileCall(String callBack, String[] arguments)
	{
		Context context = MainApplication.getInstance().GetContext();
		if (context != null)
		{
			RestClient client = new RestClient(callBack);
			// The version stays 0 if the package lookup fails.
			int versionCode = 0;
			try
			{
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.d(LOG_TAG, "Error retrieving version code of Application or Invalid Context");
				e.printStackTrace();
			}

			String urlArgs = 
			JNICommon.GetJackServerUrl() + "jellymobile.php?&" + 					// url of server script
			"deviceid=" + MainApplication.getInstance().getUDID() + 				// add UDID
			"&client_version=" + versionCode + 										// add version code
			"&platform=android";													// identify this platform as android

			if (arguments != null && arguments.length > 0)
			{
			    // Each argument is appended as given after "&", with no URL encoding here.
			    for (String arg : arguments)
			    {
			        urlArgs += "&" + arg;
			    }
			}
			
			client.execute(urlArgs);
		}
	}

	public static void PortalCall(String callBack, String[] arguments)
	{
		RestClientPost client = new RestClientPost(callBack);
		String urlArgs = JNICommon.GetJackServerUrl() + "jellyportal.php";
		String postArgs = new String();

	    // The arguments array must be non-null and hold at least one element, since the first is
	    // read unconditionally.
	    postArgs += arguments[0];
	    for (int i = 1; i < arguments.length; i++)
	    {
	        postArgs += "&" + arguments[i];
	    }

	    client.execute(urlArgs, postArgs);
	}
}
