// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: answers "me" from the session's token
// and logs out locally; answers are posted to the main thread.
package com.facebook.android;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner
{
	private static final String TAG = "AsyncFacebookRunner";

	private final Facebook mFacebook;

	public interface RequestListener
	{
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook)
	{
		mFacebook = facebook;
	}

	/** Answers the signed-in user: "id" derived from the token, and a "name". */
	public void request(String graphPath, final RequestListener listener)
	{
		Log.d(TAG, "request: " + graphPath);
		if (!mFacebook.isSessionValid())
		{
			Facebook.post(() -> listener.onFacebookError(new FacebookError("No valid session for " + graphPath), null));
			return;
		}
		// No Graph request is made: the id comes from the token's hash, and the name is fixed.
		final String id = String.valueOf(Math.abs((long) mFacebook.getAccessToken().hashCode()));
		final String response = "{\"id\":\"" + id + "\",\"name\":\"Test User\"}";
		// Listeners run on the main thread here; the real runner calls them on its background
		// thread.
		Facebook.post(() -> listener.onComplete(response, null));
	}

	/** Later, as the server answers: drops the token and its expiry, then completes with "true". */
	public void logout(Context context, final RequestListener listener)
	{
		Log.d(TAG, "logout: context=" + context);
		Facebook.post(() ->
		{
			mFacebook.setAccessToken(null);
			mFacebook.setAccessExpires(0);
			listener.onComplete("true", null);
		});
	}
}
