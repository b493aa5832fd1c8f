/*
 * Keeps one selected audio cache in memory, hands downloads, cache saves, cache loads and per-file
 * updates to other services through intents, and reacts to their local broadcasts. A download
 * request marks the item QUEUED, gives it a path, starts FileDownloader, raises a counter of
 * active downloads and keeps the service in the foreground. FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver move item states forward, lower that counter and, at zero, save the
 * cache if it changed and leave the foreground. Shared state covers the static map of caches by
 * file name, the current cache and its name, the modified and saved timestamps, the names of the
 * save and load in progress, and the set of pending URIs. onCreate must run first, because it
 * assigns the broadcaster and registers the receivers that every later step relies on.
 */
package com.velvinia.lagukumpulannostalgia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of clients: bound clients get the instance through LocalBinder and call the
 * AudioCacheListener methods directly, and started clients send action intents that onStartCommand
 * dispatches. Results from the worker services come back as local broadcasts to the four inner
 * receivers. LocalBroadcastManager delivers those on the main thread, the same thread as the
 * service lifecycle callbacks.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheListener
{

    // FileDownloader BroadcastReceiver
    private FileDownloaderReceiver   downloaderReceiver;
    // saver BroadcastReceiver
    private AudioCacheSaverReceiver  saverReceiver;
    // loader BroadcastReceiver
    private AudioCacheLoaderReceiver loaderReceiver;
    // updater receiver
    private AudioCacheUpdaterReceiver updaterReceiver;

    // cache filename saver is working on
    private String savingFileName;
    // cache filename loader is working on
    private String loadingFileName;

    // cache filename to load once the current save has finished
    private String pendingCacheName = "";

    /**
     * Passed to every AudioCacheMap this service creates. The unit of the number is defined by
     * AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to every cache this service creates or activates, and detached again in onDestroy.
     * It turns a deletion result into a DELETED broadcast on success, or an ERROR broadcast whose
     * localized message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleted(String from_uri, String to_path, final boolean success) {
            if (success) {
                broadcastDeleted(from_uri, to_path);
            } else {
                broadcastErrorMessage(from_uri,
                        getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };
    // name of the currently selected cache
    private String currentCacheName = "";
    // current cache, may not be the same as static cache instance
    private AudioCacheMap currentCache =
            new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    // broadcasts changes in download state
    private StatusListener statusBroadcaster = new StatusListener() {
        // Every item state change, in any cache carrying this listener, moves lastModifiedTime
        // forward. That makes isModified true, so the next saveIfModified writes the cache. It
        // relies on broadcaster, which onCreate assigns, and sends STATUS_CHANGE with the state's
        // enum name and the URI.
        @Override
        public void onStatusChanged(String from_uri, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            // Sent without a target component, so any local receiver whose filter matches the
            // action and the default category gets it.
            Intent intent = new Intent();
            intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.STATUS", state.name());
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILE", from_uri);
            broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(from_uri, state);
            }
        }
    };
    /**
     * Static, so registered instances outlive a service instance and can be reached through
     * getCache without holding the service. ConcurrentHashMap accepts no null keys or values,
     * which is why registerCache checks both and removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Register an audio cache.
     *
     * @param filename the file name associated with the cache
     * @param cache the audio cache, can be null
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        // A null or empty name is ignored entirely. A null cache unregisters the name rather than
        // storing null.
        if (filename != null && filename.length() > 0) {
            // Created lazily on the first registration, which is why getCache and the loader
            // receiver only read it after a registration.
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Return an audio cache instance for the specified filename.
     *
     * @return can be null
     */
    public static AudioCacheMap getCache(final String filename) {
        AudioCacheMap result = null;
        // Gives null for an empty name, for an unknown name, and before anything has been
        // registered.
        if (filename != null && filename.length() > 0 && caches != null) {
            result = caches.get(filename);
        }
        return result;
    }

    /**
     * The stored key is this prefix followed by the cache file name, kept in the private
     * preferences file named "AudioCacheService".
     */
    private static final String PROPERTY_NOTFOUND = "notfound_";

    /**
     * Set "not found" marker for specified cache file name.
     *
     * @param context current application context
     * @param filename the cache file name
     */
    private static void markNotFound(final Context context, final String filename) {
        // Writes a persistent flag that isMarkedNotFound reads back. requestMergeAndDelete skips
        // any name carrying the flag, and nothing in this class clears it. apply() writes to disk
        // asynchronously, but the in-memory preferences see the value at once. A null or empty
        // name writes nothing.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PROPERTY_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start background service to save the specified audio cache instance.
     *
     * @param filename the file name associated with the specified cache instance
     * @param cache the audio cache instance
     */
    private void startSaver(final String filename, final AudioCacheMap cache)
    {
        // Saves are deduplicated by name: a second request for the name already being saved is
        // dropped until a saver result clears savingFileName. A request for a different name
        // replaces savingFileName, so the saver receiver then ignores the result of the earlier
        // save. Registering before starting lets the saver reach this exact instance through
        // getCache.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME", filename);
            savingFileName = filename;
            // The start time, not the finish time, becomes lastSavedTime on SAVED. Example: an
            // item changes at 100 and the save starts at 150; another change at 170 is not in that
            // save, and after SAVED lastSavedTime is 150, so 170 > 150 keeps isModified true.
            savingStartTime = System.currentTimeMillis();
            // A service started this way must call startForeground soon after it starts, as the
            // platform requires on Android O and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Activate the specified cache.
     *
     * @param filename the cache name
     * @param allow_merge true if the current cache should be merged into an already existing one
     */
    private void activateCache(final String filename, final boolean allow_merge)
    {
        // only create a new cache instance if there is not one for the specified filename
        AudioCacheMap cache = getCache(filename);
        // No instance exists for this name yet. It is registered and used until the asynchronous
        // load reports LOADED: with allow_merge the current instance, so its entries are kept,
        // else an empty one.
        if (cache == null) {
            if (!allow_merge || currentCache == null || currentCache == AudioCacheMap.EMPTY) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }
            // Without this listener, state changes in the new instance would neither move
            // lastModifiedTime nor reach STATUS_CHANGE listeners.
            currentCache.statusListener = statusBroadcaster;
            // cache was not initialized so save it to the map
            registerCache(filename, currentCache);
            // load the cache now
            loadCache(filename);
        } else {
            // cache already exists
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusBroadcaster;
            // The identity check avoids merging an instance into itself. Example: the first
            // selection registers the current instance under the name, and when LOADED arrives
            // activateCache runs again, finds that same instance registered, and skips the merge.
            if (allow_merge && currentCache != null && cache != currentCache) {
                // merge from previous cache
                cache.merge(currentCache);
            }
            // From here on all item requests, such as setState, requestDownload and getItem, go to
            // this instance.
            currentCache = cache;
        }
        currentCacheName = filename;
    }

    /**
     * Return true if the specified cache file name is marked "not found".
     *
     * @param context current application context
     * @param filename the cache file name
     * @return true if marked "not found"
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        // An absent key reads as false, so names never marked count as present.
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PROPERTY_NOTFOUND + filename, false);
            }
        }
        return result;
    }

    /**
     * Save the current cache if it is has been modified.
     */
    private void saveIfModified()
    {
        // Only starts a save when some change came after the start of the last completed save.
        // startSaver also drops the request while currentCacheName is still empty.
        if (isModified()) {
            startSaver(currentCacheName, currentCache);
        }
    }

    /**
     * Broadcast that the file to be downloaded is already in the cache.
     *
     * @param from_uri the originating URI
     * @param to_path the path for the file to download
     */
    private void broadcastAlreadyInCache(final String from_uri, final String to_path)
    {
        // Sent instead of starting a download. No downloader runs, so activeDownloads and
        // pendingDownloads stay unchanged.
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", from_uri);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Register the current cache and save it.
     */
    private void saveCurrentCache()
    {
        // Registers even when startSaver then drops the request because a save of this name is
        // already running, so getCache(currentCacheName) still returns the instance that is
        // current at this moment.
        registerCache(currentCacheName, currentCache);
        saveCache(currentCacheName);
    }

    /**
     * Save the current cache under the specified file name.
     *
     * @param filename the cache file name
     */
    private void saveCache(final String filename)
    {
        // Always writes the contents of currentCache, whatever name is given. A SAVE_CACHE request
        // with another name therefore stores the current items under that name.
        startSaver(filename, currentCache);
    }

    /**
     * Start background service to load the specified cache.
     *
     * @param filename the cache file name
     */
    final void loadCache(final String filename)
    {
        // Loads are deduplicated by name. loadingFileName is cleared by a LOADED result for the
        // current name, or by a CANCELLED, FILE_NOT_FOUND or ERROR result for that name, and not
        // by merge loads, which requestMergeAndDelete starts separately.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME", filename);
            loadingFileName = filename;
            // A plain startService, unlike the saver and the updater, which are started as
            // foreground services.
            startService(intent);
            // Clears the queued name once its load is under way, so the saver receiver does not
            // start it a second time.
            if (filename.equals(pendingCacheName)) {
                pendingCacheName = "";
            }
        }
    }

    // track when the cache is modified
    private long lastModifiedTime;
    // start time of the last save that finished
    private long lastSavedTime;
    // when the save in progress started; changes after it are not in that save
    private long savingStartTime;

    /**
     * Return true if the cache has been modified since the last save.
     *
     * @return whether it has been modified
     */
    private boolean isModified() {
        // A strict comparison, and both times start at 0, so a new service counts as unmodified
        // until a status change or a completed load moves lastModifiedTime. Example:
        // lastModifiedTime 200 and lastSavedTime 150 give true; equal values give false.
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Local broadcast manager to send internal messages.
     */
    LocalBroadcastManager broadcaster;

    private StatusListener statusListener;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so progress updates change the same builder and reuse its title, icon
     * and ongoing flag. It posts to the "audio_cache" channel that onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps the frequent progress updates from alerting again, and
            // setOngoing keeps the user from dismissing the notification while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Raised by one for each download started through startForegroundNotification. Lowered by
     * DOWNLOADED, CANCELLED and ERROR results that belong to the current cache or to a pending
     * URI. Clamped at 0, and reaching 0 is what saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose download has been started and has not yet reported a result. It is set back to
     * null whenever its last entry is removed, so every reader goes through the null check in
     * isPending.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;

    /**
     * Returns a LocalBinder wrapping this instance, so in-process clients call the service methods
     * directly without intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the platform to call onRebind when new clients bind after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the notification channel before any foreground notification can be posted, then
     * registers the four local receivers once each. Each registration is guarded by a null check
     * so that it is not repeated.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. This one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Makes sure a real instance carrying statusBroadcaster is current before the first
        // request arrives.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusBroadcaster;
        // Registers for all five downloader results. Each filter also needs CATEGORY_DEFAULT,
        // which every broadcast in this class adds.
        if (downloaderReceiver == null) {
            // initialize the broadcast receiver
            IntentFilter intentFilter = new IntentFilter( "com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver( downloaderReceiver, intentFilter );
        }
        // initialize the saver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvinia.lagukumpulannostalgia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            // Resets the save name at registration, so the first startSaver is not blocked by a
            // stale name.
            savingFileName = "";
        }
        // initialize the loader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            // Resets the load name in the same way, so the first loadCache is not blocked.
            loadingFileName = "";
        }
        // Receives the results for downloads that were written into a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvinia.lagukumpulannostalgia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.velvinia.lagukumpulannostalgia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters all receivers first, so no result arrives while the service is torn down. The
     * save started by saveIfModified runs in its own service, and its result broadcast is no
     * longer received here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if (currentCache != null) {
            // Any instance registered in the static map stays there after this service is gone.
            // Detaching the callbacks keeps it from calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // With currentCache null, the AudioCacheListener methods below fall back to their empty
        // results or do nothing.
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Only delegates to the superclass. Cached data is not released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Actions that match none of the branches are ignored.
     * Because the service is not sticky, the system never restarts it with a null intent.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        String action = intent.getAction();
        if (action.equals("com.velvinia.lagukumpulannostalgia.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.velvinia.lagukumpulannostalgia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
            // An empty FILENAME falls back to the current cache name. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentCacheName != null &&
                    currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            // When ONLY_IF_CHANGED is missing or false, the cache is saved unconditionally. When
            // it is true, the cache is saved only if isModified holds.
            if (!intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.velvinia.lagukumpulannostalgia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
            // Uses the same fallback to the current name as SAVE_CACHE. loadCache ignores a name
            // that is still empty and a name that is already loading.
            if ((filename == null || filename.length() == 0) &&
                    currentCacheName != null &&
                    currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            loadCache(filename);
        }
        else if (action.equals("com.velvinia.lagukumpulannostalgia.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT arrives as
            // null, which requestDownload accepts.
            requestDownload(
                    intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI"),
                    intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.velvinia.lagukumpulannostalgia.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI"));
        }

        // do not restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * This and the three setters below forward to the current instance, and do nothing once
     * onDestroy has cleared it.
     */
    @Override
    public final void setState(final String from_uri, final CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(from_uri, state);
        }
    }

    @Override
    public final void setState(final String from_uri, final int progress, final CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(from_uri, progress, state);
        }
    }

    @Override
    public final void setProgress(final String from_uri, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(from_uri, progress);
        }
    }

    @Override
    public final void setLocked(String from_uri, final boolean locked) {
        if (currentCache != null) {
            currentCache.setLocked(from_uri, locked);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached and present,
     * or when a download was started. Returns false when there is no cache, when the URI is null
     * or empty, or when CachePrefs does not allow caching. The pending check comes first, so a
     * second request for the same URI starts nothing, even with overwrite set.
     */
    @Override
    public final boolean requestDownload(final String from_uri, final boolean overwrite,
                                   final boolean autoplay,
                                   final PendingIntent autoplay_pending_intent) {
        // check if specified URI is already a pending download
        if (isPending(from_uri)) {
            // download is already pending
            return true;
        }

        // don't download if no argument
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {

            // With overwrite set, the cached-file check is skipped and a new download is always
            // started.
            if (!overwrite) {
                // don't download if already in cache
                if (currentCache.hasFile(from_uri)) {
                    String to_path = currentCache.getPath(from_uri);
                    // verify that file exists before aborting
                    if (new File(to_path).exists()) {
                        currentCache.setState(from_uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(from_uri, to_path);
                        return true;
                    }
                }
            }

            // Checked after the already-cached case, so an existing file is still reported even
            // when new downloads are not allowed.
            if (!CachePrefs.isAllowed()) {
                // don't download if not enabled
                return false;
            }

            // Only a download that is started raises activeDownloads by one. DOWNLOADED, CANCELLED
            // and ERROR results from the downloader or updater lower it again.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            // set state to queued to show pending download
            currentCache.setState(from_uri, CacheItem.CacheState.QUEUED);

            // force directory creation
            new File(currentCache.getDirectory()).mkdirs();

            // download file to an available path
            String to_path = currentCache.getAvailablePath(from_uri);
            // The path is stored in the item before the intent is built, so the item and the
            // TO_PATH sent to the downloader agree.
            currentCache.setPath(from_uri, to_path);

            Intent intent = new Intent(
                    this, FileDownloader.class);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", from_uri);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH", currentCache.getPath(from_uri));
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", autoplay);
            // Receivers compare this name with currentCacheName to decide whether a result belongs
            // to the selected cache. Results for another name go through the updater.
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            // A time stamp for the downloader, taken when the request is made.
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplay_pending_intent != null) {
                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT", autoplay_pending_intent);
            }
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.OVERWRITE", false);
            ArrayList<String> unacceptable_list = new ArrayList<>();
            unacceptable_list.add("text/html");
            intent.putStringArrayListExtra("com.velvinia.lagukumpulannostalgia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_list);
            startService(intent);
            // Added after the start, so later requests for this URI return early at the isPending
            // check.
            addPending(from_uri);
            return true;
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // Empty when no cache is current, for example after onDestroy.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    /**
     * Broadcast that the specified file has been removed from the cache.
     *
     * @param from_uri URI of downloaded file
     * @param to_path path of file in local cache
     */
    final void broadcastDeleted(final String from_uri, final String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", from_uri);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that an audio caching error has occurred.
     */
    final void broadcastError() {
        // Uses the same action as broadcastErrorMessage, but with an empty FILE and no
        // ERROR_MESSAGE extra, which tells receivers the error is generic.
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void requestMergeAndDelete(final String from_filename) {
        // Skips names already marked not found and the current name, since merging the current
        // cache into itself has no meaning. The loader's LOADED result with MERGE_AND_DELETE does
        // the merge; FILE_NOT_FOUND marks the name so it is not tried again.
        if (from_filename.length() > 0 &&
                !isMarkedNotFound(this, from_filename) &&
                !from_filename.equals(currentCacheName)) {
            Intent intent = new Intent(
                    this, AudioCacheLoader.class);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME", from_filename);
            // This flag routes the loader's result to the merge branches of the loader receiver
            // instead of the normal load path.
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Broadcast that an audio caching error has occurred.
     */
    final void broadcastErrorMessage(final String from_uri, final String message) {
        // Shares its action with broadcastError. Here ERROR_MESSAGE carries the text, and FILE
        // carries the URI the error concerns.
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILE", from_uri);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void selectCache(final String filename) {
        // An empty name is ignored. Example: with current "a", selecting "b" saves "a" through
        // saveCurrentCache, then activates "b" without a merge. If "b" is not registered, that
        // gives an empty instance, and a load is started.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentCacheName)) {
                    // no change
                    return;
                }
                // The first selection keeps the items gathered so far, such as downloads requested
                // before any cache was chosen, by merging them into the chosen cache.
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    // no prior selection, so the very first switch is done with a merge;
                    // this also makes sure the file is loaded
                    activateCache(filename, true);
                    // done
                    return;
                }
                // Saving before the switch keeps the old cache's changes, because activateCache
                // replaces currentCache.
                saveCurrentCache();
                // fall-through to allow cache to be loaded
            }
            // load the specified cache (no merge)
            activateCache(filename, false);
        }
    }

    @Override
    public final String getItemPath(final String from_uri) {
        // Empty when no cache is current. Otherwise it is whatever path the cache holds for the
        // URI.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(from_uri);
        }
        return result;
    }

    @Override
    public final String getItemFileName(String from_uri) {
        // Empty when no cache is current, just as getItemPath is.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFileName(from_uri);
        }
        return result;
    }

    /**
     * Return the path of the specified file name in the cache directory.
     *
     * @param fileName the file name of a cache item
     * @return the path of the file
     */
    public String getCachedFilePath(final String fileName) {
        // Joins the current cache directory and the name. Example: directory "/data/files/cache"
        // and "a.mp3" give "/data/files/cache/a.mp3".
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Broadcast that an audio cache has been loaded.
     */
    final void broadcastLoaded(final String filename) {
        // Carries the cache file name. For a merge load this is the merged-away name, not the
        // current one.
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that an audio cache was cancelled.
     *
     * @param filename the cache filename
     */
    final void broadcastCancelled(final String filename) {
        // Shared by the saver and the loader receivers, so listeners tell them apart only by the
        // FILENAME extra.
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Record a download of the specified URI as pending.
     *
     * @param from_uri URI of item to manage
     */
    private void addPending(final String from_uri) {
        // Set semantics keep a single entry when both requestDownload and the DOWNLOADING
        // broadcast add the same URI.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from_uri);
    }

    /**
     * Return true if a download of the specified URI is pending.
     *
     * @param from_uri URI of item
     * @return whether the download is pending
     */
    final boolean isPending(final String from_uri) {
        // Null-safe for both the set and the URI, so callers need no checks of their own.
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     * Notify broadcast listeners that a download is pending/started.
     *
     * @param from_uri URI of item to download
     * @param to_path path of file in local cache
     */
    private void broadcastDownloading( final String from_uri, final String to_path ) {
        // Sent when the downloader reports it has started, after the item has been set to
        // DOWNLOADING.
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", from_uri);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file from the specified URI has been downloaded to the specified path.
     *
     * @param from_uri URI of downloaded file
     * @param to_path path of file in local cache
     */
    final void broadcastDownloaded(final String from_uri, final String to_path) {
        // Sent both from the downloader receiver and from the updater receiver, so listeners may
        // see it for downloads stored in another cache file.
        Intent intent = new Intent();
        intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", from_uri);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final boolean deleteCache(final String from_uri) {
        // Returns true as soon as these conditions hold, before the deletion finishes or even
        // starts. The outcome is reported later as a DELETED or ERROR broadcast. A cached entry
        // with an empty path also returns true and changes nothing.
        if (currentCache != null && from_uri != null && from_uri.length() > 0 &&
                CachePrefs.isAllowed() && currentCache.hasFile(from_uri)) {
            // delete the cached file
            final String path = currentCache.getPath(from_uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {

                    // The deletion runs in a FileDeleteTask, and its callback unlocks the item and
                    // sets it READY only after a successful delete.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(final boolean success) {
                            if (success) {
                                currentCache.setLocked(from_uri, false);
                                currentCache.setState(from_uri, CacheItem.CacheState.READY);
                                broadcastDeleted(from_uri, path);
                            } else {
                                broadcastErrorMessage(from_uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // no file so set items as ready
                    currentCache.setLocked(from_uri, false);
                    // A file already gone counts as deleted: the item is unlocked and set READY at
                    // once, but no DELETED broadcast is sent.
                    currentCache.setState(from_uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean download(final String from_uri) {
        // Never overwrites and never autoplays, so an existing cached file is reported through
        // ALREADY_IN_CACHE.
        return requestDownload(from_uri, false, false, null);
    }

    /**
     * Stop downloading the file from the specified URI.
     *
     * @param from_uri URI of file to stop downloading
     */
    @Override
    public final void cancelDownload(final String from_uri) {
        // Only QUEUED and DOWNLOADING items get a cancel request. The counter and the pending set
        // are updated later, when the downloader's CANCELLED broadcast arrives.
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(from_uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        FileDownloader.ACTION_CANCEL,
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", from_uri);
                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current name, so the cancel result is matched to this cache in the
                // same way as a download result.
                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    @Override
    public final CacheItem getItem(final String from_uri) {
        // Falls back to CacheItem.emptyItem rather than null when no cache is current.
        if (currentCache != null) {
            return currentCache.getItem(from_uri);
        }
        return CacheItem.emptyItem();
    }

    @Override
    public final boolean containsItem(final String from_uri) {
        // False when no cache is current.
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.containsItem(from_uri);
        }
        return result;
    }

    @Override
    public final boolean hasFile(final String from_uri) {
        // False when no cache is current, which also makes requestDownload and deleteCache skip
        // their cached-file branches.
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasFile(from_uri);
        }
        return result;
    }

    /**
     * Start as foreground service with the specified notification.
     *
     * @param notification notification for foreground service
     */
    private void startForegroundNotification(final Notification notification) {
        // Every download uses the same notification id, so there is one notification whatever the
        // count, and calling startForeground again only replaces it. Example: two requests raise
        // the count to 2; the first result lowers it to 1 and stays in the foreground; the second
        // reaches 0, saves and removes the notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // FileDownloader receiver

    /**
     * FileDownloader BroadcastReceiver
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {

        /**
         * is_current_cache compares the cache name that requestDownload put into the intent with
         * the current name. After a cache switch, a result for the old cache is still handled
         * locally only if the current cache contains the URI.
         */
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.AUDIO_CACHE_FILENAME");
            boolean is_current_cache = filename != null && filename.equals(currentCacheName);
            // The branches test distinct actions, so at most one of them handles a given intent,
            // even though this first if is not chained to the others.
            if ("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // notify registered listeners that download is pending
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI");
                // only perform the following if URI is in the cache
                if (from_uri != null && from_uri.length() > 0 &&
                        (is_current_cache || currentCache.containsItem(from_uri))) {
                    // The URI is added to the pending set even if requestDownload did not add it;
                    // the set keeps a single entry.
                    String to_path = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH");
                    currentCache.setState( from_uri, CacheItem.CacheState.DOWNLOADING );
                    addPending(from_uri);
                    broadcastDownloading(from_uri, to_path);
                }
            }
            // A DOWNLOADED result for the current cache, or for a URI the current cache contains,
            // updates the item here. A result for any other cache name is also handed to the
            // updater below.
            if ("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_cache || currentCache.containsItem(from_uri)) {
                        // save downloaded file path
                        String to_path = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH");

                        // The item is locked before its state changes to DOWNLOADED. deleteCache
                        // unlocks it again.
                        currentCache.setLocked(from_uri, true);

                        currentCache.setState(from_uri, CacheItem.CacheState.DOWNLOADED);
                        // if autoplay was initiated then start playback on download complete
                        if (intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay
                                    = intent.getParcelableExtra(
                                    "com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    // A PendingIntent that has already been cancelled is ignored,
                                    // so playback simply does not start.
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to do
                                }
                            }
                        }
                        // the foreground count is only updated for the current cache or a pending download
                        boolean update = is_current_cache || isPending(from_uri);

                        // update was computed above, before this removal. Removing first would
                        // make isPending false and skip the counter decrement.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast before the counter update, so listeners hear about this
                        // download before the save that may follow at zero.
                        broadcastDownloaded(from_uri, to_path);

                        if (update) {
                            activeDownloads--;
                            // At zero, the cache is saved before leaving the foreground, and
                            // stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for every result with another cache name, whether or not the
                    // branch above also handled it. The cache file named in the intent gets the
                    // path through AudioCacheUpdater.
                    if (!is_current_cache) {
                        // update the cache file the download belongs to
                        String to_path = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH");
                        // The nested checks require a cache name, a URI and a path before the
                        // updater is started. The outer check already required the URI.
                        if (filename != null && !filename.isEmpty()) {
                            if (from_uri != null && !from_uri.isEmpty()) {
                                if (to_path != null && !to_path.isEmpty()) {
                                    Intent set_downloaded_intent = new Intent(
                                            "com.velvinia.lagukumpulannostalgia.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    // Copies every extra from the downloader's intent, including
                                    // AUTOPLAY and AUTOPLAY_INTENT, so they can travel on to the
                                    // updater.
                                    set_downloaded_intent.putExtras(intent.getExtras());
                                    set_downloaded_intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUDIO_CACHE_FILENAME", filename);
                                    set_downloaded_intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.KEY", from_uri);
                                    set_downloaded_intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PATH", to_path);
                                    // Started as a foreground service, so the updater must call
                                    // startForeground soon after it starts.
                                    ContextCompat.startForegroundService(AudioCacheService.this, set_downloaded_intent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the item state is not touched.
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 &&
                        (is_current_cache || currentCache.containsItem(from_uri))) {
                    long progress_bytes = intent.getLongExtra("com.velvinia.lagukumpulannostalgia.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.velvinia.lagukumpulannostalgia.extra.TOTAL_BYTES", 0);
                    String to_path = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.TO_PATH");
                    // show only the file name of the target path
                    if (to_path == null) to_path = ""; else {
                        int idx = to_path.lastIndexOf('/');
                        if (idx < 0) {
                            idx = to_path.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            to_path = to_path.substring(idx + 1);
                        }
                    }
                    // Both byte counts are cast to int, and the last argument false selects a
                    // determinate bar. Example: 5,000,000 of 10,000,000 bytes fills half the bar.
                    Notification notification = getNotificationBuilder().setContentText(to_path).setProgress((int) total_bytes, (int) progress_bytes, false).build();
                    // Posts under the foreground notification's id, so it replaces that
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // ensure URI is for cache
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 &&
                        (is_current_cache || currentCache.containsItem(from_uri))) {
                    // The state changes before the counter update, so a save triggered at zero
                    // already holds CANCELLED.
                    currentCache.setState(from_uri, CacheItem.CacheState.CANCELLED);
                    // As in the DOWNLOADED branch, update is read before the removal. A cancel of
                    // the current cache or of a pending URI counts against activeDownloads.
                    boolean update = is_current_cache || isPending(from_uri);
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.FileDownloader.broadcast.ERROR".equals(action)) {
                // ensure URI is for cache
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI");
                // The same ownership check as for the other results: the current cache name, or a
                // URI the current cache contains.
                if (from_uri != null && from_uri.length() > 0 &&
                        (is_current_cache || currentCache.containsItem(from_uri))) {
                    // update the cached item before notifying status listeners
                    currentCache.setState(from_uri, CacheItem.CacheState.ERROR);
                    String error_message =
                            intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the URI. Otherwise a
                    // generic error with an empty FILE is sent.
                    if (error_message != null && error_message.length() > 0) {
                        // broadcast error message
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.ERROR_MESSAGE", error_message);
                        error_intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILE", from_uri);
                        broadcaster.sendBroadcast(error_intent);
                    } else {
                        // broadcast generic error
                        broadcastError();
                    }
                    // Read before the removal, as in the other branches, so the counter is lowered
                    // exactly when the URI was pending or the result belongs to the current cache.
                    boolean update = is_current_cache || isPending(from_uri);
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    // AudioCacheSaver receiver

    /**
     * AudioCacheSaver BroadcastReceiver
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            // Each of the three outcomes acts only when its name matches savingFileName. Results
            // from a save that a later startSaver for another name replaced are therefore ignored.
            String action = intent.getAction();
            if ("com.velvinia.lagukumpulannostalgia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Makes isModified false unless a status change moved lastModifiedTime past
                    // the start of this save.
                    lastSavedTime = savingStartTime;
                    // The saver's result is rebroadcast under this service's own SAVED action for
                    // its listeners.
                    Intent saved_intent = new Intent();
                    saved_intent.setAction("com.velvinia.lagukumpulannostalgia.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved_intent);
                    // Cleared so that a later save of the same name is no longer blocked by the
                    // check in startSaver.
                    savingFileName = "";
                    // A load queued while this save ran starts only after the save's result
                    // arrives. The same happens on cancel and on error below.
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastSavedTime is left alone here, so a cancelled save leaves isModified
                // unchanged and the next saveIfModified tries again.
                String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // The same as cancel, except listeners get a generic error instead of CANCELLED.
                String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }

    }

    // AudioCacheUpdater receiver

    /**
     * AudioCacheUpdater BroadcastReceiver
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            // Results are keyed by KEY, the URI that FileDownloaderReceiver put into the updater
            // intent.
            String action = intent.getAction();
            if ("com.velvinia.lagukumpulannostalgia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // ensure a URI is given
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.PATH");
                    // Autoplay for a download stored in another cache file runs here, once the
                    // updater reports SAVED.
                    if (intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }
                    // A URI the downloader receiver already removed from the pending set is not
                    // counted again here. Example: a pending URI, not in the current cache, for
                    // another cache name: DOWNLOADED lowers the counter and removes the URI, so
                    // this SAVED only broadcasts.
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Pending here means the downloader receiver did not count this URI,
                        // because the current cache does not contain it, so the counter is lowered
                        // at this point.
                        broadcastDownloaded(from_uri, to_path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        // The broadcast is still sent, so listeners learn the download finished
                        // even when it was not pending.
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            } else if ("com.velvinia.lagukumpulannostalgia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // ensure a URI is given
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.KEY");
                // A cancelled update only cleans up the counter and the pending set. No broadcast
                // is sent.
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velvinia.lagukumpulannostalgia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // ensure a URI is given
                String from_uri = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.KEY");
                // The same cleanup as for cancel. The updater's error is not passed on to
                // listeners.
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // AudioCacheLoader receiver

    /**
     * AudioCacheLoader BroadcastReceiver
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            // A LOADED result takes one of two paths. With MERGE_AND_DELETE it absorbs an old
            // cache file into the current one; otherwise it activates the cache just loaded.
            String action = intent.getAction();
            if ("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
                boolean changed = false;
                if (filename != null && filename.length() > 0) {
                    // Merge loads never touch loadingFileName, since loadCache did not set it for
                    // them.
                    if (intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.MERGE_AND_DELETE", false)) {
                        // A merge load whose name has meanwhile become the current name is
                        // ignored, and nothing is broadcast.
                        if (!filename.equals(currentCacheName)) {
                            // the loader filled the instance registered under the name, so that instance is used
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusBroadcaster;
                                // Merging the current instance into the loaded one keeps items
                                // added since the current cache was selected.
                                if (cache != currentCache && currentCache != null) {
                                    // merge the current cache into the loaded one
                                    cache.merge(currentCache);
                                }
                                // use newly loaded cache
                                currentCache = cache;
                                // add new loaded cache to map with current name
                                registerCache(currentCacheName, currentCache);
                                // delete old cache from storage
                                final File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is stored.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not checked. The flag set next stops
                                    // future merge attempts either way.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(final boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // prevent future deletion attempts
                                markNotFound(AudioCacheService.this, filename);
                                // remove old cache from map
                                caches.remove(filename);
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Marks the merged cache as modified, so the next saveIfModified
                            // writes it under the current name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // ensure current cache and not a load already past
                        if (filename.equals(currentCacheName)) {
                            // Activates with a merge. activateCache finds the instance registered
                            // under this name, and if it differs from the current one, merges the
                            // current items into it before switching.
                            activateCache(filename, true);
                            if (filename.equals(pendingCacheName)) {
                                pendingCacheName = "";
                            }
                            // Loading counts as a change, so the loaded cache is saved again at
                            // the next saveIfModified.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only for the current name. A LOADED result for a name that
                            // is no longer current leaves the load name as it is.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
                // Only the load being tracked is reported as cancelled and cleared.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
                // For merge loads, a missing file is recorded so requestMergeAndDelete does not
                // try it again. For regular loads, only the tracked name produces a generic error.
                if (intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // ensure current cache is in error
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.velvinia.lagukumpulannostalgia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.FILENAME");
                // Errors from merge loads are ignored, so the name is not marked and a later
                // requestMergeAndDelete may try again.
                if (!intent.getBooleanExtra("com.velvinia.lagukumpulannostalgia.extra.MERGE_AND_DELETE", false)) {
                    // ensure current cache is in error
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

}
