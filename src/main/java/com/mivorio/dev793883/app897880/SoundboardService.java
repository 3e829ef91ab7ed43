/*
 * Plays soundboard sounds as an AudioService subclass, turning incoming intent actions into calls
 * on the base class's playback methods. A repeated play request restarts the current sound from
 * the beginning. Audio focus is requested and abandoned around playback, using a cached
 * AudioFocusRequest on API 26 and up and legacy stream focus below. The result is tracked in
 * audioFocusState so focus is not requested twice or released when not held. The playback and
 * progress hooks are deliberately empty.
 */
package com.mivorio.dev793883.app897880;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

@TargetApi(Build.VERSION_CODES.O)
public class SoundboardService extends AudioService {

    /**
     * Built lazily and then reused, so abandonFocus receives the same instance that requestFocus
     * was given.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * Empty hook: the soundboard reacts to no playback events.
     */
    @Override
    protected final void onPlaybackStart() {

    }

    @Override
    protected final void onPlaybackPause() {

    }

    @Override
    protected final void onPlaybackResume() {

    }

    @Override
    protected final void onPlaybackStop() {

    }

    @Override
    protected final void onProgress(String positionStr,long pos) {

    }

    @Override
    protected final void onSourceChanged(String sourceStr) {

    }

    @Override
    final int getUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }


    @Override
    final void startPlayback(Intent intent)
    {
        // restart the current sound from the beginning when it is already playing
        if(playbackState == State.Playing && player!=null && player.supports(AudioPlayback.Capability.SEEK_TO))
            player.seekTo(0);
        // The base class then handles the rest of the play request.
        super.startPlayback(intent);
    }

    @Override
    public final String getPlayAction()
    {
        // These action strings must match the literals checked in onStartCommand, or intents built
        // from them will be ignored.
        return "com.mivorio.dev793883.app897880.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev793883.app897880.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev793883.app897880.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev793883.app897880.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev793883.app897880.soundboard.action.REWIND";
    }


    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if(this.audioFocusRequest == null)
        {
            // Asks for full focus and accepts a delayed grant. With willPauseWhenDucked set, the
            // system does not duck volume itself; the duck event goes to the listener instead.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.audioFocusHelper)
                    .build();
        }
        return this.audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held; the state changes only when the helper
            // reports success.
            if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.FOCUSED;
            }
        }
        else {
            // Pre-O path: legacy focus on the music stream, with the same state rules.
            if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestLegacyFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = FocusState.FOCUSED;
            }
        }

    }

    @Override
    final void releaseAudioFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Releases only when focus is held, and marks NO_FOCUS only if abandoning succeeded.
            if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        }
        else {
            if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonLegacyFocus()) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.setPlaybackState(State.Playing);
        // The notification text becomes the track title followed by the localized "playing" string
        // in parentheses.
        setNowPlayingText(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        updatePlaybackUi();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and unknown actions fall through without effect.
        if(intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev793883.app897880.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev793883.app897880.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev793883.app897880.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev793883.app897880.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev793883.app897880.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev793883.app897880.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev793883.app897880.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev793883.app897880.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // After being killed, the system does not recreate the service unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }
}
