/*
 * Runs one HTTP GET on a background thread and streams the body into the output file, counting the
 * bytes read so a caller can poll progress. A non-200 status or an I/O error sets the error value
 * to -1 and makes the task's result false.
 */
package jp.rendalio.meclockwidget;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file.
 */
public class UseHttpDownload extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "UseHttpDownload";

	private String _url;
	private File _outputFile;
	private int _error = 0;
	private int _totalBytes = 0;
	private int _loadedBytes = 0;

	public UseHttpDownload(String arg_url, File arg_outputFile) {
		_url = arg_url;
		_outputFile = arg_outputFile;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "download failed " + _url + " " + conn.getResponseCode());
				_error = -1;
				conn.disconnect();
				return false;
			}
			_totalBytes = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(_outputFile);
			byte[] buf = new byte[8192];
			int len;
			while (!isCancelled() && (len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				_loadedBytes += len;
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (IOException e) {
			Log.d(TAG, "download failed " + _url + " " + e);
			_error = -1;
			return false;
		}
		return true;
	}

	/**
	 * below 0 when the download failed
	 */
	public int isError() {
		return _error;
	}

	public int getLoadedBytePercent() {
		if (_totalBytes <= 0) return 0;
		// Multiplying as a long keeps the product from overflowing int once more than about 21 MB
		// has arrived. For example, 512 of 2048 bytes gives 25. An unknown length (-1) or an empty
		// body gives 0.
		return (int) (_loadedBytes * 100L / _totalBytes);
	}
}
