/*
 * Reads and unpacks bundled app assets through a shared AssetManager that SetAssetManager must set
 * first. Until it is set, every asset call returns false or null or does nothing, and unzipping
 * reports failure at once. UnzipResToFolder shows a spinner and extracts a zip asset into a folder
 * on a background thread. When it ends, the main thread dismisses the spinner and notifies a Unity
 * object. IsFileExist and ReadFile open an asset, size it with available(), and close it however
 * the read ends.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weltara.sdk.Utile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtile {
	private static final String TAG = "MobaGame-FileUtile";
	/**
	 * The dialog and handler are static and shared, so a second unzip started while one runs
	 * reuses the open dialog and replaces mHandler. The first thread's result message then goes to
	 * the newer handler.
	 */
	private static ProgressDialog mProgressDialog;
	private static Handler mHandler;	
	private static AssetManager mAssetManager;
	public static void UnzipResToFolder(final Activity currentActivity, final String filePath, 
			final String desFolder, final String UnityGameObjectName, final String UnityFunctionName){

		// A dialog is only created when none is showing; it is cancelable, so the user can dismiss
		// it early.
		if( mProgressDialog == null ) {
			//A shell progressDialog to tell user don't terminate App before done
			mProgressDialog = new ProgressDialog(currentActivity);
			mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(false);  
			mProgressDialog.setCancelable(true);  
			mProgressDialog.show();
		}

		// The handler runs on the main looper so that dismissing the dialog and messaging Unity
		// happen on the UI thread. The message code is not read, so success (0) and each failure
		// code (1 to 3) end the same way, with an empty string sent to UnityFunctionName.
		mHandler = new Handler(currentActivity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if( mProgressDialog != null ) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
			}
		};
		
		new Thread() {
			@Override
			public void run() {
				try {
		            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		        } catch (Throwable e) {
		        }
				
				if( mAssetManager == null ) {
					Log.e("Native", "mAssetManager is nil");
					mHandler.sendEmptyMessage(1);
					return;
				}
				
				try {
					InputStream is = mAssetManager.open(filePath);
					if (is == null) {
						Log.e("Native", "Cant open " + filePath);
						mHandler.sendEmptyMessage(2);
        				return;
					}
					
					BufferedInputStream bufferedInput = new BufferedInputStream(is);
					ZipInputStream zipInputStream = new ZipInputStream(bufferedInput);
					
					ZipEntry entry = null;
					final int BUFF_SIZE = 4096;
					byte[] buff = new byte[BUFF_SIZE];
					// Each entry is written under desFolder at its stored relative path, so entry
					// "data/a.bin" with desFolder "/x" becomes "/x/data/a.bin", with its parent
					// folders made first. Entries ending in "/" only create a folder.
					while ((entry = zipInputStream.getNextEntry()) != null) {
						final String entryName = entry.getName();
						String path = desFolder + File.separator + entryName;

						File file = null;
						if (entryName.endsWith("/")) {
							file = new File(path);
							file.mkdirs();
							continue;
						}
						file = new File(path);

						File parent = file.getParentFile();
						if (parent != null) {
							parent.mkdirs();
						}

						FileOutputStream output = new FileOutputStream(file);

						int read = 0;
						// Copies in 4096-byte chunks until read returns -1 at the end of the
						// current entry.
						while ((read = zipInputStream.read(buff)) != -1) {
							output.write(buff, 0, read);
						}
						output.flush();
						output.close();
					}
					bufferedInput.close();
					zipInputStream.closeEntry();
					zipInputStream.close();
					
					mHandler.sendEmptyMessage(0);
				} catch (Throwable e) {
				   Log.v("AssetsHandler.unZip EX", e.toString());
				   mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
	
	public static void SetAssetManager(AssetManager assetManager) {
		mAssetManager = assetManager;
	}
	
	/**
	 * An asset counts as present only if it opens and available() reports more than zero bytes, so
	 * an empty asset gives false just as a missing one does.
	 */
	public static boolean IsFileExist(String fileName) {
		if( mAssetManager == null ) {
			return false;
		}
		
		boolean ret = false;
		InputStream stream = null;
		try {
			stream = mAssetManager.open(fileName);
			if( stream == null ) {
				return ret;
			}
		}
		catch ( Throwable e ) {
		}

		if( stream != null ) {
			try {
				int length = stream.available();
				ret = length > 0;
			}
			catch( Throwable t ) {
				if( Utile.isDebug() )
					Utile.LogError(TAG, "IsFileExist, available Throwable: " + t.toString());
			}
			
			try {
				stream.close();
			}
			catch( Throwable t ) {
				if( Utile.isDebug() )
					Utile.LogError(TAG, "IsFileExist, close Throwable: " + t.toString());
			}
		}

		return ret;
	}
	
	public static void ListAllFiles(String path) {
		if( mAssetManager != null ) {
			try {
				// The names returned by list are discarded; the call only exercises the lookup and
				// logs failures in debug builds.
				mAssetManager.list( path );
			}
			catch( Throwable t ) {
				if( Utile.isDebug() )
					Utile.LogError(TAG, "ListAllFiles, Throwable: " + t.toString());
			}
			
		}
	}
	
	/**
	 * Returns null when no manager is set, the asset cannot be opened, or its reported size is
	 * zero; otherwise the buffer is sized by available().
	 */
	public static byte[] ReadFile(String fileName) {
		if( mAssetManager == null ) {
			return null;
		}
		
		byte[] buffer = null;
		InputStream stream = null;
		try {
			stream = mAssetManager.open(fileName);
			if( stream == null ) {
				return buffer;
			}
		}
		catch ( Throwable e ) {
		}

		if( stream != null ) {
			int length = 0;
			try {
				length = stream.available();
			}
			catch( Throwable t ) {
				if( Utile.isDebug() )
					Utile.LogError(TAG, "ReadFile, available Throwable: " + t.toString());
			}

			if( length > 0 ) {
				try {
					buffer = new byte[length];
					// A compressed asset may hand back fewer bytes per read.
					int read = 0, n;
					// If reads return 4096, 4096 and 1808 bytes for a length of 10000, read goes
					// to 4096, 8192 and then 10000, and the loop ends. A read of 0 or -1 also
					// stops it, leaving the rest of the buffer as zero bytes.
					while( read < length && ( n = stream.read( buffer, read, length - read ) ) > 0 ) {
						read += n;
					}
				}
				catch( Throwable t ) {
					if( Utile.isDebug() )
						Utile.LogError(TAG, "ReadFile, read Throwable: " + t.toString());
				}
			}

			try {
				stream.close();
			}
			catch( Throwable t ) {
				if( Utile.isDebug() )
					Utile.LogError(TAG, "ReadFile, close Throwable: " + t.toString());
			}
		}

		return buffer;
	}
	
	public static void DeleteFolder(String path) {
		try {
			// Errors from DirectoryUtil are swallowed and only logged in debug builds.
			DirectoryUtil.DeleteDirectory( new File(path) );
		}
		catch( Throwable t ) {
			if( Utile.isDebug() )
				Utile.LogError(TAG, "DeleteFolder, Throwable: " + t.toString());
		}
	}
	
}
