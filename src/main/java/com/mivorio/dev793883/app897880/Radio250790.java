/*
 * Shows a radio playlist screen that binds to the audio playback service and the audio cache
 * service, lists the tracks in a RecyclerView, and drives playback by sending intents to the
 * service. A separate playlist manager service loads, expands and saves the list, and reports back
 * through local broadcasts that PlaylistManagerReceiver handles. Audio state and cache loading
 * also arrive as local broadcasts. onStart binds the services and registers the receivers, and
 * onStop undoes both, so the service fields are only usable between those calls. A background
 * CacheSyncTask matches each track's cache entry against files on storage and the player's state.
 */
package com.mivorio.dev793883.app897880;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshList creates.
 */
public class Radio250790 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means unset; onCreate replaces it with AppTheme.defaultId, and both share actions use it
	 * to name the app when no track text can be built.
	 */
	int appId = -1;

	/**
	 * Remember a sound-setting request (type 1, 2 or 3) and its track index while the settings
	 * screen or the permission prompt is open. -1 means nothing is pending, and every path that
	 * completes or dismisses the request resets both fields.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private StreamMode streamMode = StreamMode.STREAM;

	private Toast toast = null;

	/**
	 * These default colors stay in place until applyToolbarTheme resolves real ones from the
	 * toolbar theme or from the swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Holds the last text written to the track title. It is saved across recreation and compared
	 * with the no-track string when the player stops or new text arrives.
	 */
	private String statusText;

	/**
	 * serviceBound turns true only when the connection callback runs. bindRequested is set as soon
	 * as bindService is called, so onStart does not bind a second time while a connection is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Read from the binder in onServiceConnected and nulled in onDestroy. Almost every use checks
	 * it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * onStart sets this from bindService's return value, before the connection arrives, so here it
	 * also covers a bind that is still pending.
	 */
	private boolean cacheBound;

    /**
     * Decide which sound-setting and share items the context menu offers. onContextItemSelected
     * checks the same flags again before acting. shareVisible decides whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

	/**
	 * Views are looked up lazily and cached. onStop clears trackTitle and seekBar, and playTrack
	 * clears trackTitle, so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;

	/**
	 * The list shown on screen. onServiceConnected can replace it with the service's own instance
	 * when the two match; after that, changes to its order or current index reach the service's
	 * list as well.
	 */
	private Playlist playlist;
	/**
	 * Set from Playlist.isExpandable. It decides whether the list is loaded through the manager,
	 * whether the refresh action stays, and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both the service and the playlist are ready. onCreate
	 * sets it false, and each place that acts on it clears it afterwards.
	 */
	private boolean autoPlayFirst;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady records that a refresh animation was requested before the options
	 * menu existed. needRefreshAction keeps the refresh item in the menu. Both are saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * State of the track info flow. trackInfoItem is the item whose info is being fetched,
	 * trackInfoTask is the running fetch, and the strings hold the dialog text.
	 * onSaveInstanceState saves all of them except the task and the view.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose HTML info fetch returned no info. isNewBadHtml uses it so
	 * the same URL is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted through it
	 * run on the main thread.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Adopts the service once it is bound: refreshes the controls, resumes blinking if the service
	 * is paused on this list, then reconciles the two playlists. Any pending autoplay index is
	 * played last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlayback();

			// A paused state on this activity's own playlist is shown by blinking the time text.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service playlist receives ours. Player type 3 and autostart off are set
				// on the service, the same way every other hand-over in this class does it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = 3;
                    audioService.setAutoStart(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An index from the launching intent's AutoPlayTrack extra takes precedence over
				// autoPlayFirst. Both are cleared so the track starts only once, and the early
				// return skips the first-track branch.
				if (autoPlaySongIndex >= 0) {
					playTrack(autoPlaySongIndex);

					autoPlaySongIndex = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Opens the shared cache file in the cache service. If a different file is open, it is saved
	 * and closed first. The second switchCacheMap argument differs only in the case where no file
	 * name was recorded yet.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Switch to the shared cache file, saving the previously open one
			AudioCacheService cacheService = audioCacheService;
			String cacheFile = "audio_cache.dat";

			// The nested branches decide how to reach the shared file. If it is already current,
			// nothing is switched. If no map is open, the code switches straight to it. If another
			// file is open, that file is saved and closed first.
			if (cacheFile.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheFile.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.switchCacheMap(cacheFile, true);
						} else {
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.closeCache(cacheService.currentFilename);
							cacheService.switchCacheMap(cacheFile, false);
						}
					}
				} else {
					cacheService.switchCacheMap(cacheFile, false);
				}
			}

			// Merge the old per-activity cache file into the shared one
			String oldCacheFile = "Radio250790_cache.dat";

			// The merge is skipped when the cache service's preferences hold true under notfound_
			// plus the old file name, or when the old file is itself the current one.
			if (oldCacheFile.length() > 0) {
				boolean notFound = false;
				SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", 0);

				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + oldCacheFile, false);

				if (!notFound && !oldCacheFile.equals(cacheService.currentFilename)) {
					// AudioCacheLoader receives the old file name with MERGE_AND_DELETE set to
					// true, and runs as a separate started service.
					Intent merge = new Intent(cacheService, AudioCacheLoader.class);

					merge.putExtra("com.mivorio.dev793883.app897880.extra.FILENAME", oldCacheFile);
					merge.putExtra("com.mivorio.dev793883.app897880.extra.MERGE_AND_DELETE", true);
					cacheService.startService(merge);
				}
			}

			// A connected cache service is one of the conditions startCacheSync waits for. Calling
			// it here covers the case where the playlist was ready first.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// onStop nulls audioCacheService after unbinding; this callback only drops the bound
			// flag and the controller.
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Track index from the launching intent, where -1 means none. onServiceConnected plays it
	 * outright; refreshList plays it only in the service states it accepts, and drops it in either
	 * case.
	 */
	private int autoPlaySongIndex = -1;

	private int rotation = -1;

	/**
	 * True only while the service is bound and holds a playlist matching ours. The controls and
	 * the audio broadcasts use it to ignore a list the service is playing for some other screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Schedules the blinker's first tick only when it is not already running, so repeated calls do
	 * not queue a second schedule.
	 */
	private void startBlinking() {
		if (blinker == null)
			return;

		if (!blinker.running) {
			blinker.handler.postDelayed(blinker.task, blinker.interval);
			blinker.running = true;
		}
	}

	/**
	 * Removes any pending ticks and forces the time text visible, because the blink may have
	 * stopped while the text was invisible.
	 */
	private void stopBlinking() {
		if (blinker == null || timeCurrent == null)
			return;

		blinker.handler.removeCallbacks(blinker.task);
		blinker.running = false;
		timeCurrent.setVisibility(View.VISIBLE);
	}

	/**
	 * Flipped on each tick. The first tick hides the time text, the next shows it, and so on.
	 */
	private boolean blinkOn = false;
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
	 * private preferences. When a playlist exists, it also stores the playlist's player state name
	 * and current index. commit writes synchronously, and refreshList reads listIndex back to
	 * restore the scroll.
	 */
	private void savePosition() {
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();

			if (prefEditor != null) {
				prefEditor.putInt("listIndex", listIndex);

				if (playlist != null) {
					prefEditor.putString("playerState", playlist.playerState.name());
					prefEditor.putInt("currentTrack", playlist.currentIndex());
				}

				prefEditor.commit();
			}
		}
	}

	/**
	 * A fixed preference file name, unlike getPreferences, which is keyed by the activity class.
	 * The order and repeat keys stored here therefore live under that shared name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev793883.app897880.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins. Without one, the order comes from the current playlist, then
	 * from the service's default, then SEQUENTIAL. Example: with no stored mode, no playlist and a
	 * bound service, the result is audioService.getDefaultOrder(). valueOf throws if the stored
	 * text is not an Order constant.
	 */
	private Playlist.Order getPlaylistOrder() {
		String mode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.Order order = mode != null ? Playlist.Order.valueOf(mode) : null;

		if (order == null) {
			if (playlist != null)
				return playlist.order;
			if (audioService != null)
				return audioService.getDefaultOrder();
			order = Playlist.Order.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Describes the bundled playlist with an expander and hands it to the manager through its
	 * static current-playlist slot. It then asks the manager to expand the list using the track
	 * resource arrays and save the result to the JSON file. The reply arrives as PLAYLIST_EXPANDED
	 * or ERROR, and either one ends the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio250790_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio250790/radio_playlist_897880_793883_250790";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.order = getPlaylistOrder();
		expander.repeat = Playlist.Repeat.OFF;
		expander.activityClassName = getClass().getName();

		// The static slot is filled before startService, so the playlist is already there when the
		// manager receives the intent.
		Radio250790_PlaylistManager.setCurrentPlaylist(expander.build());

		expand.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio250790_track_files);
		expand.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio250790_track_titles);
		expand.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio250790_track_descriptions);
		expand.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio250790_track_types);
		expand.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.FILENAME", "Radio250790_playlist.json");
        expand.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);
		startRefreshAnim();
	}

	/**
	 * Shares the current playlist through the manager's static slot and starts a SAVE to the same
	 * JSON file. The manager service does the writing, and the result comes back as PLAYLIST_SAVED
	 * or ERROR.
	 */
	private void savePlaylistAsync() {
		Intent save = new Intent("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.action.SAVE", null,
				this, Radio250790_PlaylistManager.class);

		save.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.FILENAME", "Radio250790_playlist.json");

		Radio250790_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Hands src to the service while keeping the service's playing track selected. If the service
	 * holds a different but matching list, src's current index is set to the service's current
	 * item, found first by equals and then by URL ignoring case. Example: the playing item's URL
	 * equals item 4's URL except for case, so src.setCurrent(4) runs. A service list that does not
	 * match leaves the service untouched.
	 */
	private void syncPlaylist(Playlist src) {
		if (audioService == null || src == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.refresh();

			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.matches(src))
					return;

				int index = servicePlaylist.currentIndex();

				// The service list's own current index is kept only when that slot still holds the
				// track the service is playing; otherwise the track is searched for in src.
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();

					index = -1;

					if (current != null) {
						if (src.items != null) {
							for (int i = 0, n = src.items.size(); i < n; ++i) {
								if (current.equals(src.items.get(i))) {
									index = i;
									break;
								}
							}
						}

						if (index == -1) {
							String url = current.url;

							if (src.items != null && url != null) {
								for (int i = 0, n = src.items.size(); i < n; ++i) {
									if (url.equalsIgnoreCase(src.items.get(i).url)) {
										index = i;
										break;
									}
								}
							}
						}
					}
				}

				// Only a playable index is applied, so a failed search leaves src's current entry
				// as it was.
				if (src.isPlayable(index))
					src.setCurrent(index);
			}

			// src takes the service's player state, which savePosition later stores.
			src.playerState = audioService.getState();
		}

		audioService.setPlaylist(src);
		audioService.playerType = 3;
	}

	/**
	 * Creates the adapter on the first call and swaps in the playlist on later ones, then scrolls
	 * to the saved row. With a bound service, a pending autoplay index or autoPlayFirst starts a
	 * track only when the service is active, or paused on another list. A pending index is dropped
	 * either way.
	 */
	private void refreshList() {
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlaySongIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// Example: if the service is paused on this same list, the pause is kept and
				// nothing plays. If it is paused on another list, the requested track starts.
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlaySongIndex);

				autoPlaySongIndex = -1;
			} else {
				// With no autoplay request, nothing plays. autoPlayFirst is already false on this
				// path, so the early return skips nothing.
				if (!autoPlayFirst)
					return;

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Moves our current index, then gives the service our playlist and starts its play action for
	 * that index. The item is read through the adapter's playlist, so nothing is sent when there
	 * is no adapter or no item at the index. Before the service is bound, the same play intent is
	 * used to bind it; once bound, the controls are refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrent(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;

		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
        audioService.setAutoStart(false);

		Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		play.putExtra("com.mivorio.dev793883.app897880.extra.TRACK_INDEX", index);
		startService(play);

		// Dropping the cached title view makes updatePlayback write the new track's title, because
		// it writes the title only while this field is null.
		trackTitle = null;

		if (!serviceBound) {
			bindRequested = true;
			bindService(play, audioConnection, BIND_AUTO_CREATE);
		} else {
			updatePlayback();
		}
	}

	/**
	 * Removes the progress view from the refresh action and cancels any start that was deferred
	 * until the menu existed.
	 */
	private void stopRefreshAnim() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

		startProgressWhenReady = false;
	}

	/**
	 * Shows a ProgressBar in the refresh action. If the menu is not built yet, the request is
	 * recorded so onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnim() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));

		startProgressWhenReady = refreshItem == null;
	}

	/**
	 * Stores the request, then asks for the external storage write permission with the type as the
	 * request code, first showing a rationale dialog when the system advises one. When the
	 * permission is already granted, the sound is set at once and the pending state is cleared.
	 * Types 1, 2 and 3 map to setRingtone kinds 1, 2 and 4.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) !=
        		PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingType, so
										// onRequestPermissionsResult knows which sound kind to
										// set.
										ActivityCompat.requestPermissions(Radio250790.this,
												new String[]{permission},
												pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{permission},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(index, 1);
					break;

				case 2:
					setRingtone(index, 2);
					break;

				case 3:
					setRingtone(index, 4);
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system screen for modifying settings with request code 50.
	 * onActivityResult checks the grant on return and resumes with the storage step, using the
	 * stored type and index. Declining or cancelling clears the pending request.
	 */
	private void requestSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings screen directly on this app's
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev793883.app897880"));

								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing the dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Fills the info dialog fields from the item and an optional stream info. With null or the
	 * empty instance (an identity check), only the title and description are set and the metadata
	 * text is empty. Otherwise, a non-empty info description is added to the title after a blank
	 * line, and the status, listener counts and bitrate make up the metadata lines. Artist, album
	 * and year are always set empty, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String metaData = "";
		String line = System.getProperty("line.separator");

		if (info == null || info == StreamInfo.empty()) {
			trackInfoTitle = item.title;
		} else {
			trackInfoTitle = info.getDescription().length() > 0 ? item.title + line + line + info.getDescription() :
					item.title;
			metaData =
					getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
							getString(R.string.metadata_max_listeners, info.maxListeners) + line +
							getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = metaData;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null URL that differs from the last failed one. A null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null) {
			if (!url.equals(lastBadHtml))
				return true;
		}
		return false;
	}

	/**
	 * Runs the cache sync once the playlist is shown and the cache service is connected with its
	 * map loaded, whichever of these comes last. A sync still running is cancelled first.
	 */
	private void startCacheSync() {
		// The last condition skips the sync while the cache service is loading its current file;
		// the LOADED broadcast calls back here once loading finishes.
		if (playlist == null || recycler == null || recycler.getAdapter() == null || audioCacheService == null
				|| audioCacheService.currentFilename.equals(audioCacheService.loadingFilename))
			return;

		// Only one sync runs at a time; an older one is cancelled with interruption before the new
		// one starts.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);

		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * Walks every playlist item on a background thread and corrects its cache entry. It returns
	 * whether anything changed, so onPostExecute can redraw the list. It reads the activity's
	 * fields through radio, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio250790 radio;

		@Override
		protected Boolean doInBackground(Void... dummy) {
			boolean changed = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				// Both normal and read-only mounts count here, since the code only checks whether
				// cached files exist.
				String state = Environment.getExternalStorageState();
                boolean mounted =  Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean autoDownloadAllowed = StorageChecker.isAutoDownloadAllowed();

				if (radio.audioService != null) {
					boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					// current is taken from the service only while the service plays this
					// playlist, so playback marks are kept only for tracks of this list.
					AudioItem current = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.emptyItem();
					int count = radio.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;

						AudioItem item = radio.playlist.itemAt(i);

						if (item != null) {
							String key = item.url;
							// Tracks are matched on AudioItem.fileNameOf of each URL, ignoring
							// case, instead of on the whole URL. A null URL on either side gives
							// false.
							boolean sameTrack = (current != null) && item.url != null && current.url != null ?
									AudioItem.fileNameOf(item.url).equalsIgnoreCase(AudioItem.fileNameOf(current.url)) : false;

							if (radio.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(key);

								// A pinned entry is unpinned when storage is missing or its file
								// is gone. A downloaded but unpinned entry is pinned when its file
								// exists, and otherwise reset to NONE. Both downloaded outcomes
								// count as a change.
								if (cacheItem.pinned) {
									if (!mounted || !radio.isCachedFile(cacheItem.filename)) {
										radio.audioCacheService.setPinned(key, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (mounted && radio.isCachedFile(cacheItem.filename)) {
										radio.audioCacheService.setPinned(key, true);
									} else {
										radio.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus itemStatus = cacheItem.status;

								// Queued entries start downloading only when auto download is
								// allowed and the item is downloadable and not live. A PLAYING or
								// STREAMING mark on a track the service is not playing from this
								// list becomes STOPPED.
								if (autoDownloadAllowed && itemStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										radio.audioCacheService.download(item.url);
									}
                                } else if (itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) {
									if (!samePlaylist || !sameTrack) {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
								}
							}

							// The track the service is playing from this list takes the live
							// state: STREAMING or PLAYING while playing, PAUSED while paused. In
							// any other state nothing is written.
							if (samePlaylist) {
								if (sameTrack) {
									CacheItem.CacheStatus status = null;

									if (radio.audioService.isPlaying()) {
										status = radio.audioService.isStreamingCurrent() ? CacheItem.CacheStatus.STREAMING
												: CacheItem.CacheStatus.PLAYING;
									} else if (radio.audioService.isPaused()) {
										status = CacheItem.CacheStatus.PAUSED;
									}
									if (status != null)	{
										radio.audioCacheService.setStatus(key, status);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// With no bound service, only the pin and download checks run, so playback
					// marks are left as they are.
					int count = radio.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;

						AudioItem item = radio.playlist.itemAt(i);

						if (item != null) {
							String key = item.url;

							if (radio.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(key);

								if (cacheItem.pinned) {
									if (!mounted || !radio.isCachedFile(cacheItem.filename)) {
										radio.audioCacheService.setPinned(key, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (mounted && radio.isCachedFile(cacheItem.filename)) {
										radio.audioCacheService.setPinned(key, true);
									} else {
										radio.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the main thread. A cancelled task never touches the adapter.
			if (!isCancelled()) {
				if (changed) {
					if (radio.recycler != null) {
						RecyclerView.Adapter adapter = radio.recycler.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored, so no play request or play event is sent for them.
		if (index < 0)
			return;

		playTrack(index);
        Analytics.logEvent("Radio", "Play", "Radio250790");
	}

	/**
	 * Builds the share text. It starts with the title, then lists in parentheses whichever of
	 * artist, album and year are present, then adds the URL for streams. Example: title T, artist
	 * A and year Y give T (A, Y). With no title, the URL alone is used. The track text is wrapped
	 * in the listening_to string.
	 */
	private String buildNowPlaying(AudioItem item) {
		String track = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			track = item.title;

			if (hasArtist || hasAlbum || hasYear) {
				track += " (";

				if (hasArtist) {
					track += artist;
					if (hasAlbum)
						track += ", " + album;
					if (hasYear)
						track += ", " + year;
				} else if (hasAlbum) {
					track += album;
					if (hasYear)
						track += ", " + year;
				} else if (hasYear) {
					track += year;
				}

				track += ")";
			}

			if (item.isStream()) {
				if (track.length() > 0)
					track += " ";
				track += item.url;
			}
		} else if (item != null && item.url != null && item.url.length() > 0) {
			track = item.url;
		}

		return getString(R.string.listening_to, track);
	}

	/**
	 * The group id encodes the action and the item id encodes the track index.
	 * onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone (phones only), 2
	 * notification, 3 alarm, 4 share, then the download and playback groups that fit the item's
	 * cache status and the player's state (see onContextItemSelected). Items are added only for
	 * playable indexes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isPlayable(index)) {
			AudioItem item = playlist.itemAt(index);

			if (item != null) {
                menu.setHeaderTitle(item.title);
		        // Track info is offered only when an item exists at the index.
		        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

			if (item != null) {
				// Without the cache service an empty CacheItem is used, and isCachedFile returns
				// false in that case anyway.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
				boolean cached = isCachedFile(cacheItem.filename);

				// A download in progress offers only cancel. Otherwise an uncached, downloadable,
				// non-live item offers both download and play, and download alone.
				if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (!cached && item.isDownloadable() && !item.source.isLive()) {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}

				if (cached) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}

				// Pause, play and stop appear only for the current track of the list the service
				// holds. Pause shows while playing, play while paused, and stop in either state.
				if (isPlaylistActive() && playlist.isCurrent(index)) {
					if (audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.button_pause);
					} else if (audioService.isPaused()) {
						menu.add(14, index, 0, R.string.button_play);
					}

					if (audioService.isPlaying() || audioService.isPaused()) {
						menu.add(17, index, 0, R.string.button_stop);
					}
				}

				// Resetting progress needs the service and is never offered for live items.
				if (audioService != null && !item.source.isLive()) {
					menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id carries the action, as set in
		// onCreateContextMenu. Most branches return directly; only the play and download-and-play
		// branches break out to log a play event.
		int index = item.getItemId();

		// An item id of -1 is passed straight to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Track info opens dialog 3; its onPrepareDialog starts the fetch for trackInfoItem.
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.itemAt(index);

				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		Intent intent = null;

		switch (groupId) {
            // A sound setting first needs the system write-settings grant and then the storage
            // permission. Each step resumes the next one through pendingType and pendingIndex.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }

                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }

                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }

                return true;

            // Shares the selected item's now-playing text as plain text, or shows a toast when
            // there is no playlist or no item.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(index);

                        if (audioItem != null) {
                            String text = buildNowPlaying(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.name(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                return true;

			case 14:
			case 15:
                playTrack(index);
                break;

			// Download and play builds a PendingIntent that plays this index in the service,
			// carrying the playlist id, the manager prefix, the title and a load intent for the
			// saved playlist file. It is passed to startDownload, or in a DOWNLOAD intent with
			// AUTOPLAY true when the cache service is not bound.
			case 11:
				if (playlist == null)
					return true;

				AudioItem downloadItem = playlist.itemAt(index);

				if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.source.isLive())
					return true;

				// Separate request codes keep the two PendingIntents distinct, since
				// PendingIntents that differ only in extras are otherwise treated as the same one.
				int requestCode = RequestCodes.next();
				Playlist downloadPlaylist = playlist;
				String title = downloadItem.title;
				Intent downloadNotify = new Intent("com.mivorio.dev793883.app897880.audio.action.PLAY", null, this,
						AudioService.class);

				downloadNotify.putExtra("com.mivorio.dev793883.app897880.extra.TRACK_INDEX", index);
				downloadNotify.putExtra("com.mivorio.dev793883.app897880.extra.PLAYER_TYPE", 3);

				if (downloadPlaylist != null) {
					downloadNotify.putExtra("com.mivorio.dev793883.app897880.extra.PLAYLIST_ID", downloadPlaylist.playlistId);
				}

				downloadNotify.putExtra("com.mivorio.dev793883.app897880.extra.PLAYLIST_MANAGER_PREFIX",
						Radio250790_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty()) {
					downloadNotify.putExtra("com.mivorio.dev793883.app897880.extra.TITLE", title);
				}

				Intent listIntent = Radio250790_PlaylistManager.createLoadIntent(this, "Radio250790_playlist.json");
		        // FLAG_IMMUTABLE stops whoever fires the PendingIntent from altering its intent.
		        PendingIntent listNotify = PendingIntent.getService(this, RequestCodes.next(), listIntent, PendingIntent.FLAG_IMMUTABLE);

				downloadNotify.putExtra("com.mivorio.dev793883.app897880.extra.PLAYLIST_LOAD_INTENT", listNotify);

				PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, downloadNotify, PendingIntent.FLAG_IMMUTABLE);

				if (downloadIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.startDownload(downloadItem.url, false, true, downloadIntent);
				} else {
					Intent download = new Intent("com.mivorio.dev793883.app897880.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

					download.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", downloadItem.url);
					download.putExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY", true);
					download.putExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY_INTENT", downloadIntent);
					startService(download);
				}

				break;

			// Download only goes through the bound cache service when there is one, or else
			// through a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist == null)
					return true;

				AudioItem cacheItem = playlist.itemAt(index);

				if (cacheItem == null || !cacheItem.isDownloadable() || cacheItem.source.isLive())
					return true;

				if (audioCacheService != null) {
					audioCacheService.download(cacheItem.url);

					return true;
				}

				Intent cache = new Intent("com.mivorio.dev793883.app897880.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				cache.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", cacheItem.url);
				cache.putExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY", false);
				startService(cache);
				return true;

			// Cancel is sent to FileDownloader only while the cache map still reports the URL as
			// queued or downloading. The intent also carries a timestamp and the current cache
			// file name.
			case 13:
				if (playlist == null || audioCacheService == null)
					return true;

				AudioItem cancelItem = playlist.itemAt(index);

				if (cancelItem == null)
					return true;

				AudioCacheService cacheService = audioCacheService;
				String cancelUrl = cancelItem.url;

				if (cacheService.cacheMap != null && cancelUrl != null && cancelUrl.length() > 0) {
					CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(cancelUrl);

					if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
						Intent cancel = new Intent("com.mivorio.dev793883.app897880.FileDownloader.action.CANCEL", null,
								cacheService.getApplicationContext(), FileDownloader.class);

						cancel.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", cancelUrl);
						cancel.putExtra("com.mivorio.dev793883.app897880.extra.TIMESTAMP", System.currentTimeMillis());
						cancel.putExtra("com.mivorio.dev793883.app897880.extra.AUDIO_CACHE_FILENAME",
								cacheService.currentFilename);
						cacheService.startService(cancel);
					}
				}

				return true;

			// Delete goes through the bound cache service when there is one, or else through a
			// DELETE intent.
			case 19:
				if (playlist == null)
					return true;

				AudioItem deleteItem = playlist.itemAt(index);

				if (deleteItem == null) {
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.deleteCached(deleteItem.url);
					return true;
				}

				Intent delete = new Intent("com.mivorio.dev793883.app897880.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				delete.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", deleteItem.url);
				startService(delete);
				return true;

			// Pause and stop act only on the current track of the list the service holds. Other
			// indexes are ignored, but the click still counts as handled.
			case 16:
				if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()))
					return true;
				if (!playlist.isCurrent(index))
					return true;

				audioService.playerType = 3;
                audioService.setAutoStart(false);

				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
				return true;

			case 17:
				if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()))
					return true;
				if (!playlist.isCurrent(index))
					return true;

				audioService.playerType = 3;
                audioService.setAutoStart(false);

				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
				return true;

			// For the track playing from this list, the service position is reset as well as the
			// stored progress. For any other track, only the cache progress is set to zero, which
			// needs the cache service. The rows are redrawn when anything changed.
			case 18:
				if (audioService == null || playlist == null)
					return true;

				boolean progressChanged = false;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.urlAt(index), 0);

					progressChanged = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(index), 0);
						progressChanged = true;
					}
				}

				if (progressChanged) {
					final RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}

        Analytics.logEvent("Radio", "Play", "Radio250790");

		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen. With the grant, the pending sound request
        // moves on to the storage step; without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    requestStoragePermission(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound request types; a grant sets the sound for pendingIndex as
        // kind 1, 2 or 4. The pending state is cleared after every result, including codes handled
        // by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, 1);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, 2);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

	/**
	 * Requires mounted storage (a read-only mount is refused here), a playlist, a playable item
	 * that is not live, and a phone for ringtones, and shows a toast for each failed check.
	 * SetRingtoneService then receives the item, the playlist's asset folder and the kind. Its
	 * outcome comes back as RINGTONE_SET or ERROR.
	 */
	private void setRingtone(int index, int type) {
        boolean mounted =  Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

	    if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isPlayable(index) ? playlist.itemAt(index) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

        if (!isPhone() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        String assetFolder = playlist.folder;
	    Intent intent = new Intent(Radio250790.this, SetRingtoneService.class);

	    intent.putExtra("com.mivorio.dev793883.app897880.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev793883.app897880.SetRingtoneService.AUDIO_FOLDER", assetFolder);
		intent.putExtra("com.mivorio.dev793883.app897880.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing telephony service counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as not being one.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android M the grant is implicit, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Accepts the setRingtone kinds 1, 2 and 4. Any other value throws IllegalArgumentException,
     * so callers must pass a mapped kind, not a request type.
     */
    private String getRingtoneTypeName(int type) {
	    int stringId;

		switch (type) {
			case 1:
				stringId = R.string.ringtone;
				break;

			case 2:
				stringId = R.string.notification_sound;
				break;

			case 4:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Reuses one Toast, so quick messages replace each other instead of queueing. Null or empty
	 * text is ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast == null)
				return;

			toast.setText(msg);
			toast.show();
		}
	}

	private void setTimeText(String text) {
		if (timeCurrent == null)
			timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	/**
	 * Moves the seek bar to 0 and shows 0:00, looking up the seek bar first if it is not cached.
	 */
	private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setTimeText("0:00");
	}

	private boolean retained = false;
	/**
	 * Shows the service position and reposts itself every second while the service is playing, so
	 * it stops by itself after a pause or stop. A position of -1 shows 0:00. It reposts through
	 * the seek bar when that exists, or else through the time view.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
                return;

			if (seekBar != null) {
				int pos = audioService.getPosition();

				if (pos != -1) {
					seekBar.setProgress(pos);

					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);

					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressTicker, 1000);
			} else {
				int pos = audioService.getPosition();

				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					timeCurrent.postDelayed(progressTicker, 1000);
			}
		}
	};

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitle == null)
			trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setText(text);
	}

	/**
	 * Pause is visible only while playing with the service on this playlist; otherwise play is
	 * visible. When both views exist, exactly one of them shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean active = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(active ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing unless the service holds our playlist. With a track, it writes the title only
	 * when the title view is not cached, shows the position, and starts the ticker while playing.
	 * Without a track, it shows 0:00. The play and pause buttons are updated in both cases.
	 */
	private void updatePlayback() {
		if (audioService == null || !isPlaylistActive())
			return;

		if (audioService.hasTrack()) {
			if (trackTitle == null) {
				setTrackTitle(audioService.getTitle());
			}

			int pos = audioService.getPosition();

			if (pos != -1) {
				setTimeText(TimeFormatter.format(pos));
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying() && timeCurrent != null)
				timeCurrent.postDelayed(progressTicker, 1000);
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private AudioCacheController cacheController;

	/**
	 * Checks that the cache service's path for the name exists on disk. A missing service or an
	 * empty name gives false.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 ?
				new File(audioCacheService.getPath(fileName)).exists() : false;
	}

    /**
     * Ignores every broadcast while the service plays another list. State changes update the
     * buttons, blinking, progress and title, then redraw the rows. Position broadcasts move the
     * seek bar and the time, text changes update the title, and errors replace the title with the
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive())
				return;

			if ("com.mivorio.dev793883.app897880.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(name);
				switch (state) {
					// Preparing shows the pause button ahead of time and zeroes the progress, so
					// the controls look like playback as soon as a track is being prepared.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayback();
                        updatePlayPauseButtons(true);
                        stopBlinking();
			            break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
				        break;

                    // On stop, any real title is blanked, while the no-track text is left in
                    // place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
				        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

			    RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev793883.app897880.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
				    int pos = intent.getIntExtra("com.mivorio.dev793883.app897880.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);

					setTimeText(TimeFormatter.format(pos));
				} else {
                    int pos = intent.getIntExtra("com.mivorio.dev793883.app897880.extra.SEEK_POSITION", 0);
				    setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev793883.app897880.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. While stopped, new text is replaced with
                // empty unless the no-track string is what currently shows.
                if (newText == null || newText.length() == 0)
                    newText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newText = "";
                }

                setTrackTitle(newText);
			} else if ("com.mivorio.dev793883.app897880.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev793883.app897880.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, set repeat to OFF and apply the stored
	 * order, sync it with the service and redraw. samePlaylist is computed before the swap, so the
	 * service gets the new list only when it held none or held the old matching one. LOADED also
	 * saves the list and refreshes the controls. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// A service with no playlist counts as the same list, so the newly loaded one
					// is handed to it.
					samePlaylist = servicePlaylist == null ? true : servicePlaylist.matches(playlist);
				}

                Playlist.Repeat repeat = Playlist.Repeat.OFF;
				Playlist.Order order = getPlaylistOrder();
				Playlist newPlaylist = Radio250790_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeat = repeat;
					playlist.order = order;

					syncPlaylist(playlist);
					refreshList();
					savePlaylistAsync();

					// samePlaylist can only be true when audioService was non-null above, so this
					// call always has a service.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					startCacheSync();

					updatePlayback();

					if (audioService != null && isPlaylistActive() && audioService.getState()
                            == AudioService.State.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					samePlaylist = servicePlaylist == null ? true : servicePlaylist.matches(playlist);
				}

                Playlist.Repeat repeat = Playlist.Repeat.OFF;
				Playlist.Order order = getPlaylistOrder();
				Playlist newPlaylist = Radio250790_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeat = repeat;
					playlist.order = order;

					syncPlaylist(playlist);
					refreshList();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					startCacheSync();
				}
				// The expansion ends here whether or not a playlist was delivered.
				stopRefreshAnim();
			} else if ("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.ERROR".equals(action)) {
				// ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING has an effect, which
				// is ending the refresh animation.
				String name = intent.getStringExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.STATUS");

				if (name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(name);

					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnim();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hears the cache service's LOADED broadcast: the loaded map is synced with the playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev793883.app897880.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev793883.app897880.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Pins share to the bar or removes it, and keeps refresh only for expandable lists. Now that
	 * refreshItem exists, a deferred animation is started. The superclass overload finishes
	 * building the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
			    startRefreshAnim();
            }
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistOrder(Playlist.Order.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistOrder(Playlist.Order.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.Repeat.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			// Prefers the service's current title (unless it is the no-track text) plus the stream
			// URL. It falls back to the selected playlist item, then to the app name.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);

					AudioItem current = audioService.getCurrentItem();

					if (current != null && current.isStream()) {
						if (text.length() > 0)
							text += " ";
						text += current.url;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					AudioItem selection = playlist.currentItem();

					text = buildNowPlaying(selection);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppTheme.name(this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				result = true;
				break;
			}

            // The scroll row is saved first, because the expansion redraws the list and
            // refreshList scrolls back to the stored row.
            case R.id.refresh: {
            	savePosition();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio250790");
                Analytics.logInfo("Radio", "Refresh", null);
                result = true;
                break;
            }

			default:
				break;
		}

		if (!result)
			return super.onOptionsItemSelected(item);

        return true;
    }

	/**
	 * Applies the mode to the service and our playlist and stores REPEAT_MODE. Playlists adopted
	 * from the manager are set back to OFF regardless of the stored value.
	 */
	private void setRepeatMode(Playlist.Repeat mode, String msg) {
		if (audioService != null)
			audioService.setRepeat(mode);
		if (playlist != null)
			playlist.repeat = mode;

        SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Sets the order on both our playlist and the service's, which may be separate objects, and
	 * stores PLAYLIST_MODE. From then on, getPlaylistOrder prefers the stored value over any
	 * playlist's own order.
	 */
	private void setPlaylistOrder(Playlist.Order order, String msg) {
		if (playlist != null)
			playlist.order = order;

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioPlaylist != null)
			audioPlaylist.order = order;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("PLAYLIST_MODE", order.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, restores track info and menu
	 * state, and reads the autoplay index. The playlist then comes from the manager's LOAD when
	 * the list is expandable and no load is running, is built directly when it is not expandable,
	 * or arrives later by broadcast when a load is already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250790_activity_title);

		final ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Set up the list
		recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppTheme.defaultId(this);

		boolean needSync = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was open, or a fetch in progress, forces a fresh load below instead of
            // accepting a cached copy.
            needSync = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                needSync = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();

		if (intent != null) {
			autoPlaySongIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Only the explicit AutoPlayTrack index can start playback from launch; the first-track
		// autoplay is turned off.
		autoPlayFirst = false;

        boolean loading = Radio250790_PlaylistManager.isLoading(this);

        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload immediately while track info is being shown or fetched, else allow a day-old copy
                long maxAgeMs = !showingTrackInfo && !needSync ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent load = new Intent("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.action.LOAD",
                        null, this, Radio250790_PlaylistManager.class);

                load.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.FILENAME", "Radio250790_playlist.json");
                load.putExtra("com.mivorio.dev793883.app897880.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(load);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250790/radio_playlist_897880_793883_250790";

                Playlist.PlaylistExpander attached = expander.attach(this);
                attached.loadMode = Playlist.LoadMode.AUTOMATIC;
                attached.order = getPlaylistOrder();
                attached.repeat = Playlist.Repeat.OFF;
                attached.activityClassName = getClass().getName();

                playlist = attached.build();
                refreshList();
            }
        } else {
            // While a load is running, these flags come from the saved state when the activity is
            // recreated; only a fresh start computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh animation; its EXPANDED or ERROR
            // broadcast ends it.
            if (Radio250790_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set the ad
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

        applyToolbarTheme(-1);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state whenever the screen leaves the foreground.
        savePosition();
        retained = false;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
		}
	}

    @Override
    protected void onStart() {
        // Binds the audio and cache services unless they are bound or pending, registers each of
        // the four local receivers once, and refreshes the controls. Receivers are created only
        // while their fields are null, which onStop resets.
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
        
            Intent start = new Intent("com.mivorio.dev793883.app897880.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev793883.app897880.extra.PLAYER_TYPE", 3);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent startCache = new Intent("com.mivorio.dev793883.app897880.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a bind that fails is tried again on the
            // next onStart.
            cacheBound = bindService(startCache, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev793883.app897880.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev793883.app897880.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev793883.app897880.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev793883.app897880.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev793883.app897880.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio250790.AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev793883.app897880.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev793883.app897880.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio250790.SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev793883.app897880.AudioCache.broadcast.LOADED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlayback();
    }

    @Override
    protected void onStop() {
		// Saves an expandable list unless a save is already running, cancels the cache sync,
		// unbinds both services, unregisters every receiver and drops the cached views. Together
		// these undo what onStart set up.
		super.onStop();

		if (playlistExpandable && !Radio250790_PlaylistManager.isSaving(this)) {
			savePlaylistAsync();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        trackTitle = null;
        seekBar = null;

		stopRefreshAnim();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		// Play hands our playlist to the service and plays its current index, or index 0 without a
		// playlist.
		switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.currentIndex() : 0;

					play.putExtra("com.mivorio.dev793883.app897880.extra.TRACK_INDEX", index);
					play.putExtra("com.mivorio.dev793883.app897880.extra.PLAYER_TYPE", 3);
					startService(play);

			        Analytics.logEvent("Radio", "Play", "Radio250790");
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);

				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);

				}
				break;
			}

			// When the service holds our list, the service advances. Otherwise only our list's
			// current index moves and the rows redraw.
			case R.id.next: {
				if (isPlaylistActive()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				} else if (playlist != null) {
					playlist.advance(Playlist.Advance.MANUAL);

					final RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.prev: {
				if (isPlaylistActive()) {
					Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prev);
				} else if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}

			// Toggles between the two orders. Any order other than SEQUENTIAL switches to
			// SEQUENTIAL.
			case R.id.indicator_shuffle: {
				if (getPlaylistOrder() == Playlist.Order.SEQUENTIAL)
                    setPlaylistOrder(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
                    setPlaylistOrder(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist, the next mode
			// is ONE_TRACK.
			case R.id.indicator_repeat: {
                Playlist.Repeat mode = playlist != null ? playlist.repeat : Playlist.Repeat.OFF;

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.Repeat.ONE_TRACK,
                                getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.Repeat.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Called when a fetch finishes. It clears the fetch state at once, then, through the handler
	 * on the main thread, removes the progress dialog, fills the fields, resets the scroll and
	 * shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
                    removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// Example: after a live fetch returned no info, the listener has stored that
					// URL, so isNewBadHtml is false and Invalid is logged.
					Analytics.logInfo("Radio", "Show Track Info",
							isNewBadHtml(item.url) ? "Valid 7.html" :
									"Invalid 7.html");
				}
			};

			handler.post(r);
		}
	}

	/**
	 * Dialog 2 holds the track info view, kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog. Cancelling it stops the fetch and removes the dialog so it is rebuilt next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
                            removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section shows with its text, or hides together with its heading and line.
				// The scroll restore at the end runs only when a description is shown and its view
				// exists; every other path returns before it.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = trackInfoView.findViewById(R.id.title_text);

					if (title != null) {
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
						} else {
							return;
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null) {
							description.setVisibility(View.GONE);
						}

						return;
					}

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Posted so the scroll is applied after layout, when the content height is
						// known.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				break;

			case 3:
                // Starts the fetch for trackInfoItem based on its source. Live items use
                // HtmlInfoTask unless the URL failed last time, assets open a file descriptor
                // under the playlist folder, and anything else uses StreamInfoTask. Each listener
                // ends in showTrackInfo. With no item, the dialog is removed and an error is
                // logged.
                final AudioItem audioItem = trackInfoItem;

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						if (isNewBadHtml(audioItem.url)) {
							trackInfoItem = audioItem;
							InfoTask.Listener listener = new InfoTask.Listener() {
								@Override
								public void onStreamInfoReceived(String url, StreamInfo info) {
									// A fetch with no info records the URL, so the next request
									// for that stream shows empty info without fetching.
									if (info != null)
										lastBadHtml = null;
									else
										lastBadHtml = url;

									showTrackInfo(audioItem, info);
								}
							};

							HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
							trackInfoTask = htmlTask;
							htmlTask.execute(audioItem.url);
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
						break;
					}

					trackInfoItem = audioItem;
					InfoTask.Listener listener = new InfoTask.Listener() {
						@Override
						public void onStreamInfoReceived(String url, StreamInfo info) {
							showTrackInfo(audioItem, info);
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String assetUrl = audioItem.url;
							String folder = playlist.folder;
							// Example: folder radio and asset a.mp3 open radio/a.mp3; a null or
							// empty folder opens a.mp3 as it is.
							String trackInfoFilePath = folder != null && !"".equals(folder) ?
									folder + "/" + assetUrl : assetUrl;

							AssetFileDescriptor descriptor = getAssets().openFd(trackInfoFilePath);
							assetTask.execute(descriptor);
						} catch (IOException exc) {

							// On an open failure, the fetch state is cleared and empty info is
							// shown. The work is posted so the progress dialog is removed before
							// the info dialog appears.
							exc.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								Runnable r = new Runnable() {
									@Override
									public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
								};

								handler.post(r);
							}
						}
						break;
					}

					StreamInfoTask streamTask = new StreamInfoTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(audioItem.url);
					break;
				}

				if (handler != null) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
                            removeDialog(3);
                        }
					};

					handler.post(r);
				}
				Analytics.logInfo("Radio", "Show Track Info", "Error (AudioItem null)");
				break;
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the open dialog at save time. The keys match those read
		// back in onCreate.
		super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	retained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
		// -1 means no swatch color, so the control bar keeps its background and the theme's text
		// color is used.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(swatchTextColor);
	}

	/**
	 * Takes the text color from the swatch, or from the toolbar theme attribute when given -1, and
	 * applies it to the play, pause and stop icons and to the title and time text. tintColor is
	 * derived from the same theme.
	 */
	private void applyToolbarTheme(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				textColor = ThemeUtils.colorOf(ThemeUtils.getThemeOf(this, themeResId));
			}
		} else {
			textColor = swatchTextColor;
		}

        tintColor = textColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			tintColor = ThemeUtils.tintOf(ThemeUtils.getThemeOf(this, themeResId), textColor);
		}

		ImageView play = findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView track = findViewById(R.id.track_title);

		if (track != null)
			track.setTextColor(textColor);

		TextView time = findViewById(R.id.time_current);

		if (time != null)
			time.setTextColor(textColor);

		ImageView stop = findViewById(R.id.stop);

		if (stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio250790_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Static, so all instances of this activity share one parent checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
