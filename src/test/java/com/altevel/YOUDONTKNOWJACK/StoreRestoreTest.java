/*
 * For each store, buys "pack" and then restores, expecting exactly one OnRestorePurchase for pack
 * followed by OnRestorePurchaseComplete(true) among the calls made after the restore began.
 * Waiting goes through settle, which keeps the main looper's clock still, unlike
 * TestSupport.idleUntil, which advances it.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreRestoreTest
{
    @Test
    public void restoreReportsEachOwnedItemThenCompletes() throws Exception
    {
        GameServer server = TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).get();
        StoreItemsTest.catalog("pack");
        // Stays set for both stores, since pay writes to both.
        StorePurchaseTest.pay(true);
        for (int i = 0; i < StoreItemsTest.STORES.length; i++)
        {
            final int n = i + 1;
            StoreItemsTest.useStore(main, StoreItemsTest.STORES[i]);
            StoreItemsTest.query("[\"pack\"]");
            JNICommon.RequestPurchase("android_pack");
            // The clock stands still: google consumes what was bought 500 ms after the purchase.
            settle("the purchase", () -> TestSupport.engineCalls("OnPurchaseSuccessful").size() == n);
            // Counts all engine calls so far, so the subList below covers only this round's calls.
            int before = TestSupport.engineCalls().size();
            JNICommon.RestoreStorePurchases();
            settle("the restore", () -> TestSupport.engineCalls("OnRestorePurchaseComplete").size() == n);
            String restore = TestSupport.engineCalls().subList(before, TestSupport.engineCalls().size()).stream()
                    .filter(call -> call.startsWith("OnRestore")).collect(Collectors.joining(" "));
            // \\S+ accepts any transaction text, and the assertion message shows what was actually
            // seen.
            assertTrue(restore, restore.matches("OnRestorePurchase\\(pack, \\S+\\) OnRestorePurchaseComplete\\(true\\)"));
        }
        server.stop();
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    static void settle(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives threads such as the game server time to answer between looper passes.
            Thread.sleep(20);
        }
    }
}
