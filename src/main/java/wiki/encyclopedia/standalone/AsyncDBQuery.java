/*
 * doInBackground reads the whole of urls[0] off the UI thread, and onPostExecute hands the text to
 * the listener on the UI thread. A failed fetch is logged and passed on as null, and when no
 * listener is set the result is dropped.
 */
package wiki.encyclopedia.standalone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Fetches the URL it is given and hands the body, as text, to its listener; null when the fetch
 * fails.
 */
public class AsyncDBQuery extends AsyncTask<String, Integer, String> {

	public interface OnPostExecuteListener {
		void executeOnPostExecute(String streamtostring);
	}

	private OnPostExecuteListener onPostExecuteListener;

	public void setOnPostExecuteListener(OnPostExecuteListener listener) {
		onPostExecuteListener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				// Decodes only after the whole body is in, so a multi-byte character split across
				// two chunks stays whole.
				return body.toString("UTF-8");
			} finally {
				in.close();
				// Reported after the close, whether or not the read succeeded.
				publishProgress(10);
			}
		} catch (IOException e) {
			Log.e("AsyncDBQuery", "fetch failed: " + urls[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String streamtostring) {
		if (onPostExecuteListener != null) {
			onPostExecuteListener.executeOnPostExecute(streamtostring);
		}
	}
}
