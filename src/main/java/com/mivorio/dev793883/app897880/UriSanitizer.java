package com.mivorio.dev793883.app897880;

import android.net.Uri;

/**
 * Tidies the links the web page screen hands to other apps.
 */
public final class UriSanitizer {

	/**
	 * The URI without surrounding spaces and with its scheme in lower case ("TEL:1" gives
	 * "tel:1"). tag is the caller's own number; this method does not interpret it.
	 */
	public static Uri sanitize(Uri uri, int tag) {
		return Uri.parse(uri.toString().trim()).normalizeScheme();
	}

	/**
	 * The URI an outside app can open: a mivorio link's target (mivorio:https://a.com gives
	 * https://a.com), any other URI as it is.
	 */
	public static Uri toExternalUri(Uri uri) {
		if (UriHelper.isExternalLink(uri))
			return Uri.parse(uri.toString().substring(uri.getScheme().length() + 1));

		return uri;
	}
}
