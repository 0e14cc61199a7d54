// Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse: one page of purchase history.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;
	private final boolean mIsMore;

	public PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
		Set<String> revokedSkus, Offset offset, boolean isMore)
	{
		mRequestId = requestId;
		mStatus = status;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
		mIsMore = isMore;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return mStatus;
	}

	public Set<Receipt> getReceipts()
	{
		return mReceipts;
	}

	public Set<String> getRevokedSkus()
	{
		return mRevokedSkus;
	}

	public Offset getOffset()
	{
		return mOffset;
	}

	public boolean isMore()
	{
		return mIsMore;
	}
}
