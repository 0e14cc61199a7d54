/*
 * Parses the purchase JSON once and keeps the raw text and the signature exactly as given.
 */
package com.altevel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from its JSON (productId, orderId, purchaseToken), with its signature.
 */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mOrderId;
	private final String mToken;

	public Purchase(String json, String signature) throws JSONException
	{
		// Malformed JSON throws JSONException. A missing field does not fail: optString makes it
		// an empty string.
		JSONObject o = new JSONObject(json);
		// The original text is kept exactly as received instead of being rebuilt from the parsed
		// object.
		mOriginalJson = json;
		mSignature = signature;
		mSku = o.optString("productId");
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getToken()
	{
		return mToken;
	}
}
