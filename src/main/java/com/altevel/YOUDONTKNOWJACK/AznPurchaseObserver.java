/*
 * Bridges Amazon in-app purchasing callbacks to a caller that polls state instead of receiving
 * data. One instance registers itself with PurchasingManager. The request methods start
 * asynchronous SDK calls. Each on…Response callback records the request id, response type and
 * status in fields, then sends an empty message 0 to the stored Handler, so the caller reads
 * results through the getters. Item data is turned into a JSON array in the order the ids were
 * queried. Purchase-update pages are gathered into the receipt and revoked-SKU sets until none
 * remain.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AznPurchaseObserver extends BasePurchasingObserver {
        final static  String LOG_TAG = "AznPurchaseObserver";

        /**
         * Kind of the most recent callback; the handler message carries no data, so the receiver
         * checks this to know which getters hold fresh results.
         */
        enum ResponseType {
                NONE,
                DataResponse,
                PurchaseResponse,
                UserIdResponse,
                PurchaseUpdateResponse
        }
        /**
         * NONE only until the first callback arrives; every callback sets FAIL first and raises it
         * to SUCCESS only on a successful status.
         */
        enum ResponseStatus  {
                NONE,
                SUCCESS,
                FAIL
        }
        /**
         * JSON array text built by onItemDataResponse; stays null until the first successful item
         * data response.
         */
        String mJsonMetaData = null;
        ResponseStatus mResponseStatus = ResponseStatus.NONE;
        ResponseType mResponseType=ResponseType.NONE;
        /**
         * Taken from the SDK's item data; null until a successful item data response, which is why
         * FindSKU and GetSKUData check it first.
         */
        Map<String,Item> mInventory = null;
        final static String NULL_REQUEST_ID = "NoRequest";
        /**
         * Starts equal to NULL_REQUEST_ID and is overwritten by every response callback.
         */
        String mRequestId = "NoRequest";
        String mUserId = null;
        Handler mHandler = null;
        /**
         * Gathered across all pages of a purchase-updates query; only ResetStorePurchaseInfo
         * empties it.
         */
        Set<Receipt> mReceipts = new HashSet<>();
        Set<String> mRevokedSKU = new HashSet<>();
        String mCurrentSku = null;
        String mPurchaseUserId = null;
        /**
         * Prefixed ids in query order; onItemDataResponse walks this list to order its output, so
         * a new query issued before the response arrives changes which items are written.
         */
        ArrayList<String> mItems= new ArrayList<>();

        /**
         * Set only by the constructor, and only when no instance exists yet.
         */
        static AznPurchaseObserver  Instance = null;
        /**
         * May return null; the error is only logged.
         */
        public static AznPurchaseObserver GetInstance() {
                if (Instance==null)
                        Log.e(LOG_TAG, "AznPurchaseObserver not created!");

                return Instance;
        }
        /**
         * Clears only the static reference, so a later constructor call can register a new
         * observer.
         */
        public static void UnreferenceInstance() {
                Instance = null;
        }

        /**
         * When an instance already exists, the new object keeps no handler, is not registered, and
         * Instance still points to the first one.
         */
        public AznPurchaseObserver( Context context, Handler handle) {
                super(context);
                if (Instance==null) {
                        mHandler = handle;
                        PurchasingManager.registerObserver(this);
                        Instance = this;
                        Log.d(LOG_TAG, "AznPurchaseObserver Created and registered to Amazon manager");
                }
                else
                {
                        Log.e(LOG_TAG, "A instance already exists!");
                }
        }

        public void ResetStorePurchaseInfo() {
                mReceipts.clear();
                mRevokedSKU.clear();
        }

        public final Map<String, Item> GetInventory() {
                return mInventory;
        }
        public final String GetRequestId() {
                return mRequestId;
        }
        public final String GetPurchaseUserId() {
                return mPurchaseUserId;
        }
        public final ResponseStatus GetResponseStatus() {
                return mResponseStatus;
        }
        public final ResponseType GetResponseType() {
                return mResponseType;
        }
        public final String GetSkuMetaDataJson() {
                return mJsonMetaData;
        }
        /**
         * Returns the live set, so its contents change as later pages or resets happen.
         */
        public Set<Receipt> GetReceipts() {
                return mReceipts;
        }

        public boolean FindSKU(String sku) {
                boolean SkuExists= false;
                if (mInventory!=null)
                        SkuExists = mInventory.containsKey(sku);

                return SkuExists;
        }

        public final Item GetSKUData(String sku) {
                Item item=null;
                if (mInventory!=null)
                        item = mInventory.get(sku);

                return item;
        }

        public void requestPurchase(String sku) {
                PurchasingManager.initiatePurchaseRequest(sku);
                // Recorded after the request is started; no callback clears it.
                mCurrentSku = sku;
        }

        public final String getCurrentSku() {
                return mCurrentSku;
        }

        public boolean IsBillingSupported() {
                // Always reported as supported on Amazon
                return true;
        }

        public void QueryPurchases() {
                // Must run before the request, because onPurchaseUpdatesResponse only adds to the
                // sets.
                ResetStorePurchaseInfo();
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }

        /**
         * Takes a JSON array of ids and queries each one with an "android_" prefix, e.g. ["pack"]
         * becomes "android_pack". Null elements are skipped, and non-array input adds nothing.
         */
        public void QueryItemsMetaDataJson(String SkuList) {
                        mItems.clear();
                        JsonElement rootElement =new Gson().fromJson(SkuList, JsonElement.class);
                        if (rootElement.isJsonArray()) {
                                JsonArray _array = rootElement.getAsJsonArray();
                                Iterator<JsonElement> iter = _array.iterator();
                                while( iter.hasNext()) {
                                        JsonElement elmnt = iter.next();
                                        if (!elmnt.isJsonNull()) {
                                                mItems.add("android_" + elmnt.getAsString());
                                        }
                                }
                        }

                Log.i(LOG_TAG, "Items to query ["+mItems.toString()+"]");
                // The set drops duplicate ids; request order is kept separately in mItems.
                final Set<String> sku_set = new HashSet<>();
                sku_set.addAll(mItems);
                PurchasingManager.initiateItemDataRequest(sku_set);

                }

        @Override
        public void onSdkAvailable(boolean isTestMode) {
                super.onSdkAvailable(isTestMode);
                if (isTestMode)
                        Log.d(LOG_TAG, "Amazon Purchasing initialized in Sandbox mode");
                else
                        Log.d(LOG_TAG, "Amazon Purchasing initialized in Live mode");

        }

        public void setPurchaseHandler(Handler handle) {
                // Logs the previous handler before replacing it.
                Log.d(LOG_TAG, "Amazon Purchase handler = "+ mHandler);

                Log.d(LOG_TAG, "Seting handler to be safe with ["+handle+"]");
                mHandler = handle;
        }

        @Override
        public void onItemDataResponse(final ItemDataResponse itemDataResponse) {

                super.onItemDataResponse(itemDataResponse);
                mRequestId = itemDataResponse.getRequestId();
                mResponseType = ResponseType.DataResponse;
                // Preset to FAIL so any path that doesn't reach success reports failure.
                mResponseStatus = ResponseStatus.FAIL;
                if (itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL) {
                                mInventory = itemDataResponse.getItemData();
                                mResponseStatus = ResponseStatus.SUCCESS;

                                //Build sorted product description
                                JsonArray newArray = new JsonArray();
                                // Output follows mItems, not the map's order. Example: queried
                                // ["b","a"] with both returned gives [{"id":"b",…},{"id":"a",…}].
                                // SKUs that are absent from the inventory add no entry.
                                for (String sku : mItems) {
                                        try {
                                                JsonObject entry = new JsonObject();
                                                for (Map.Entry<String, Item> item : mInventory.entrySet()) {
                                                        if (item.getValue().getSku().equals(sku)) {
                                                                // replaceAll treats the pattern as a regex and
                                                                // removes every occurrence, so "android_pack"
                                                                // becomes "pack".
                                                                String itemId = sku.replaceAll("android_","");
                                                                entry.addProperty("id", itemId);
                                                                entry.addProperty("title", item.getValue().getTitle());
                                                                entry.addProperty("description",item.getValue().getDescription());
                                                                entry.addProperty("price", item.getValue().getPrice());
                                                                newArray.add(entry);
                                                                break;
                                                        }
                                                }
                                        }
                                        catch (Exception e) {
                                                // A failure for one SKU is logged and the loop moves
                                                // on to the next.
                                                Log.e(LOG_TAG, "Could not build Sku details with ["+sku+"]");
                                        }
                                }

                                mJsonMetaData = newArray.toString();
                                Log.d(LOG_TAG, "Amazon Product Json {"+mJsonMetaData+"}");

                }
                else {
                                mResponseStatus = ResponseStatus.FAIL;
                }

                // Every response type sends the same what=0 message, so the receiver must read
                // GetResponseType and GetResponseStatus.
                if (mHandler!=null)
                        mHandler.sendEmptyMessage(0);
                else
                        Log.e(LOG_TAG, "Error : handler not set for Amazon response call backs!");

        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
                super.onPurchaseResponse(purchaseResponse);
                mRequestId = purchaseResponse.getRequestId();
                mResponseStatus = ResponseStatus.FAIL;
                mResponseType = ResponseType.PurchaseResponse;
                if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                                mResponseStatus = ResponseStatus.SUCCESS;
                                // The user id is stored whether or not the purchase succeeded.
                                mPurchaseUserId = purchaseResponse.getUserId();
                }
                else {
                                mResponseStatus = ResponseStatus.FAIL;
                                mPurchaseUserId = purchaseResponse.getUserId();
                }

                if (mHandler!=null)
                        mHandler.sendEmptyMessage(0);
                else
                        Log.e(LOG_TAG, "Error : handler not set for Amazon response call backs!");
        }

        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
                super.onGetUserIdResponse(getUserIdResponse);
                mRequestId = getUserIdResponse.getRequestId();
                mResponseType = ResponseType.UserIdResponse;
                mResponseStatus = ResponseStatus.FAIL;
                if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                                // mUserId is filled on both branches; only the status differs.
                                mUserId = getUserIdResponse.getUserId();
                                mResponseStatus = ResponseStatus.SUCCESS;
                }
                else {
                                mResponseStatus = ResponseStatus.FAIL;
                                mUserId = getUserIdResponse.getUserId();
                }

                if (mHandler!=null)
                        mHandler.sendEmptyMessage(0);
                else
                        Log.e(LOG_TAG, "Error : handler not set for Amazon response call backs!");
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
                super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
                mRequestId = purchaseUpdatesResponse.getRequestId();
                mResponseType = ResponseType.PurchaseUpdateResponse;
                mResponseStatus = ResponseStatus.FAIL;
                if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()
                                == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                                mResponseStatus = ResponseStatus.SUCCESS;
                                mRequestId = purchaseUpdatesResponse.getRequestId();
                                // addAll accumulates across pages; earlier pages stay in the sets.
                                mRevokedSKU.addAll(purchaseUpdatesResponse.getRevokedSkus());
                                mReceipts.addAll(purchaseUpdatesResponse.getReceipts());

                                /*
                                 * If there are more receipts, perform another request.
                                 */
                                if (purchaseUpdatesResponse.isMore()) {
                                        PurchasingManager.initiatePurchaseUpdatesRequest(
                                                purchaseUpdatesResponse.getOffset());
                                        return;
                                }
                }
                else {
                                mResponseStatus = ResponseStatus.FAIL;
                                mRequestId = purchaseUpdatesResponse.getRequestId();
                }

                if (mHandler!=null)
                        mHandler.sendEmptyMessage(0);
                else
                        Log.e(LOG_TAG, "Error : handler not set for Amazon response call backs!");

        }
}
