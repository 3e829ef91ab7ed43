package com.mivorio.dev793883.app897880;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. doInBackground returns the info, or null when nothing was
 * found, and sets url to what was looked up. The listener is called once on the main thread when
 * the lookup ends; a cancelled task does not call it.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
	public interface Listener {
		void onStreamInfoReceived(String url, StreamInfo info);
	}

	private final Listener listener;
	protected String url;

	protected InfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.onStreamInfoReceived(url, info);
	}
}
