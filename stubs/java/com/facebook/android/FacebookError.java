// Stand-in for the Facebook Android SDK's FacebookError: an error reported by the (stand-in) Graph API.
package com.facebook.android;

public class FacebookError extends Exception
{
	public FacebookError(String message)
	{
		super(message);
	}
}
