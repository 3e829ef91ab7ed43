/*
 * Drives the playlist manager service and the Playlist model directly, checking the status strings
 * and broadcasts that load and expand requests produce and the index sequence that advance and
 * previous return. Each test starts with a fresh list of caught ERROR and PLAYLIST_NOT_LOADED
 * broadcasts. handle pushes one request through a newly built service, drains the main looper so
 * queued broadcasts are delivered, and then reads the status from the newest broadcast.
 */
package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String PREFIX = Radio250790_PlaylistManager.getActionPrefix();
	/**
	 * Extra keys are this literal plus a name such as STATUS or FILENAME, while action names are
	 * built on the manager's own prefix.
	 */
	private static final String EXTRA = "com.mivorio.dev793883.app897880.PlaylistManager.extra.";

	private final Context app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	private Playlist stations() {
		// Builds the same station list that the EXPAND requests name by resource id; the tests
		// below treat it as three items, indices 0 to 2.
		return new Playlist.Expander("Radio250790/radio_playlist", "radio_playlist").expand(
				app.getResources().getStringArray(R.array.Radio250790_track_files),
				app.getResources().getStringArray(R.array.Radio250790_track_titles),
				app.getResources().getStringArray(R.array.Radio250790_track_descriptions),
				app.getResources().getStringArray(R.array.Radio250790_track_types)).build();
	}

	@Before
	public void listen() {
		// Registered before every test, so broadcast indices 0 and 1 in a test refer only to that
		// test's requests.
		broadcasts = Host.listen(app, PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	}

	/** Runs one request through the manager and returns the status its broadcast carries. */
	private String handle(Intent request) {
		// A new service instance for each request, with onHandleIntent called synchronously on the
		// test thread.
		Robolectric.buildService(Radio250790_PlaylistManager.class).create().get().onHandleIntent(request);
		// Broadcasts are delivered through the main looper, so they only reach the list once it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Each request must produce at least one caught broadcast, or get(-1) throws.
		return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	/** A missing or unreadable saved file makes the manager report PLAYLIST_NOT_LOADED, so the screen expands. */
	@Test
	public void loadWithoutUsableFileIsNotLoaded() throws Exception {
		Intent load = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json");
		// Nothing was ever written under missing.json, so the status is NOT_FOUND.
		assertEquals("NOT_FOUND", handle(load));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());

		// Mode 0 is MODE_PRIVATE; the file exists but holds text that is not JSON.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("bad.json", 0))) {
			out.writeBytes("not json");
		}
		// putExtra replaces FILENAME on the same intent.
		handle(load.putExtra(EXTRA + "FILENAME", "bad.json"));
		// Exactly two broadcasts means the unreadable file gave only PLAYLIST_NOT_LOADED and no
		// ERROR broadcast as well.
		assertEquals(2, broadcasts.size());
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(1).getAction());
	}

	/** advance and previous follow the order and repeat mode: OFF stops at the end, ONE_TRACK stays, ALL_TRACKS wraps. */
	@Test
	public void advanceAndPreviousFollowOrderAndRepeat() {
		Playlist playlist = stations();
		Playlist.Advance next = Playlist.Advance.MANUAL;

		// Trace with repeat OFF: a fresh playlist advances to 0, previous stays at 0, then 1 and
		// 2, then -1 past the end, which also leaves the current index at -1.
		assertEquals(0, playlist.advance(next));
		assertEquals(0, playlist.previous());
		assertEquals(1, playlist.advance(next));
		assertEquals(2, playlist.advance(next));
		assertEquals(-1, playlist.advance(next));
		assertEquals(-1, playlist.currentIndex());

		playlist.setCurrent(1);
		playlist.repeat = Playlist.Repeat.ONE_TRACK;
		// ONE_TRACK returns the current index, 1, in both directions.
		assertEquals(1, playlist.advance(next));
		assertEquals(1, playlist.previous());

		playlist.setCurrent(2);
		playlist.repeat = Playlist.Repeat.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		assertEquals(0, playlist.advance(next));
		assertEquals(2, playlist.previous());

		playlist.order = Playlist.Order.SHUFFLE;
		HashSet<Integer> seen = new HashSet<>();
		for (int i = 0; i < 3; i++)
			seen.add(playlist.advance(next));
		// Three shuffled steps visit all three indices, and the test requires the last one to land
		// on 2, the track that was current before shuffling.
		assertEquals(3, seen.size());
		assertEquals(2, playlist.currentIndex());

		playlist.repeat = Playlist.Repeat.OFF;
		playlist.advance(next);
		playlist.advance(next);
		// With repeat OFF, the shuffled order runs out by the third advance and returns -1.
		assertEquals(-1, playlist.advance(next));
	}

	/** Station arrays of different lengths or with an unknown track type end in ERROR_EXPANDING, and nothing is saved. */
	@Test
	public void expandWithBadArraysFails() {
		Playlist template = stations();
		// Each id names an array that is not a valid list of track types for the three stations.
		int[] badTypes = { R.array.activity_000_classes, R.array.Radio250790_track_titles };

		for (int types : badTypes) {
			// Reset on each pass so that assertSame shows a failed expansion left the current
			// playlist in place.
			Radio250790_PlaylistManager.setCurrentPlaylist(template);
			Intent expand = new Intent(PREFIX + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio250790_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio250790_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio250790_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
					.putExtra(EXTRA + "FILENAME", "expanded.json")
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			assertEquals("ERROR_EXPANDING", handle(expand));
			assertSame(template, Radio250790_PlaylistManager.getCurrentPlaylist());
			// SAVE_AFTER_EXPANDING was set, so the missing file shows that saving was skipped on
			// error.
			assertFalse(app.getFileStreamPath("expanded.json").exists());
		}
	}
}
