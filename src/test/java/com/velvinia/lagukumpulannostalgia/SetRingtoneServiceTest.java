/*
 * Tests SetRingtoneService by handing it the intent the screens build and reading the outcome two
 * ways. The first is the action of each local broadcast, collected in results in arrival order.
 * The second is the default sound URI that RingtoneManager reports afterwards, queried in the
 * content resolver for its file path and type flag. setUp builds the playlist from the Audio471994
 * resources and clears the static cache registration before each test.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name shares this prefix, so the receiver and the service's extras
     * both depend on it matching.
     */
    private static final String PREFIX = "com.velvinia.lagukumpulannostalgia.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches a filter only if all its categories are in the filter, so adding
        // DEFAULT also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each call to setSound adds at most one action here, so the tests index results
                // by call order.
                results.add(intent.getAction());
            }
        }, filter);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio471994/playlist_0";
        builder.addTracks(app, R.array.Audio471994_track_files, R.array.Audio471994_track_titles,
                R.array.Audio471994_track_descriptions, R.array.Audio471994_track_types);
        playlist = builder.build();
        // the cache map is static: no remote track is cached until a test caches one
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    // the intent the screens send
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously on the test thread. The idle afterwards delivers the
        // broadcasts queued on the main looper, so results is filled before setSound returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void makesAShippedAssetTheDefaultRingtoneNotificationAndAlarm() throws Exception {
        AudioItem item = playlist.getItem(0);
        // The shipped asset's length is the size every copied file must have.
        AssetFileDescriptor asset = app.getAssets().openFd(playlist.folder + "/" + item.url);
        long size = asset.getLength();
        asset.close();
        // These three arrays are index-aligned: for each i they give the sound type, the folder
        // the copy must land in, and the MediaStore flag column that must be set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setSound(item, types[i]);
            // After the i-th call exactly i+1 broadcasts exist, so the newest one is at index i.
            assertEquals(PREFIX + "RINGTONE_SET", results.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor entry = app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA, flags[i]}, null, null, null);
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(0));
            assertEquals(folders[i], file.getParentFile().getName());
            assertEquals(size, file.length());
            // A value of 1 in the flag column marks the entry as that kind of sound.
            assertEquals(1, entry.getInt(1));
            entry.close();
        }
    }

    @Test
    public void aCachedRemoteTrackBecomesTheAlarm() throws Exception {
        AudioItem item = playlist.getItem(2);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The parent folder is created because getAvailablePath only names a path. Three known
        // bytes are written, and setPath registers them as the cached copy of the remote URL.
        File file = new File(cache.getAvailablePath(item.url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setPath(item.url, file.getPath());
        setSound(item, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0));
        Cursor entry = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_ALARM), new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(entry.moveToFirst());
        // A length of 3 proves the alarm file was copied from the cached bytes.
        assertEquals(3, new File(entry.getString(0)).length());
        entry.close();
    }

    @Test
    public void anItemThatCannotBeReadGivesError() {
        // missing.mp3 is not among the shipped assets, so opening it fails.
        setSound(new AudioItem("Missing", "missing.mp3", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        // a remote track that is not in the cache
        setSound(playlist.getItem(2), RingtoneManager.TYPE_NOTIFICATION);
        // Both failures broadcast ERROR in order, and neither leaves a default URI set.
        assertEquals(Arrays.asList(PREFIX + "ERROR", PREFIX + "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
