/*
 * Runs each screen's PlaylistManager IntentService, found by reflection as PACKAGE + screen +
 * "_PlaylistManager", on one intent at a time for four screens. run creates a new manager for each
 * intent and swaps its base context for one whose Resources rewrite the shipped host address in
 * every string array, so the arrays point at this JVM's host, or at a stopped one. It then handles
 * the intent, idles the main looper so the local broadcasts land in broadcasts, and destroys the
 * manager. The manager's static current playlist and status are read and set through reflection.
 * awaiting provides an AudioService that waits for a playlist id, so a test can check which
 * instance the manager hands it.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of each screen's playlist manager, as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.velvinia.lagukumpulannostalgia.";
    /**
     * Prefix of every extra key the managers read and broadcast.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * A saved file older than this many milliseconds is expected to load as STALE.
     */
    private static final long MAX_AGE = 60000L;
    /**
     * This JVM's own host on a free port, which the arrays the managers read point at instead of the shipped
     * address: on a shared machine the host on the shipped port may be another JVM's, which can stop mid-run.
     */
    private static MediaHost host;

    /** Manager's screen, its playlist folder, and the screen whose arrays it expands (Audio471994/472016 ship none). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The third column chooses the arrays for expand() and array(). The first two screens
        // expand Audio472014 and the last two expand Audio472017.
        return Arrays.asList(new Object[][] {{"Audio471994", "Audio471994/playlist_0", "Audio472014"},
                {"Audio472014", "Audio472014/playlist_1", "Audio472014"}, {"Audio472016", "Audio472016/playlist_2", "Audio472017"},
                {"Audio472017", "Audio472017/playlist_3", "Audio472017"}});
    }

    private final String screen, folder, expandScreen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and cleared at the start of each run, so the
     * assertions see only the last intent's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The manager handling the current intent; cancel() sends CANCEL to it.
     */
    private IntentService running;
    private String unreachable;      // the address of a host that is gone, for the arrays the manager reads
    private boolean cancelOnRead;    // a CANCEL arrives while the manager reads its arrays

    public PlaylistManagerTest(String screen, String folder, String expandScreen) {
        this.screen = screen;
        this.folder = folder;
        this.expandScreen = expandScreen;
    }

    @Before
    public void setUp() {
        // Created once and never stopped, so every test and every screen in this JVM shares it.
        if (host == null)
            host = MediaHost.start(0);
        // Records only the broadcasts of this screen's manager.
        ScreenDriver.recordBroadcasts(broadcasts, prefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // Starts each test with no current playlist on the manager.
        setCurrent(null);
    }

    @Test
    public void loadGivesAFreshFileOnly() throws Exception {
        Playlist saved = playlist(screen);
        new Playlist.PlaylistLoader(saved).write(app, FILE);
        // While it waits, the AudioService starts the load intent it was given. The next line
        // takes that started intent and adds MAX_AGE to it before the test handles it itself.
        ServiceController<AudioService> audio = awaiting(saved.id);
        AudioService service = audio.get();
        Intent load = shadowOf(app).getNextStartedService().putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_AGE);
        run(load, false);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(saved.id, only("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(saved.size(), current().size());
        // The manager must hand the AudioService the same instance it keeps as its current
        // playlist.
        assertSame(current(), service.getPlaylist());

        // Backdating the file by 2 * 60000 = 120000 ms puts it past MAX_AGE, so the same load now
        // reports STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * MAX_AGE);
        run(load, false);
        assertNotLoaded(PlaylistStatus.STALE);
        // With the file gone, the same load reports NOT_FOUND.
        app.deleteFile(FILE);
        run(load, false);
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
        audio.destroy();
    }

    @Test
    public void expandReplacesThePlaylistEntryByItsTracksAndSaves() throws Exception {
        // Only the folder and id, with no tracks, as a screen hands a playlist over to expand.
        Playlist parent = playlist(null);
        setCurrent(parent);
        ServiceController<AudioService> audio = awaiting(parent.id);
        // With SAVE_AFTER_EXPANDING, two broadcasts are expected in order: EXPANDED, then SAVED.
        run(expand().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), false);
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // Builds the expected URLs from the same arrays the manager reads, with the same address
        // rewrite that run's Resources applies.
        String[] files = array("files"), types = array("types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!types[i].equals("playlist")) {
                expected.add(files[i].replace(shipped(), host.url("")));
                continue;
            }
            // For example, ".../oldies.m3u" becomes the prefix "oldies_", which matches stub media
            // such as oldies_1.mp3 and oldies_2.mp3 served under /media/.
            String list = files[i].substring(files[i].lastIndexOf('/') + 1).replace(".m3u", "_");
            String[] media = new File("stubs/media").list((dir, name) -> name.startsWith(list));
            // Sorted by name, because File.list returns names in no set order.
            Arrays.sort(media);
            for (String name : media)
                expected.add(host.url("/media/" + name));
        }
        assertEquals(expected, urls(current()));
        assertEquals(folder, current().folder);
        // The saved file must hold the same expanded URLs as the playlist in memory.
        assertEquals(expected, urls(readFile()));
        assertSame(current(), audio.get().getPlaylist());
        audio.destroy();
    }

    @Test
    public void expandOfAnUnreachableListFails() {
        // Starting a host and then stopping it gives an address with nothing listening on it.
        MediaHost gone = MediaHost.start(0);
        unreachable = gone.url("");
        gone.stop();
        Playlist parent = playlist(null);
        setCurrent(parent);
        run(expand(), false);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A failed expansion leaves the current playlist as it was.
        assertSame(parent, current());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = playlist(screen);
        setCurrent(playlist);
        run(new Intent(prefix() + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE), false);
        assertEquals(FILE, only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(playlist.id, readFile().id);
        assertEquals(urls(playlist), urls(readFile()));
    }

    @Test
    public void cancelEndsAnExpansionWithOneError() {
        setCurrent(playlist(null));
        // Two cases: with false, CANCEL arrives before handleIntent (cancelFirst is true); with
        // true, it arrives during the first array read. Each must end in exactly one ERROR
        // broadcast.
        for (boolean whileReading : new boolean[] {false, true}) {
            cancelOnRead = whileReading;
            run(expand(), !whileReading);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), only("ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        }
    }

    /** An AudioService asked to play the playlist with this id, which waits for the manager to hand it over. */
    private ServiceController<AudioService> awaiting(String id) {
        // Every media source reports a duration of 1000 ms, so the service's player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Each manager class builds its own load intent for FILE; it is called by reflection
        // because the class is chosen by screen.
        Intent loadIntent = ReflectionHelpers.callStaticMethod(type(), "createLoadIntent", from(Context.class, app),
                from(String.class, FILE));
        // The playlist id and the load intent, wrapped as a service PendingIntent, are what the
        // service waits on; 1 is the start id.
        audio.get().onStartCommand(new Intent(audio.get().getPlayAction()).putExtra(PACKAGE + "extra.PLAYLIST_ID", id)
                .putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, loadIntent, 0)), 0, 1);
        return audio;
    }

    /** Handles one intent on a new manager, as startService would, and delivers its broadcasts. */
    private void run(Intent intent, boolean cancelFirst) {
        broadcasts.clear();
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type(), intent).create();
        running = controller.get();
        Resources real = app.getResources();
        // Shares the real assets, display metrics and configuration; only getStringArray differs.
        Resources arrays = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Sends CANCEL once, on the first read only, then clears the flag so later reads
                // go through normally.
                if (cancelOnRead) {
                    cancelOnRead = false;
                    cancel();
                }
                String[] values = real.getStringArray(id);
                for (int i = 0; i < values.length; i++)
                    values[i] = values[i].replace(shipped(), unreachable != null ? unreachable : host.url(""));
                return values;
            }
        };
        // Replaces the service's private base context after create and before handleIntent, so the
        // arrays the manager reads during handling come from arrays. All other calls still go to
        // the application's base context.
        ReflectionHelpers.setField(ContextWrapper.class, running, "mBase", new ContextWrapper(app.getBaseContext()) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        if (cancelFirst)
            cancel();
        controller.handleIntent();
        // Delivers the local broadcasts the manager sent into broadcasts before the manager is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    private void cancel() {
        // Sent through onStartCommand, as a second startService call would be.
        running.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 2);
    }

    private Intent expand() {
        // Resource ids of expandScreen's four track arrays: files, titles, descriptions and types.
        return new Intent(prefix() + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", id(expandScreen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id(expandScreen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(expandScreen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(expandScreen, "types"));
    }

    /** The screen's playlist with the tracks of the arrays named, or with none, as the screens hand it over to expand. */
    private Playlist playlist(String arrays) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = folder;
        builder.playlistId = PACKAGE + screen;
        // With null, no tracks are added.
        if (arrays != null)
            builder.addTracks(app, id(arrays, "files"), id(arrays, "titles"), id(arrays, "descriptions"), id(arrays, "types"));
        return builder.build();
    }

    private Playlist readFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open must come before readPlaylist.
        loader.open(app, FILE);
        return loader.readPlaylist(app);
    }

    private void assertNotLoaded(PlaylistStatus expected) {
        assertEquals(expected.name(), only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status());
    }

    private Intent only(String broadcast) {
        // Exactly one broadcast, and it carries the named action.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast." + broadcast, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            urls.add(playlist.getUrl(i));
        return urls;
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(id(expandScreen, kind));
    }

    private int id(String arrays, String kind) {
        // Looks up names such as "Audio472014_track_files". getIdentifier gives 0 when the screen
        // ships no such array.
        return app.getResources().getIdentifier(arrays + "_track_" + kind, "array", app.getPackageName());
    }

    private static String shipped() {
        // This host's URL with its port replaced by DEFAULT_PORT, which is the form the shipped
        // arrays carry. For example, port 54321 becomes DEFAULT_PORT.
        return host.url("").replace(":" + host.port(), ":" + MediaHost.DEFAULT_PORT);
    }

    private String prefix() {
        // For example, "com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.", to which
        // "action." or "broadcast." is appended.
        return PACKAGE + screen + ".PlaylistManager.";
    }

    private Class<? extends IntentService> type() {
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), PACKAGE + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(type(), "getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(type(), "setCurrentPlaylist", from(Playlist.class, playlist));
    }

    private PlaylistStatus status() {
        // The Audio472014 manager exposes getStatus; the other managers expose readStatus. Both
        // take a ContextWrapper.
        return ReflectionHelpers.callStaticMethod(type(), screen.equals("Audio472014") ? "getStatus" : "readStatus",
                from(ContextWrapper.class, app));
    }
}
