/*
 * Exercises Playlist on its own: shuffling, writing and reading back with PlaylistLoader, and
 * replacing m3u entries with their tracks through PlaylistExpander. build assembles the same
 * Audio471994 playlist from the shipped arrays on each call, so two builds can be compared by
 * order. The expander test serves the m3u and its media from a local MediaHost on a free port,
 * then stops the host and expects no playlist at all.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new Builder on each call, so each playlist is a separate object with the same tracks,
     * repeat mode and shuffle mode.
     */
    private Playlist build() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio471994/playlist_0";
        builder.addTracks(app, R.array.Audio471994_track_files, R.array.Audio471994_track_titles,
                R.array.Audio471994_track_descriptions, R.array.Audio471994_track_types);
        builder.playlistId = "com.velvinia.lagukumpulannostalgia.Audio471994";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.build();
    }

    @Test
    public void shuffleChangesTheOrderAndKeepsTheCurrentTrack() {
        Playlist playlist = build();
        Playlist original = build();
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        boolean changed = false;
        // Tries up to 20 shuffles, because one shuffle may leave the order unchanged. The loop
        // stops at the first changed order, and on every pass the item at the current index must
        // still be the same object.
        for (int i = 0; i < 20 && !changed; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
            changed = !playlist.hasSameOrder(original);
        }
        assertTrue(changed);
        // Shuffling reorders the tracks but never adds or drops any.
        assertEquals(original.size(), playlist.size());
    }

    @Test
    public void loaderWritesAndReadsBackAPlaylist() throws Exception {
        Playlist playlist = build();
        new Playlist.PlaylistLoader(playlist).write(app, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "test_playlist.json");
        // open records the file's modification time in lastModified.
        assertTrue(loader.lastModified > 0);
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(playlist.id, read.id);
        assertEquals(playlist.folder, read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        // The fourth shipped track has a live-stream type, and that type must survive the round
        // trip.
        assertTrue(read.getItem(3).type.isLiveStream());
        try {
            // A missing file makes open throw FileNotFoundException; reaching fail() means it did
            // not.
            new Playlist.PlaylistLoader().open(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expanderReplacesAPlaylistEntryByTheTracksOfItsM3u() {
        MediaHost host = MediaHost.start(0);
        String[] types = {"asset", "playlist"};
        String[] titles = {"Tone A", "Oldies"};
        String[] descriptions = {"tone", "oldies"};
        // The asset entry stays as it is, and the playlist entry is fetched from the host.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Audio472014/playlist_1")
                .setTracks(new String[] {"tone_c.mp3", host.url("/playlists/oldies.m3u")}, titles, descriptions, types)
                .build();
        // 3 = 1 asset + the 2 tracks of oldies.m3u, which take the playlist entry's place in
        // order.
        assertEquals(3, playlist.size());
        assertEquals("Audio472014/playlist_1", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(host.url("/media/oldies_1.mp3"), playlist.getUrl(1));
        assertEquals(host.url("/media/oldies_2.mp3"), playlist.getUrl(2));
        // Expanded tracks are cacheable and get a non-empty title.
        assertTrue(playlist.getItem(2).isCacheable());
        assertFalse(playlist.getItem(2).title.isEmpty());

        host.stop();
        // With the host stopped, the same tracks make build return null rather than a partial
        // playlist.
        assertNull(new Playlist.PlaylistExpander("id", "folder")
                .setTracks(new String[] {"tone_c.mp3", host.url("/playlists/oldies.m3u")}, titles, descriptions, types)
                .build());
    }
}
