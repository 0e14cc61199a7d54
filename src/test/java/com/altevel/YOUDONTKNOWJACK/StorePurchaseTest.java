/*
 * For each store, checks that a purchase the store does not charge reaches the engine as
 * OnPurchaseFail(pack, true) and that a charged one reaches it as OnPurchaseSuccessful with the
 * transaction the game server recorded.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;

import com.altevel.util.IabHelper;
import com.amazon.inapp.purchasing.PurchasingManager;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest
{
    @Test
    public void unpaidPurchaseFailsAndPaidOneSucceedsWithTheServersTransaction() throws Exception
    {
        GameServer server = TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).get();
        StoreItemsTest.catalog("pack");
        for (int i = 0; i < StoreItemsTest.STORES.length; i++)
        {
            // Engine calls pile up across stores, so for the second store the expected count is 2.
            final int n = i + 1;
            StoreItemsTest.useStore(main, StoreItemsTest.STORES[i]);
            StoreItemsTest.query("[\"pack\"]");
            pay(false);
            JNICommon.RequestPurchase("android_pack");
            TestSupport.idleUntil("the failure", () -> TestSupport.engineCalls("OnPurchaseFail").size() == n);
            assertEquals("OnPurchaseFail(pack, true)", StoreItemsTest.last("OnPurchaseFail"));
            pay(true);
            JNICommon.RequestPurchase("android_pack");
            TestSupport.idleUntil("the success", () -> TestSupport.engineCalls("OnPurchaseSuccessful").size() == n);
            // The i-th server transaction must belong to this store's paid purchase, so the unpaid
            // attempt may add none.
            assertEquals("OnPurchaseSuccessful(pack, " + server.transactions.get(i) + ")", StoreItemsTest.last("OnPurchaseSuccessful"));
        }
        server.stop();
    }

    /**
     * Sets both stores, so the setting holds for whichever one useStore picked.
     */
    static void pay(boolean pay)
    {
        IabHelper.setPurchasesPay(pay);
        PurchasingManager.setPurchasesPay(pay);
    }
}
