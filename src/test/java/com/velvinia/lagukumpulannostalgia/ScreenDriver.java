package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Drives a screen under Robolectric the way the system and a user would: starts it from its
 * manifest entry (stubs/MediaHost serving the shipped data), runs the main looper, hands every
 * startService intent to the real service (the instance bound clients share, created on first
 * use), taps rows, long-presses them for their context menu, and works the options menu.
 * Media files "play" through ShadowMediaPlayer for DURATION_MS.
 */
public class ScreenDriver<T extends Activity> {
    private static final int DURATION_MS = 65000;
    private static final long WAIT_MS = 10000;
    /** The list area: about two and a half rows, so that it scrolls. */
    private static final int LIST_WIDTH = 480;
    private static final int LIST_HEIGHT = 120;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private ActivityController<T> controller;
    private int startId;
    private boolean holding;

    private ScreenDriver() {
        ServiceStarts.intents.clear();
        newProcess();
    }

    /**
     * A new process: the LocalBroadcastManager singleton would keep the receivers of the last test,
     * and the registered shared cache its entries.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Shows, dismisses and removes managed dialogs as the framework does (Robolectric's own
     * ShadowActivity prepares a dialog only when it creates it and keeps it from the saved state).
     * Registered in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface ActivityDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Override
        @Implementation
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Records each startService intent for the driver to deliver (Robolectric's own list of started
     * services also holds the bindService intents). Registered in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceStarts extends ShadowContextImpl {
        static final List<Intent> intents = Collections.synchronizedList(new ArrayList<Intent>());

        @Override
        @Implementation
        protected ComponentName startService(Intent service) {
            intents.add(service);
            return super.startService(service);
        }
    }

    /** Starts the screen with the launcher intent (and the extras of extras, if not null). */
    public static <T extends Activity> ScreenDriver<T> start(Class<T> screen, Intent extras) {
        MediaHost.shared();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ScreenDriver<T> driver = new ScreenDriver<>();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(driver.app, screen);
        if (extras != null)
            intent.putExtras(extras);
        driver.controller = Robolectric.buildActivity(screen, intent).setup();
        driver.idle();
        return driver;
    }

    public static <T extends Activity> ScreenDriver<T> start(Class<T> screen) {
        return start(screen, null);
    }

    public T activity() {
        return controller.get();
    }

    /**
     * Runs the main looper and the started services until neither has work left: each started
     * intent goes to its service's onStartCommand, then IntentServices work their queues (and are
     * destroyed once they stop themselves).
     */
    public ScreenDriver<T> idle() {
        boolean busy = true;
        while (busy) {
            ShadowLooper.idleMainLooper();
            busy = false;
            Map<Service, Integer> started = new HashMap<>();
            while (!holding && !ServiceStarts.intents.isEmpty()) {
                Intent intent = ServiceStarts.intents.remove(0);
                ComponentName component = intent.getComponent();
                assertNotNull("service intent without a component: " + intent, component);
                Service service = service(component.getClassName());
                if (service instanceof IntentService) {
                    // the worker waits until every intent of this round is in, as a busy worker would
                    workerLooper(service).pause();
                }
                service.onStartCommand(intent, 0, ++startId);
                started.put(service, startId);
                busy = true;
            }
            for (Map.Entry<Service, Integer> entry : started.entrySet()) {
                if (entry.getKey() instanceof IntentService) {
                    IntentService service = (IntentService)entry.getKey();
                    workerLooper(service).idle();
                    workerLooper(service).unPause();
                    if (shadowOf(service).getStopSelfId() == entry.getValue()) {
                        service.onDestroy();
                        services.values().remove(service);
                    }
                }
            }
        }
        return this;
    }

    private static ShadowLooper workerLooper(Service service) {
        return shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper"));
    }

    /** While holding, started services get no intents (e.g. a download that has not begun yet). */
    public ScreenDriver<T> holdServices(boolean hold) {
        holding = hold;
        return idle();
    }

    /** Idles until condition holds (background tasks and HTTP included); fails after 10 s. */
    public ScreenDriver<T> until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!idle().holds(condition)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    private boolean holds(BooleanSupplier condition) {
        return condition.getAsBoolean();
    }

    /** Lets time pass on the main looper (media playback, timers). */
    public ScreenDriver<T> idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        return idle();
    }

    /** The running instance of an app service, created (as the system does) when none runs. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        return (S)service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(className).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                service = Robolectric.buildService(type).create().get();
                services.put(className, service);
                return service;
            }
            final IBinder[] binder = new IBinder[1];
            app.bindService(new Intent().setClassName(app, className), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    binder[0] = service;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            ShadowLooper.idleMainLooper();
            assertTrue("no LocalBinder from " + className, binder[0] instanceof LocalBinder);
            service = (Service)((LocalBinder<?>)binder[0]).serviceRef.get();
            services.put(className, service);
        }
        return service;
    }

    /**
     * Gives an asset the tags MediaMetadataRetriever reads from it (Robolectric decodes no media):
     * file descriptors of the app's assets are told apart by their offset in the resource package.
     */
    public static void tagAsset(String path, String artist, String album, String year) throws IOException {
        DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "asset@" + offset);
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    public RecyclerView list() {
        RecyclerView list = (RecyclerView)activity().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(LIST_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(LIST_HEIGHT, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, LIST_WIDTH, LIST_HEIGHT);
        return list;
    }

    /** The row view of a list position (laid out). */
    private View row(int position) {
        list().scrollToPosition(position);
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    public List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(texts(row(i)));
        return titles;
    }

    /** Asserts that the rows show the list's playlist in its order and that a tapped row plays what it shows. */
    public ScreenDriver<T> assertRowsPlayWhatTheyShow(int position) {
        List<String> shown = rowTitles();
        PlaylistAdapter adapter = (PlaylistAdapter)list().getAdapter();
        for (int i = 0; i < shown.size(); i++)
            assertEquals(((AudioItem)adapter.getItem(i)).title, shown.get(i));
        tapRow(position);
        assertEquals(shown.get(position), service(AudioService.class).getCurrentItem().title);
        return this;
    }

    public ScreenDriver<T> tapRow(int position) {
        row(position).performClick();
        return idle();
    }

    public ScreenDriver<T> click(int viewId) {
        activity().findViewById(viewId).performClick();
        return idle();
    }

    /** Moves the seek bar as a user does. */
    public ScreenDriver<T> seekTo(int millis) {
        SeekBar bar = (SeekBar)activity().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        return idle();
    }

    /** Long-presses a row and returns its context menu (the dialog the window shows). */
    private android.app.AlertDialog contextMenu(int position) {
        row(position).performLongClick();
        ShadowLooper.idleMainLooper();
        return (android.app.AlertDialog)ShadowDialog.getLatestDialog();
    }

    /** The titles of the context menu's items. */
    private static List<String> itemTitles(android.app.AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(String.valueOf(((MenuItem)items.getAdapter().getItem(i)).getTitle()));
        return titles;
    }

    /** Long-presses a row and chooses the context menu item with that title. */
    public ScreenDriver<T> contextItem(int position, String title) {
        android.app.AlertDialog menu = contextMenu(position);
        int index = itemTitles(menu).indexOf(title);
        if (index < 0)
            fail("no context menu item " + title + " in " + itemTitles(menu));
        shadowOf(menu).clickOnItem(index);
        return idle();
    }

    /** The options menu as the action bar builds it (created, then prepared). */
    public Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity());
        activity().onCreateOptionsMenu(menu);
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    public ScreenDriver<T> menuItem(int id) {
        MenuItem item = optionsMenu().findItem(id);
        assertNotNull("no menu item", item);
        activity().onOptionsItemSelected(item);
        return idle();
    }

    /** Chooses Up, which the action bar must show, and returns the activity it starts. */
    public Intent up() {
        ActionBar bar = ((AppCompatActivity)activity()).getSupportActionBar();
        assertTrue("no Up", (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue("Up not handled", activity().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        return shadowOf(activity()).getNextStartedActivity();
    }

    /** Rotates the screen: the activity is recreated with its saved state. */
    public ScreenDriver<T> rotate() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_PORTRAIT ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        return idle();
    }

    /** Leaves the screen and comes back to it (onStop, onRestart, onStart). */
    public ScreenDriver<T> restart() {
        controller.pause().stop();
        idle();
        controller.restart().resume();
        return idle();
    }

    /** The message of the latest (support library) alert dialog. */
    public String dialogMessage() {
        return texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    /** Presses the latest alert dialog's positive button. */
    public ScreenDriver<T> confirmDialog() {
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return idle();
    }

    /** Chooses Track info in a row's context menu and waits for the track info dialog. */
    public ScreenDriver<T> openTrackInfo(int position) {
        contextItem(position, "Track info");
        return until("track info", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
    }

    /** The texts the latest dialog's scroll view (the track info) shows. */
    public String trackInfo() {
        return texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    /** The text of one field of the track info, or null while the field is hidden. */
    public String trackInfoField(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        return view.isShown() ? texts(view) : null;
    }

    /** The file the cache keeps for a URL. */
    public File cachedFile(String url) {
        return new File(service(AudioCacheService.class).getItemPath(url));
    }

    /** The user grants the storage permission the screen asked for with requestCode. */
    public ScreenDriver<T> grantStorage(int requestCode) {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        activity().onRequestPermissionsResult(requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        return idle();
    }

    /** Adds to the list every local broadcast of prefix + name, for each name; the receiver is returned. */
    public static BroadcastReceiver recordBroadcasts(List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    /** The user's answer on the system's "modify system settings" screen for this app. */
    public static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The title of the default sound of a RingtoneManager type, or null when none is set. */
    public static String soundTitle(int type) {
        Application app = RuntimeEnvironment.getApplication();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (sound == null)
            return null;
        try (Cursor entry = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            return entry.moveToFirst() ? entry.getString(0) : null;
        }
    }

    public String text(int viewId) {
        return ((TextView)activity().findViewById(viewId)).getText().toString();
    }

    public boolean visible(int viewId) {
        View view = activity().findViewById(viewId);
        return view != null && view.isShown();
    }

    /** The texts of a view and its visible descendants, joined by " | ". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView)view).getText().toString();
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                String text = texts(((ViewGroup)view).getChildAt(i));
                if (!text.isEmpty())
                    texts.append(texts.length() > 0 ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }
}
