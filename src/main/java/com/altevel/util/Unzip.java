/*
 * Extracts a zip asset into a directory on a background AsyncTask while a dialog shows progress,
 * then reports the outcome to the LoginActivity passed to Extract. The constructor creates the
 * target directory. Extract shows the dialog, stores the context and starts UnzipTask. Each file
 * entry is written to a temp file in the target directory and then renamed into place.
 */
package com.altevel.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.altevel.YOUDONTKNOWJACK.LoginActivity;
import com.altevel.YOUDONTKNOWJACK.MainApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file from the application's assets into a directory,
 * showing progress in a dialog.
 */
public class Unzip {
	private static final String LOG_TAG = "Unzip";

	private String _zipFile;
	private String _location;
	private int _numberOfFiles;
	private byte[] _buffer;
	private ProgressDialog mProgressDialog;
	private Context _context;
	private String _message;
	
	/**
	 * Allocated once in the constructor and reused for every entry.
	 */
	private static final int BUFFER_SIZE = 1024 * 8;
	
	/**
	 * The location is joined to entry names by plain concatenation, so it needs a trailing
	 * separator, e.g. "/data/x/" + "a/b.txt". The file count is only the denominator for progress.
	 */
	public Unzip(String zipFile, String location, int numberOfFiles, String message) {
		_zipFile = zipFile;
		_location = location;
		_numberOfFiles = numberOfFiles;
		_buffer = new byte[BUFFER_SIZE];
		_message = message;

		// An empty name makes dirChecker create the location itself.
		dirChecker("");
	}
	
	private class UnzipTask extends AsyncTask<String, Integer, Boolean> {
		private Boolean bResult = true;
		
		@Override
		protected Boolean doInBackground(String... params) {

			// Any failure, including the RuntimeException that extract throws for an IOException,
			// yields false and so FILE_ERROR.
			try {
				extract();
			}
			catch (Exception e) {
				return false;
			}

			return bResult;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();

			((LoginActivity)_context).AssetsExtracted(result ? LoginActivity.FILE_SUCCESS : LoginActivity.FILE_ERROR);
		}

		@Override 
		protected void onCancelled()
		{
			mProgressDialog.dismiss();

			((LoginActivity)_context).AssetsExtracted(LoginActivity.FILE_CANCELLED);
		}

		private void extract() {
			InputStream fin = null;
			ZipInputStream zin = null; 
			OutputStream fout = null;
			File tmp = null;
			// These flags record which resources are currently open, so the finally block closes
			// or deletes only those.
			boolean tmpFlag = false;
			boolean outFlag = false;
			boolean zinFlag = false;
			String fname = null;

			try { 
				AssetManager assetManager = MainApplication.getInstance().getAssets();
				File location = new File(_location);

				fin = assetManager.open(_zipFile);
				zin = new ZipInputStream(fin);
				zinFlag = true;
				ZipEntry ze = null;
				int i = 0;
				while ((ze = zin.getNextEntry()) != null) { 
					Log.d(LOG_TAG, "Extracting " + ze.getName());

					if(ze.isDirectory()) { 
						dirChecker(ze.getName());
					} 
					else {
						fname = _location + ze.getName();
						// The temp file is made in the target directory so the rename below stays
						// on the same filesystem.
						tmp = File.createTempFile("decomp", ".tmp", location);
						tmpFlag = true;

						fout = new BufferedOutputStream(new FileOutputStream(tmp));
						outFlag = true;

						copyStream(zin, fout, _buffer, BUFFER_SIZE);

						zin.closeEntry();

						fout.close();
						fout = null;
						outFlag = false;					

						File newFile = new File(fname);
						// Parent directories are created here because a file entry can come before
						// its directory entry.
						newFile.getParentFile().mkdirs();
						tmp.renameTo(newFile);
						tmp = null;
						tmpFlag = false;
					} 

					// Cancellation is checked only between entries, so the current entry is always
					// finished first.
					if (isCancelled()) {
		                bResult = false;
		                break;
		            }

					i++;
					// Directory entries count too; with 12 expected entries, the third gives (3 /
					// 12) * 100 = 25 percent.
					publishProgress((int) ((i / (float) _numberOfFiles) * 100));
				} 
				zin.close(); 
				zinFlag = false;
			} 
			catch(IOException e) {
				Log.e(LOG_TAG, "Failed to extract " + fname);
				throw new RuntimeException(e);
			}
			finally {
				// Removes a partly written temp file when an entry fails midway.
				if (tmpFlag) {

					try { 
						tmp.delete();
					} 
					catch (Exception ex) {}
				} 

				if (outFlag) {
					try {
						fout.close();
					} 
					catch (Exception ex) {}
				}

				if (zinFlag) {
					try {   
						zin.close();
					} 
					catch (Exception ex) {}
				}   

				if (fin != null) {
					try {
						fin.close();
					} 
					catch (Exception ex) {}
				}
			}   
		}
	}
	
	/**
	 * Must be called on the UI thread, as AsyncTask requires; the dialog cannot be cancelled by
	 * the user.
	 */
	public void Extract(Context context) throws IOException {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(_message);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		_context = context;
		
		String[] list = {_zipFile, _location};
		UnzipTask task = new UnzipTask();
		task.execute(list);
	} 

	private void dirChecker(String dir) { 
		// The name is taken relative to the extraction location.
		File f = new File(_location + dir);

		if(!f.isDirectory()) { 
			Log.d(LOG_TAG, "Creating directory " + f.toString());
			f.mkdirs(); 
		} 
	}

	/**
	 * Copies until read returns -1, which for a ZipInputStream is the end of the current entry. It
	 * closes neither stream.
	 */
	public static void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufferSize) throws IOException {
		int l;
		
		try {
			while ((l = is.read(buffer, 0, bufferSize)) != -1)
				os.write(buffer, 0, l);
		} 
		catch (IOException e) {
			throw e;
		}
	}
}
