/*
 * Checks, for each store in STORES, that asking for item metadata gives the engine only the asked
 * catalog items, in asked order, with the "android_" prefix taken off, and that the query the
 * activity repeats by itself on onStart gets the same answer. "extra" is in the catalog but never
 * asked for, so it must never appear. The static helpers are shared with the purchase and restore
 * tests.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altevel.util.IabHelper;
import com.amazon.inapp.purchasing.PurchasingManager;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreItemsTest
{
    /**
     * These are the values useStore writes into MainActivity's sPurchase_manager, and the other
     * store tests loop over them by index.
     */
    static final String[] STORES = { "google", "amazon" };

    @Test
    public void engineGetsTheAskedItemsInAskedOrderOnceAlsoWhenOnStartAsksAgain() throws Exception
    {
        GameServer server = TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).get();
        catalog("coins");
        catalog("pack");
        catalog("extra");
        // %1$s reuses the first argument, so String.format(item, "pack") gives
        // {"id":"pack","title":"pack title","description":"pack text","price":"$1"}.
        String item = "{\"id\":\"%s\",\"title\":\"%1$s title\",\"description\":\"%1$s text\",\"price\":\"$1\"}";
        String answer = "OnQueryItems([" + String.format(item, "pack") + "," + String.format(item, "coins") + "])";
        for (String store : STORES)
        {
            useStore(main, store);
            query("[\"pack\",\"coins\"]");
            final int before = TestSupport.engineCalls("OnQueryItems").size();
            useStore(main, store);
            // Moves the looper clock 30 s so that delayed main-looper work posted by the restart
            // also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // Passes only on a new OnQueryItems after the restart, that is, one the activity asked
            // for by itself.
            TestSupport.idleUntil("the items again", () -> TestSupport.engineCalls("OnQueryItems").size() > before);
        }
        // Every answer, from both stores and from before and after each restart, must equal the
        // same string.
        for (String call : TestSupport.engineCalls("OnQueryItems"))
            assertEquals(answer, call);
        server.stop();
    }
    /** Puts "android_" + id in both stores' catalogs. */
    static void catalog(String id)
    {
        IabHelper.addCatalogItem("android_" + id, id + " title", id + " text", "$1");
        PurchasingManager.addCatalogItem("android_" + id, id + " title", id + " text", "$1");
    }

    /** Stops the game, picks the store that R.string.purchase_manager would name, and starts it again. */
    static void useStore(MainActivity main, String store) throws Exception
    {
        main.onStop();
        Field manager = MainActivity.class.getDeclaredField("sPurchase_manager");
        manager.setAccessible(true);
        // The field is static, so the target object is null.
        manager.set(null, store);
        main.onStart();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the store for the items as the engine does and waits for the answer. */
    static void query(String ids)
    {
        final int before = TestSupport.engineCalls("OnQueryItems").size();
        JNICommon.QueryItemsMetaDataJson(ids);
        TestSupport.idleUntil("the items", () -> TestSupport.engineCalls("OnQueryItems").size() > before);
    }

    /** The last engine call named so. */
    static String last(String name)
    {
        List<String> calls = TestSupport.engineCalls(name);
        // An empty list makes the index -1 and throws IndexOutOfBoundsException.
        return calls.get(calls.size() - 1);
    }
}
