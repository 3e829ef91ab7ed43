package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the podcast playback settings from the app's default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored "stream_mode", or STREAM when none is stored.
     */
    static StreamMode getStreamMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return StreamMode.valueOf(prefs.getString("stream_mode", StreamMode.STREAM.name()));
    }
}
