package com.mivorio.dev793883.app897880;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the track info lookups. doInBackground returns the info, or null when nothing was
 * found, and sets url to what was looked up. The listener is called once on the main thread when
 * the lookup ends; a cancelled task does not call it.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
	public interface Listener {
		void onStreamInfoReceived(String url, StreamInfo info);
	}

	private static final int TIMEOUT = 10000;

	private final Listener listener;
	protected String url;

	protected InfoTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * An HTTP connection to url that gives up after ten seconds without an answer.
	 */
	protected static HttpURLConnection connect(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.onStreamInfoReceived(url, info);
	}
}
