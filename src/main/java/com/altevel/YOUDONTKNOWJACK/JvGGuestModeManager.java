/*
 * Asks the server for an id for the current device. queryJvGId sends the device id, the app
 * version code and the platform as a GET through a RestClient tagged with the GuestMode callback
 * message. The lazily created singleton keeps that client.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class JvGGuestModeManager
{
	private static String LOG_TAG = "JvGGuestModeManager";
	public static String GUEST_MODE_CALLBACK_MESSAGE = "GuestMode";
	public static JvGGuestModeManager mInstance = null;

	private RestClient mRestClient = null;

	private JvGGuestModeManager()
	{
	}

	public static JvGGuestModeManager GetInstance()
	{
		if(mInstance == null)
			mInstance = new JvGGuestModeManager(); 

		return mInstance;
	}

	/**
	 * Clears the static instance, so the next GetInstance builds a fresh manager; references
	 * already held still point to this object.
	 */
	public void Reset()
	{
		mInstance = null;
		mRestClient = null;
	}

	public void queryJvGId()
	{
		Context context = MainApplication.getInstance().JvGGetApplicationContext();
		// Stays 0 when the package lookup fails, and the request is still sent with
		// client_version=0.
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

		String url = JNICommon.GetJackServerUrl()+"jellymobile.php" + "?&deviceid="
				+ MainApplication.getInstance().getUDID() + "&client_version=" + versionCode + "&platform=android";
		String [] url_array = {url};
		Log.d(LOG_TAG, "mRestClient.execute(" + url_array[0] + ")");
		mRestClient = new RestClient(GUEST_MODE_CALLBACK_MESSAGE);
		mRestClient.execute(url_array);
	}
}
