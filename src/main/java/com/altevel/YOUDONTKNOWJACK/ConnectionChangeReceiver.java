/*
 * Reacts to connectivity broadcasts by telling JNIUrlQueueManager whether any network is active. A
 * present active network posts SetConnectionLost(false) and a missing one posts
 * SetConnectionLost(true). Both calls go through MainActivity's handler, so they run on that
 * handler's thread after onReceive returns. Mobile network info is only logged.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
    /** Debug **/
    private static final String LOG_TAG = "ConnectionChangeReceiver";

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only used for logging below; it never changes the connection-lost state.
        final NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (activeNetInfo != null) 
        {
            Log.d(LOG_TAG, "Active Network Type : " + activeNetInfo.getTypeName());

            // Runnables on one handler run in the order they were posted, so the state from the
            // latest broadcast is the one applied last.
            MainActivity.getHandler().post(new Runnable()
            {
                public void run()
                {
                    JNIUrlQueueManager.getInstance().SetConnectionLost(false);
                }
            });
        } 
        else 
        {
            Log.d(LOG_TAG, "No Network Available");

            MainActivity.getHandler().post(new Runnable()
            {
                public void run()
                {
                    JNIUrlQueueManager.getInstance().SetConnectionLost(true);
                }
            });
        }

        if (mobNetInfo != null) 
        {
            Log.d(LOG_TAG, "Mobile Network Type : " + mobNetInfo.getTypeName());
        }
    }
}
