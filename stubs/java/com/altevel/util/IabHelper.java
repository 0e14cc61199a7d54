// Stand-in for the Google Play in-app billing helper (IabHelper): one small in-memory store with a
// catalog and the purchases it recorded. The catalog is empty and purchases are unpaid unless a test
// calls addCatalogItem / setPurchasesPay. The public key is neither decoded nor checked.
package com.altevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class IabHelper
{
	private static final String TAG = "IabHelper";

	private static final Map<String, String> sCatalog = new LinkedHashMap<String, String>();
	private static Inventory sPurchases = new Inventory();
	private static boolean sPurchasesPay = false;

	private boolean mSetupDone = false;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabSkuDetailsListener
	{
		void onGetSkuDetails(IabResult result, ArrayList<String> details);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** Test hook: puts one SKU in the catalog. */
	public static synchronized void addCatalogItem(String sku, String title, String description, String price)
	{
		JsonObject json = new JsonObject();
		json.addProperty("productId", sku);
		json.addProperty("type", "inapp");
		json.addProperty("title", title);
		json.addProperty("description", description);
		json.addProperty("price", price);
		sCatalog.put(sku, json.toString());
	}

	/** Test hook: whether purchases of catalog SKUs are paid. */
	public static synchronized void setPurchasesPay(boolean pay)
	{
		sPurchasesPay = pay;
	}

	/** Test hook: empty catalog, no purchases, purchases unpaid. */
	public static synchronized void reset()
	{
		sCatalog.clear();
		sPurchases = new Inventory();
		sPurchasesPay = false;
	}

	public IabHelper(Context context, String base64PublicKey)
	{
		Log.d(TAG, "IabHelper: context=" + context + " key of " + (base64PublicKey == null ? 0 : base64PublicKey.length()) + " chars (not checked)");
	}

	public void enableDebugLogging(boolean enable)
	{
		Log.d(TAG, "enableDebugLogging: " + enable);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Log.d(TAG, "startSetup");
		post(() ->
		{
			mSetupDone = true;
			listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
		});
	}

	public boolean isBillingSupported()
	{
		return mSetupDone;
	}

	public void dispose()
	{
		// Only logs, whereas the real helper unbinds from the billing service and marks itself as
		// not set up; here isBillingSupported stays true after dispose.
		Log.d(TAG, "dispose");
	}

	/** The stand-in starts no purchase activity, so no result belongs to it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "handleActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
		return false;
	}

	/** Answers the catalog JSON of the asked SKUs that are in the catalog, in asked order. */
	public void getSkuDetails(ArrayList<String> skus, final OnIabSkuDetailsListener listener)
	{
		Log.d(TAG, "getSkuDetails: " + skus);
		final ArrayList<String> details = new ArrayList<String>();
		synchronized (IabHelper.class)
		{
			for (String sku : skus)
			{
				if (sCatalog.containsKey(sku))
				{
					details.add(sCatalog.get(sku));
				}
			}
		}
		post(() -> listener.onGetSkuDetails(new IabResult(0, "OK"), details));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		// querySkuDetails and moreSkus are ignored and the recorded purchases are returned at
		// once. The real helper asks the billing service, also for SKU details when requested, and
		// blocks while it does.
		Log.d(TAG, "queryInventory: querySkuDetails=" + querySkuDetails + " moreSkus=" + moreSkus);
		return copyPurchases();
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		Log.d(TAG, "queryInventoryAsync");
		final Inventory inv = copyPurchases();
		post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv));
	}

	/** Paid only when a test allowed it and the SKU is in the catalog; then the purchase is recorded. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
	{
		// No purchase screen is started, and the result is posted straight to the listener. In the
		// real helper the result comes only after the activity result is passed to
		// handleActivityResult.
		Log.d(TAG, "launchPurchaseFlow: activity=" + activity + " sku=" + sku + " requestCode=" + requestCode);
		Purchase purchase = null;
		synchronized (IabHelper.class)
		{
			if (sPurchasesPay && sCatalog.containsKey(sku))
			{
				JsonObject json = new JsonObject();
				json.addProperty("productId", sku);
				json.addProperty("orderId", "order-" + UUID.randomUUID());
				json.addProperty("purchaseToken", UUID.randomUUID().toString());
				json.addProperty("purchaseState", 0);
				try
				{
					purchase = new Purchase(json.toString(), "");
				}
				catch (JSONException e)
				{
					throw new IllegalStateException(e);
				}
				sPurchases.addPurchase(purchase);
			}
		}
		final Purchase info = purchase;
		if (info != null)
		{
			post(() -> listener.onIabPurchaseFinished(new IabResult(0, "Success"), info));
		}
		else
		{
			post(() -> listener.onIabPurchaseFinished(new IabResult(1, "Purchase not paid"), null));
		}
	}

	/** Removes the purchase from the recorded ones; a purchase that is not recorded is not owned. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		Log.d(TAG, "consumeAsync: " + purchase.getSku());
		final IabResult result;
		synchronized (IabHelper.class)
		{
			if (sPurchases.hasPurchase(purchase.getSku()))
			{
				sPurchases.erasePurchase(purchase.getSku());
				result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
			}
			else
			{
				result = new IabResult(8, "Item not owned: " + purchase.getSku());
			}
		}
		post(() -> listener.onConsumeFinished(purchase, result));
	}

	private static synchronized Inventory copyPurchases()
	{
		Inventory inv = new Inventory();
		for (Purchase p : sPurchases.getAllPurchases())
		{
			inv.addPurchase(p);
		}
		return inv;
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
