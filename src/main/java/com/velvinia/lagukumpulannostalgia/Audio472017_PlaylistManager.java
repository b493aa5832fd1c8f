package com.velvinia.lagukumpulannostalgia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @see IntentService
 */
public class Audio472017_PlaylistManager extends IntentService {
    /**
     * Fields shared between the worker thread (onHandleIntent) and the main thread
     * (onStartCommand, onDestroy) are volatile so each sees the other's writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist outlives each service instance, which IntentService destroys once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null when the read is cancelled or fails, when the file is stale, not found or
     * unreadable. The age check applies only when maxAgeMillis > 0. Example: with a limit of
     * 86,400,000 (24 h) and a file modified 25 h ago, fileAgeMillis is 90,000,000, so it is STALE.
     * A negative age, meaning the file is dated after now, is STALE too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return p; // couldn't create loader

        try {
            // The time is taken before reading, so time spent reading is not counted in the file's
            // age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // On cancel or read failure the status is left as set by the caller (LOADING).
            if (loader.isCancelled() || loader.hasFailed()) // aborted
                return p;
            long fileAgeMillis = now - loader.lastModified; // age of file
            if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                // specified criteria for max age exceeded for this file; ignore this file
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // This runs before broadcastPlaylistLoaded stores the playlist in currentPlaylist.
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Status is read from shared preferences, so these work from any context whether or not the
     * service is running. EXPANDING counts as both loading and saving, since an expansion may save
     * afterwards.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * onCreate runs before onStartCommand and onHandleIntent, so broadcastManager is set before
     * any broadcast is sent.
     */
    @Override public void onCreate() {
        super.onCreate();
        // obtain the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Shared preferences file name and key of the stored status
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Stored values must be names of PlaylistStatus constants. Renaming a constant makes valueOf
     * throw for a value already persisted.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit() writes synchronously. setStatus is only called on the worker thread, so this
        // does not block the main thread.
        editor.commit();
    }

    /**
     * Keeps the field, which broadcasts read for EXTRA_STATUS, and the persisted value that
     * readStatus returns in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_KEY_STATUS, status);
    }

    @Override public void onDestroy() {
        // A save in progress is not aborted. Only reading or parsing is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // abort loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // abort expansion
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * Creates an intent that starts this service to perform action Load Playlist with the
     * given file name and no limit on the file's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472017_PlaylistManager.class);
        // filename of the playlist file
        intent.putExtra(EXTRA_FILENAME, filename);
        // max age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Receivers must register for the full prefixed action string.
        intent.setAction(getActionPrefix()+ BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+ BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which error or cancellation occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast action names, appended to the action prefix.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * @see IntentService
     */
    public Audio472017_PlaylistManager() {
        // Names the worker thread.
        super("Audio472017_PlaylistManager");
    }

    /**
     * Every time this service is started, onStartCommand() is called by the system, then
     * onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle action CANCEL here, before the queued intents are processed
        if (intent != null) {
            // CANCEL is handled here on the main thread because IntentService runs queued intents
            // one at a time on its worker thread, so a queued CANCEL would only be seen after the
            // running load or expansion had finished.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so it stays true for the rest of this instance's
                // life and later intents handled by it report cancellation. A new instance starts
                // with false.
                cancelRequested = true;
                // if a playlist is being loaded, abort the loading
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // cancelRequested is checked in onHandleIntent() as well
                if (expander != null)
                    expander.cancel();
                // Stopping the service quits the worker's queue, so intents still waiting are
                // dropped. The in-progress intent finishes and sees the flags set above.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread to perform the requested operation.
     *
     * @param intent An {@link Intent} specifying the desired operation; nothing is done
     *        if no intent is passed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoading() reports true from the first
                // moment of the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra applies the 24 h default (86,400,000 ms). An explicit 0 disables
                // the age limit, as createLoadIntent does.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins even when a playlist
                    // was parsed. In that case AudioService.onPlaylistLoaded has already run, but
                    // currentPlaylist is not replaced.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        broadcastPlaylistLoaded(newPlaylist, filename);
                    }
                    else {
                        // the file wasn't loaded; notify listeners with the current status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+ BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // obtain the current playlist
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Taken before expanding so error broadcasts carry the base playlist's ID. The
                // expander reuses the same ID.
                String newPlaylistID = basePlaylist.id; // same as that of base playlist
                boolean savePlaylistAfterExpanding = false;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String fileName = null;
                Playlist result = null;
                // obtain the resource IDs of the arrays with the files and titles
                // that must be inserted in the original playlist
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Filename (optional): if provided, the expanded playlist may be saved to
                // the file indicated by this name
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null fileName passes this test. savePlaylist then sets ERROR_SAVING and
                // broadcasts an error.
                savePlaylistAfterExpanding = (!"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else {
                    // obtain resources
                    Resources r = getResources();
                    if (r != null) {
                        // create expander
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                        if (expander != null) {
                            // All four resource IDs must be supplied. A missing extra yields 0,
                            // which is never a valid resource ID, so getStringArray throws
                            // Resources.NotFoundException.
                            String files[] = r.getStringArray(filesResID);
                            String titles[] = r.getStringArray(titlesResID);
                            String descriptions[] = r.getStringArray(descriptionsResID);
                            String trackTypes[] = r.getStringArray(trackTypesResID);
                            // initialize the expander with the settings from the current playlist
                            expander.name = basePlaylist.name;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.autoPlay = basePlaylist.autoPlay;
                            expander.startIndex = basePlaylist.startIndex;
                            // insert into the expander's playlist the tracks indicated
                            // by the arrays
                            result = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before a null result, so a cancelled expansion is never
                // reported as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistID);
                }
                else if (result == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistID);
                }
                else {
                    // AudioService, receivers and currentPlaylist all get the expanded result.
                    setStatus(PlaylistStatus.EXPANDED);
                    // notify AudioService about the expanded playlist
                    AudioService.onPlaylistExpanded(result);
                    // broadcast the new playlist
                    broadcastPlaylistExpanded(result);
                    // if indicated, save the expanded playlist to file fileName
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(result, fileName);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Stores the loaded playlist and broadcasts its file name and ID.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // currentPlaylist is stored before the broadcast, so a receiver calling
        // getCurrentPlaylist() gets the new playlist.
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // store the loaded playlist
            currentPlaylist = playlist;
            // put in the intent the filename
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // put in the intent the playlist ID
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Stores the expanded playlist and broadcasts its ID.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // store the expanded playlist
            currentPlaylist = playlist;
            // put in the intent the playlist ID
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Default value (24 h) for # of milliseconds elapsed between current time and time file
     * was last modified.
     */
    private static final long DEFAULT_MAX_AGE_MILLISEC = 24 * 60 * 60 * 1000L;
    /**
     * Action Load Playlist
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Action Expand Playlist
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Action Save Playlist
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Action Cancel
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Use to retrieve the filename
     */
    protected static final String EXTRA_FILENAME = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME";
    /**
     * Use to retrieve the playlist ID
     */
    private static final String EXTRA_PLAYLIST_ID = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Use to retrieve the resource ID of the array with the filenames for action Expand
     */
    private static final String EXTRA_FILES_RES_ID = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Use to retrieve the resource ID of the array with the titles for action Expand
     */
    private static final String EXTRA_TITLES_RES_ID = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Use to retrieve the resource ID of the array with the descriptions for action Expand
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Use to retrieve the resource ID of the array with the track types for action Expand
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Use to retrieve the value for boolean EXTRA_SAVE_AFTER_EXPANDING. If true, playlist
     * is saved to EXTRA_FILENAME file after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Use to retrieve the maximum age in milliseconds of a file that can be loaded
     * (difference between current time and time the file was last modified). If this age is
     * exceeded, the file is not loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Use to retrieve the playlist manager status
     */
    static final String EXTRA_STATUS = "com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.STATUS";
}
