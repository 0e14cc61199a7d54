/*
 * Holds app-wide state in one Application instance that the constructor registers for getInstance.
 * That state covers the flags LoginActivity reads to decide whether to skip to a running
 * MainActivity, the auto-login and game-initialization flags, the current Activity context, the
 * OpenUDID value and a map of named string parameters. onCreate sets up the Kiip SDK with the key
 * and secret from resources. initOpenUDID syncs OpenUDID_manager using the stored context, so
 * setContext must be called first, and getUDID fetches the value lazily.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import me.kiip.sdk.Kiip;

import org.OpenUDID.OpenUDID_manager;

public class MainApplication extends Application
{
    private static final String	LOG_TAG = "MainApplication";
    
    public static final String PARAMETER_FACEBOOKID = "FacebookId";
    public static final String PARAMETER_FACEBOOKURL = "FacebookUrl";
    public static final String PARAMETER_PUSHIDAMAZON  = "PushIdAmazon";
    public static final String PARAMETER_PUSHIDGOOGLE = "PushIdGoogle";
    public static final String PARAMETER_SERVERURL = "ServerUrl";
    public static final String PARAMETER_SERVERPUSHURL = "ServerPushUrl";
    public static final String PARAMETER_STORE = "Store";
    public static final String PARAMETER_TARGET = "Target";
    
    /**
     * String values keyed by the PARAMETER_ names above.
     */
    private HashMap<String, String> hParameters = new HashMap<String, String>();

    private static MainApplication				mInstance;
    private String								mOpenUDID;
    private boolean								mGameNeedsInitialize;
    private Context								mContext;
    private boolean								mAutoLoginToFb;

    public boolean								bMainActivityIsRunning;
    public boolean                              mainActivityIsShuttingdown;
    public boolean                              isResuming;
    public boolean                              backedOut;
    
    public MainApplication()
    {
        mGameNeedsInitialize = false;
        mAutoLoginToFb = false;

        bMainActivityIsRunning = false;
        mainActivityIsShuttingdown = false;
        isResuming = false;
        backedOut = false;

        // The instance the system creates becomes the one getInstance returns.
        mInstance = this;
        
        // disable HTTP keep-alive connections
        System.setProperty("http.keepAlive", "false");
    }


    public boolean AutoLogin()
    {
        return mAutoLoginToFb;
    }


    public void SetAutoLogin(boolean autoLogin)
    {
        mAutoLoginToFb = autoLogin;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        String kiip_key = getResources().getString(R.string.kiip_app_key);
        String kiip_secret = getResources().getString(R.string.kiip_app_secret);

        Kiip kiip = Kiip.init(this, kiip_key, kiip_secret);
        Kiip.setInstance(kiip);
    }


    public boolean gameNeedsInitialization()
    {
        return mGameNeedsInitialize;
    }


    /**
     * Only sets the flag true; nothing in this class clears it.
     */
    public void resetValidFlags()
    {
        mGameNeedsInitialize = true;
    }


    public void initOpenUDID()
    {
        OpenUDID_manager.sync(mContext);
    }


    /**
     * Caches the UDID only when OpenUDID_manager has finished initializing; otherwise it logs and
     * leaves the cached value unchanged.
     */
    public boolean aquireUDID()
    {
        boolean isAquired = OpenUDID_manager.isInitialized();

        if (isAquired)
            mOpenUDID = OpenUDID_manager.getOpenUDID();
        else
           Log.e(LOG_TAG, "ERROR: Can't get OpenUDID");

        return isAquired;
    }


    public void setContext(Context context)
    {
        mContext = context;
    }


    /**
     * Stays null until OpenUDID_manager is initialized, because aquireUDID sets nothing before
     * then.
     */
    public final String getUDID()
    {
        if (mOpenUDID == null)
            aquireUDID();
        
        return mOpenUDID;
    }


    public Context JvGGetApplicationContext()
    {
        return mContext;
    }


    public synchronized Context GetContext()
    {
        return mContext;
    }


    /**
     * Double-checked creation; the constructor assigns mInstance itself, so the new object needs
     * no assignment here.
     */
    public static MainApplication getInstance()
    {
        if (mInstance == null)
        {
            synchronized (MainApplication.class)
            {
                if (mInstance == null)
                    new MainApplication();
            }
        }

        return mInstance;
    }


    public synchronized void SetActivityRunning(boolean isrunning)
    {
        bMainActivityIsRunning = isrunning;
    }

    /**
     * Replaces any earlier value for the same name.
     */
    public void SetParameter(String name, String parameter)
    {
        if (hParameters.containsKey(name))
            hParameters.remove(name);
        
        hParameters.put(name, parameter);
    }
    
    /**
     * Returns null both for a missing name and for a name stored with a null value.
     */
    public String GetParameter(String name)
    {
        return (hParameters.containsKey(name)) ? hParameters.get(name) : null;
    }
}
