package com.mivorio.dev793883.app897880;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService and hears its focus changes.
 * The request methods report whether focus was granted; the service keeps its own FocusState. A
 * short loss pauses playback and the regained focus resumes it; a lasting loss pauses it and gives
 * the focus up.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * Set when a short loss paused the playing track, so the regained focus resumes it.
     */
    private boolean resumeOnGain = false;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestLegacyFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonLegacyFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Also the late grant of a delayed request.
                service.audioFocusState = AudioService.FocusState.FOCUSED;

                if (resumeOnGain && service.isPaused())
                    service.resume();

                resumeOnGain = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (service.isPlaying()) {
                    resumeOnGain = true;
                    service.pause(false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                resumeOnGain = false;
                service.pause(false);
                service.releaseAudioFocus();
                break;

            default:
                break;
        }
    }
}
