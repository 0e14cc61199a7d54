/*
 * Singleton that wraps an IabHelper for item metadata, inventory queries, consumption and
 * purchases. Before purchasing, the caller sets the IabHelper, an Activity as context and a
 * transaction handler. QueryItemsMetaDataJson fetches SKU details and hands the listener a JSON
 * array of id, title, description and price in request order. RequestPurchase refreshes the
 * inventory synchronously, consumes an owned non-"it_" item (with retries), and then launches the
 * purchase flow. PurchaseImpl stores the result, signals the handler and re-queries the inventory
 * after 500 ms; that query's callback consumes the latest purchase unless its SKU contains "it_"
 * and the server config isn't "dev".
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.altevel.util.IabException;
import com.altevel.util.IabHelper;
import com.altevel.util.IabResult;
import com.altevel.util.Inventory;
import com.altevel.util.Purchase;
import com.altevel.util.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

public class BillingHelper {
    /**
     * Created eagerly; getInstance synchronizes on this same object and only returns it.
     */
    private static BillingHelper ourInstance = new BillingHelper();
    private final static  String LOG_TAG = "BillingHelper";
    private String mItemMetaData = null;
    /**
     * Request code passed to launchPurchaseFlow.
     */
    private static int RC_BILLING_HELPER = 1010;
    private Context mContext=null;
    private Handler mTransactionHandler=null;
    private Purchase mLatestPurchase =null;
    private IabResult mLastResult=null;
    private String mCurrentItem= null;
    /**
     * Replaced by QueryPurchasesSync, and by the async queries only on success. After an
     * IabException the previous inventory is kept.
     */
    private Inventory mPurchaseInventory=null;
    /**
     * True from the start of an async query until its callback; while it is set, RequestPurchase
     * reports the item as already owned instead of buying.
     */
    private boolean mQueryInProgress=false;
    /**
     * Null until the first successful SKU details response; GetSkuDetails iterates it.
     */
    private ArrayList<SkuDetails> mSkusDetailList=null;
    /**
     * Prefixed ids in request order; SortItemArray uses them to order the output.
     */
    private ArrayList<String> mItems= new ArrayList<>();

    public boolean mInitialized=false;
    public static BillingHelper getInstance() {
        synchronized (ourInstance) {
            return ourInstance;
        }
    }

    public final String GetCurrentRequestItem() {
        return mCurrentItem;
    }
    private BillingHelper() {
    }

    public void  SetContext(Context context) {
       mContext=context;
    }

    private void SetJsonMetaData( String jsonMetaData) {
            mItemMetaData = jsonMetaData;
    }

    public final String  GetJsonMetaData() {
        return mItemMetaData;
    }

    public void SetTransactionHandler(Handler transactionHandler) {
        mTransactionHandler=transactionHandler;
    }

    public final IabResult GetPurchaseResult() {
        return mLastResult;
    }

    public final Purchase GetLatestPurchase() {
        return mLatestPurchase;
    }

    public final Inventory GetPurchasese() {
        return mPurchaseInventory;

    }
    IabHelper mBillingHelper = null;
    public void SetIabBillingHelper(IabHelper iabHelperObject) {
        mBillingHelper = iabHelperObject;
    }

    public interface OnQueryItemMetaDataListener {
        public void OnMetaDataReceived(String MetaDataJson);
    }

    private OnQueryItemMetaDataListener queryItemsListener=null;
    public void SetQueryItemDataListener(OnQueryItemMetaDataListener queryItemsListener) {
        this.queryItemsListener=queryItemsListener;
    }

    /**
     * Sorts the JsonArray of items to match the request
     **/
    private JsonArray SortItemArray(JsonArray arrayItems) {

        NumberFormat format = NumberFormat.getCurrencyInstance();

        // getAsJsonObject throws if any element of the array is not an object.
        final ArrayList<JsonObject> objectArray = new ArrayList<JsonObject>(arrayItems.size());
        for (int i = 0; i < arrayItems.size(); i++) {
                objectArray.add(arrayItems.get(i).getAsJsonObject());
        }
        JsonArray newArray = new JsonArray();

            // Each requested id is turned back into a response id and matched on "id". Example:
            // "android_it_upgrade_sale_50" loses "_50" and then the prefix to become
            // "it_upgrade_sale". Ids with no match add nothing.
            for (String sku: mItems)
            {
                // Map the 50%-off sale SKU back to its base id
                if (sku.equals("android_it_upgrade_sale_50")){
                    sku = sku.replace("_50","");
                }

                sku = sku.replace("android_","");
                try {
                    JsonObject entry = new JsonObject();
                    for (JsonObject item : objectArray) {
                        String itemId = item.get("id").getAsString();
                        if (itemId.equals(sku)) {
                            entry.addProperty("id", itemId);
                            entry.addProperty("title", item.get("title").getAsString());
                            entry.addProperty("description",item.get("description").getAsString());
                            entry.addProperty("price", item.get("price").getAsString());
                            newArray.add(entry);
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    // An entry missing title, description or price throws; it is logged and
                    // skipped.
                    Log.e(LOG_TAG, "Could not build Sku details with ["+sku+"]");
                }

            }

        return newArray;
    }

    /**
     * Takes a JSON array of ids. "it_upgrade_sale" is queried as "android_it_upgrade_sale_50"; any
     * other id gets only the prefix, e.g. "pack" becomes "android_pack".
     */
    public void QueryItemsMetaDataJson(String SkuList) {

        // Cleared on every call, so only the latest request's ids order the result.
        mItems.clear();
        JsonElement rootElement =new Gson().fromJson(SkuList, JsonElement.class);

        if (rootElement.isJsonArray()) {
            JsonArray _array = rootElement.getAsJsonArray();
            Iterator<JsonElement> iter = _array.iterator();
            while( iter.hasNext()) {
                JsonElement elmnt = iter.next();
                    // The sale upgrade is requested under "android_it_upgrade_sale_50"; the
                    // response handler and SortItemArray map it back to "it_upgrade_sale".
                    if (elmnt.getAsString().equals("it_upgrade_sale")) {
                        mItems.add("android_" + elmnt.getAsString() +"_50" );  // The sale upgrade is queried under its _50 SKU
                    }
                    else
                    mItems.add("android_" + elmnt.getAsString());
            }
        }

        // With no ids, no request is made, the stored metadata is left as it was and the listener
        // is not called.
        if (!mItems.isEmpty()) {
            // Cleared first so GetJsonMetaData returns null until this response is processed.
            SetJsonMetaData(null);
            mBillingHelper.getSkuDetails( mItems, new IabHelper.OnIabSkuDetailsListener() {
                @Override
                public void onGetSkuDetails(IabResult result, ArrayList<String> details) {
                        // On failure nothing is stored, the metadata stays null and the listener
                        // is not called.
                        if (result.isSuccess()) {
                            mSkusDetailList = new ArrayList<>();
                            //Converting IAb json values from market analytics names to
                            //internal Store Json names
                            JsonArray json_array = new JsonArray();
                            // Walks the details backwards; output order doesn't matter here
                            // because SortItemArray reorders by mItems, but mSkusDetailList ends
                            // up reversed.
                            for (int i = details.size() - 1; i >= 0; i--)
                                try {
                                    JsonElement jsonElement = new Gson().fromJson(details.get(i), JsonElement.class);
                                    JsonObject object = jsonElement.getAsJsonObject();

                                    //strip the android_ prefix from the id
                                    String id = object.get("productId").getAsString();
                                    // Example: "android_it_upgrade_sale_50" becomes
                                    // "it_upgrade_sale_50" here and "it_upgrade_sale" below.
                                    String newId = id.replaceFirst("android_","");
                                    //Map the 50% sale upgrade back to its base id
                                    if (newId.equals("it_upgrade_sale_50")){
                                        newId = newId.replace("_50","");
                                    }

                                    // object is the same tree as jsonElement, so the renamed key
                                    // appears in json_array.
                                    object.remove("productId");
                                    object.addProperty("id", newId);
                                    json_array.add(jsonElement);

                                    //Add to our sku list
                                    mSkusDetailList.add(new SkuDetails(details.get(i)));
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Could not initialize SkuDetails with [" + details.get(i) + "]");
                                    // A bad entry stops the loop, so the entries at lower indices
                                    // are dropped while those already converted are kept.
                                    break;
                                }

                            //Sort the array into the order the items were requested
                            JsonArray sorted_array = SortItemArray(json_array);
                            SetJsonMetaData(sorted_array.toString());

                            if (queryItemsListener!=null)
                                queryItemsListener.OnMetaDataReceived(GetJsonMetaData());
                        }
                }
            });
        }


    }

    /**
     * Blocking query; on IabException only the stack trace is printed.
     */
    public void QueryPurchasesSync() {
        try {
            mPurchaseInventory = mBillingHelper.queryInventory(true, null);
        }
        catch (IabException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Notifies the handler with 0 on success or failure, after storing the result in mLastResult,
     * and then tries to consume the latest purchase.
     */
    public void QueryPurchases(final Handler mHandler) {

        mQueryInProgress=true;
        final BillingHelper helper = this;
        mBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                helper.mQueryInProgress=false;
                if (result.isSuccess()) {
                    helper.mPurchaseInventory=inv;
                    Log.d(LOG_TAG, "Retrieved item inventory");
                }
                else {
                    Log.d(LOG_TAG, "Failed retrieving item inventory");
                }
                    helper.mLastResult = result;
                    if (mHandler!=null)
                        mHandler.sendEmptyMessage(0);

                //consume the latest purchase
                ConsumeLastPurchase();

            }
        });
    }

    /**
     * Same as the handler variant, but it leaves mLastResult unchanged and sends no message.
     */
    public void QueryPurchases() {
        mQueryInProgress=true;
        final BillingHelper helper = this;
        mBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                helper.mQueryInProgress=false;
                if (result.isSuccess()) {
                    helper.mPurchaseInventory=inv;
                    Log.d(LOG_TAG, "Retrieved item inventory");
                }
                else {
                    Log.d(LOG_TAG, "Failed retrieving item inventory");
                }

                //consume the latest purchase
                ConsumeLastPurchase();

            }
        });
    }

    /**
     * Substring match, so the first entry in list order whose SKU contains the name wins. Example:
     * "pack" matches both "android_pack" and "android_pack2".
     */
    public SkuDetails GetSkuDetails(String SkuName) {
        SkuDetails result=null;
        for(SkuDetails sku : mSkusDetailList) {
            if (sku.getSku().contains(SkuName)) {
                result = sku;
                break;
            }
        }
        return result;
    }

    public void ConsumeLastPurchase() {
        // Consumes only when a latest purchase exists and its details are known. The purchase is
        // not cleared afterwards, so each later call tries it again.
        if (GetLatestPurchase()!=null) {
            String SkuName = GetLatestPurchase().getSku();
            SkuDetails skuDetails = GetSkuDetails(SkuName);
            if (skuDetails!=null) {
                // SKUs containing "it_" are kept unconsumed unless the server config type is
                // "dev".
                if (!SkuName.contains("it_") || JNICommon.GetServerConfigType().equals("dev") ) {
                    mBillingHelper.consumeAsync(GetLatestPurchase(), new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result.isSuccess())
                                Log.i(LOG_TAG, "Item purchase consumed [" + purchase.getSku() + "]");
                            else
                                Log.e(LOG_TAG, "Item consume error [" + mCurrentItem + "]");
                        }
                    });
                }
            }
        }
        else {
            Log.e(LOG_TAG, "Latest purchase failed. Cannot consume product");
        }
    }

    private void PurchaseImpl(final String itemId) {
        final BillingHelper helper = this;
        // mContext must be an Activity for this cast.
        mBillingHelper.launchPurchaseFlow((Activity) mContext, itemId, RC_BILLING_HELPER,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    // Callback for when a purchase is finished
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        // Set inside the callback, so until it fires GetCurrentRequestItem returns
                        // the previous item.
                        helper.mCurrentItem = itemId;
                        if (result.isSuccess()) {
                            try {
                                // Copies the purchase by re-parsing its JSON and signature; a
                                // parse failure leaves no purchase and code -1008.
                                helper.mLatestPurchase = new Purchase(info.getOriginalJson(), info.getSignature());
                                helper.mLastResult = new IabResult(result.getResponse(), result.getMessage());
                            } catch (JSONException ex) {
                                helper.mLatestPurchase = null;
                                helper.mLastResult = new IabResult(-1008,"Error Parsing Json :" + ex.getMessage());
                            }
                        } else {
                            helper.mLatestPurchase = null;
                            // Every other failure is stored as code 6 with the original result
                            // text.
                            helper.mLastResult = new IabResult(6,"Error :" + result.toString());
                        }

                        // The handler binds to the looper of the thread running this callback; the
                        // delayed re-query then consumes the new purchase.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                QueryPurchases();
                            }
                        }, 500);
                        // Notified right away, before the delayed re-query; mTransactionHandler
                        // must already be set.
                        helper.mTransactionHandler.sendEmptyMessage(0);

                    }
                });
    }
    /**
     * Shared across calls and reset to 3 only after a successful consume.
     */
    private int _retryPurchaseCount = 3;
    public void RequestPurchase( final String itemId) {
        QueryPurchasesSync();
        final BillingHelper helper = this;
        // Details must already exist for itemId, because the log line below reads them.
        SkuDetails details = GetSkuDetails(itemId);
        Log.d(LOG_TAG,"Sku: itemId ["+itemId+"] Type: ["+details.getType()+"]  Price ["+details.getPrice()+"]");
        // An owned item without "it_" in its id is consumed first and then bought again.
        if (mPurchaseInventory!=null && mPurchaseInventory.hasPurchase(itemId) && !itemId.contains("it_") ) {

            // Consume the owned item on the UI thread before purchasing it again
            ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    mBillingHelper.consumeAsync(mPurchaseInventory.getPurchase(itemId),new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase,IabResult result) {
                            if (result.isSuccess()) {
                                _retryPurchaseCount=3; //Reset retry
                                Handler handler = new Handler();
                                // Posts the fresh inventory query and purchase to the looper of
                                // the thread running the consume callback.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        QueryPurchasesSync();
                                        PurchaseImpl(itemId);
                                    }
                                });

                            } else {
                                // Each failed consume re-enters RequestPurchase, which queries
                                // again. Starting from 3, that allows up to three retries, after
                                // which a code 6 error is reported.
                                if (_retryPurchaseCount>0) {
                                    _retryPurchaseCount-=1;
                                    RequestPurchase(itemId);
                                }
                                else {
                                    helper.mCurrentItem = itemId;
                                    helper.mLatestPurchase = null;
                                    helper.mLastResult = new IabResult(6, "Error :" + result.toString());
                                    helper.mTransactionHandler.sendEmptyMessage(0);
                                }
                            }
                        }
                    });
                }
            });

        } else {

            // Reached when the item is not owned, or is owned and contains "it_". Example: an
            // owned "it_upgrade" gets the "Item Already Owned" error, as does any request made
            // while an async query is running.
            if (!mQueryInProgress && (mPurchaseInventory == null || !mPurchaseInventory.hasPurchase(itemId))) {
                PurchaseImpl(itemId);

            }   else   {
                helper.mCurrentItem = itemId;
                helper.mLatestPurchase = null;
                helper.mLastResult = new IabResult(6,"Error : Item Already Owned [" + itemId + "]");
                helper.mTransactionHandler.sendEmptyMessage(0);
            }
        }
    }

    public boolean IsBillingSupported() {
        return mBillingHelper.isBillingSupported();
    }
}
