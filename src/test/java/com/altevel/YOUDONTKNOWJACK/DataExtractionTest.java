/*
 * Tests the first-launch extraction of the game data. A full extraction shows a progress dialog,
 * writes the files and finally copies data.chk from the assets. A second launch with a matching
 * data.chk shows no dialog. Too little space, unwritable storage or a failed extraction each show
 * the storage error dialog and remove the data folder. TestSupport.storage sets the writable flag
 * and the free bytes before each launch.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DataExtractionTest
{
    @Test
    public void firstLaunchExtractsTheDataWithProgressAndWritesTheCheckFile() throws Exception
    {
        TestSupport.storage(true, 64L << 20);
        ProgressDialog progress = launchAndExtract();

        // The dialog ends at 100, so progress is counted up to a full extraction before it closes.
        assertEquals(100, progress.getProgress());
        assertEquals("Placeholder game data.\n", read(new File(dataFolder(), "readme.txt")));
        // The zip names no folder entry for text/.
        assertEquals("Placeholder credits.\n", read(new File(dataFolder(), "text/credits.txt")));
        String check = read(new File(dataFolder(), "data.chk"));
        // data.chk matches the bundled asset after trimming, which is what lets the next launch
        // find it equal and skip extraction.
        assertEquals(new String(RuntimeEnvironment.getApplication().getAssets().open("data.chk").readAllBytes(), StandardCharsets.UTF_8).trim(), check);
    }

    @Test
    public void nextLaunchFindsTheCheckFileEqualAndExtractsNothing() throws Exception
    {
        TestSupport.storage(true, 64L << 20);
        launchAndExtract();
        // Counting the dialogs shown so far lets the next launch be checked for showing none.
        int shown = ShadowDialog.getShownDialogs().size();

        TestSupport.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(new File(dataFolder(), "data.chk").isFile());
    }

    @Test
    public void storageErrorsShowTheirDialogAndRemoveTheFolder() throws Exception
    {
        // 1L << 20 = 1,048,576 bytes, too little for the data, which gives the not-enough-space
        // message.
        TestSupport.storage(true, 1L << 20);
        TestSupport.launch();
        assertStorageError(R.string.StorageErrorNotEnoughSpace);

        // Unwritable storage fails even with 64 MiB free, so the writable check is separate from
        // the space check.
        TestSupport.storage(false, 64L << 20);
        TestSupport.launch();
        assertStorageError(R.string.StorageErrorCantWrite);
    }

    @Test
    public void failedExtractionShowsTheErrorDialogAndWritesNoCheckFile() throws Exception
    {
        TestSupport.storage(true, 64L << 20);
        // A plain file where the folder should be makes extraction fail after it has started,
        // unlike the checks done before the launch.
        assertTrue(dataFolder().createNewFile());
        launchAndExtract();

        assertStorageError(R.string.StorageErrorCantWrite);
        // The check file is written only after a successful extraction, so it is missing here and
        // the next launch will extract again.
        assertFalse(new File(dataFolder(), "data.chk").exists());
    }

    /** Launches and waits until the extraction's progress dialog (maybe closed already) closes. */
    private static ProgressDialog launchAndExtract() throws Exception
    {
        LoginActivity login = (LoginActivity) TestSupport.launch();
        // The progress dialog is the first dialog shown after the launch; the message check
        // confirms it is the extraction dialog.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(login.getString(R.string.ExtractionMessage), shadowOf(progress).getMessage().toString());
        TestSupport.idleUntil("the extraction", () -> !progress.isShowing());
        return progress;
    }

    private static void assertStorageError(int message)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.StorageErrorTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        // Every storage error leaves no data folder behind, so a later launch starts clean.
        assertFalse(dataFolder().exists());
    }

    private static File dataFolder()
    {
        // The data folder sits under the app's external files directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data");
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
