// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager: one small in-memory store with a
// catalog and the receipts it recorded. The catalog is empty and purchases FAIL unless a test calls
// addCatalogItem / setPurchasesPay. Responses are posted to the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager
{
	private static final String TAG = "PurchasingManager";
	private static final String USER_ID = "user-" + UUID.randomUUID();

	private static BasePurchasingObserver sObserver = null;
	private static final Map<String, Item> sCatalog = new LinkedHashMap<String, Item>();
	private static final Set<Receipt> sReceipts = new LinkedHashSet<Receipt>();
	private static boolean sPurchasesPay = false;

	/** Test hook: puts one SKU in the catalog. */
	public static synchronized void addCatalogItem(String sku, String title, String description, String price)
	{
		sCatalog.put(sku, new Item(sku, title, description, price));
	}

	/** Test hook: whether purchases of catalog SKUs are paid. */
	public static synchronized void setPurchasesPay(boolean pay)
	{
		sPurchasesPay = pay;
	}

	/** Test hook: empty catalog, no receipts, purchases unpaid. */
	public static synchronized void reset()
	{
		sCatalog.clear();
		sReceipts.clear();
		sPurchasesPay = false;
	}

	/** The SDK is reported available in sandbox mode: this store charges nothing, like Amazon's test store. */
	public static synchronized void registerObserver(final BasePurchasingObserver observer)
	{
		Log.d(TAG, "registerObserver: " + observer);
		sObserver = observer;
		// Sandbox is always reported true, unlike the real SDK against the live Appstore.
		post(() -> observer.onSdkAvailable(true));
	}

	/** Answers the asked SKUs that are in the catalog. */
	public static synchronized String initiateItemDataRequest(Set<String> skus)
	{
		Log.d(TAG, "initiateItemDataRequest: " + skus);
		final String requestId = UUID.randomUUID().toString();
		final Map<String, Item> items = new LinkedHashMap<String, Item>();
		for (String sku : skus)
		{
			// A SKU missing from the catalog is dropped silently with status SUCCESSFUL; the real
			// SDK reports it as unavailable.
			if (sCatalog.containsKey(sku))
			{
				items.put(sku, sCatalog.get(sku));
			}
		}
		final BasePurchasingObserver observer = sObserver;
		post(() -> observer.onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items)));
		return requestId;
	}

	/** SUCCESSFUL with a recorded receipt when a test let purchases pay and the SKU is in the catalog, else FAILED. */
	public static synchronized String initiatePurchaseRequest(String sku)
	{
		Log.d(TAG, "initiatePurchaseRequest: " + sku);
		final String requestId = UUID.randomUUID().toString();
		// An unknown SKU gives FAILED here, where the real SDK answers INVALID_SKU.
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		if (sPurchasesPay && sCatalog.containsKey(sku))
		{
			sReceipts.add(new Receipt(sku, UUID.randomUUID().toString()));
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, status, USER_ID);
		final BasePurchasingObserver observer = sObserver;
		post(() -> observer.onPurchaseResponse(response));
		return requestId;
	}

	/** Answers every recorded receipt in one page. */
	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset)
	{
		Log.d(TAG, "initiatePurchaseUpdatesRequest: " + offset);
		final String requestId = UUID.randomUUID().toString();
		// The offset is ignored: all receipts come in one page, with no revoked SKUs and isMore
		// false.
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
			new LinkedHashSet<Receipt>(sReceipts), new HashSet<String>(), Offset.BEGINNING, false);
		final BasePurchasingObserver observer = sObserver;
		post(() -> observer.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	private static void post(Runnable r)
	{
		if (sObserver == null)
		{
			Log.e(TAG, "No observer registered; response dropped");
			return;
		}
		new Handler(Looper.getMainLooper()).post(r);
	}
}
