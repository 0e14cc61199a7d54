/*
 * Shows the login screen and sends the user on to MainActivity, passing the chosen login mode and
 * any launch URI as extras. On create it compares an assets check string bundled with the app
 * against the copy saved on external storage. When they differ, it checks storage state and free
 * space and then extracts the data zip; AssetsExtracted then either saves the check file or
 * reports the error and wipes the folder. On start it either forwards at once to a MainActivity
 * that is already running, or it wires up the two buttons, starts a thread that polls for internet
 * access until buttons_enabled is set, and schedules an auto-login. The buttons and auto-login
 * only proceed once that flag is true; onStop stops the poll and onRestart clears the flag so the
 * connection is checked again.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.altevel.util.Unzip;

import java.io.File;
import java.io.IOException;

public class LoginActivity extends Activity
{

    /**
     * Intent extra key for which login path was chosen; its values are the two constants below, or
     * an empty string when forwarding to an already running MainActivity.
     */
    public static final String	BUTTON_SELECTION = "com.altevel.YOUDONTKNOWJACK.BUTTON_SELECTION";
    public static final String	BUTTON_SELECTION_FB = "FaceBook_Button";
    public static final String	BUTTON_SELECTION_GM = "GuestMode_Button";
    /**
     * Intent extra key carrying the data URI this activity was launched with, passed on unchanged
     * to MainActivity.
     */
    public static final String	URL_DATA = "Facebook_url_data";
    public static final String LOG_TAG = "LoginActivity";
    /**
     * Static so AssetsCheck and the later AssetsCreateCheckFile and AssetsExtracted calls share
     * the bundled check string and its storage location; all three are set by AssetsCheck.
     */
    private static String		sAssetsCheck = "";
    private static String		sAssetsPath = null;
    private static String		sAssetsFileName = null;

    /**
     * Result codes for AssetsExtracted; every code but FILE_SUCCESS leads to an error dialog and
     * deletion of the assets folder.
     */
    public static final int	FILE_SUCCESS = 0;
    public static final int	FILE_NOT_MOUNTED = 1;
    public static final int	FILE_NOT_ENOUGH_SPACE = 2;
    public static final int	FILE_ERROR = 3;
    public static final int	FILE_CANCELLED = 4;


    private String				intentUrl = null;

    private boolean				mMainActivityLaunched = false;
    private boolean				mBackedOutMain = false;
    private String				mLoginSelection = "";

    /**
     * Saves nothing and skips the base call, so no view state is kept across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // do nothing
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // do nothing
    }

    /**
     * Clears the flag so that after coming back to this activity the buttons stay disabled until
     * the poll started in onResume confirms a connection again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        Log.d(LOG_TAG, "LifeCycle onRestart");

        buttons_enabled = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "LifeCycle onCreate()");

        MainApplication.getInstance().setContext(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        
        setContentView(R.layout.login_layout);
        AssetsCheck();

        // Kept so every path to MainActivity can forward it as URL_DATA.
        Uri intentData = getIntent().getData();
        if (intentData != null)
        {
            intentUrl = intentData.toString();
            Log.d(LOG_TAG, "Starting Activity with Data[" + intentUrl + "]");
        }
    }

    /**
     * True only when an active network exists and is connected or connecting; this does not test
     * whether the internet is actually reachable.
     */
    public boolean IsOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public ImageButton	facebook, guestmode;
    /**
     * Volatile because the UI thread sets it true while the poll thread reads it, and writes
     * false, in its loop.
     */
    public volatile boolean	buttons_enabled = false;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * At most one poll thread runs at a time: RunConnectionThread only starts one while this is
     * null, and onStop nulls it after interrupting.
     */
    Thread	connectionThread = null;

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d(LOG_TAG, "LifeCycle onStart()");

        Log.d(LOG_TAG, "MainActivity Is Running = " + MainApplication.getInstance().bMainActivityIsRunning);
        Log.d(LOG_TAG, "Backed out = " + MainApplication.getInstance().backedOut);

        // When MainActivity is already up and not closing, this screen is skipped: the app is
        // marked as resuming, MainActivity is started with an empty selection, and this activity
        // finishes.
        if (MainApplication.getInstance().bMainActivityIsRunning && !MainApplication.getInstance().mainActivityIsShuttingdown)
        {
            MainApplication.getInstance().backedOut = false;
            MainApplication.getInstance().isResuming = true;

            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra(BUTTON_SELECTION, "");
            if (intentUrl != null)
                intent.putExtra(URL_DATA, intentUrl);

            startActivity(intent);

            this.finish();
        }
        else
        {
            MainApplication.getInstance().isResuming = false;

            facebook = (ImageButton) findViewById(R.id.facebook_button);
            guestmode = (ImageButton) findViewById(R.id.guestmode_button);
            
            final LoginActivity loginActivity = this;
             
            facebook.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Both checks must pass; the dialog appears only while the flag is still
                    // false, so a tap with the flag set but no network does nothing.
                    if (JNICommon.isNetworkAvailable(loginActivity) && buttons_enabled)
                    {
                        Intent intent = new Intent(loginActivity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        
                        intent.putExtra(BUTTON_SELECTION, BUTTON_SELECTION_FB);
                        if (intentUrl != null)
                            intent.putExtra(URL_DATA, intentUrl);
                        
                        startActivity(intent);
                        
                        LoginActivity.this.finish();
                    }
                    else
                    {
                        if (!buttons_enabled)
                            JNICommon.showNoConnectionDialog(false);
                    }
                }
            });

            // Same flow as the Facebook button, but with the guest-mode selection.
            guestmode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (JNICommon.isNetworkAvailable(loginActivity) && buttons_enabled)
                    {
                        Intent intent = new Intent(loginActivity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        
                        intent.putExtra(BUTTON_SELECTION, BUTTON_SELECTION_GM);
                        if (intentUrl != null)
                            intent.putExtra(URL_DATA, intentUrl);
                        
                        startActivity(intent);
                        
                        LoginActivity.this.finish();
                    }
                    else
                    {
                        if (!buttons_enabled)
                            JNICommon.showNoConnectionDialog(false);
                    }
                }
            });
           
            // onResume also calls this; the null check keeps it to one thread.
            RunConnectionThread();
            
            // After 800 ms, logs in with the Facebook selection if auto-login is on and the poll
            // has already enabled the buttons; otherwise it does nothing and is not retried.
            Handler autoLogin = new Handler();
            autoLogin.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (MainApplication.getInstance().AutoLogin() && buttons_enabled)
                    {
                        Log.i(LOG_TAG, "Auto Logging in");
                        Intent intent = new Intent(loginActivity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        
                        intent.putExtra(BUTTON_SELECTION, BUTTON_SELECTION_FB);
                        if (intentUrl != null)
                            intent.putExtra(URL_DATA, intentUrl);
                        
                        startActivity(intent);
                        
                        LoginActivity.this.finish();
                    }
                }
            }, 800L);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.d(LOG_TAG, "LifeCycle onPause()");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.d(LOG_TAG, "LifeCycle onStop()");

        // Stops the connection poll; onStart starts it again.
        if (connectionThread != null)
        {
            connectionThread.interrupt();
            connectionThread = null;
        }
    }
    
    private void RunConnectionThread()
    {
        if (connectionThread == null)
        {
            final Activity loginActivity = this;
            
            // polls the connection until the buttons can be enabled
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    // The loop ends once the UI thread has set buttons_enabled, or when onStop
                    // interrupts it, re-checking the connection every 1.5 seconds until then.
                    while (!buttons_enabled)
                    {
                        if(!JNICommon.hasActiveInternetConnection(loginActivity))
                        {
                            // Writing false does not end the loop; the thread just keeps waiting.
                            buttons_enabled = false;
                        }
                        else
                        {
                            // The flag is set on the UI thread, so this thread sees it at the next
                            // loop check, after its 1.5 s sleep.
                            loginActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    buttons_enabled = true;
                                }
                            });
                        }
                        
                        try
                        {
                            Thread.sleep(1500);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt from onStop ends the thread without enabling the
                            // buttons.
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            };
           
            connectionThread = new Thread(r);
            connectionThread.start();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(LOG_TAG, "LifeCycle onResume()");

        RunConnectionThread();
    }

    protected void onDestroy()
    {
        super.onDestroy();

        Log.d(LOG_TAG, "LifeCycle onDestroy()");
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Returns the folder under the app's external files directory with a trailing slash, creating
     * it if needed; if creation fails it only logs and still returns the path.
     */
    public String getPermanentStorageDirectory(String folderName)
    {
        File permanentFolder = new File(getExternalFilesDir(null), folderName);
        
        Log.d(LOG_TAG, "getAssetsStorageDirectory (" + folderName + ") = " + permanentFolder.toString());
        
        if (!permanentFolder.exists())
        {
            boolean success = permanentFolder.mkdirs();
            if (!success)
                Log.e(LOG_TAG, "Directory not created");
        }
        
        return permanentFolder.toString() + "/";
    }
    
    /**
     * Mounted means readable and writable; read-only or absent media give false.
     */
    private boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        return true;

        return false;
    } 
    
    /**
     * Depth-first: children are deleted before their parent, because File.delete only removes
     * empty directories.
     */
    private void DeleteRecursiveFile(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                DeleteRecursiveFile(child);
            }
        }
        
        Log.d(LOG_TAG, "Deleting " + fileOrDirectory.toString());
        
        fileOrDirectory.delete();
    }
    
    private void DeleteRecursive(String directory)
    {
        File fileOrDirectory = new File(directory);
        
        DeleteRecursiveFile(fileOrDirectory);
    }
    
    /**
     * Free bytes equal available blocks times block size, computed as a long; for example, 1,000
     * blocks of 4,096 bytes give 4,096,000.
     */
    @SuppressWarnings("deprecation")
    private long GetFreeSpace(String directory)
    {   
        StatFs stat = new StatFs(directory);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        
        Log.d(LOG_TAG, "GetFreeSpace (" + directory + ") = " + (availableBlocks * blockSize));
        
        return availableBlocks * blockSize;
    }
    
    /**
     * Extraction runs only when the bundled and device check strings differ; when they match, no
     * storage work is done.
     */
    private void AssetsCheck()
    {
        sAssetsPath = getPermanentStorageDirectory(getResources().getString(R.string.DataFolder));
        sAssetsFileName = getResources().getString(R.string.DataCheckFileName);
        
        sAssetsCheck = JNICommon.ReadTextFileAssets(getResources().getString(R.string.DataCheckFileName), this);
        String check_file_device = JNICommon.ReadTextFile(sAssetsPath, sAssetsFileName, this);
                
        if(!sAssetsCheck.equals(check_file_device))
        {
            if (!isExternalStorageWritable())
            {
                AssetsExtracted(FILE_NOT_MOUNTED);
            }
            else
            {
                // A non-empty device copy means an earlier, different extraction, so its folder is
                // wiped first.
                if (!check_file_device.equals(""))
                    DeleteRecursive(sAssetsPath);
                
                // The bundled check string holds the file count in characters 32 to 34 and the
                // total size from character 35 on; for example, a 32-character prefix followed by
                // "012" and "5000000" gives 12 files and 5,000,000.
                int numberOfFiles = Integer.valueOf(sAssetsCheck.substring(32,35));
                int sizeOfFiles = Integer.valueOf(sAssetsCheck.substring(35));
                int extraSpace = getResources().getInteger(R.integer.AssetsExtraSpace);
        
                // The data size plus the margin from resources must fit in the free space of the
                // external files volume; otherwise FILE_NOT_ENOUGH_SPACE is reported.
                if (((long)sizeOfFiles + extraSpace) > GetFreeSpace(getExternalFilesDir(null).getAbsolutePath()))
                {
                    AssetsExtracted(FILE_NOT_ENOUGH_SPACE);
                }
                else
                {
                    String title = getResources().getString(R.string.ExtractionMessage);
                    
                    Unzip mUnzip = new Unzip(getResources().getString(R.string.DataZipFileName), 
                            sAssetsPath, numberOfFiles, title);
                    try 
                    {
                        // An IOException is only printed; this method reports no error code for
                        // it.
                        mUnzip.Extract(this);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    } 
                }
            }
        }
    }
    
    /**
     * Writing the bundled check string to the device means the next AssetsCheck finds a match and
     * skips extraction.
     */
    private void AssetsCreateCheckFile()
    {
        JNICommon.WriteTextFile(sAssetsPath, sAssetsFileName, sAssetsCheck, this);
    }
    
    /**
     * Codes not listed leave errorMsg null and do nothing; FILE_NOT_MOUNTED and FILE_ERROR share
     * one message.
     */
    public void AssetsExtracted(int error)
    {
        String errorMsg = null;
        
        switch (error)
        {
        case FILE_SUCCESS:
            AssetsCreateCheckFile();
            break;
        case FILE_NOT_MOUNTED:
            errorMsg = getResources().getString(R.string.StorageErrorCantWrite);
            break;
        case FILE_NOT_ENOUGH_SPACE:
            errorMsg = getResources().getString(R.string.StorageErrorNotEnoughSpace);
            break;
        case FILE_ERROR:
            errorMsg = getResources().getString(R.string.StorageErrorCantWrite);
            break;
        case FILE_CANCELLED:
            errorMsg = getResources().getString(R.string.StorageErrorCancelled);
            break;
        }
        
        if (errorMsg != null)
        {
            String errorTitle = getResources().getString(R.string.StorageErrorTitle);
            String exitButton = getResources().getString(R.string.StorageErrorButtonExit);
                        
            JNICommon.MessageBox(errorTitle, errorMsg, exitButton, true);
            
            // Removes whatever was partly extracted, so a later launch starts again from an empty
            // folder.
            DeleteRecursive(sAssetsPath);
        }
    }
}
