package com.velvinia.lagukumpulannostalgia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache file FILENAME from internal storage. The entries go into the cache
 * registered under that name (entries already there are newer and win), or into a new cache
 * that is then registered. Reports "AudioCacheLoader.broadcast." LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.velvinia.lagukumpulannostalgia.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            FileInputStream in = openFileInput(filename);
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    cache.readFrom(in);
                    AudioCacheService.registerCache(filename, cache);
                } else {
                    cache.readFrom(in);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        intent.putExtra(PREFIX + "extra.FILENAME", filename);
        intent.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                request.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
