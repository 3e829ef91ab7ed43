/*
 * Opens the radio activity and checks what it shows and keeps: the station rows, the saved
 * playlist file, shuffle and repeat state in shared prefs, the refresh progress view, share
 * intents and the goto toast. After each step, host.settle lets background work finish before any
 * assertion. rows forces a measure and layout so that the RecyclerView creates child views to
 * read. editSaved rewrites the saved JSON between openings, which tells a loaded copy apart from a
 * fresh expansion.
 */
package com.mivorio.dev793883.app897880;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	/**
	 * The order must match the row order on screen.
	 */
	private static final List<String> STATIONS = Arrays.asList("Live Radio", "Stream Track", "Asset Tone");

	private Host host;
	private File saved;

	@Before
	public void setUp() {
		host = new Host();
		// The file the activity saves its playlist to; the tests check that it exists and edit it
		// directly.
		saved = new File(host.app.getFilesDir(), "Radio250790_playlist.json");
	}

	private ActivityController<Radio250790> open() {
		// setup runs the activity through create, start and resume; settle lets the asynchronous
		// load or expansion finish.
		ActivityController<Radio250790> controller = Robolectric.buildActivity(Radio250790.class).setup();
		host.settle();
		return controller;
	}

	private void close(ActivityController<Radio250790> controller) {
		// Full teardown, so the next open builds a new activity that reads the file again.
		controller.pause().stop().destroy();
		host.settle();
	}

	private RecyclerView recycler(Radio250790 activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Without a measure and a layout with fixed bounds, the layout manager creates no children
		// and getChildCount is 0; 2000 pixels is enough height for all three rows.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private List<String> rows(Radio250790 activity) {
		RecyclerView recycler = recycler(activity);
		List<String> titles = new ArrayList<>();
		// Only rows laid out as children are read, so a row outside the laid-out bounds would be
		// missing from the list.
		for (int i = 0; i < recycler.getChildCount(); i++)
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return titles;
	}

	private void editSaved(String key, Object value) throws Exception {
		JSONObject document = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// "title" edits the first entry of items; any other key, such as timestamp, is set at the
		// top level.
		if (key.equals("title"))
			document.getJSONArray("items").getJSONObject(0).put(key, value);
		else
			document.put(key, value);
		Files.write(saved.toPath(), document.toString().getBytes(StandardCharsets.UTF_8));
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the preference file is named after the AudioActivity class
		// rather than this screen.
		return host.app.getSharedPreferences("com.mivorio.dev793883.app897880.AudioActivity", 0);
	}

	/** Stations expanded and saved; the saved copy loads next time; a stale copy is expanded again. */
	@Test
	public void openLoadsSavedPlaylistElseExpandsStations() throws Exception {
		ActivityController<Radio250790> first = open();
		assertEquals(STATIONS, rows(first.get()));
		assertTrue(saved.exists());
		close(first);

		// A changed first title shows that the next opening loaded the file instead of expanding
		// the stations again.
		editSaved("title", "Saved Radio");
		ActivityController<Radio250790> second = open();
		assertEquals(Arrays.asList("Saved Radio", "Stream Track", "Asset Tone"), rows(second.get()));
		close(second);

		// Two days back is 2 × 86,400,000 = 172,800,000 ms; the test expects that age to count as
		// stale, so the stations are expanded and saved again.
		editSaved("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(STATIONS, rows(open().get()));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Live Radio"));
	}

	/** The shuffle and repeat menu items and indicators set the playlist's order and repeat and keep them in prefs; a load keeps the order. */
	@Test
	public void shuffleAndRepeatAreKept() {
		Radio250790 activity = open().get();
		// Each row holds the menu id, the pref key and the expected enum; the pref stores the
		// enum's name.
		Object[][] cases = {
				{ R.id.shuffle_mode_on, "PLAYLIST_MODE", Playlist.Order.SHUFFLE },
				{ R.id.shuffle_mode_off, "PLAYLIST_MODE", Playlist.Order.SEQUENTIAL },
				{ R.id.repeat_mode_all, "REPEAT_MODE", Playlist.Repeat.ALL_TRACKS },
				{ R.id.repeat_mode_single, "REPEAT_MODE", Playlist.Repeat.ONE_TRACK },
				{ R.id.repeat_mode_off, "REPEAT_MODE", Playlist.Repeat.OFF } };
		for (Object[] c : cases) {
			shadowOf(activity).clickMenuItem((Integer) c[0]);
			// The adapter's playlist is read again on each pass because a reload can replace it.
			Playlist playlist = ((PlaylistAdapter) recycler(activity).getAdapter()).playlist;
			assertEquals(((Enum<?>) c[2]).name(), prefs().getString((String) c[1], null));
			assertEquals(c[2], c[2] instanceof Playlist.Order ? playlist.order : playlist.repeat);
		}

		// These views exist only to carry the indicator ids that onClick tells apart.
		View shuffle = new View(activity);
		shuffle.setId(R.id.indicator_shuffle);
		View repeat = new View(activity);
		repeat.setId(R.id.indicator_repeat);
		// Starting from SEQUENTIAL and OFF, set by the last menu cases: shuffle turns on, a null
		// entry refreshes and must keep SHUFFLE, shuffle turns off, then repeat cycles ONE_TRACK,
		// ALL_TRACKS, OFF.
		Object[][] taps = {
				{ shuffle, Playlist.Order.SHUFFLE }, { null, Playlist.Order.SHUFFLE }, { shuffle, Playlist.Order.SEQUENTIAL },
				{ repeat, Playlist.Repeat.ONE_TRACK }, { repeat, Playlist.Repeat.ALL_TRACKS }, { repeat, Playlist.Repeat.OFF } };
		for (Object[] t : taps) {
			if (t[0] == null) {
				activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
				host.settle();
			} else {
				activity.onClick((View) t[0]);
			}
			Playlist playlist = ((PlaylistAdapter) recycler(activity).getAdapter()).playlist;
			assertEquals(t[1], t[1] instanceof Playlist.Order ? playlist.order : playlist.repeat);
		}
	}

	/** Refresh expands the playlist again, with a progress bar on the item until it is done. */
	@Test
	public void refreshExpandsAgainWithProgress() {
		Radio250790 activity = open().get();
		// Kept for an identity check after the refresh.
		Playlist before = ((PlaylistAdapter) recycler(activity).getAdapter()).playlist;
		Menu menu = shadowOf(activity).getOptionsMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);

		assertTrue(activity.onOptionsItemSelected(refresh));
		// While the expansion is pending, the refresh item shows a ProgressBar as its action view;
		// settling removes it.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.settle();
		assertNull(refresh.getActionView());
		assertNotSame(before, ((PlaylistAdapter) recycler(activity).getAdapter()).playlist);
		assertEquals(STATIONS, rows(activity));
	}

	/** Share, from the menu and from a row's context menu, sends the listening_to text. */
	@Test
	public void shareSendsListeningToText() {
		Radio250790 activity = open().get();
		// Clicking row 1 makes Stream Track the current item that the menu share uses.
		recycler(activity).getChildAt(1).performClick();
		host.settle();

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		assertSent("Listening to Stream Track http://localhost:8000/track.mp3");

		// A real context menu is built for row 2; its share entry is found by group id 4, and the
		// loop keeps the last match.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler(activity).getChildAt(2).createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == 4)
				share = menu.getItem(i);
		assertTrue(activity.onContextItemSelected(share));
		// The asset item's text has no URL after the title, unlike the streamed item's above.
		assertSent("Listening to Asset Tone");
	}

	private void assertSent(String text) {
		// getNextStartedActivity takes the intents in order, so the two calls see the menu share
		// and then the context share.
		Intent sent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Go to current track shows its toast. */
	@Test
	public void gotoCurrentTrackShowsToast() {
		Radio250790 activity = open().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		// Nothing is playing after a plain open, so the toast uses the no_current_track string.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
