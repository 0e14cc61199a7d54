// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse: the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		/**
		 * Only two statuses here; the real SDK also has INVALID_SKU and ALREADY_ENTITLED.
		 */
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;
	private final String mUserId;

	public PurchaseResponse(String requestId, PurchaseRequestStatus status, String userId)
	{
		mRequestId = requestId;
		mStatus = status;
		mUserId = userId;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return mStatus;
	}

	public String getUserId()
	{
		return mUserId;
	}
}
