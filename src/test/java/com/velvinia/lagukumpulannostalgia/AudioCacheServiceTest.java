/*
 * Exercises AudioCacheService under Robolectric against a local MediaHost, started on a free port
 * in each test. Tests bind the service to get its instance, then drive it with DOWNLOAD, DELETE
 * and SAVE_CACHE intents or direct calls. They wait with await, which, until a condition holds,
 * hands queued service starts to the bound instance or to helper services and idles the main
 * looper. Cache broadcasts are recorded in arrival order so tests can read their extras. setUp
 * acts as a fresh process, and tearDown unbinds, unregisters the receiver, destroys helper
 * services and stops the host.
 */
package com.velvinia.lagukumpulannostalgia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.velvinia.lagukumpulannostalgia.CacheItem.CacheState;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import mediahost.MediaHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache service as the screens use it: bound, or started with DOWNLOAD / DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the action, extra and broadcast names that the service uses.
     */
    private static final String P = "com.velvinia.lagukumpulannostalgia.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded in arrival order; received returns the earliest broadcast with a given action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per helper service class, created on that class's first start and destroyed
     * in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private BroadcastReceiver receiver;

    private MediaHost host;
    private AudioCacheService service;
    private ServiceConnection connection;

    @Before
    public void setUp() {
        // Port 0 lets the host pick a free port; host.url builds track URLs on it.
        host = MediaHost.start(0);
        // a new process: no cache instance is registered yet
        ScreenDriver.newProcess();
        // The per-screen cache name is registered with a null instance, as a new process would
        // find it.
        AudioCacheService.registerCache("Audio471994_cache.dat", null);
        // The returned receiver is kept so tearDown can unregister it from the process-wide
        // LocalBroadcastManager.
        receiver = ScreenDriver.recordBroadcasts(broadcasts, P + "AudioCache.broadcast.",
                "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED");
    }

    // LocalBroadcastManager outlives a test: its receivers go with it
    @After
    public void tearDown() {
        unbind();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        host.stop();
    }

    private AudioCacheService bind() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the service's LocalBinder; its serviceRef gives the running
                // instance.
                service = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        // Idling runs onServiceConnected, so service is set before it is returned; without it bind
        // would return null or the earlier instance.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private void unbind() {
        app.unbindService(connection);
        shadowOf(getMainLooper()).idle();
    }

    /** Hands every service start on to the bound cache service or to the helper service. */
    @SuppressWarnings("unchecked")
    private void handOn() throws Exception {
        // Drains the started-service queue; the loop ends when Robolectric has no more starts to
        // report.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // An intent equal to the plain bind intent is the bind itself and is skipped, so
            // onStartCommand only sees real commands.
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                // Robolectric lists the bind too
            } else if (name.equals(AudioCacheService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                // Other services, started by the cache service, get a Robolectric controller built
                // from the component's class name the first time they are seen.
                if (!helpers.containsKey(name)) {
                    helpers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                }
                helpers.get(name).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls for up to 15 seconds and fails with "timed out" once that passes.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            handOn();
            shadowOf(getMainLooper()).idle();
            // A short sleep lets background download threads progress between rounds.
            Thread.sleep(10);
        }
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * An explicit intent to the service, with the action under AudioCache.action. and the source
     * URL as FROM_URI.
     */
    private Intent intent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Starts a download directly and returns the cached file's path once the item is DOWNLOADED.
     */
    private String download(String uri) throws Exception {
        service.download(uri);
        await(() -> service.getItem(uri).state == CacheState.DOWNLOADED);
        return service.getItemPath(uri);
    }

    @Test
    public void downloadIntentCachesTheFileAndStartsAutoplay() throws Exception {
        bind();
        String uri = host.url("/media/chime_one.mp3");
        // A PendingIntent broadcasting "autoplay", which the service must send once the file is in
        // place.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 7, new Intent("autoplay"), 0);
        app.startService(intent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        await(() -> received("DOWNLOADED") != null);

        // DOWNLOADING and DOWNLOADED carry the same path: a file named after the URL's last
        // segment in the cache directory, with bytes equal to the stub served by the host.
        String path = received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(path, received("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirectory(), "chime_one.mp3").getPath(), path);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/chime_one.mp3")), Files.readAllBytes(Paths.get(path)));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.locked);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // asked again, the file is already cached: no download and no downloading notification
        app.startService(intent("DOWNLOAD", uri));
        handOn();
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedOrCancelledDownloadLeavesNoFile() throws Exception {
        bind();
        // A missing file and an /html page both end in ERROR, and neither leaves a file at the
        // item's path.
        for (String uri : new String[] {host.url("/media/missing.mp3"), host.url("/html")}) {
            service.download(uri);
            await(() -> service.getItem(uri).state == CacheState.ERROR);
            assertFalse(uri, new File(service.getItemPath(uri)).exists());
        }
        assertNotNull(received("ERROR"));

        // /live is used for the cancel because it stays DOWNLOADING long enough to be cancelled.
        String live = host.url("/live");
        service.download(live);
        await(() -> service.getItem(live).state == CacheState.DOWNLOADING);
        service.cancelDownload(live);
        await(() -> service.getItem(live).state == CacheState.CANCELLED);
        assertFalse(new File(service.getItemPath(live)).exists());
    }

    @Test
    public void cacheIsSavedAndKnownToTheNextServiceInstance() throws Exception {
        AudioCacheService first = bind();
        String uri = host.url("/media/chime_two.mp3");
        // the download is asked for before the screen selects the shared cache
        first.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
        first.selectCache("audio_cache.dat");
        await(() -> received("SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        String path = first.getItemPath(uri);
        unbind();

        // Registering the name again with no instance acts as a restart, so the second bind gets a
        // new service that must load the item from the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService second = bind();
        assertNotSame(first, second);
        second.selectCache("audio_cache.dat");
        await(() -> second.getItem(uri).state == CacheState.DOWNLOADED);
        assertTrue(second.getItem(uri).locked);
        assertEquals(path, second.getItemPath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void deleteIntentRemovesTheFileAndUnlocksTheItem() throws Exception {
        bind();
        String uri = host.url("/media/chime_three.mp3");
        String path = download(uri);
        // A DELETE intent removes the file, broadcasts its path and unlocks the item.
        app.startService(intent("DELETE", uri));
        await(() -> received("DELETED") != null);
        assertEquals(path, received("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).locked);
    }

    @Test
    public void perScreenCacheIsMergedAndDeleted() throws Exception {
        AudioCacheService old = bind();
        String uri = host.url("/media/chime_four.mp3");
        String path = download(uri);
        // SAVE_CACHE writes the current cache under the per-screen name given in FILENAME.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio471994_cache.dat"));
        await(() -> received("SAVED") != null);
        unbind();

        AudioCacheService.registerCache("Audio471994_cache.dat", null);
        AudioCacheService current = bind();
        assertNotSame(old, current);
        // The new instance selects the shared cache and then merges the per-screen file into it.
        // The item moves over with its path and lock, the per-screen file is deleted, and its
        // registration is gone.
        current.selectCache("audio_cache.dat");
        current.requestMergeAndDelete("Audio471994_cache.dat");
        await(() -> current.getItem(uri).state == CacheState.DOWNLOADED
                && !app.getFileStreamPath("Audio471994_cache.dat").exists());
        assertTrue(current.getItem(uri).locked);
        assertEquals(path, current.getItemPath(uri));
        assertNull(AudioCacheService.getCache("Audio471994_cache.dat"));
    }
}
