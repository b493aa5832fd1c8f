package com.velvinia.lagukumpulannostalgia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the audio cache file it belongs to when that cache is not the
 * selected one: KEY becomes DOWNLOADED and locked with its file at PATH in the cache
 * AUDIO_CACHE_FILENAME (the registered instance, else the file's content), which is then written.
 * Started as a foreground service. Reports "AudioCacheUpdater.broadcast." SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.velvinia.lagukumpulannostalgia.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    FileInputStream in = openFileInput(filename);
                    try {
                        cache.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            cache.setPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            cache.setLocked(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
