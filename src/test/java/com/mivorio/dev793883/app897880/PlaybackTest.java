/*
 * Robolectric tests of playback through the radio screen, AudioService and SoundboardService, with
 * Host running the services, background work and main looper. JUnit makes a new test instance for
 * each test, so the host field gives each one fresh local broadcasts and its own executor before
 * any screen binds. Every tap or click is followed by settle(), and time passes only through
 * elapse(), which advances the main looper's clock. Host gives every media source a 180000 ms
 * duration, so 181 seconds take a playing track past its end.
 */
package com.mivorio.dev793883.app897880;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of the soundboard service's actions, e.g. SOUNDBOARD + "STOP".
	 */
	private static final String SOUNDBOARD = "com.mivorio.dev793883.app897880.soundboard.action.";
	/**
	 * Prefix of the intent extras, e.g. EXTRA + "TRACK_INDEX".
	 */
	private static final String EXTRA = "com.mivorio.dev793883.app897880.extra.";

	private final Host host = new Host();
	private Radio250790 screen;
	private AudioService service;

	/**
	 * setup() takes the screen to resumed; after settling, service is Host's instance, the one the
	 * screen is bound to.
	 */
	private void open() {
		screen = Robolectric.buildActivity(Radio250790.class).setup().get();
		host.settle();
		service = host.service(AudioService.class);
	}

	private void tapRow(int index) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
		host.settle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void assertControls(boolean playing) {
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	/**
	 * mediaPlayer is a field of the service's player read by reflection; its shadow reports the
	 * player's state and takes injected errors.
	 */
	private static ShadowMediaPlayer player(AudioService service) {
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(service.player, "mediaPlayer"));
	}

	/**
	 * Runs the main looper's tasks due within that many seconds of clock time, which also moves
	 * the playback position, e.g. elapse(5) gives at least 5000 ms.
	 */
	private static void elapse(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Actions are given in short form, e.g. "STATE_CHANGED" becomes the full broadcast action with
	 * this prefix.
	 */
	private List<Intent> listen(String... actions) {
		String[] names = new String[actions.length];
		for (int i = 0; i < actions.length; i++)
			names[i] = "com.mivorio.dev793883.app897880.broadcast." + actions[i];
		return Host.listen(host.app, names);
	}

	/** A tapped row, or Play, plays through the service's MediaPlayer and the controls follow. */
	@Test
	public void tapOrPlayPlaysStation() {
		open();
		tapRow(1);

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, player(service).getState());
		assertEquals("Stream Track", service.getCurrentItem().title);
		assertEquals("Stream Track", text(R.id.track_title));
		assertControls(true);

		// Row 2, "Asset Tone", replaces row 1 on a player that is started again.
		tapRow(2);
		assertEquals("Asset Tone", text(R.id.track_title));
		assertEquals(ShadowMediaPlayer.State.STARTED, player(service).getState());

		// Pause then Play resumes the same track, index 2.
		click(R.id.pause);
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(2, service.getPlaylist().currentIndex());
		assertControls(true);
	}

	/** Pause, the Stop button and the menu's Stop change the service and the controls. */
	@Test
	public void pauseAndStop() {
		open();
		tapRow(1);
		// Five seconds of play, so the time display is past "0:00" when paused.
		elapse(5);

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player(service).getState());
		assertControls(false);
		assertFalse("0:00".equals(text(R.id.time_current)));

		// Stop releases the player and clears both the title and the time.
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertNull(service.player);
		assertControls(false);
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));

		tapRow(0);
		assertEquals(AudioService.State.Playing, service.getState());
		// clickMenuItem is true only when the menu has the item; the settle lets the stop reach
		// the service.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.settle();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertControls(false);
		assertEquals("", text(R.id.track_title));
	}

	/** The soundboard's URL, PLAY, PAUSE, STOP and one-way actions, with audio focus. */
	@Test
	public void soundboardActions() {
		// The soundboard is only started, never bound; Host creates it here and each start goes
		// straight to onStartCommand.
		SoundboardService board = host.service(SoundboardService.class);
		ShadowAudioManager audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));

		// URL plays the address and titles it "Bell (playing)"; audio focus is requested with the
		// service's own request object.
		host.start(new Intent(SOUNDBOARD + "URL", null, host.app, SoundboardService.class)
				.putExtra(EXTRA + "URL", "http://localhost:8000/track.mp3").putExtra(EXTRA + "TITLE", "Bell"));
		host.settle();
		assertEquals(AudioService.State.Playing, board.getState());
		assertEquals("Bell (playing)", board.getTitle());
		assertSame(board.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);

		elapse(5);
		assertTrue(board.getPosition() >= 5000);
		// PLAY while playing restarts from position 0.
		host.start(new Intent(SOUNDBOARD + "PLAY", null, host.app, SoundboardService.class));
		host.settle();
		assertEquals(0, board.getPosition());
		assertEquals(AudioService.State.Playing, board.getState());

		// The conditional actions act only on the matching state: PLAY_IF_PAUSED while Playing and
		// a second PAUSE_IF_PLAYING while Paused change nothing.
		host.start(new Intent(SOUNDBOARD + "PLAY_IF_PAUSED", null, host.app, SoundboardService.class));
		assertEquals(AudioService.State.Playing, board.getState());
		host.start(new Intent(SOUNDBOARD + "PAUSE_IF_PLAYING", null, host.app, SoundboardService.class));
		assertEquals(AudioService.State.Paused, board.getState());
		host.start(new Intent(SOUNDBOARD + "PAUSE_IF_PLAYING", null, host.app, SoundboardService.class));
		assertEquals(AudioService.State.Paused, board.getState());
		host.start(new Intent(SOUNDBOARD + "PLAY_IF_PAUSED", null, host.app, SoundboardService.class));
		assertEquals(AudioService.State.Playing, board.getState());
		// Plain PAUSE toggles, so the second one resumes play.
		host.start(new Intent(SOUNDBOARD + "PAUSE", null, host.app, SoundboardService.class));
		assertEquals(AudioService.State.Paused, board.getState());
		host.start(new Intent(SOUNDBOARD + "PAUSE", null, host.app, SoundboardService.class));
		assertEquals(AudioService.State.Playing, board.getState());

		// STOP releases the player and abandons the same focus request it took.
		host.start(new Intent(SOUNDBOARD + "STOP", null, host.app, SoundboardService.class));
		assertEquals(AudioService.State.Stopped, board.getState());
		assertNull(board.player);
		assertSame(board.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
	}

	/** At a track's end, repeat OFF stops after the last track and ALL_TRACKS wraps to the first. */
	@Test
	public void endOfTrackFollowsRepeat() {
		open();
		// With 180 s tracks and repeat OFF, 181 s moves from row 1 to row 2; 181 s more passes the
		// last row and stops with no current item.
		tapRow(1);
		elapse(181);
		assertEquals(2, service.getPlaylist().currentIndex());
		assertEquals("Asset Tone", service.getCurrentItem().title);

		elapse(181);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertNull(service.getCurrentItem());
		assertControls(false);

		// With ALL_TRACKS, the end of row 2 wraps to row 0, "Live Radio".
		service.setRepeat(Playlist.Repeat.ALL_TRACKS);
		tapRow(2);
		elapse(181);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(0, service.getPlaylist().currentIndex());
		assertEquals("Live Radio", text(R.id.track_title));
	}

	/** STATE_CHANGED names each state; a media player error stops with an ERROR message the screen shows. */
	@Test
	public void broadcastsStatesAndErrors() {
		open();
		// The listeners are added after open(), so only states from the tap on are recorded.
		List<Intent> states = listen("STATE_CHANGED");
		List<Intent> errors = listen("ERROR");
		tapRow(1);
		click(R.id.pause);

		List<String> names = new ArrayList<>();
		for (Intent intent : states)
			names.add(intent.getStringExtra(EXTRA + "STATE"));
		// One tap and one pause give exactly Preparing, Playing, Paused, in that order.
		assertEquals("[Preparing, Playing, Paused]", names.toString());

		click(R.id.play);
		// The injected error stops the service and sends one ERROR broadcast whose message names
		// row 1's URL; the screen shows it as the title.
		player(service).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.settle();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(1, errors.size());
		String message = "Failed to open http://localhost:8000/track.mp3";
		assertEquals(message, errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(message, text(R.id.track_title));
		assertControls(false);
	}

	/** The time display's formats: minutes and seconds, with hours from one hour on. */
	@Test
	public void timeFormats() {
		// Traced: 65000 ms is 65 s, so 1 min 5 s; 3723000 ms is 3723 s, so 1 h, 62 % 60 = 2 min
		// and 3723 % 60 = 3 s.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	/** The service is in the foreground with the track's notification while playing, and leaves it on stop. */
	@Test
	public void foregroundWhilePlaying() {
		open();
		// Playing row 2 puts the service in the foreground with a notification titled by the
		// track.
		tapRow(2);
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertNotNull(shown);
		assertEquals("Asset Tone", shown.extras.getString(Notification.EXTRA_TITLE));
		assertFalse(shadowOf(service).isForegroundStopped());

		// Stop takes it out of the foreground, removes the notification and stops the service
		// itself.
		click(R.id.stop);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Download-and-play: an unknown PLAYLIST_ID sends the load intent and the track plays once the playlist is loaded, though a soundboard started later. */
	@Test
	public void playsTrackOfLoadedPlaylist() {
		open();
		String playlistId = service.getPlaylist().playlistId;
		// A second AudioService built outside Host: it is not the bound one and starts with no
		// playlist.
		AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
		// This soundboard start is only recorded now and runs in settle(), between the play
		// request and the playlist load.
		host.start(new Intent(SOUNDBOARD + "URL", null, host.app, SoundboardService.class)
				.putExtra(EXTRA + "URL", "http://localhost:8000/bell.mp3"));
		// Wraps the playlist manager's load intent for the saved playlist file, for the service to
		// send when it lacks the playlist.
		PendingIntent load = PendingIntent.getService(host.app, 1,
				Radio250790_PlaylistManager.createLoadIntent(host.app, "Radio250790_playlist.json"),
				PendingIntent.FLAG_IMMUTABLE);

		// Asks for track 2 of a playlist this service does not have, so it stays Stopped with no
		// playlist until the load runs.
		fresh.onStartCommand(new Intent(fresh.getPlayAction(), null, host.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", playlistId)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load), 0, 1);
		assertNull(fresh.getPlaylist());
		assertEquals(AudioService.State.Stopped, fresh.getState());

		// settle runs the load; the service then has the playlist and plays index 2, "Asset Tone".
		host.settle();
		assertEquals(playlistId, fresh.getPlaylist().playlistId);
		assertEquals(AudioService.State.Playing, fresh.getState());
		assertEquals("Asset Tone", fresh.getCurrentItem().title);
	}
}
