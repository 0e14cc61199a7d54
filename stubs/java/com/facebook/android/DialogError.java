// Stand-in for the Facebook Android SDK's DialogError: an error reported by a (stand-in) web dialog.
package com.facebook.android;

public class DialogError extends Exception
{
	public DialogError(String message)
	{
		super(message);
	}
}
