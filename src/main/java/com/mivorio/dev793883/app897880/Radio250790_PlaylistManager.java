/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * choosing the job by the intent's action in onHandleIntent. Each load, expand or save job records
 * its progress as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving helpers can read it from any ContextWrapper.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status name. A
 * successful load or expansion replaces the static current playlist, which expansion and saving
 * take as their input, so one of those or setCurrentPlaylist must come first. Cancel requests are
 * handled in onStartCommand on the main thread, while a job may still be running on the worker.
 */
package com.mivorio.dev793883.app897880;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250790_PlaylistManager extends IntentService {

    /**
     * Static so the static action and broadcast names below can be built from it during class
     * initialization; the extra keys are written out in full and don't use it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev793883.app897880.Radio250790.PlaylistManager.";
    }

    private static final String ACTION_LOAD =
            getActionPrefix()+"action.LOAD";

    private static final String ACTION_SAVE =
            getActionPrefix()+"action.SAVE";

    private static final String ACTION_EXPAND =
            getActionPrefix()+"action.EXPAND";

    private static final String ACTION_CANCEL =
            getActionPrefix()+"action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev793883.app897880.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix()+"broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String SHARED_PREFS =
            "com.mivorio.dev793883.app897880.Radio250790.PlaylistManager";

    private static final String SHARED_PREFS_KEY_STATUS =
            "STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Shared by every instance of the service. A successful LOAD or EXPAND writes it, as does
     * setCurrentPlaylist, and EXPAND and SAVE read it as their input. A failed job leaves it
     * unchanged.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here sets it back to false, so once a cancel arrives it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast put its name in their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The serializer or expander of the current job is kept in a field so that onStartCommand and
     * onDestroy, on the main thread, can cancel it mid-run.
     */
    private volatile Playlist.Serializer serializer;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio250790_PlaylistManager() {
        super("Radio250790_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} configured to load a {@link Playlist}.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The max age is set to 0, which loadPlaylist treats as no limit, so a file of any age
        // loads; the one-day default in onHandleIntent applies only when this extra is missing.
        Intent intent =	new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio250790_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as loading here, and isSaving counts it as saving too. The status is
     * read back from preferences, so a value from an earlier run is still reported after the
     * service has stopped.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. In this code the stored string comes
     * only from setStatus via name(), so valueOf finds a matching constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
             status = PlaylistStatus.valueOf(
                     prefs.getString(
                             SHARED_PREFS_KEY_STATUS,
                             PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes the preference synchronously, so a readStatus call made right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeded, was not cancelled and the file is fresh
     * enough; otherwise it returns null and the status tells why. A maxAgeMillis of 0 or less
     * turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        serializer = new Playlist.Serializer();
        if (serializer != null) {
            // FileNotFoundException is caught ahead of the IOException it extends, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // Taken before the read so the age is measured from the start of the job.
                long currentTimeMillis = System.currentTimeMillis();
                serializer.read(this, filename);
                // A cancelled or failed read sets no new status, so it stays LOADING, and the
                // method returns null.
                if (!serializer.isCancelled() && serializer.state != Playlist.Serializer.State.FAILED) {
                    long fileAgeMillis = currentTimeMillis - serializer.timestamp;
                    // Example: with maxAgeMillis of 86,400,000 (one day) and a timestamp
                    // 90,000,000 ms old, the age exceeds the limit and the file is STALE. A
                    // timestamp in the future gives a negative age and is STALE as well.
                    if (maxAgeMillis > 0 &&
                            (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(serializer, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast below has a
        // manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running work is marked cancelled on destroy. The serializer is left alone
        // while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
                serializer != null &&
                (serializer.state == Playlist.Serializer.State.PENDING
                        || serializer.state == Playlist.Serializer.State.RUNNING)) {
            serializer.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.Expander.State.PENDING
                        || expander.state == Playlist.Expander.State.RUNNING)) {
            // Unlike the serializer, the expander is cancelled whatever the status is.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a request with no
                // filename briefly reports as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day unless the intent says otherwise.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS
                );
                // A null or empty filename skips loading; broadcastError then sends only the
                // status, since it leaves out a null filename.
                if (filename != null && !"".equals(filename)) {
                    // This is the worker method that actually loads the file.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // This is set to true when a cancel request arrives in onStartCommand.
                    if (cancelled
                            || (serializer != null && serializer.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        // This overrides FRESH or any other status loadPlaylist set, even if a
                        // playlist was read, and the current playlist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast an error if stopped before completing.
                        broadcastError(filename, null);
                    } else {
                        // A null result is reported with whatever status loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING after a failed read.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only here, on success, so a failed load keeps the
                                // previous playlist available to EXPAND and SAVE.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast an error when it fails.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast an error if filename is missing.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String sourceId = null;
                Playlist playlist = null;
                // Read once into a local, so the rest of this job works on one source even if the
                // static is replaced meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    sourceId = source.playlistId;
                    // Get the resource IDs from the intent.
                    int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and answers with ERROR_SAVING.
                    boolean autosave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked only once, before work starts; a cancellation during
                    // expansion is seen through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast an error if stopped before completing.
                        broadcastError(null, source.playlistId);
                    } else if (source != null) {
                        // Get the resources from the resource IDs.
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Expander(
                                    source.playlistId,
                                    source.sourceName
                            );
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Copies the source's metadata, so the expanded playlist keeps its
                                // file timestamp, settings, options and extras.
                                expander.fileTimestamp = source.fileTimestamp;
                                expander.settings = source.settings;
                                expander.options = source.options;
                                expander.extras = source.extras;
                                // This is where the expansion actually take place.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING and the current playlist is kept, even if build returned
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The callback receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast; savePlaylist then moves the status
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (autosave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast an error if the expansion failed.
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast an error if there is no playlist to expand.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again; with no current playlist or no filename it
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist to an app-private file through the serializer. A null playlist, or a
     * null or empty filename, goes straight to ERROR_SAVING and an error broadcast. MODE_PRIVATE
     * replaces any existing file of that name. On success the method returns early after the saved
     * broadcast; any IOException ends in the error path at the bottom.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared serializer field, so onStartCommand and onDestroy can reach it.
            // onDestroy leaves it alone while the status is SAVING.
            serializer = new Playlist.Serializer(playlist);
            if (serializer == null) {
                return;
            }
            try {
                serializer.state = Playlist.Serializer.State.RUNNING;
                DataOutputStream out = null;
                // An IOException from opening or writing marks the serializer FAILED and is
                // rethrown to the outer catch; the finally still flushes and closes the stream if
                // it was opened.
                try {
                    out = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, Context.MODE_PRIVATE)));
                    serializer.write(out);
                    // FINISHED is set only after write returns without throwing.
                    serializer.state = Playlist.Serializer.State.FINISHED;
                } catch (IOException e) {
                    serializer.state = Playlist.Serializer.State.FAILED;
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            // Flushing pushes buffered bytes to the file before close; the nested
                            // finally closes the stream even when flush throws, and that exception
                            // then propagates.
                            out.flush();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                // Announce that the playlist was saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Skips the failure path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the arguments were rejected or an IOException was caught above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast an error if the playlist could not be saved.
        broadcastError(filename, null);
    }

    /**
     * Adds the current status name to every error broadcast, so callers set the failure status
     * first; the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for each start request before IntentService queues it, so a
        // cancel can act on a job that is running on the worker thread. The cancel intent itself
        // is still passed to super and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again any serializer or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
