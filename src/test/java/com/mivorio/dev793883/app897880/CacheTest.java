/*
 * Robolectric tests that drive the radio screen and the audio cache services as a user and the
 * system would, against a local HTTP server that answers every path with the same sound body.
 * setUp mounts external storage, clears the statically registered cache maps and starts the
 * server. open() builds Host before the screen, so the screen's binds reach Host's service
 * instances, and then points row 1 at the server. Each action is followed by Host.settle(), since
 * started services, downloads and broadcasts run only there. Assertions read both the service's
 * in-memory map and the saved file, through stored().
 */
package com.mivorio.dev793883.app897880;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev793883.app897880.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The cache file the service loads and saves; cacheServiceIsBoundAndAnswersIntents checks that
	 * it is the service's currentFilename.
	 */
	private static final String SHARED = "audio_cache.dat";
	/**
	 * The screen's older cache file, which oldScreenCacheMergesIntoShared expects to be merged
	 * into SHARED and then refused.
	 */
	private static final String OLD = "Radio250790_cache.dat";
	/**
	 * Every action and extra name in these tests starts with this, e.g. PREFIX +
	 * "AudioCache.action.DOWNLOAD".
	 */
	private static final String PREFIX = "com.mivorio.dev793883.app897880.";
	private static final byte[] SOUND = sound();

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private Host host;
	private ActivityController<Radio250790> controller;
	private Radio250790 radio;

	/**
	 * The one body the server sends for every path: 40000 bytes beginning with the characters
	 * "ID3". Download tests compare a stored file with it byte for byte, and its length is the
	 * Content-Length of every response.
	 */
	private static byte[] sound() {
		byte[] bytes = new byte[40000];
		Arrays.fill(bytes, (byte) 0x55);
		bytes[0] = 'I';
		bytes[1] = 'D';
		bytes[2] = '3';
		return bytes;
	}

	@Before
	public void setUp() throws IOException {
		// StorageChecker reports the cache as writable, and auto download as allowed, only when
		// the state is MEDIA_MOUNTED, so the download tests depend on this.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The maps are registered in static state that outlives a test, so a map left by an
		// earlier test would otherwise be found again under the same name.
		forget();
		// Port 0 lets the system pick a free port; base is built at the end from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only paths ending in ".html" are served as a web page;
			// downloadOfHtmlOrMissingFileFails uses /page.html for that case.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Any path beginning "/missing", e.g. /missing.mp3, gets 404 with the same audio/mpeg
			// body, so only the status differs from a good track.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SOUND.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SOUND);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		forget();
	}

	/**
	 * Registers null under each of the three file names the tests use; setUp and tearDown both
	 * call it, so a test starts and ends with none registered.
	 */
	private static void forget() {
		AudioCacheService.registerCacheMap(SHARED, null);
		AudioCacheService.registerCacheMap(OLD, null);
		AudioCacheService.registerCacheMap("other.dat", null);
	}

	/** Opens the radio screen as a user does and points the "Stream Track" row at the local server. */
	private String open() {
		// Host must exist before the activity: its constructor resets local broadcasts and
		// registers the bind intents, and the screen binds during setup().
		host = new Host();
		// setup() takes the screen to resumed; controller is kept so that syncChecksCachedFiles
		// can stop and restart it.
		controller = Robolectric.buildActivity(Radio250790.class).setup().visible();
		radio = controller.get();
		// Settling lets the screen's bound services, its playlist load and the cache sync finish
		// before its rows are read.
		host.settle();
		AudioItem stream = item(1);
		assertEquals("Stream Track", stream.title);
		// The adapter's own item gets the server URL, so later menu choices and taps on row 1 use
		// it.
		stream.url = base + "/track.mp3";
		return stream.url;
	}

	private AudioItem item(int index) {
		// Indexes into the playlist the screen's adapter holds, e.g. item(1) is "Stream Track".
		return ((PlaylistAdapter) radio.recycler.getAdapter()).playlist.items.get(index);
	}

	/** Builds row 1's context menu as a long press does and selects the item of the group. */
	private void choose(int group) {
		// The row view fills the menu through its own createContextMenu, as a long press does. The
		// first item of the requested group is selected and must carry item id 1, the same as the
		// row. Groups used here: 11 download and play, 12 download, 13 cancel, 19 delete.
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		radio.recycler.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				assertEquals(1, item.getItemId());
				radio.onContextItemSelected(item);
				return;
			}
		}
		fail("row menu lacks group " + group);
	}

	/**
	 * Host keeps one instance, created on first use, and its binder is what the screen binds to,
	 * so the test and the screen share its map.
	 */
	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/**
	 * startService is only recorded under Robolectric; settle() hands the intent to the service
	 * through Host.start. FROM_URI carries the URL, null for actions that need none.
	 */
	private void send(String action, String url) {
		app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", url));
		host.settle();
	}

	/**
	 * A fresh map read from disk, apart from the service's in-memory one, so assertions see what
	 * was actually saved; load throws FileNotFoundException when the file is absent, as
	 * oldScreenCacheMergesIntoShared expects.
	 */
	private static AudioCacheMap stored(String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		map.load(RuntimeEnvironment.getApplication(), filename, new CancelFlag());
		return map;
	}

	/** Download from the row menu stores the file and saves the cache; delete removes it. */
	@Test
	public void downloadThenDeleteFromRowMenu() throws IOException {
		String url = open();
		// Group 12 only queues the download, as cancelQueuedDownloadFromRowMenu shows; the
		// following settle runs it.
		choose(12);
		host.settle();
		CacheItem item = cache().getItem(url);
		assertEquals(DOWNLOADED, item.status);
		assertEquals(url, item.filename);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(item.path).toPath()));
		// The saved file already says DOWNLOADED, so a finished download is also saved.
		assertEquals(DOWNLOADED, stored(SHARED).getStatus(url));

		// Group 19 removes the copy and puts the status back to READY.
		choose(19);
		host.settle();
		assertFalse(new File(item.path).exists());
		assertEquals(READY, cache().getItem(url).status);
	}

	/** Cancel from the row menu while the download is queued leaves no file. */
	@Test
	public void cancelQueuedDownloadFromRowMenu() {
		String url = open();
		// No settle after queueing, so the download has not run when cancel, group 13, arrives.
		choose(12);
		assertEquals(QUEUED, cache().getItem(url).status);
		choose(13);
		host.settle();
		assertEquals(CANCELLED, cache().getItem(url).status);
		assertFalse(new File(cache().getPath(url)).exists());
		// Neither the finished file nor its ".part" file may be left.
		assertFalse(new File(cache().getPath(url) + ".part").exists());
	}

	/** Download-and-play plays the downloaded copy; an uncached row streams, a cached one plays its copy. */
	@Test
	public void downloadAndPlayFromRowMenu() {
		String url = open();
		// Group 11 downloads the row and then plays it.
		choose(11);
		host.settle();
		assertEquals(DOWNLOADED, cache().getItem(url).status);
		AudioService audio = host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals(url, audio.getCurrentItem().url);
		// The player's source is the cached file's path, and the service does not count it as
		// streaming.
		assertPlays(audio, cache().getPath(url), false);

		// Row 0 has no copy and streams its URL; going back to row 1 plays its copy again.
		tap(0);
		assertPlays(audio, item(0).url, true);
		tap(1);
		assertPlays(audio, cache().getPath(url), false);
	}

	private void tap(int row) {
		radio.recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.settle();
	}

	/**
	 * mediaPlayer is read by reflection from the service's player, and DataSource.toDataSource
	 * builds the same key the shadow records for a path or URL.
	 */
	private static void assertPlays(AudioService audio, String source, boolean streaming) {
		MediaPlayer player = ReflectionHelpers.getField(audio.player, "mediaPlayer");
		assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
		assertEquals(streaming, audio.isStreamingCurrent());
	}

	/** On the first open, the sync runs once the playlist shows and the saved cache is loaded: a QUEUED entry downloads. */
	@Test
	public void firstOpenDownloadsQueuedEntry() throws IOException {
		String url = base + "/track.mp3";
		// Writes the saved playlist before the screen exists, with row 1 already at the server, so
		// the sync on open can reach it before open() sets the URL.
		try (OutputStream out = app.openFileOutput("Radio250790_playlist.json", 0)) {
			out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlistId\":\"Radio250790/radio_playlist_897880_793883_250790\","
					+ "\"order\":\"SEQUENTIAL\",\"repeat\":\"OFF\",\"playerState\":\"Stopped\",\"current\":-1,\"items\":["
					+ "{\"url\":\"http://localhost/live\",\"title\":\"Live Radio\",\"source\":\"LIVE\"},"
					+ "{\"url\":\"" + url + "\",\"title\":\"Stream Track\",\"source\":\"STREAM\"}]}").getBytes());
		}
		// The saved cache marks that URL QUEUED; the test chooses no download, so DOWNLOADED after
		// open() comes from the sync alone.
		AudioCacheMap saved = new AudioCacheMap();
		saved.setStatus(url, QUEUED);
		saved.save(app, SHARED, new CancelFlag());

		open();
		assertEquals(DOWNLOADED, cache().getItem(url).status);
		assertTrue(new File(cache().getPath(url)).exists());
	}

	/** The screen's old cache file is merged into the shared one and retired; loading it then is refused. */
	@Test
	public void oldScreenCacheMergesIntoShared() throws IOException {
		AudioCacheMap old = new AudioCacheMap();
		old.setPath("http://localhost/old.mp3", "/old.mp3");
		old.setStatus("http://localhost/old.mp3", READY);
		old.save(app, OLD, new CancelFlag());
		open();
		// After open() the shared map holds the old entry, loading the old file fails, and the
		// service's preferences mark it under "notfound_" plus its name.
		assertEquals("/old.mp3", cache().getPath("http://localhost/old.mp3"));
		assertEquals(READY, cache().getItem("http://localhost/old.mp3").status);
		assertThrows(FileNotFoundException.class, () -> stored(OLD));
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + OLD, false));
	}

	/** The screen binds the cache service, which answers each of its actions. */
	@Test
	public void cacheServiceIsBoundAndAnswersIntents() throws IOException {
		open();
		AudioCacheService cache = cache();
		assertEquals(SHARED, cache.currentFilename);
		String url = base + "/other.mp3";
		send("DOWNLOAD", url);
		String path = cache.getPath(url);
		assertEquals(DOWNLOADED, cache.getItem(url).status);
		assertTrue(new File(path).exists());
		// A second DOWNLOAD of a URL that already has a copy must not leave a foreground
		// notification up.
		send("DOWNLOAD", url);
		assertTrue("a cached copy leaves no download notification", shadowOf(cache).isForegroundStopped());
		send("DELETE", url);
		assertEquals(READY, cache.getItem(url).status);
		assertFalse(new File(path).exists());
		// SAVE_CACHE writes the in-memory map to SHARED, where stored() then finds READY.
		send("SAVE_CACHE", null);
		assertEquals(READY, stored(SHARED).getStatus(url));

		// Overwrites SHARED with a map holding only /more.mp3; after LOAD_CACHE the service has
		// that path, and url, which the file lacks, is still READY.
		AudioCacheMap other = new AudioCacheMap();
		other.setPath(base + "/more.mp3", "/more.mp3");
		other.save(app, SHARED, new CancelFlag());
		send("LOAD_CACHE", null);
		assertEquals("/more.mp3", cache.getPath(base + "/more.mp3"));
		assertEquals(READY, cache.getItem(url).status);

		// Another file loads each time it is asked for, not only the first time.
		Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FILENAME", "other.dat");
		// Each round saves a new path for url in other.dat and loads it again; the static registry
		// must give the newer one, e.g. "/second.mp3" in the second round.
		for (String saved : new String[] {"/first.mp3", "/second.mp3"}) {
			other.setPath(url, saved);
			other.save(app, "other.dat", new CancelFlag());
			app.startService(load);
			host.settle();
			assertEquals(saved, AudioCacheService.getCacheMap("other.dat").getPath(url));
		}
	}

	/** The saver and the updater, stopped while they save, report CANCELLED. */
	@Test
	public void stopDuringSaveIsCancelled() {
		// The Host is made only for its fresh local broadcasts; the listener must be in place
		// before the services run.
		host = new Host();
		List<Intent> heard = Host.listen(app, PREFIX + "AudioCacheSaver.broadcast.CANCELLED", PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");

		// The saver and the updater look their map up by file name in the static registry.
		AudioCacheService.registerCacheMap(SHARED, new AudioCacheMap());
		// onHandleIntent is called directly on the test thread, so the stop inside openFileOutput
		// falls in the middle of the save.
		Robolectric.buildService(StoppedSaver.class).create().get()
				.onHandleIntent(new Intent().putExtra(PREFIX + "extra.FILENAME", SHARED));
		Robolectric.buildService(StoppedUpdater.class).create().get()
				.onHandleIntent(new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED")
						.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", SHARED)
						.putExtra(PREFIX + "extra.KEY", base + "/track.mp3").putExtra(PREFIX + "extra.PATH", "/track.mp3"));
		// Idling the main looper delivers the queued broadcasts, the saver's first since it ran
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heard.size());
		assertEquals(PREFIX + "AudioCacheSaver.broadcast.CANCELLED", heard.get(0).getAction());
		assertEquals(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED", heard.get(1).getAction());
	}

	/** A saver that the system stops, as a cancel does, while its save writes the file. */
	public static class StoppedSaver extends AudioCacheSaver {
		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	/** An updater that the system stops, as a cancel does, while its save writes the file. */
	public static class StoppedUpdater extends AudioCacheUpdater {
		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	/** The downloader refuses an HTML page and a missing file: ERROR and no copy. */
	@Test
	public void downloadOfHtmlOrMissingFileFails() {
		// No screen is opened; cache() creates the service on first use.
		host = new Host();
		// /page.html comes back 200 as text/html and /missing.mp3 as 404; download() accepts both,
		// and the settle that runs each ends in ERROR with no file.
		for (String url : new String[] {base + "/page.html", base + "/missing.mp3"}) {
			assertTrue(cache().download(url));
			host.settle();
			assertEquals(url, ERROR, cache().getItem(url).status);
			assertFalse(url, new File(cache().getPath(url)).exists());
		}
	}

	/** The sync task on return to the screen resets or unpins entries whose file is gone, pins kept ones. */
	@Test
	public void syncChecksCachedFiles() throws IOException {
		open();
		AudioCacheService cache = cache();
		// kept is a real file in the cache directory, whose folder may not exist yet, hence
		// mkdirs; gone names a file that is never written.
		File kept = new File(cache.cacheMap.getDirectory(), "kept.mp3");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), SOUND);
		String gone = new File(cache.cacheMap.getDirectory(), "gone.mp3").getPath();
		// Three cases: row 0 pinned with a missing file, row 1 DOWNLOADED with a missing file, row
		// 2 DOWNLOADED with an existing one.
		cache.cacheMap.setPath(item(0).url, gone);
		cache.setPinned(item(0).url, true);
		cache.cacheMap.setPath(item(1).url, gone);
		cache.setStatus(item(1).url, DOWNLOADED);
		cache.cacheMap.setPath(item(2).url, kept.getPath());
		cache.setStatus(item(2).url, DOWNLOADED);

		// Stopping and restarting the screen, as leaving and coming back does, starts the sync;
		// settle runs it.
		controller.stop().start();
		host.settle();
		// Expected: row 0 unpinned, row 1 reset to NONE, row 2 pinned.
		assertFalse(cache.getItem(item(0).url).pinned);
		assertEquals(NONE, cache.getItem(item(1).url).status);
		assertTrue(cache.getItem(item(2).url).pinned);
	}
}
