// Stand-in for the Amazon In-App Purchasing SDK's Offset: a position in the purchase history.
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mName;

	private Offset(String name)
	{
		mName = name;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
