package com.mivorio.dev793883.app897880;

import android.net.Uri;

/**
 * Tells the web page screen's links apart and gives their text for a toast.
 */
public final class UriHelper {

	/**
	 * True for a "mivorio" link, which marks a target to be opened outside the app, written
	 * mivorio:&lt;target&gt;, e.g. mivorio:https://example.com/page.
	 */
	public static boolean isExternalLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/**
	 * The dialer's URI for a tel link: tel:&lt;number&gt;. A tel://&lt;number&gt; link loses the
	 * slashes.
	 */
	public static Uri toDialUri(Uri uri) {
		String number = uri.toString().substring(uri.getScheme().length() + 1);

		if (number.startsWith("//"))
			number = number.substring(2);

		return Uri.parse("tel:" + number);
	}

	/**
	 * True for what the WebView loads itself.
	 */
	public static boolean isHandledByWebView(Uri uri) {
		String scheme = uri.getScheme();

		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) ||
				"about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}

	/**
	 * The URL as a toast shows it, with its %-escapes decoded.
	 */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * A display URL without its query and fragment, which may carry private values: e.g.
	 * "https://a.com/p?token=1" gives "https://a.com/p".
	 */
	public static String formatDisplayUrl(String url) {
		int end = url.length();
		int query = url.indexOf('?');
		int fragment = url.indexOf('#');

		if (query != -1)
			end = query;
		if (fragment != -1 && fragment < end)
			end = fragment;

		return url.substring(0, end);
	}
}
