// Stand-in for the MediaBrix SDK's IAdEventsListener: the ad events that the SDK reports.
package com.mediabrix.android.api;

public interface IAdEventsListener
{
	void onAdClosed(String target);

	void onAdReady(String target);

	void onAdRewardConfirmation(String target);

	void onAdUnavailable(String target);

	void onStarted(String status);
}
