/*
 * Hosts a single fixed playlist of audio tracks as a scrolling list, with play, pause, previous
 * and next buttons, a seek bar, shuffle and repeat toggles, and per-track context actions such as
 * setting a sound, sharing, showing track info and managing downloads. In onStart it binds a
 * playback service and a cache service and registers three local broadcast receivers; onStop
 * undoes all of these. When the playback connection arrives, it either hands this playlist to the
 * service or adopts the service's instance of the same playlist. Loading, expanding and saving the
 * playlist run in a separate playlist manager service, and the results come back as broadcasts.
 * Track info opens a progress dialog whose preparation starts a lookup task, and the lookup's
 * callback fills the trackInfo fields and opens the info dialog.
 */
package com.velvinia.lagukumpulannostalgia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click handler for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so rows and buttons all go through the same playTrack and
 * onContextItemSelected paths.
 */
public class Audio472017
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance and consulted by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These group ids tag context menu items, and each item's id carries the track index. Groups 1
     * to 3 also serve as the permission request codes that requestPermissionAndSet and
     * onRequestPermissionsResult exchange, and as the values held in pendingRequestCode.
     */
    private static final int MENU_GROUP_RINGTONE          = 1;
    private static final int MENU_GROUP_NOTIFICATION      = 2;
    private static final int MENU_GROUP_ALARM             = 3;
    private static final int MENU_GROUP_SHARE             = 4;
    private static final int MENU_GROUP_TRACK_INFO        = 6;
    private static final int MENU_GROUP_DOWNLOAD_PLAY     = 11;
    private static final int MENU_GROUP_DOWNLOAD          = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD   = 13;
    private static final int MENU_GROUP_PLAY              = 14;
    private static final int MENU_GROUP_PLAY_CONTEXT      = 15;
    private static final int MENU_GROUP_PAUSE             = 16;
    private static final int MENU_GROUP_STOP              = 17;
    private static final int MENU_GROUP_RESET_POSITION    = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD   = 19;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog trio. DIALOG_SHOWING_STATUS is
     * removed after each lookup, so it is rebuilt and re-prepared every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_SHOWING_STATUS = 3;

    /**
     * Sent with the system write-settings screen and matched in onActivityResult. It stays apart
     * from the 1 to 3 range that the storage permission requests use.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static final String LOG_SOURCE = "Audio472017";

    /**
     * Both names derive from LOG_SOURCE, so the playlist file here is "Audio472017_playlist.json".
     * The per-activity cache file is merged into the shared cache once the cache service connects.
     */
    private static final String FILENAME_PLAYLIST = LOG_SOURCE + "_playlist.json";
    private static final String FILENAME_AUDIO_CACHE = LOG_SOURCE + "_cache.dat";
    private static final String FILENAME_SHARED_AUDIO_CACHE = "audio_cache.dat";

    /**
     * Keys under which saveListPosition stores the playlist's playback state and current index,
     * beside "listIndex", in this activity's own preferences.
     */
    private static final String PLAYERSTATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Null until onServiceConnected and cleared again in onDestroy. A disconnect resets only
     * serviceBound, so this reference can outlive the binding.
     */
    private AudioService service;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds a binding whose connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It gates loading
     * and saving the playlist file and the onRestart reload, and it survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action is kept; it is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance of the same playlist, and the playlist manager broadcasts replace it after a load
     * or an expand.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved. onCreate fills it from AppHelper.getLabelId, and the share fallbacks
     * pass it to AppHelper.getLabel.
     */
    int appLabelId = -1;

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Track index taken from the "AutoPlayTrack" intent extra, -1 when absent. Whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service consumes it
     * and resets it to -1; autoPlayPending plays track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Refreshed from the podcast playback-mode preference on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * A single Toast reused by showToast, so a quick run of mode changes replaces the message
     * instead of queueing one toast after another.
     */
    private Toast toast = null;

    /**
     * Feature switches: the three sound flags and canShare gate both the context menu entries and
     * their handlers, and showShareAction decides whether the toolbar share item stays.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Applied to the play, pause, previous and next icons, the title and both time labels, and to
     * the active shuffle and repeat indicators; applyThemeColors replaces the initial value.
     */
    private int primaryColor = -536870913;

    /**
     * Receives the playback service binding. Once connected, it refreshes the seek bar, restarts
     * the pause blink if needed, and reconciles this activity's playlist with the service's before
     * running any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's serviceRef.get() may yield null, which is why every use below first
            // checks service for null.
            service = (AudioService)((LocalBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service was already doing.
            updateSeekBar();
            if (service != null) {
                // The blink resumes only when the service is paused on this same playlist; a pause
                // on another playlist leaves the time label steady.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = service.getPlaybackState();
                    switch (state) {
                        case Paused:
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (playlist != null) {
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    // An empty or missing service playlist means nothing is loaded, so the service
                    // takes this one. playerType 0 matches the PLAYER_TYPE extra of 0 that this
                    // activity sends everywhere else.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Copy current playlist to the service.
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                        service.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Copy current playlist from the service.
                        playlist = servicePlaylist;
                        service.playerType = 0;
                        service.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)list.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the intent wins over autoPlayPending. Both are
                    // cleared once acted on, so refreshList does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        // Play requested track.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            // Play first track.
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }
            // The modes may now come from the service, since currentShuffleMode and
            // currentRepeatMode fall back to it when there is no playlist.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; service keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheListener pendingLoad;
    private CacheSyncTask cacheTask;

    /**
     * Receives the cache service binding. It picks the shared cache file, asks for the
     * per-activity file to be merged in, then starts a fresh CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before requestMergeAndDelete is called with the
            // per-activity file name.
            cacheService.selectCache(FILENAME_SHARED_AUDIO_CACHE);
            cacheService.requestMergeAndDelete(FILENAME_AUDIO_CACHE);
            cacheTask = new CacheSyncTask();
            // The task reads the owner's playlist, service and cache fields from its background
            // thread, so owner must be set before execute.
            cacheTask.owner = Audio472017.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoad is dropped together with the binding.
            pendingLoad = null;
        }
    };

    /**
     * Flips on every blink tick; the next tick shows the time label if it is true and hides it if
     * it is false.
     */
    private boolean blinkVisible = false;

    // Toggles the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so the runnables it posts
     * (track info and its fallbacks) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying() is
     * true, so a pause or stop ends the loop, and a position of -1 (no position) shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Cached after the first findViewById; exactly one of the two is visible at a time, as
     * updatePlayPauseButtons decides.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * The text last passed to showTrackTitle, even when the view was missing. Several places
     * compare it with the no_track string to decide whether to overwrite or blank the title, and
     * it is saved across recreation.
     */
    private String statusText;

    // Refresh action of the options menu.
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it; it is also saved in the instance state.
     */
    private boolean refreshSpinning;

    // Theme colors.
    private int tintColor = -536870913;

    // Track info lookup
    volatile String lastFailedUrl;
    /**
     * The item whose info is being fetched; non-null means a lookup is requested or running. It is
     * saved as a Parcelable so a recreated activity can restart the lookup, and infoTask holds the
     * running task so it can be cancelled.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;

    // Track info dialog state
    boolean trackInfoShowing;
    /**
     * These fields feed DIALOG_TRACK_INFO in onPrepareDialog and are written to and read from the
     * instance state, so a rotation rebuilds the same dialog at the same scroll offset.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background color of the music control bar, set from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Brings cache entries for this playlist in line with the files on disk and, when the playback
     * service is present, with its live state. It runs off the main thread, and onPostExecute
     * refreshes the list only if some entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio472017 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean modified = false;
            // Without a playlist or a cache service there is nothing to reconcile; this reports no
            // change.
            if ((owner.playlist == null) || (owner.cacheService == null)) {
                return Boolean.valueOf(modified);
            }
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean downloadEnabled = CachePrefs.isAutoDownload();

            // With a service, the loop also fixes PLAYING, STREAMING and PAUSED states against the
            // current track; without one, it only checks locks and downloaded files.
            if (owner.service != null) {
                boolean playingThis = owner.playlist.isSamePlaylist(owner.service.getPlaylist());
                // When another playlist is playing, the current item is a placeholder from
                // AudioItem.empty(), so it is compared instead of a track from this list.
                AudioItem item = (playingThis) ? owner.service.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();
                // Cancellation is checked on every pass, so onStop's cancel(true) ends the loop at
                // the next track.
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem playlistItem = owner.playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }
                    String uri = playlistItem.url;
                    boolean sameAsCurrent = playlistItem.isSameTrack(item);
                    if (owner.cacheService.containsItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        // A locked entry stays locked only when caching is enabled and its file
                        // still exists. For example, with caching turned off, found stays false
                        // and the entry is unlocked, which counts as a change.
                        if (cacheItem.locked) {
                            boolean found = false;
                            if (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filename = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                File file = new File(filename);
                                if (file.exists()) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                owner.cacheService.setLocked(uri, false);
                                modified = true;
                            }
                        } else {
                            // An unlocked DOWNLOADED entry is locked if its file is present, or
                            // reset to NONE if the file is gone; either way the list needs a
                            // refresh.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filename = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                    File file = new File(filename);
                                    if (file.exists()) {
                                        found = true;
                                    }
                                }
                                if (found) {
                                    owner.cacheService.setLocked(uri, true);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                        // The state comes from the cacheItem fetched above. QUEUED entries start
                        // downloading only when auto-download is on and the track is cacheable and
                        // not a live stream.
                        CacheItem.CacheState state = cacheItem.state;
                        if (downloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                            if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                owner.cacheService.download(playlistItem.url);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            if (!playingThis || !sameAsCurrent) {
                                owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }
                    // The current track's cache state mirrors the service: STREAMING or PLAYING
                    // while it plays, PAUSED while paused. In any other state it is left unchanged
                    // and the loop skips to the next item.
                    if (playingThis && sameAsCurrent) {
                        CacheItem.CacheState newState;
                        if (owner.service.isPlaying()) {
                            if (owner.service.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!owner.service.isPaused()) {
                                continue;
                            }
                            newState = CacheItem.CacheState.PAUSED;
                        }
                        owner.cacheService.setState(uri, newState);
                        modified = true;
                    }
                }
            } else {
                // Without a service, no row can be current, so only locks and downloaded files are
                // checked.
                int count = owner.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem playlistItem = owner.playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }
                    String uri = playlistItem.url;
                    if (owner.cacheService.containsItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        if (cacheItem.locked) {
                            boolean found = false;
                            if (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filename = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                File file = new File(filename);
                                if (file.exists()) {
                                    found = true;
                                }
                            }
                            // A locked entry whose file exists is already consistent, so it is
                            // neither touched nor counted as a change.
                            if (found) {
                                continue;
                            }
                            owner.cacheService.setLocked(uri, false);
                            modified = true;
                        } else {
                            // Unlocked entries in states other than DOWNLOADED have no file to
                            // check.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean found = false;
                            if (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filename = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                File file = new File(filename);
                                if (file.exists()) {
                                    found = true;
                                }
                            }
                            if (found) {
                                owner.cacheService.setLocked(uri, true);
                            } else {
                                owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is notified only when the task ran to completion and changed at least
            // one entry.
            if (!isCancelled() && result.booleanValue()) {
                if (owner.list != null) {
                    RecyclerView.Adapter adapter = owner.list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist, keep
     * the current modes and sync it into the service. NOT_LOADED triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Works out whether the service was on this playlist before the field is replaced
            // below. It can be true only when service is non-null, which keeps the later service
            // calls guarded.
            boolean playlistWasPlaying = false;
            if ("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    playlistWasPlaying = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                // The modes are read before the swap, so the new playlist carries the user's
                // current shuffle and repeat choices rather than those stored in the file.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio472017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already refers to the new playlist, so syncServicePlaylist
                    // compares the service's playlist with it, carries over the current index and
                    // playback state, and installs it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, which reads it
                    // from its static current-playlist slot.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                    updateSeekBar();
                    if (service != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = service.getPlaybackState();
                            switch (state) {
                                case Paused:
                                    if (blinkTimer != null) {
                                        blinkTimer.start();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else if ("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // that path ends with a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    playlistWasPlaying = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio472017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (playlistWasPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING needs handling, which
                // stops the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvinia.lagukumpulannostalgia.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Ignores every intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Updates the controls from the playback service's broadcasts. Every broadcast is dropped
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.STATE");
                // The STATE extra must carry a PlaybackState name; valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a track is being prepared, the pause button shows and the time resets
                    // to zero before any position arrives.
                    case Preparing:
                        if (service != null) {
                            String title = service.getNowPlayingText();
                            showTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Update the seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop blanks the title, except when it already shows the no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            showTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar sets the new duration and restarts the once-a-second
                        // progress polling.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, giving a seek bar at the start and a
                    // label of "0:00".
                    int pos = intent.getIntExtra("com.velvinia.lagukumpulannostalgia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                }
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. When the service is stopped, a non-empty
                // text is replaced with an empty title, unless the no_track text is already
                // showing.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Check for stopped state.
                    if ((service != null) && (service.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                showTrackTitle(text);
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }

    }

    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver receiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    // Private Methods ----------------------------------------------------------------------------

    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to their labels for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * A private preference file named for the audio activity, holding the REPEAT_MODE and
     * PLAYLIST_MODE keys. The list position goes to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velvinia.lagukumpulannostalgia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A statusBarColor of -1 means no palette color, so primaryColor becomes the darkened primary
     * color of the toolbar theme. If that theme attribute is missing, the previous primaryColor
     * stays. The tint is then recomputed as a blend, and every control found in the layout is
     * recolored.
     */
    private void applyThemeColors(int statusBarColor) {
        int color = statusBarColor;
        if (color == -1) {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                color = ThemeUtils.darken(ThemeUtils.getStylePrimaryColor(this, styleResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // Without a toolbar theme, the tint simply equals primaryColor.
        tintColor = primaryColor;
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            tintColor = ThemeUtils.blend(ThemeUtils.getStylePrimaryColor(this, styleResId), primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the tint; updateShuffleIndicator and updateRepeatIndicator
        // later switch the active mode to primaryColor.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time.
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent external storage blocks setting a track as
     * a sound.
     */
    private static boolean isExternalStorageMounted() {
        boolean result;
        String state = Environment.getExternalStorageState();
        result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Assumes a radio when no TelephonyManager is available, and reports false only for
     * PHONE_TYPE_NONE, which hides and blocks the ringtone action on such devices.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager tm;
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * True only when both playlists exist and the service's playlist counts as the same playlist
     * as this one; most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (service != null) && (playlist != null) && playlist.isSamePlaylist(service.getPlaylist());
        return result;
    }

    /**
     * Asks the playlist manager to read FILENAME_PLAYLIST if it is no older than maxAgeMillis. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.action.LOAD",
            null, this, Audio472017_PlaylistManager.class);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The adapter is created on the first call and repointed at the current playlist afterwards;
     * the saved scroll position is then restored. With both a playlist and a service, any pending
     * auto-play is then resolved.
     */
    private void refreshList() {
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472017));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (service != null)) {
            if (autoPlayTrack >= 0) {
                // The requested track plays only if the service is stopped, or paused on another
                // playlist. Example: the service playing another playlist is neither stopped nor
                // paused, so nothing starts, yet autoPlayTrack is still reset to -1.
                boolean playingThis = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            }
            // Reached on both branches, so a pending first-track auto-play is dropped whether or
            // not it played.
            autoPlayPending = false;
        }
    }

    /**
     * A null URL never counts as new, so no status fetch starts for it.
     */
    private boolean hasNewStatus(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * The saved preference wins. readSavedShuffleMode falls back to SEQUENTIAL when the key is
     * missing, so the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, default 0, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Same precedence as currentShuffleMode: the saved REPEAT_MODE, with OFF as its default,
     * almost always decides.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A stored name that is no longer a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String modeString = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    /**
     * Same as readSavedRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String modeString = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (NO_POSITION). With
     * a playlist present, it also saves the playlist's playback state name and current index;
     * playbackState must then be non-null.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    AudioService.PlaybackState state = playlist.playbackState;
                    editor.putString(PLAYERSTATE_KEY, state.name());
                    index = playlist.getCurrentIndex();
                    editor.putInt(CURRENT_TRACK_KEY, index);
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the share text for a track: the title, then the non-empty artist, album and year in
     * parentheses, then the URL for an item that isUrlShareable. Title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". Without a title the URL alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                result = title;
                if (item.isUrlShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    result = item.url;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * The manager picks up the playlist from its static slot, so setCurrentPlaylist has to run
     * before startService for the right list to be saved.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.action.SAVE",
            null, this, Audio472017_PlaylistManager.class);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio472017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the fixed path, the current modes and this class name as its
     * id, and parks it in the manager's static slot. It then asks the manager to fill it from the
     * four resource arrays and save it, and starts the refresh spinner until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio472017_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio472017/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.playlistId = getClass().getName();
        // This local shadows the field; the field changes only when the PLAYLIST_EXPANDED
        // broadcast delivers the expanded list.
        Playlist playlist = builder.build();
        Audio472017_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472017_track_files);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472017_track_titles);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472017_track_descriptions);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472017_track_types);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Moves the local current index first, then gives the playlist to the service and starts
     * playback at position. Nothing is sent if the adapter has no item there or no service is
     * known; list must already be set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (service != null)) {
            service.setPlaylist(playlist);
            service.playerType = 0;
            service.setAutoStart(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next showTrackTitle look it up again.
            trackTitleView = null;
            // After a disconnect, service is still set but unbound, so the play intent is also
            // used to bind again, and onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Stores the action and track, then checks storage write permission. If already granted, it
     * sets the sound at once; otherwise it shows a rationale dialog or requests directly, and
     * onRequestPermissionsResult finishes the action using requestCode 1, 2 or 3.
     */
    private void requestPermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel and OK share this listener, so only BUTTON_POSITIVE goes
                                // on to request the permission, passing the stored code.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio472017.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // The granted path reads the stored pendingTrackIndex set just above, then clears both
            // pending values.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case MENU_GROUP_NOTIFICATION:
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case MENU_GROUP_ALARM:
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why the app needs to modify system settings, and on OK opens the system screen for
     * this package. onActivityResult with REQUEST_CODE_WRITE_SETTINGS resumes the stored action if
     * the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String pkgName = "package:com.velvinia.lagukumpulannostalgia";
                        intent.setData(Uri.parse(pkgName));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Looks the view up lazily because onCreate does not cache it; the blink code also relies on
     * this field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * SHUFFLE reshuffles the local playlist and redraws the list. The service's playlist is
     * shuffled only when its order differs from the local one, so a shared instance, which now has
     * the same order, is not shuffled twice. SEQUENTIAL only sets the mode. The choice is saved as
     * PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so choosing from the menu shows no toast while the
        // indicator button does.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and saves
     * REPEAT_MODE, which currentRepeatMode then prefers over both.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and, for a ringtone, a phone radio. Each failure shows its own long toast; otherwise the
     * item, folder and type go to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument; a back-press or
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the lookup state, then posts the dialog work to the main handler. With no result
     * (null or the none() instance), the title is the item title alone and the stream-status text
     * is empty. A real result adds its song title after a blank line and builds a status text of
     * online or offline, listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onPrepareDialog
                    // starts a fresh lookup the next time it is shown.
                    removeDialog(DIALOG_SHOWING_STATUS);
                    String description;
                    if ((result == null) || (result == DownloadResult.none())) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                            item.title + lineBreak + lineBreak +
                                result.getSongTitle() :
                            item.title;
                        description = getString((result.streamStatus != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineBreak +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                            lineBreak + getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners,
                                result.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = description;
                    // This path never has tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /** Drops the finished lookup and its item, as showTrackInfo does. */
    void resetTrackInfoTask() {
        infoTask = null;
        infoItem = null;
    }

    /** Readies DIALOG_TRACK_INFO for freshly set trackInfo fields: a new result starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Cancels a lookup that is still running; after resetTrackInfoTask there is none. */
    void cancelTrackInfoTask() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state still see the latest title.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created once with an empty text and then
     * reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * If the menu item exists, its action view becomes the progress layout. If not,
     * refreshSpinning records the request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshProgress() {
        refreshSpinning = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Besides stopping the timer, this forces the label visible so it cannot stay hidden on an off
     * beat.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    // Carries the current track and playback state of the service over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((service != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a different object, the new list inherits its position
                // only if it is the same playlist. Any other playlist makes this return early,
                // leaving the service untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the service's
                    // current item. Otherwise the item is searched in the new list, by item and
                    // then by URL. Example: the service reports index 3, but the playing track now
                    // sits at 5 in the new list, so indexOf finds 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for a shared instance as well, so the new playlist always takes the
                // service's playback state before it is installed.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.playerType = 0;
        }
    }

    /**
     * A true argument is downgraded to false unless this playlist is the one playing, so another
     * playlist's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always looks the seek bar up again, because onStop drops it. When this playlist is playing,
     * the bar is enabled and filled from the service; otherwise the controls are reset to zero,
     * the title shows no_track, and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((service != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    int duration = service.getDuration();
                    seekBar.setMax(duration);
                    // The service's title is shown only when no title has been shown yet or the
                    // no_track text is showing, so a custom message such as an error is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = service.getNowPlayingText();
                        showTrackTitle(title);
                    }
                    int position = service.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    duration = service.getDuration();
                    timeText = (duration != -1) ?
                        TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    // Starts the once-a-second progress loop; it ends by itself once playback
                    // stops.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when this playlist is playing; the time
                // label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (service != null) {
                                if (isPlayingThisPlaylist()) {
                                    service.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                showTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colors it with primaryColor; every other mode resets
     * the shuffle icon and uses the dimmer tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and ONE_TRACK and ALL_TRACKS both take
     * primaryColor; OFF and any other value take the tint. The final setColorFilter applies the
     * color chosen here to every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    // Public Methods -----------------------------------------------------------------------------

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, comes from a row that is no
        // longer bound and is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent chain is read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingTrackIndex != -1)) {
                        requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands this playlist to the service and starts at its current index, or index 0 with
        // no playlist; a current index of -1 is passed on as it is.
        if (viewId == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 0;
                Intent intent = new Intent(service.getPlayAction(),
                    null, this, service.getClass());
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", position);
                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(),
                    null, this, service.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(),
                    null, this, service.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // they just move the local current index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(service.getPrevAction(),
                    null, this, service.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(service.getNextAction(),
                    null, this, service.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, and each change shows a toast.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(shuffleMode, message);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(shuffleMode, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids carry the track index; -1 marks items not added by onCreateTrackContextMenu.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        switch (group) {
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    // Setting a sound first needs write-settings permission, then storage
                    // permission; each step stores the group and track so the flow can resume
                    // after the system dialogs.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(MENU_GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(MENU_GROUP_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(MENU_GROUP_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (canShare) {
                    int resId;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // buildNowPlayingText always wraps its result in listening_to, so this
                            // app-label fallback applies only if that string itself can format to
                            // nothing.
                            if (text.length() == 0) {
                                resId = R.string.listening_to;
                                text = getString(resId, AppHelper.getLabel(this, appLabelId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Only the item is recorded here; showing the progress dialog makes
                        // onPrepareDialog start the actual lookup.
                        infoItem = item;
                        showDialog(DIALOG_SHOWING_STATUS);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Builds an intent that plays this track of this playlist once the download
                    // finishes, including a PendingIntent that reloads the playlist file. Each
                    // PendingIntent gets a fresh RequestIds code so that Android does not reuse an
                    // earlier one with other extras.
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = RequestIds.next();
                        Playlist listToPlay = playlist;
                        String trackName = item.title;
                        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
                        if (listToPlay != null) {
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_ID",
                                listToPlay.id);
                        }
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio472017_PlaylistManager.getActionPrefix());
                        if ((trackName != null) && !trackName.isEmpty()) {
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TITLE", trackName);
                        }
                        Intent playlistIntent = Audio472017_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                        PendingIntent playlistAction = PendingIntent.getService(
                            this, RequestIds.next(), playlistIntent, 0);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_LOAD_INTENT", playlistAction);
                        PendingIntent playAction = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playAction != null) {
                            // A bound cache service takes the play action directly; otherwise a
                            // DOWNLOAD intent with the AUTOPLAY flag carries the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.requestDownload(item.url, false, true, playAction);
                            } else {
                                intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", item.url);
                                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT", playAction);
                                startService(intent);
                            }
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // A plain download without auto-play, allowed only for cacheable, non-live
                    // items; the service binding is used when present.
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.url);
                        } else {
                            Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", item.url);
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", item.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item.url);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CONTEXT:
                playTrack(trackIndex);
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if ((service != null) && (playlist != null)) {
                    boolean needsAction = playlist.isSamePlaylist(service.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (needsAction) {
                        service.playerType = 0;
                        service.setAutoStart(false);
                        Intent intent = new Intent(service.getPauseAction(),
                            null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if ((service != null) && (playlist != null)) {
                    boolean needsAction = playlist.isSamePlaylist(service.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (needsAction) {
                        service.playerType = 0;
                        service.setAutoStart(false);
                        Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_RESET_POSITION:
                // For the current track, the service seeks to 0 and the cached progress is
                // cleared. For any other row, only the cached progress is reset, and then only
                // with a bound cache service. The list redraws only when something changed.
                if ((service != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean needsAction = playlist.isSamePlaylist(service.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (needsAction) {
                        service.playerType = 0;
                        service.setAutoStart(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio472017_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflating the controls gives no view, the stub is hidden so no blank space is
            // left.
            View button = stub.inflate();
            if (button == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        list = (RecyclerView)findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppHelper.getLabelId(this);
        }
        // A restored infoItem means a lookup was running when the activity was destroyed;
        // onPrepareDialog restarts it when the dialog is shown again.
        boolean restoringLookup = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                restoringLookup = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the manager is already busy, for example after a rotation during a load, its
        // broadcast will deliver the playlist. Only a fresh start recomputes whether the playlist
        // is expandable, and a running expansion restarts the spinner.
        if (!Audio472017_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472017_track_types, R.array.Audio472017_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day's max age; 0 is passed while a track-info
                // dialog or lookup is being restored.
                loadPlaylist((!trackInfoShowing && !restoringLookup) ?
                    DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays and
                // shown, with no round trip through the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio472017/playlist_3";
                builder = builder.addTracks(this, R.array.Audio472017_track_files,
                    R.array.Audio472017_track_titles, R.array.Audio472017_track_descriptions,
                    R.array.Audio472017_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio472017_track_types, R.array.Audio472017_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio472017_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme until a palette
        // swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                result = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case DIALOG_SHOWING_STATUS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_SHOWING_STATUS);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // Set up share button.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This action always reports that there is no current track.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                result = true;
            }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshList restores it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the URL of a shareable current
                // item. It falls back to the local playlist's current track, then to the app
                // label.
                String message = "";
                if ((service != null) && service.hasTrack()) {
                    String text = service.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) &&
                            !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrlShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(currentItem);
                    }
                }
                if (message.length() == 0) {
                    int resId = R.string.listening_to;
                    message = getString(resId, AppHelper.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would be clamped against an empty
                                // view.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_SHOWING_STATUS:
                if (infoItem != null) {
                    final AudioItem item = infoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL matches lastFailedUrl is not fetched again;
                        // basic info is shown straight away.
                        if (hasNewStatus(item.url)) {
                            infoItem = item;
                            HtmlFetchTask.DownloadListener listener = new Audio472017_StreamStatusListener(this, item);
                            HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                            infoTask = fetchTask;
                            fetchTask.execute(item.url);
                        } else {
                            showTrackInfo(item, DownloadResult.none());
                        }
                    } else {
                        infoItem = item;
                        InfoCallback listener = new Audio472017_TrackTagsCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String assetPath = item.url;
                                // Restored before a loading playlist arrives, there is no folder yet.
                                String folderName = playlist != null ? playlist.folder : null;
                                if ((folderName != null) && !"".equals(folderName)) {
                                    assetPath = folderName + "/" + assetPath;
                                }
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio472017_ShowBasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so only a failure toast is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio472017_TrackInfoFailedToast(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int resId;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubmenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandStatus = Audio472017_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (infoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true from the moment the bind
            // succeeds, before the connection arrives; this keeps a second onStart from binding
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(receiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvinia.lagukumpulannostalgia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio472017_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding also when only bindRequested is set matches a bind whose connection never
        // arrived.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on demand by showTrackTitle and updateSeekBar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkVibrantColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            View bottomLayout = findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
