// Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver: the callbacks only log;
// subclasses override them.
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.util.Log;

public class BasePurchasingObserver
{
	private static final String TAG = "BasePurchasingObserver";

	public BasePurchasingObserver(Context context)
	{
		Log.d(TAG, "BasePurchasingObserver: context=" + context);
	}

	public void onSdkAvailable(boolean isSandboxMode)
	{
		Log.d(TAG, "onSdkAvailable: sandbox=" + isSandboxMode);
	}

	public void onItemDataResponse(ItemDataResponse response)
	{
		Log.d(TAG, "onItemDataResponse: " + response.getRequestId() + " " + response.getItemDataRequestStatus() + " " + response.getItemData().keySet());
	}

	public void onPurchaseResponse(PurchaseResponse response)
	{
		Log.d(TAG, "onPurchaseResponse: " + response.getRequestId() + " " + response.getPurchaseRequestStatus());
	}

	public void onGetUserIdResponse(GetUserIdResponse response)
	{
		Log.d(TAG, "onGetUserIdResponse: " + response.getRequestId() + " " + response.getUserIdRequestStatus());
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		Log.d(TAG, "onPurchaseUpdatesResponse: " + response.getRequestId() + " " + response.getPurchaseUpdatesRequestStatus() + " receipts=" + response.getReceipts().size());
	}
}
