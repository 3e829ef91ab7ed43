package com.mivorio.dev793883.app897880;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this program. It sends nothing; each
 * call is written to the log.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	public static void logScreen(String title, String type) {
		Log.d(TAG, "screen " + type + ": " + title);
	}

	public static void logEvent(String category, String action, String label) {
		Log.d(TAG, "event " + category + "/" + action + ": " + label);
	}

	public static void logInfo(String category, String action, String detail) {
		Log.d(TAG, "info " + category + "/" + action + ": " + detail);
	}
}
