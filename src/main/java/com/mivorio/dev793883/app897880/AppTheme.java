package com.mivorio.dev793883.app897880;

import android.content.Context;

/**
 * The app a screen belongs to, known by an id; here that is the running app, whose id is the
 * resource id of its name (the manifest's label).
 */
public final class AppTheme {

	/**
	 * The running app's id.
	 */
	public static int defaultId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The name of the app with this id, as defaultId gives it.
	 */
	public static String name(Context context, int id) {
		return context.getString(id);
	}
}
