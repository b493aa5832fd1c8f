/*
 * Tests AssetInfoTask and RemoteInfoTask by registering fake tags with
 * ShadowMediaMetadataRetriever for a data source. Each test runs the task to completion, idles the
 * main looper so the callback fires, and checks what InfoCallback collected in infos. A source
 * with no registered tags yields a null info, and a cancelled task yields no callback.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * The shadow looks up tags by this exact DataSource, so the URL acts only as a key that
     * registration and task must share.
     */
    private static final String URL = "http://127.0.0.1:8765/media/chime_one.mp3";
    private final List<TrackInfo> infos = new ArrayList<>();
    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            infos.add(info);
        }
    };

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1971");
    }

    private void assertTags() {
        assertEquals(1, infos.size());
        assertEquals("Artist", infos.get(0).artist);
        assertEquals("Album", infos.get(0).album);
        assertEquals("1971", infos.get(0).year);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAShippedAsset() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio471994/playlist_0/tone_a.mp3");
        // Tags are found only if the task passes setDataSource the same descriptor, offset and
        // length used here.
        tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        // get() waits only for the background work; the callback is posted to the main looper,
        // hence the idle before asserting.
        new AssetInfoTask(callback).execute(file).get();
        idle();
        assertTags();
    }

    @Test
    public void remoteInfoTaskReadsTheTagsOfAUrl() throws Exception {
        tag(DataSource.toDataSource(URL));
        new RemoteInfoTask(callback).execute(URL).get();
        idle();
        assertTags();
    }

    @Test
    public void aSourceWithoutTagsGivesNullAndACancelledTaskNoCallback() throws Exception {
        // No tags are registered for URL yet in this test, so the callback receives null.
        new RemoteInfoTask(callback).execute(URL).get();
        idle();
        assertEquals(1, infos.size());
        assertNull(infos.get(0));

        tag(DataSource.toDataSource(URL));
        RemoteInfoTask task = new RemoteInfoTask(callback);
        task.execute(URL);
        // After cancel, get() throws CancellationException. The count stays at 1 after idling,
        // which shows a cancelled task never calls onTrackInfo.
        task.cancel(true);
        try {
            task.get();
        } catch (CancellationException expected) {
            // get() of a cancelled task
        }
        idle();
        assertEquals(1, infos.size());
        assertTrue(task.isCancelled());
    }
}
