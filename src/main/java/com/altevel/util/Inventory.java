/*
 * Holds the owned purchases in a map keyed by SKU.
 */
package com.altevel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory
{
	/**
	 * Because the key comes from getSku, adding a second purchase with the same SKU replaces the
	 * first.
	 */
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku)
	{
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		// Returns null when the SKU is absent.
		return mPurchases.get(sku);
	}

	public boolean hasPurchases()
	{
		return !mPurchases.isEmpty();
	}

	public List<Purchase> getAllPurchases()
	{
		// The result is a new list, so changing it leaves the inventory alone. Its order follows
		// the HashMap and is unspecified.
		return new ArrayList<Purchase>(mPurchases.values());
	}

	public void addPurchase(Purchase p)
	{
		mPurchases.put(p.getSku(), p);
	}

	public void erasePurchase(String sku)
	{
		mPurchases.remove(sku);
	}
}
