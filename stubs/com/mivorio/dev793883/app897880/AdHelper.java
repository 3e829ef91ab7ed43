package com.mivorio.dev793883.app897880;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program. No ad is loaded or shown; the
 * ad layout stays as it is and each call is written to the log.
 */
public final class AdHelper {
	private static final String TAG = "AdHelper";

	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
		Log.d(TAG, "no ad for " + activity.getClass().getSimpleName() + " (" + placement + ")");
	}

	public static void resume() {
		Log.d(TAG, "resume");
	}
}
