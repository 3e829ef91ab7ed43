package com.mivorio.dev793883.app897880;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer for one track of an AudioService. It starts playing as soon as it is prepared
 * and then hands the prepared event to the service, which also hears completion and errors. The
 * service makes a new one for every track and releases it when the track ends or stops.
 */
final class AudioPlayback implements MediaPlayer.OnPreparedListener {

    /**
     * What the loaded track allows. A live stream has no position to seek to.
     */
    enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final boolean live;
    private boolean prepared = false;

    AudioPlayback(AudioService service, boolean live) {
        this.service = service;
        this.live = live;

        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Prepares a network address or a file path without blocking.
     */
    void prepare(String url) throws IOException {
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
    }

    /**
     * Prepares an opened asset without blocking. The player keeps its own copy of the file
     * descriptor, so the asset's descriptor is closed here.
     */
    void prepare(AssetFileDescriptor descriptor) throws IOException {
        try {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            descriptor.close();
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        service.onPrepared(mp);
    }

    /**
     * SEEK_TO needs a prepared track that is not live.
     */
    boolean supports(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                return prepared && !live;

            default:
                return false;
        }
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    void pause() {
        mediaPlayer.pause();
    }

    void resume() {
        mediaPlayer.start();
    }

    /**
     * The position in milliseconds; 0 until the track is prepared.
     */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    void release() {
        mediaPlayer.release();
    }
}
