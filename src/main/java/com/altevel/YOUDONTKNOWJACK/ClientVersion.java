/*
 * Reads the app's versionCode from PackageManager and caches it as a decimal string in a static
 * field. getInstance creates the single instance lazily, and its constructor fills that field.
 * getClientVersion returns null until getInstance has run, and stays null if the lookup failed.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ClientVersion 
{
    /** Debug **/
    private static final String LOG_TAG = "ClientVersion";
    
    private static ClientVersion mInstance = null; 
    
    private static String sClientVersion = null;


    public static ClientVersion getInstance(Context context)
    {
        if( mInstance == null )
        {
            mInstance = new ClientVersion(context);
        }
        
        return mInstance;
    }

    private ClientVersion(Context context)
    {
        try 
        {
            final PackageManager pm = context.getPackageManager();
            
            final PackageInfo pInfo = pm.getPackageInfo( context.getPackageName(), 0);
            // For example, a versionCode of 42 is stored as "42".
            sClientVersion = Integer.toString( pInfo.versionCode );            
        } 
        catch (PackageManager.NameNotFoundException e) 
        {            
            Log.d(LOG_TAG, "Error retrieving version code of Application or Invalid Context" );
            e.printStackTrace();
        }
    }

    public static String getClientVersion()
    {
        return sClientVersion;
    }
}
