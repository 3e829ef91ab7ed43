package com.mivorio.dev793883.app897880;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a Playlist, or a single URL, through one AudioPlayback at a time.
 * Screens bind to it to read its state and start it with the play, pause, stop, next and previous
 * actions. Every change goes out as a local broadcast. While a track plays, the service stays in
 * the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Also kept in the playlist's playerState, so the screen saves it with the playlist.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        FOCUSED, NO_FOCUS
    }

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev793883.app897880.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev793883.app897880.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev793883.app897880.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev793883.app897880.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.mivorio.dev793883.app897880.extra.TITLE";
    private static final String EXTRA_URL = "com.mivorio.dev793883.app897880.extra.URL";
    private static final String EXTRA_STATE = "com.mivorio.dev793883.app897880.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev793883.app897880.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev793883.app897880.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev793883.app897880.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev793883.app897880.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev793883.app897880.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev793883.app897880.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev793883.app897880.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev793883.app897880.broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service that waits for a playlist, so the playlist manager's static calls reach it and
     * not a SoundboardService created later. Set by a download-and-play request and cleared in
     * onDestroy.
     */
    private static volatile AudioService instance = null;

    int playerType;
    State playbackState = State.Stopped;
    /**
     * The player of the loaded track, or null when no track is loaded.
     */
    AudioPlayback player = null;
    AudioFocusHelper audioFocusHelper;
    FocusState audioFocusState = FocusState.NO_FOCUS;

    private Playlist playlist;
    /**
     * The loaded track and its playlist index, which is -1 for a track played by URL.
     */
    private AudioItem currentItem = null;
    private int trackIndex = -1;
    /**
     * True while the loaded track plays its downloaded copy rather than its URL.
     */
    private boolean playingCopy = false;
    private String nowPlayingText = "";
    private boolean autoStart = false;
    /**
     * The playlist and track a download-and-play request waits for, until onPlaylistLoaded hands
     * that playlist over.
     */
    private String pendingPlaylistId = null;
    private int pendingIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist. The
     * playlist is passed on to the main thread, where a waiting download-and-play request plays
     * its track.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager with the playlist it expanded from. It serves a waiting
     * download-and-play request the same way as a loaded playlist, once it holds the track.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;

        if (service == null || playlist == null)
            return;

        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playPending(playlist);
            }
        });
    }

    private void playPending(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.playlistId)
                || !loaded.isPlayable(pendingIndex))
            return;

        int index = pendingIndex;

        pendingPlaylistId = null;
        pendingIndex = -1;
        setPlaylist(loaded);
        playTrack(index);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);

        // Like the cache service's "audio_cache" channel: NotificationChannel exists only on API
        // 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            releasePlayer();
            setPlaybackState(State.Stopped);
        }
        releaseAudioFocus();

        if (instance == this)
            instance = null;

        super.onDestroy();
    }

    /**
     * The START intent a screen binds with carries its player type.
     */
    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<>(this);
    }

    /**
     * A null intent and unknown actions do nothing. The next and skip actions both move to the
     * next track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev793883.app897880.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev793883.app897880.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev793883.app897880.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev793883.app897880.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.mivorio.dev793883.app897880.audio.action.PREV";
    }

    public String getSkipAction() {
        return "com.mivorio.dev793883.app897880.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev793883.app897880.audio.action.REWIND";
    }

    public State getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes the service's state. With auto start on, a stopped service then plays the
     * playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            playlist.playerState = playbackState;

            if (autoStart && playbackState == State.Stopped && playlist.isPlayable(playlist.currentIndex()))
                playTrack(playlist.currentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.Order getDefaultOrder() {
        return Playlist.Order.SEQUENTIAL;
    }

    public void setRepeat(Playlist.Repeat repeat) {
        if (playlist != null)
            playlist.repeat = repeat;
    }

    /**
     * The loaded track, or null when none is loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * True unless a track is paused: while one plays or prepares, and while stopped.
     */
    public boolean isActive() {
        return playbackState != State.Paused;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    /**
     * True when the loaded track comes from the network, not from its downloaded copy.
     */
    public boolean isStreamingCurrent() {
        return currentItem != null && currentItem.isStream() && !playingCopy;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The now-playing text, as last set by setNowPlayingText.
     */
    public String getTitle() {
        return nowPlayingText;
    }

    /**
     * The position of the loaded track in milliseconds, or -1 when none is loaded.
     */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    /**
     * Moves the loaded track back to its start, unless it is live.
     */
    public void resetPosition() {
        if (player != null && player.supports(AudioPlayback.Capability.SEEK_TO)) {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    /**
     * Plays the track named by TRACK_INDEX, or the playlist's current track, or else the first.
     * When PLAYLIST_ID names a playlist the service does not hold, PLAYLIST_LOAD_INTENT is sent to
     * load it and the track plays once onPlaylistLoaded hands it over. The track already loaded
     * keeps playing, or resumes when paused.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                instance = this;

                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    pendingIndex = -1;
                }
            }
            return;
        }

        if (playlist == null)
            return;

        if (index < 0)
            index = playlist.currentIndex();
        if (index < 0)
            index = 0;

        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.itemAt(index);

        if (item == null)
            return;

        playlist.setCurrent(index);

        if (player != null && index == trackIndex && AudioItem.isSameTrack(item, currentItem)) {
            if (playbackState == State.Paused)
                resume();
            return;
        }

        trackIndex = index;
        load(item);
    }

    /**
     * Plays the URL extra as a track of its own, titled by the TITLE extra.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);

        if (url == null || url.length() == 0)
            return;

        trackIndex = -1;
        load(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.Source.STREAM));
    }

    /**
     * Replaces the loaded track with item and prepares it. An asset lies in the playlist's folder:
     * folder "music" and url "a.mp3" give "music/a.mp3". Any other item plays its downloaded copy
     * when the audio cache holds one. Playing starts in onPrepared.
     */
    private void load(AudioItem item) {
        if (player != null)
            player.release();

        currentItem = item;
        player = new AudioPlayback(this, item.source.isLive());

        setNowPlayingText(getTrackTitle());
        onSourceChanged(item.url);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setPlaybackState(State.Preparing);
        requestAudioFocus();

        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;

                player.prepare(getAssets().openFd(path));
            } else {
                String copy = cachedCopy(item.url);

                playingCopy = copy != null;
                player.prepare(playingCopy ? copy : item.url);
            }
        } catch (IOException e) {
            fail(getString(R.string.failed_to_open_url, item.url));
        }
    }

    /**
     * The path of the URL's downloaded copy in the shared cache file the screens open, or null
     * when there is no copy or its file is gone.
     */
    private static String cachedCopy(String url) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = map != null ? map.getPath(url) : "";

        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(State.Playing);
        updatePlaybackUi();
    }

    /**
     * A playlist track moves on through the playlist's order and repeat mode, and playback stops
     * after the last one. A track played by URL stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null && trackIndex != -1 ? playlist.advance(Playlist.Advance.MANUAL) : -1;

        if (next == -1) {
            stop();
            return;
        }

        // Released first, so a repeated track is loaded again rather than kept.
        releasePlayer();
        playTrack(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.failed_to_open_url, currentItem != null ? currentItem.url : ""));
        return true;
    }

    /**
     * Stops, then reports the message, so the screen shows it after clearing its title.
     */
    private void fail(String message) {
        releasePlayer();
        releaseAudioFocus();
        setPlaybackState(State.Stopped);
        updatePlaybackUi();

        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    /**
     * With toggle, a paused track resumes; without it, only a playing track pauses.
     */
    void pause(boolean toggle) {
        if (playbackState == State.Playing) {
            player.pause();
            setPlaybackState(State.Paused);
            updatePlaybackUi();
        } else if (toggle && playbackState == State.Paused) {
            resume();
        }
    }

    void resume() {
        requestAudioFocus();
        player.resume();
        setPlaybackState(State.Playing);
        updatePlaybackUi();
    }

    /**
     * PAUSE_IF_PLAYING and PLAY_IF_PAUSED only go one way, where PAUSE toggles.
     */
    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == State.Paused)
            resume();
    }

    /**
     * Unloads the track, gives up audio focus and drops a waiting download-and-play request. The
     * service then stops itself once no screen is bound.
     */
    void stop() {
        pendingPlaylistId = null;
        pendingIndex = -1;

        releasePlayer();
        releaseAudioFocus();
        setPlaybackState(State.Stopped);
        updatePlaybackUi();
        stopSelf();
    }

    /**
     * Plays the next track of the playlist, or stops after the last one.
     */
    void skip() {
        if (playlist == null)
            return;

        int next = playlist.advance(Playlist.Advance.MANUAL);

        if (next == -1)
            stop();
        else
            playTrack(next);
    }

    private void previous() {
        if (playlist == null)
            return;

        int index = playlist.previous();

        if (index != -1)
            playTrack(index);
    }

    void rewind() {
        resetPosition();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        trackIndex = -1;
    }

    /**
     * Broadcasts the state with the player type and calls the hook for the change: a track
     * starts, pauses, resumes or stops. Setting the same state again only broadcasts it.
     */
    void setPlaybackState(State state) {
        State previous = playbackState;

        playbackState = state;

        if (playlist != null)
            playlist.playerState = state;

        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, state.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);

        if (state == previous)
            return;

        switch (state) {
            case Playing:
                if (previous == State.Paused)
                    onPlaybackResume();
                else
                    onPlaybackStart();
                break;

            case Paused:
                onPlaybackPause();
                break;

            case Stopped:
                onPlaybackStop();
                break;

            default:
                break;
        }
    }

    /**
     * Sets and broadcasts the now-playing text.
     */
    void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(changed);
    }

    /**
     * The loaded track's title, its URL when it has none, or "" when no track is loaded.
     */
    String getTrackTitle() {
        if (currentItem == null)
            return "";

        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * In the foreground with the playing notification while playing, out of it otherwise.
     */
    void updatePlaybackUi() {
        if (playbackState == State.Playing) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getTrackTitle())
                    .setContentText(getString(R.string.audio_notification_playing))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();

            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
        }
    }

    private void broadcastPosition(int position) {
        Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
        changed.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(changed);

        onProgress(TimeFormatter.format(position), position);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The usage of the audio attributes: AudioAttributes.USAGE_MEDIA.
     */
    int getUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * The content type of the audio attributes: AudioAttributes.CONTENT_TYPE_MUSIC.
     */
    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getUsage())
                .setContentType(getContentType())
                .build();
    }

    /**
     * This service asks for focus by stream type, so it has no request; a subclass that asks with
     * an AudioFocusRequest builds it here.
     */
    AudioFocusRequest getAudioFocusRequest() {
        return null;
    }

    /**
     * Called before a track starts or resumes. The state moves to FOCUSED only when focus is
     * granted; playback goes on either way.
     */
    void requestAudioFocus() {
        if (audioFocusState != FocusState.FOCUSED && audioFocusHelper.requestLegacyFocus(AudioManager.STREAM_MUSIC))
            audioFocusState = FocusState.FOCUSED;
    }

    void releaseAudioFocus() {
        if (audioFocusState == FocusState.FOCUSED && audioFocusHelper.abandonLegacyFocus())
            audioFocusState = FocusState.NO_FOCUS;
    }

    /**
     * Hooks for subclasses, called as a track starts, pauses, resumes and stops, as its position
     * is reported, and as a new track is loaded.
     */
    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackResume() {
    }

    protected void onPlaybackStop() {
    }

    protected void onProgress(String positionStr, long pos) {
    }

    protected void onSourceChanged(String sourceStr) {
    }
}
