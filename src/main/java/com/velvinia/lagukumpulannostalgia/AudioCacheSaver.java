package com.velvinia.lagukumpulannostalgia;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache registered under FILENAME to that internal file. Started as a
 * foreground service. Reports "AudioCacheSaver.broadcast." SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.velvinia.lagukumpulannostalgia.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Put the service in the foreground with a notification of its own id. */
    static void startForeground(final Service service, final int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    /** Write the cache to the internal file of that name. */
    static void save(final Context context, final String filename, final AudioCacheMap cache) throws IOException {
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            cache.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (cache == null) {
                throw new IOException("no audio cache " + filename);
            }
            save(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        intent.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
