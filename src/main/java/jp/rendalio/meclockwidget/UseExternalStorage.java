/*
 * Keeps the app's data in a folder named after the app under the external storage root.
 * copyAssetsFile fills that folder from the bundled assets, creating it first, and unZip unpacks a
 * zip that already sits in it. Both copies go through one private buffered loop. On an I/O error
 * they log rather than throw, so callers learn of a failure only from the files that are present.
 * isWrite lets callers check the storage state before writing.
 */
package jp.rendalio.meclockwidget;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The data folder on external storage, named by the application name.
 */
public class UseExternalStorage {

	private static final String TAG = "UseExternalStorage";

	/**
	 * data folder path
	 */
	public String getEXstragePath(Context arg_context, String arg_appName, int arg_type) {
		// Example: app name "clock" gives <external root>/clock, and every file the other methods
		// write is placed under this base.
		return Environment.getExternalStorageDirectory().getPath() + File.separator + arg_appName;
	}

	/**
	 * external storage is mounted and writable
	 */
	public boolean isWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean makedir(Context arg_context, String arg_appName, int arg_type) {
		// mkdirs returns false both on failure and when the folder already exists, so false alone
		// does not mean the folder is missing.
		return new File(getEXstragePath(arg_context, arg_appName, arg_type)).mkdirs();
	}

	/**
	 * copy the bundled asset into the data folder
	 */
	public void copyAssetsFile(Context arg_context, String arg_fileName, String arg_appName, int arg_type) {
		makedir(arg_context, arg_appName, arg_type);
		File outFile = new File(getEXstragePath(arg_context, arg_appName, arg_type), arg_fileName);
		try {
			InputStream in = arg_context.getAssets().open(arg_fileName);
			OutputStream out = new FileOutputStream(outFile);
			copy(in, out);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.d(TAG, "copyAssetsFile failed " + arg_fileName);
		}
	}

	/**
	 * extract the zip in the data folder into the data folder
	 */
	public void unZip(Context arg_context, String arg_zipName, String arg_appName, boolean arg_overwrite, int arg_type) {
		String v_dir = getEXstragePath(arg_context, arg_appName, arg_type);
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(new File(v_dir, arg_zipName)));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File outFile = new File(v_dir, entry.getName());
				if (entry.isDirectory()) {
					outFile.mkdirs();
				} else if (arg_overwrite || !outFile.exists()) {
					outFile.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(outFile);
					// On a ZipInputStream, read returns -1 at the end of the current entry, so
					// copy writes just this entry's bytes.
					copy(in, out);
					out.close();
				}
			}
			in.close();
		} catch (IOException e) {
			Log.d(TAG, "unZip failed " + arg_zipName);
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
