/*
 * Parses one SKU's store JSON into three strings.
 */
package com.altevel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one SKU, parsed from its JSON (productId, type, price).
 */
public class SkuDetails
{
	private final String mSku;
	private final String mType;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException
	{
		// Malformed JSON throws JSONException; a missing field becomes an empty string through
		// optString.
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
