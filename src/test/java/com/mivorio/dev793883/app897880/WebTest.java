/*
 * Robolectric tests for the Facebook67048 web screen, driving its WebView clients, menu and key
 * handling directly. Links are fed to the WebViewClient through a proxy WebResourceRequest.
 * Started intents are popped in order from the shadow activity's queue, and the shadow WebView
 * records loaded URLs, reloads and back calls. Tests about links that no app can handle turn on
 * activity checking in the shadow application, so startActivity fails for any intent nothing
 * resolves. This lets the screen's fallback toasts and browser intents be checked without real
 * apps installed.
 */
package com.mivorio.dev793883.app897880;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * The Robolectric application context. Its shadow switches activity resolution checks on, and
	 * its package manager shadow registers the test browser.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a new screen, set up through resume, so each test starts with fresh history, queues
	 * and clients.
	 */
	private static Facebook67048 open() {
		return Robolectric.buildActivity(Facebook67048.class).setup().get();
	}

	/** Follows a link in the page as WebView does on API 24 and later. */
	private static boolean follow(Facebook67048 activity, String url) {
		// Every method of the proxy returns the parsed Uri, so the client may only call getUrl. A
		// call to a method returning another type, such as isForMainFrame, would fail on the
		// return value.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebTest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
		// True means the screen handled the link itself and the WebView must not load it. False
		// leaves loading to the WebView.
		return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request);
	}

	/** The screen loads its page without Up, restores its saved history, or loads the asset page it is given. */
	@Test
	public void opensPageSavedStateOrAssetPage() {
		// The controller is kept so the same screen can be recreated with its saved state.
		ActivityController<Facebook67048> controller = Robolectric.buildActivity(Facebook67048.class).setup();
		Facebook67048 activity = controller.get();
		assertEquals(activity.getString(R.string.Facebook67048_webview_content), shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals("Facebook", activity.getSupportActionBar().getTitle());
		// Masking with DISPLAY_HOME_AS_UP leaves 0 only when the Up arrow is off.
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// Two history entries are pushed before recreate. After restoring, the last one is current
		// and the first makes going back possible.
		shadowOf(activity.webView).pushEntryToHistory("https://m.facebook.com/");
		shadowOf(activity.webView).pushEntryToHistory("https://m.facebook.com/about");
		WebView restored = controller.recreate().get().webView;
		assertEquals("https://m.facebook.com/about", shadowOf(restored).getLastLoadedUrl());
		assertTrue(restored.canGoBack());

		Intent page = new Intent(app, Facebook67048.class)
				.putExtra("com.mivorio.dev793883.app897880.NAVIGATION_PAGE", "/help.html");
		WebView asset = Robolectric.buildActivity(Facebook67048.class, page).setup().get().webView;
		assertEquals("file:///android_asset/Facebook67048/help.html", shadowOf(asset).getLastLoadedUrl());
	}

	/** Special links start their apps, a mivorio link opens its target, http stays, about:blank re-dispatches or reloads. */
	@Test
	public void linksGoToOtherApps() {
		Facebook67048 activity = open();
		String[][] cases = {
				{ "tel://555", Intent.ACTION_DIAL, "tel:555" },
				{ "sms:555", Intent.ACTION_SENDTO, "sms:555" },
				{ "smsto:555", Intent.ACTION_SENDTO, "smsto:555" },
				{ "mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com" },
				{ "geo:1,2", Intent.ACTION_VIEW, "geo:1,2" },
				{ "market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x" },
				{ "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" },
				{ "mivorio:https://example.com/p", Intent.ACTION_VIEW, "https://example.com/p" } };
		for (String[] c : cases) {
			assertTrue(c[0], follow(activity, c[0]));
			// getNextStartedActivity removes the intent from the queue, so each row sees only its
			// own intent.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(c[0], c[1], started.getAction());
			assertEquals(c[0], c[2], started.getDataString());
		}

		follow(activity, "tel:555");
		// Drains the tel intent so that the next read sees only what about:blank triggers.
		shadowOf(activity).getNextStartedActivity();
		assertTrue(follow(activity, "about:blank"));
		// about:blank replays the last link the screen followed, here starting the dialer again
		// for tel:555.
		assertEquals("tel:555", shadowOf(activity).getNextStartedActivity().getDataString());

		// An http(s) link returns false and starts nothing, yet it still becomes the remembered
		// link.
		assertFalse(follow(activity, "https://example.com/next"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Loading a URL directly does not change the remembered link, so about:blank reloads
		// /next, not /other.
		activity.webView.loadUrl("https://example.com/other");
		assertTrue(follow(activity, "about:blank"));
		assertEquals("https://example.com/next", shadowOf(activity.webView).getLastLoadedUrl());
	}

	/** Where no app takes a link, its toast shows and the link still stays out of the page. */
	@Test
	public void linksWithoutAppToast() {
		Facebook67048 activity = open();
		// With checks on, nothing resolves these intents, so every link takes its failure path.
		shadowOf(app).checkActivities(true);
		// Each row holds the link and its expected toast. sms and vnd.youtube share the generic
		// message, and the mivorio message is formatted with the whole link.
		String[][] cases = {
				{ "tel:555", activity.getString(R.string.dialer_not_available) },
				{ "sms:555", activity.getString(R.string.no_app_found_to_open_url) },
				{ "mailto:a@example.com", activity.getString(R.string.no_email_clients_configured) },
				{ "geo:1,2", activity.getString(R.string.no_app_found_to_open_map_location) },
				{ "market://details?id=x", activity.getString(R.string.no_app_found_to_open_market_link) },
				{ "vnd.youtube:abc", activity.getString(R.string.no_app_found_to_open_url) },
				{ "mivorio:https://example.com/p", activity.getString(R.string.failed_to_open_url, "mivorio:https://example.com/p") } };
		for (String[] c : cases) {
			// Counting toasts before each link proves exactly one toast is shown per failed link.
			int shown = ShadowToast.shownToastCount();
			// The client still returns true, so the WebView never loads a link it could not hand
			// off.
			assertTrue(c[0], follow(activity, c[0]));
			assertEquals(c[0], shown + 1, ShadowToast.shownToastCount());
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	/** Refresh reloads, Back walks the history only while there is one, a download opens in its viewer or else the browser. */
	@Test
	public void refreshBackAndDownload() throws Exception {
		Facebook67048 activity = open();
		ShadowWebView web = shadowOf(activity.webView);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The refresh menu item is handled, and one reload is recorded.
		assertEquals(1, web.getReloadInvocations());

		web.setCanGoBack(true);
		// With history, Back is consumed and calls goBack.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		web.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second press, with no history, must not call goBack, so the count stays at 1.
		assertEquals(1, web.getGoBackInvocations());

		String url = "https://example.com/a.pdf";
		DownloadListener download = web.getDownloadListener();
		// Checks are still off here, so the typed VIEW intent for the PDF starts directly.
		download.onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(url, viewer.getDataString());
		assertEquals("application/pdf", viewer.getType());

		// Now only a browser filter for https VIEW intents with BROWSABLE resolves. The typed
		// intent fails, and the screen is expected to fall back to an untyped BROWSABLE intent for
		// the same URL.
		shadowOf(app).checkActivities(true);
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		packages.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, filter);
		download.onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(url, opened.getDataString());
		assertNull(opened.getType());
		assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	/** Geolocation is off, so a page's location request is denied at once and not remembered. */
	@Test
	public void geolocationDenied() {
		Facebook67048 activity = open();
		List<String> answers = new ArrayList<>();
		// The callback records origin, allow and retain as one string per call, so the list also
		// shows how many answers were given.
		shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				(origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
		assertEquals(Collections.singletonList("https://example.com false false"), answers);
		// Denial must happen without asking the system for a location permission.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
