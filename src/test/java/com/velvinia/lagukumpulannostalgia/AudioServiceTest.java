/*
 * Exercises AudioService playback under Robolectric on a Playlist built from Audio471994's
 * resource arrays. Commands go through onStartCommand with a TRACK_INDEX extra, and the main
 * looper is idled after each, so player state and broadcasts settle before the asserts. Broadcasts
 * are recorded in order to check the state strings, and ShadowMediaPlayer's fixed media info makes
 * track ends happen on a known schedule.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source gets a 1000 ms duration and no preparation delay, so a track ends once
        // the looper advances past one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ScreenDriver.recordBroadcasts(broadcasts, "com.velvinia.lagukumpulannostalgia.broadcast.",
                "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // Audio471994's data: two assets, a remote file and a live stream
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio471994/playlist_0";
        builder.addTracks(app, R.array.Audio471994_track_files, R.array.Audio471994_track_titles,
                R.array.Audio471994_track_descriptions, R.array.Audio471994_track_types);
        builder.playlistId = "com.velvinia.lagukumpulannostalgia.Audio471994";
        playlist = builder.build();
        // The service is created but not bound; each test gives it the playlist with setPlaylist
        // or through the load path.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void send(String action, int index) {
        // Commands that ignore the index are sent with -1.
        service.onStartCommand(new Intent(action).putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra." + name);
    }

    @Test
    public void playsPausesStopsAndSkipsTracksOfEachType() throws Exception {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // After a play, broadcast 1 carries the now-playing text, then broadcast 2 reads
        // "Preparing" and broadcast 3 "Playing".
        Intent text = broadcasts.get(1);
        assertEquals("Tone A", extra(text, "NOW_PLAYING_TEXT"));
        assertEquals("Preparing", extra(broadcasts.get(2), "STATE"));
        assertEquals("Playing", extra(broadcasts.get(3), "STATE"));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Resuming from pause reuses the same MediaPlayer, so its shadow is unchanged.
        ShadowMediaPlayer paused = shadowOf(service.player);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertSame(paused, shadowOf(service.player));

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // Two nexts from row 0 reach row 2, which plays from its URL and counts as streaming.
        send(service.getNextAction(), -1);
        assertEquals(DataSource.toDataSource(playlist.getUrl(2)), shadowOf(service.player).getDataSource());
        assertTrue(service.isStreaming());

        send(service.getStopAction(), -1);
        // An empty file in the cache directory is mapped to row 2's URL and registered only for
        // this one play. The player then opens the local path, so the track is no longer
        // streaming.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File file = new File(cache.getDirectory(), "chime_one.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setPath(playlist.getUrl(2), file.getPath());
        AudioCacheService.registerCache("audio_cache.dat", cache);
        send(service.getPlayAction(), 2);
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());
        assertFalse(service.isStreaming());
        // Prev from row 2 goes to row 1, Tone B.
        send(service.getPrevAction(), -1);
        assertEquals("Tone B", service.getNowPlayingText());

        // The live stream plays from its URL. Stop then clears the track and ends the broadcasts
        // with "Stopped".
        send(service.getPlayAction(), 3);
        assertTrue(service.getCurrentItem().type.isLiveStream());
        assertEquals(DataSource.toDataSource(playlist.getUrl(3)), shadowOf(service.player).getDataSource());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("Stopped", extra(broadcasts.get(broadcasts.size() - 1), "STATE"));
    }

    private void playToEnd(Playlist.RepeatMode mode, int index) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), index);
        // 1100 ms passes the 1000 ms duration, so completion runs and the repeat mode picks what
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void repeatModeChoosesTheTrackAfterTheEnd() {
        service.setPlaylist(playlist);
        // OFF moves from row 1 to row 2 and stops after the last row with index -1; ONE_TRACK
        // replays row 2; ALL_TRACKS wraps from row 3 to row 0.
        playToEnd(Playlist.RepeatMode.OFF, 1);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        playToEnd(Playlist.RepeatMode.OFF, 3);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        playToEnd(Playlist.RepeatMode.ONE_TRACK, 2);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        playToEnd(Playlist.RepeatMode.ALL_TRACKS, 3);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithALoadIntentWaitsForThePlaylist() {
        Intent load = new Intent("load").setClassName(app, AudioService.class.getName());
        PendingIntent loadIntent = PendingIntent.getService(app, 1, load, 0);
        // With no playlist set, a play carrying PLAYLIST_LOAD_INTENT starts that load intent and
        // waits. The static onPlaylistLoaded then hands over the playlist, and idling starts row
        // 1.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", 1)
                .putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.velvinia.lagukumpulannostalgia.extra.TITLE", "Tone B")
                .putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_LOAD_INTENT", loadIntent), 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationOpensThePlaylistScreen() throws Exception {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's tap opens the Audio471994 activity and marks the start
        // with fromNotification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.velvinia.lagukumpulannostalgia.Audio471994", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    }
}
