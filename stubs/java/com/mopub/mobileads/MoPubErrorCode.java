// Stand-in for the MoPub SDK's MoPubErrorCode: why an ad did not load.
package com.mopub.mobileads;

public enum MoPubErrorCode
{
	/**
	 * Only NO_FILL exists here, while MoPub's enum defines many more codes.
	 */
	NO_FILL("No ads found.");

	private final String mMessage;

	MoPubErrorCode(String message)
	{
		mMessage = message;
	}

	@Override
	public String toString()
	{
		return mMessage;
	}
}
