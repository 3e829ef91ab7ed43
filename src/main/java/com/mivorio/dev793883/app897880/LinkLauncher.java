package com.mivorio.dev793883.app897880;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that open the web page screen's links outside the WebView.
 */
public final class LinkLauncher {

	/**
	 * Opens a mivorio link's target outside the app. False when no app can open it.
	 */
	public static boolean openExternalLink(Context context, Uri uri) {
		try {
			openInBrowser(context, UriSanitizer.toExternalUri(uri).toString());
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens url in the browser, or the app that takes such links from the web.
	 *
	 * @throws ActivityNotFoundException when none can open it
	 */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}

	/**
	 * The intent that starts a message to an sms or smsto link's number. scheme is the link's own
	 * scheme, which the caller passes as its event value; both schemes take the same intent.
	 */
	public static Intent createSmsIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
