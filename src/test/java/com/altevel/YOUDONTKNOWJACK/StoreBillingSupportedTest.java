/*
 * Checks that, once the game has started, IsBillingSupported is true for every store in
 * StoreItemsTest.STORES after useStore switches to it.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingSupportedTest
{
    @Test
    public void bothStoresSupportBillingOnceStarted() throws Exception
    {
        GameServer server = TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).get();
        for (String store : StoreItemsTest.STORES)
        {
            StoreItemsTest.useStore(main, store);
            // The store name is the assertion message, so a failure shows which store it was.
            assertTrue(store, JNICommon.IsBillingSupported());
        }
        server.stop();
    }
}
