package com.velvinia.lagukumpulannostalgia;

import android.content.Context;

public class PodcastPreferences {
    /**
     * Tracks are streamed (the only mode the app has).
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
