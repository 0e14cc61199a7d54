/*
 * Carries a failed billing IabResult as a checked exception.
 */
package com.altevel.util;

/**
 * A billing operation that failed, with its IabResult.
 */
public class IabException extends Exception
{
	private final IabResult mResult;

	public IabException(IabResult result)
	{
		// The exception's message is the result's message, so getMessage() and
		// getResult().getMessage() always match.
		super(result.getMessage());
		mResult = result;
	}

	public IabException(int response, String message)
	{
		this(new IabResult(response, message));
	}

	public IabResult getResult()
	{
		return mResult;
	}
}
