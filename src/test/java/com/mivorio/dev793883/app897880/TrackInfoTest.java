/*
 * Opens the radio screen, points playlist items at a local HTTP server, and selects items through
 * context entries in group 6 to check the track info dialog. A progress dialog shows while
 * loading; then come the title, status and description fields. Status comes from the server's
 * 7.html, from icy headers for a stream, or from tags for an asset. Asset tags work through the
 * metadata retriever shadow, keyed by a digest of the file's first kilobyte. statusHits counts
 * requests to paths registered by serve, so a test can check that a failing URL is not asked
 * again.
 */
package com.mivorio.dev793883.app897880;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AtomicInteger statusHits = new AtomicInteger();
	private HttpServer server;
	private Host host;
	private Radio250790 radio;

	@Before
	public void open() throws IOException {
		// Port 0 makes the system pick a free port, which pointAt reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.start();
		host = new Host();
		// Host is created before the activity, and settling lets the initial playlist load finish.
		radio = Robolectric.buildActivity(Radio250790.class).setup().get();
		host.settle();
	}

	@After
	public void close() {
		server.stop(0);
	}

	/** Live item: the progress dialog, then the Shoutcast status from 7.html. */
	@Test
	public void liveItemShowsShoutcastStatus() {
		// Field trace: 3 listeners, 1 for online, peak 10, max 100, 2 unique, bitrate 128; the
		// rest, commas included, is the song, as the expected title shows.
		serve("/7.html", 200, "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>");
		pointAt(0, "/live");

		// Before settling, the latest dialog is still the progress dialog.
		assertTrue(select(0) instanceof ProgressDialog);
		host.settle();

		assertEquals("Live Radio\n\nArtist - Song, live", text(R.id.title_text));
		assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps", text(R.id.shoutcast_text));
		assertEquals("A live Shoutcast station", text(R.id.description_text));
	}

	/** Live item whose server fails on 7.html: the item's own text, and that URL is not asked again. */
	@Test
	public void deadLiveServerShowsItemAndIsSkippedNextTime() {
		// serve sends an empty body as length -1, meaning no body.
		serve("/7.html", 503, "");
		pointAt(0, "/live");

		// The second selection must show the same fallback without a new request, which the count
		// of 1 confirms.
		for (int i = 0; i < 2; i++) {
			select(0);
			host.settle();

			assertEquals("Live Radio", text(R.id.title_text));
			assertEquals("A live Shoutcast station", text(R.id.description_text));
			assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
		}
		assertEquals(1, statusHits.get());
	}

	/** Asset item: the tags the device reads from tone.mp3. */
	@Test
	public void assetItemShowsItsTags() throws Exception {
		// Installed before the selection, so that the file descriptor the device opens is keyed by
		// a digest of 1024 bytes at its offset, matching the key computed from the asset stream
		// below.
		DataSource.setFileDescriptorTransform((fd, offset) -> key(new FileInputStream(fd).getChannel(), offset));
		String key;
		try (InputStream in = radio.getAssets().open("Radio250790/tone.mp3")) {
			byte[] head = new byte[1024];
			// count bounds the digest to the bytes actually read.
			int count = in.read(head);
			key = digest(ByteBuffer.wrap(head, 0, count));
		}
		// Metadata registered under this key is what the retriever returns for the asset.
		DataSource source = DataSource.toDataSource(key);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio250790");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio Sounds");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

		select(2);
		host.settle();

		// The item title, a blank line, then title, artist, album and year, one per line.
		assertEquals("Asset Tone\n\nAsset Tone\nRadio250790\nRadio Sounds\n2026", text(R.id.title_text));
		assertTrue(text(R.id.shoutcast_text).startsWith("Stream is online\n"));
	}

	/** Streamed item: the server's icy headers. */
	@Test
	public void streamItemShowsIcyHeaders() {
		// Registered directly rather than through serve, so these requests do not count in
		// statusHits; the response has headers only.
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("icy-name", "Test FM");
			exchange.getResponseHeaders().add("icy-genre", "Jazz");
			// Only the first value, 96, shows up as the bitrate.
			exchange.getResponseHeaders().add("icy-br", "96,64");
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		pointAt(1, "/track.mp3");

		select(1);
		host.settle();

		assertEquals("Stream Track\n\nTest FM\nJazz", text(R.id.title_text));
		assertTrue(text(R.id.shoutcast_text).endsWith("\nBitrate: 96 kbps"));
	}

	/** The 7.html line: a short or non-numeric line gives null. */
	@Test
	public void statusLineParsing() {
		// Six fields without a song give null, as do a non-numeric third field and a line with no
		// commas.
		assertNull(HtmlInfoTask.parse("5,1,7,50,4,64"));
		assertNull(HtmlInfoTask.parse("5,1,x,50,4,64,Song"));
		assertNull(HtmlInfoTask.parse("Server is down"));
	}

	private void serve(String path, int code, String body) {
		server.createContext(path, exchange -> {
			statusHits.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// HttpExchange takes -1 as "no body"; a positive length sends a body of exactly that
			// size.
			exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private void pointAt(int index, String path) {
		// Rewrites the url of the item in the playlist held by the running AudioService.
		host.service(AudioService.class).getPlaylist().itemAt(index).url =
				"http://localhost:" + server.getAddress().getPort() + path;
	}

	private Dialog select(int index) {
		// The menu item id is the playlist index: 0 live, 1 stream, 2 asset.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		assertTrue(radio.onContextItemSelected(item));
		return ShadowDialog.getLatestDialog();
	}

	private View view(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Requiring a shown dialog that is not a ProgressDialog checks that the result dialog has
		// replaced the progress one.
		assertTrue(dialog.isShowing());
		assertFalse(dialog instanceof ProgressDialog);
		return dialog.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The device knows a file by its first kilobyte: a key that stays the same for each opening. */
	private static String key(FileChannel channel, long offset) {
		try {
			ByteBuffer head = ByteBuffer.allocate(1024);
			channel.read(head, offset);
			head.flip();
			return digest(head);
		} catch (IOException e) {
			// The transform lambda cannot throw a checked IOException, so a read failure fails the
			// test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	private static String digest(ByteBuffer bytes) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(bytes);
			// Signum 1 reads the digest as a positive number; toString(16) drops leading zeros the
			// same way for both keys, so they still match.
			return new java.math.BigInteger(1, sha.digest()).toString(16);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}
}
