/*
 * Runs a music player screen for one playlist built from this app's resource arrays. It shows the
 * tracks in a RecyclerView and sends play, pause, stop, skip, seek, shuffle and repeat actions to
 * a bound AudioService. In onStart it binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and in onStop it releases all of them; service and playlist-manager
 * broadcasts then update the seek bar, buttons, title and rows. A fixed list is built directly in
 * onCreate. An expandable list is loaded or rebuilt by Audio472016_PlaylistManager, which returns
 * it through its static current playlist and a broadcast, and syncServicePlaylist then lines the
 * service up with the new list. Shuffle and repeat modes are saved in SharedPreferences and copied
 * into both playlists, and the track context menu leads to ringtone setting through a two-step
 * permission flow, sharing, caching and a track-info dialog.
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
import android.content.res.AssetFileDescriptor;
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

// ============================================================================
public class Audio472016 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    // ========================================================================

    private String getRingtoneTypeName(int type) {
        // Turns a RingtoneManager type constant into its localized name for the toasts in
        // setAsRingtoneOrSound. Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE map to a
        // string; any other value throws IllegalArgumentException, so callers must pass one of
        // these three.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                // The exception message carries the numeric type so a wrong caller can be traced.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    // ========================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // --------------------------------------------------------------------

        public SetRingtoneReceiver() {
        }

        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tells apart the two actions that onStart registers this receiver for: RINGTONE_SET
            // and ERROR from SetRingtoneService.
            String action = intent.getAction();

            if ("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.velvinia.lagukumpulannostalgia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ticks while playback of this playlist is paused and makes the current-time label blink.
     * startBlinkTimer starts it on a Paused state, and stopBlinkTimer stops it and forces the
     * label visible again so it is never left hidden.
     */
    private BlinkTimer blinkTimer
        = new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // The label is found lazily by setCurrentTimeText, so ticks before that lookup
                    // change nothing and blinkVisible stays as it was.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        // blinkVisible starts false, so the first tick hides the label and sets
                        // the flag true, the second shows it and sets it false, and so on.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // ========================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // --------------------------------------------------------------------

        public PlaylistManagerReceiver() {
        }

        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's broadcasts: a loaded or expanded list replaces the
            // activity's playlist, a failed load triggers an expand, and an expand error stops the
            // refresh spinner.
            String action = intent.getAction();

            // PLAYLIST_LOADED means the manager read the saved playlist file and put the result in
            // its static current playlist.
            if ("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must come before playlist is replaced, because isSamePlaylist() compares
                // against the old playlist. A service with no playlist at all counts as playing
                // this one, so it will be handed the new list.
                boolean wasPlaying = (audioService == null ? false :
                                      (audioService.getPlaylist() == null ? true :
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap, so the new list keeps the user's modes.
                // getRepeatMode and getShuffleMode take them from preferences, falling back to the
                // old playlist or the service.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio472016_PlaylistManager.getCurrentPlaylist();

                // A null playlist from the manager leaves the old playlist, the list and the
                // controls unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync service playlist to activity playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager; savePlaylist also sets the
                    // manager's static current playlist to this object.
                    savePlaylist();

                    // Hand the new playlist to the service if it was using this activity's playlist.
                    if (wasPlaying) {
                        // The service gets the activity's object, so both work on one index and
                        // state from here on; playerType 0 is the value every handoff in this
                        // activity uses.
                        audioService.setPlaylist(Audio472016.this.playlist);
                        audioService.playerType = 0;
                    }

                    // Rereads duration, position and title; when the service is not playing this
                    // playlist, updateSeekBar shows the disabled no-track state instead.
                    updateSeekBar();

                    // A paused service on this playlist gets the blinking time label back, since
                    // the views were just refreshed.
                    if ((audioService != null) && isPlayingQueue()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinkTimer();
                        }
                    }
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED means the load gave no playlist, so the list is rebuilt from
                // resources with launchPlaylistExpand, which also starts the refresh spinner.
                launchPlaylistExpand();
            }
            else if ("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, except that nothing is saved here, because
                // launchPlaylistExpand asks the manager to save the result with
                // SAVE_AFTER_EXPANDING.
                boolean wasPlaying = (audioService == null ? false :
                                      (audioService.getPlaylist() == null ? true :
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio472016_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync service playlist to activity playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hand the new playlist to the service if it was using this activity's playlist.
                    if (wasPlaying) {
                        audioService.setPlaylist(Audio472016.this.playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the spinner stops whenever an
                // expand finishes.
                stopRefreshProgress();
            }
            else if ("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // A finished save needs no change on this screen.
                ;
            }
            else if ("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; a null extra is skipped,
                // but any other string that is not a constant name makes valueOf throw.
                String stat = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.STATUS");

                if (stat != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);

                    switch (status) {
                    case ERROR_EXPANDING:
                        // Only an expand error concerns this screen: it stops the spinner that
                        // launchPlaylistExpand started.
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // ========================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // --------------------------------------------------------------------

        public AudioCacheServiceReceiver() {
        }

        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* package */ final class PlaylistCacheTask
            extends AsyncTask<Object, Integer, Object> {
        /* package */ Audio472016 activity;
        /* package */ PlaylistCacheTask() { }
        /**
         * Runs off the UI thread and brings each playlist track's cache entry in line with the
         * files on disk and, when AudioService is bound, with the player's state. It returns true
         * when any entry changed so onPostExecute can redraw the rows. The activity field must be
         * set before execute, as cacheServiceConnection does, and onStop cancels the task.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;

            // Without a playlist or a bound cache service there is nothing to check, and the task
            // reports no change.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                ;
            }
            else {
                // Both settings are read once, so every track in this pass is judged by the same
                // values.
                boolean isCachingEnabled = CachePrefs.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePrefs.isAutoDownload();

                if (activity.audioService != null) {
                    AudioItem svcTrack = null;
                    // A track can only be the service's current one when the service plays this
                    // same playlist; otherwise svcTrack is AudioItem.empty(), and since
                    // isCurrentTrack is only acted on together with isSvcPlaylist, that
                    // placeholder's comparison result never matters.
                    boolean isSvcPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));

                    if (isSvcPlaylist) {
                        svcTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        svcTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // isCancelled is checked before every track, so cancel(true) from onStop ends
                    // a long pass early; entries already updated stay updated.
                    for (int idx = 0; (idx < count) && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = (item.isSameTrack(svcTrack));

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ce = activity.cacheService.getItem(uri);

                                // A locked entry stays locked only while caching is on and its
                                // file still exists. If caching is turned off in settings, every
                                // locked entry in the playlist is unlocked on the next pass.
                                if (ce.locked) {
                                    boolean isCacheExtant = (isCachingEnabled && isCachedFile(activity, ce.fileName));

                                    if (!isCacheExtant) {
                                        activity.cacheService.setLocked(uri, false);
                                        isChanged = true;
                                    }
                                }
                                else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unlocked DOWNLOADED entry is locked when its file exists,
                                    // or reset to NONE when the file is gone; in both cases the
                                    // row has changed.
                                    boolean isCacheExtant = (isCachingEnabled && isCachedFile(activity, ce.fileName));

                                    if (isCacheExtant) { /* Lock it */
                                        activity.cacheService.setLocked(uri, true);
                                    }
                                    else { /* No file: reset its state */
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    isChanged = true;
                                } /* end if... */

                                CacheItem.CacheState cs = ce.state;

                                // With auto-download on, a QUEUED entry gets a download request on
                                // every pass while it stays QUEUED; live streams and items that
                                // are not cacheable are never requested.
                                if (isAutoDownloadEnabled && (cs == CacheItem.CacheState.QUEUED)) {
                                    // Request download or ensure download is requested
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                else if ((cs == CacheItem.CacheState.PLAYING) ||
                                         (cs == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one in this playlist no longer matches the
                                    // player, so it becomes STOPPED.
                                    if (!(isSvcPlaylist && isCurrentTrack)) {
                                        activity.cacheService.setState(uri,
                                                                            CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // The service's current track takes its state from the live player:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused.
                            if (isSvcPlaylist && isCurrentTrack) {
                                CacheItem.CacheState cs = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cs = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cs = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cs = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // Neither playing nor paused, for example stopped: the entry
                                    // keeps its state and isChanged is not set for it.
                                    continue;
                                }

                                activity.cacheService.setState(uri, cs);
                                isChanged = true;
                            } /* end if svc playlist and svc track... */
                        }
                    } /* end for... */
                }
                else {
                    // Without the service only the disk checks run. Entries that need no change
                    // skip the isChanged update through continue.
                    int count = activity.playlist.size();

                    for (int idx = 0; (idx < count) && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ce = activity.cacheService.getItem(uri);

                                if (ce.locked) {
                                    boolean isCacheExtant = (isCachingEnabled && isCachedFile(activity, ce.fileName));

                                    if (isCacheExtant) {
                                        // Locked with its file present: nothing to do for this
                                        // track.
                                        continue;
                                    }
                                    else { // Unlock it
                                        activity.cacheService.setLocked(uri, false);
                                    }
                                }
                                else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheExtant = (isCachingEnabled && isCachedFile(activity, ce.fileName));

                                    if (isCacheExtant) { // Lock it
                                        activity.cacheService.setLocked(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    // Other states have nothing to reconcile without a player, so
                                    // the track is skipped.
                                    continue;
                                }

                                isChanged = true;
                            } /* end if... */
                        }
                    } /* end for... */
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return isChanged;
        }

        /**
         * Nothing is rolled back on cancel; entries updated before the cancel keep their new state
         * and the rows are not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws every row only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground only returns the boxed boolean, so this cast holds.
            Boolean isChanged = (Boolean) result;

            if (!isCancelled() && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ========================================================================
    public class AudioServiceReceiver extends BroadcastReceiver {
        // --------------------------------------------------------------------

        public AudioServiceReceiver() {
        }

        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioService broadcasts for state, position, title and errors, all dropped
            // unless the service is playing this activity's playlist.
            String action = intent.getAction();

            // Filter broadcasts - Only act on those that involve activity's playlist.
            if (!isPlayingQueue()) {
                return;
            }

            // STATE_CHANGED carries a PlaybackState name; each state sets the buttons, blink timer
            // and seek bar in its own way below.
            if ("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.STATE");
                // valueOf throws if the state extra is missing or not a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 before the first position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time and shows the play button.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinkTimer();

                        // statusText mirrors the title view, so checking it keeps the no-track
                        // message from being replaced with an empty title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    // Playing rereads duration and position through updateSeekBar, which also
                    // restarts the once-per-second progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;

                    // Paused shows play and blinks the current time until another state stops the
                    // timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn for every state so the adapter rereads the playback state of
                // each track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as getDuration, which updateSeekBar sets as the
                // bar's maximum; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvinia.lagukumpulannostalgia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The service's current title, or empty when there is none.
                String text = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track message. Non-empty text is blanked while the
                // service is stopped and a title other than no-track is showing, which matches the
                // Stopped branch above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null &&
                          !statusText.equals(getString(R.string.no_track)))) {
                    text = ""; // To empty the track title view
                }

                setTrackTitleText(text);
            }
            else if ("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.velvinia.lagukumpulannostalgia.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a missing message leaves
                // the title as it was.
                String message = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /* package */ int appLabelId = -1; // -1 indicates UNINITIALIZED VALUE

    /**
     * Named preferences file for the shuffle and repeat modes, read by getShuffleMode and
     * getRepeatMode and written by their setters; list position goes to the per-activity
     * getPreferences file instead.
     */
    private static final String PREFS_NAME
        = "com.velvinia.lagukumpulannostalgia.AudioActivity";

    /**
     * Values are enum constant names, parsed back with valueOf in loadShuffleMode and
     * loadRepeatMode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /* Saved state keys */
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Holds progressRunning, which is true when the refresh spinner should start once the menu
     * item exists.
     */
    private static final String KEY_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastFailedUrl; isNewStatus skips the network fetch for that URL.
     */
    private static final String KEY_LAST_FAILED_URL = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Keys in the getPreferences file: the first fully visible row, and the playlist's playback
     * state and current index written by saveListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Intent extra with a track index to play once both the list and the service are ready; when
     * absent, -1 is read.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

    private static boolean sFirstLaunch = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitleText, kept even when the view is not found yet and saved in
     * onSaveInstanceState.
     */
    private String statusText;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ int trackInfoScrollY;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Track index from the launch intent, or -1 when none is pending; onServiceConnected or
     * refreshPlaylistView uses it up, whichever first has both playlist and service.
     */
    private int pendingAutoPlayTrack;
    /**
     * Cache reconciliation pass started when the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * When true, track 0 is played once the list and service are ready; it is cleared after that
     * attempt.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource tracks must be expanded by the playlist manager instead of being
     * built in onCreate; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /* package */ boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True only while a spinner start is waiting for the refresh menu item to exist;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressRunning;
    /**
     * Switches for the ringtone, notification, alarm and share entries of the track context menu;
     * all four start true in the constructor.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Keeps the share item as an always-visible toolbar action; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionEnabled;

    /* package */ AudioItem pendingTrackItem;
    /* package */ TrackInfoTask trackInfoTask;
    /* package */ volatile String lastFailedUrl;
    private Runnable progressUpdater;
    /**
     * Obtained in onCreate before onStart uses it to register the three receivers; onStop
     * unregisters them through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheListener cacheListener;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's matching
     * instance, and the playlist-manager broadcasts replace it with a loaded or expanded list.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Permission flow state: request code 1, 2 or 3 (ringtone, notification, alarm) and the chosen
     * row, both -1 when nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * Set when the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean playlistRetained;
    /**
     * One Toast reused by showToast, so a new message replaces the one showing instead of queuing
     * behind it.
     */
    private Toast toast;
    /**
     * Set in onCreate. Many methods call getAdapter on it without a null check, so it must exist
     * before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views cached lazily by their setters; onStop clears trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * updateSeekBar looks this up again on every call.
     */
    private SeekBar seekBar;
    /**
     * Refresh toolbar item, null when the menu is not built yet or has no refresh entry; the
     * spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by applyToolbarColors: the active color tints the main controls and enabled modes, the
     * inactive one the disabled shuffle and repeat indicators.
     */
    private int activeIconColor;
    private int inactiveIconColor;
    /**
     * serviceConnected covers the time from onServiceConnected to a disconnect or onStop;
     * serviceBindRequested keeps onStart from binding again while a bind is still pending.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    private boolean blinkVisible;
    /**
     * Created on the main thread, where an activity is constructed, so the runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int lastRotation;
    /**
     * Playback mode read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackSource;
    // Services
    private AudioService audioService;
    /**
     * Bound cache service, or null before its connection arrives.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's result in onStart and again on connect; onStop unbinds only when it
     * is true, and a disconnect clears it so onStart binds again.
     */
    private boolean cacheServiceBound;

    // ========================================================================
    public Audio472016() {
        // ====================================================================

        appLabelId = -1;
        // -1 marks no pending permission request and no pending row; see
        // requestRingtonePermission.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        // Default until onStart reads the user's setting.
        playbackSource = PlaybackMode.STREAM;
        toast = null;
        // Both icon colors start at the same fixed value until applyToolbarColors works them out
        // from the theme in onCreate.
        activeIconColor = -536870913;
        inactiveIconColor = -536870913;
        serviceConnected = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        // handler is final, so it has to be assigned here.
        handler = new Handler();
        lastRotation = -1;
        pendingAutoPlayTrack = -1;

        // region Initialize progressUpdater
        progressUpdater = new Runnable() {
                // Copies the service's position into the seek bar and time label, then reposts
                // itself after 1000 ms while the service is playing, so the updates stop on their
                // own after a pause or stop.
                @Override public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();

                            // -1 means the service has no position; the bar still gets it and the
                            // SeekBar clamps it to its minimum, while the label shows 0:00.
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormatter.format(pos));
                            }
                            else {
                                seekBar.setProgress(pos);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                // Posted through the seek bar, so the next run is on the UI thread
                                // one second later.
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };
        // endregion
    }

    // --------------------------------------------------------------------
    private String buildTrackDescription(AudioItem track) {
        // Builds the share text for a track inside the listening_to format string. An untitled
        // track uses its URL. A titled track gets its title, then the artist, album and year that
        // exist in parentheses, then its URL if shareable. For example, title "Song", artist "A",
        // year "1999", no album and a URL that cannot be shared give "Song (A, 1999)".
        String description = "";

        // A null track formats an empty description into listening_to.
        if (track != null) {
            if ((track.title == null) || (track.title.length() == 0)) {
                // An untitled track without a URL also ends with an empty description.
                if ((track.url != null) && (track.url.length() > 0)) {
                    description = track.url;
                }
            }
            else {
                boolean hasArtist = ((track.artist != null) && (track.artist.length()) > 0);
                boolean hasAlbum = ((track.album != null) && (track.album.length() > 0));
                boolean hasYear = ((track.year != null) && (track.year.length() > 0));

                description += track.title;

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    // Separators go only between parts that exist: with just an album and a year
                    // the parentheses hold "album, year", and with just a year they hold the year
                    // alone.
                    if (hasArtist) {
                        description += track.artist;

                        if (hasAlbum) {
                            description += (", " + track.album);
                        }

                        if (hasYear) {
                            description += (", " + track.year);
                        }
                    }
                    else if (hasAlbum) {
                        description += track.album;

                        if (hasYear) {
                            description += (", " + track.year);
                        }
                    }
                    else if (hasYear) {
                        description += track.year;
                    }

                    description += ")";
                }

                // A titled track's URL is added only when isUrlShareable says so, while an
                // untitled track's URL is used whether or not it can be shared.
                if (track.isUrlShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += track.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    // --------------------------------------------------------------------
    private void requestRingtonePermission(final int requestCode,
                                           final int trackIndex) {
        // Makes sure WRITE_EXTERNAL_STORAGE is granted before setting a track as ringtone (1),
        // notification sound (2) or alarm (3). If it is granted, the track is set at once;
        // otherwise Android is asked, sometimes after an explanation dialog, and
        // onRequestPermissionsResult finishes the job with pendingTrackIndex.
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // The pair stays set until the request finishes or is declined, and -1 in either field
        // means nothing is pending.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission) !=
            PackageManager.PERMISSION_GRANTED) {
            // The explanation is shown only when Android reports that the user declined before;
            // its OK button then starts the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field, which equals requestCode unless another request
                                // replaced it while this dialog was open.
                                ActivityCompat.requestPermissions(Audio472016.this,
                                                                  new String[] { permission },
                                                                  pendingPermissionRequest);
                                break;
                            }

                            // showPermissionDialog adds no neutral button, but that value and any
                            // other clear the pending pair the same way as Cancel.
                            case DialogInterface.BUTTON_NEUTRAL:

                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        } /* end switch... */
                    }}, new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dlg) {
                        // Dismissing with back or a tap outside clears the pending pair too.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }});
            }
            else {
                // No explanation needed, so the system prompt appears at once and its answer
                // reaches onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { permission },
                                                  requestCode);
            }
        }
        else {
            // Permission already granted: map the request code straight to a RingtoneManager type.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                // Unknown codes do nothing, but the pending pair is still cleared below.
                default:
                    break;
            }

            // Cleared after acting so a later onActivityResult(50) does not repeat the request.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } /* end if... */
    }

    // --------------------------------------------------------------------
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the playlist manager service to read the saved playlist JSON, passing
        // maxAgeMilliseconds as its max-age extra; the receiver's PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED branches deal with the outcome.
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio472016_PlaylistManager.class);

        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME",
                        "Audio472016_playlist.json");
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    // --------------------------------------------------------------------
    private void setTrackInfo(AudioItem item, DownloadResult inf) {
        // Fills the track-info fields that onPrepareDialog shows in dialog 2. With no stream
        // result (null or the none() instance) only the item's title is used and the stream
        // section is emptied so it stays hidden.
        if ((inf == null) || (inf == DownloadResult.none())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSep = System.getProperty("line.separator");

            // A non-empty song title goes under the track title after a blank line; "Station" and
            // "Tune" give "Station", an empty line, then "Tune", using the platform line
            // separator.
            if (inf.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + inf.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline, where status 0 means offline, then current
            // listeners with the unique count, peak, maximum and bitrate.
            trackInfoShoutcast
                = getString((inf.streamStatus == 0) ?
                                    R.string.metadata_status_offline :
                                    R.string.metadata_status_online)
                            + lineSep
                            + getString(R.string.metadata_current_listeners,
                                        inf.currentListeners,
                                        inf.uniqueListeners)
                            + lineSep
                            + getString(R.string.metadata_peak_listeners,
                                        inf.peakListeners)
                            + lineSep
                            + getString(R.string.metadata_max_listeners,
                                        inf.maxListeners)
                            + lineSep
                            + getString(R.string.metadata_bitrate,
                                        inf.bitrate);
        }

        // Artist, album and year are cleared for every result set here, so those sections of the
        // dialog are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    // --------------------------------------------------------------------
    /* package */ void showTrackInfo(final AudioItem item, final DownloadResult info) {
        // pendingTrackItem and trackInfoTask are cleared first, so a recreated activity does not
        // take the finished lookup for a pending one.
        pendingTrackItem = null;
        trackInfoTask = null;

        // Posting moves the dialog work onto the UI thread whatever thread calls this; the
        // progress dialog 3 is removed before dialog 2 opens.
        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {
                removeDialog(3);
                setTrackInfo(item, info);
                // A new result always opens at the top; onPrepareDialog scrolls to
                // trackInfoScrollY.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }});
        }
    }

    /** Drops the finished track info task and its item, as showTrackInfo does. */
    void resetTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Readies dialog 2 for freshly set trackInfo fields: a new result starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Cancels a track info task that is still running; after resetTrackInfoTask there is none. */
    void cancelTrackInfoTask() {
        // cancel(true) may interrupt the running lookup, and clearing the field makes a second
        // call do nothing.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    // --------------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Tints the shuffle button: SHUFFLE uses the active color over its current drawable, and
        // SEQUENTIAL puts back the standard icon in the inactive color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = 0;

            // Any other mode is drawn like SEQUENTIAL and returns early, since its filter is
            // already applied.
            switch (mode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                default:
                    indicator
                        .setImageDrawable(getResources()
                                                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor,
                                             android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    // --------------------------------------------------------------------
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies a shuffle mode to both the activity's and the service's playlists, saves it in
        // preferences and shows the optional toast. Shuffling the activity list reorders it and
        // redraws every row.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service's list may be the very object held in playlist, since onServiceConnected can
        // adopt it.
        Playlist svc = (audioService == null) ? null : audioService.getPlaylist();

        if (svc != null) {
            svc.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    svc.shuffle();
                }
                else {
                    // The service list is shuffled again only when hasSameOrder reports an order
                    // different from the activity list's.
                    if (!svc.hasSameOrder(playlist)) {
                        svc.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next getShuffleMode already reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // --------------------------------------------------------------------
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the active color.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = 0;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                                                       .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    indicator
                        .setImageDrawable(getResources()
                                                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                                                       .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                                                       .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor,
                                             android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    // --------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the mode on the service and on the activity's playlist, then updates the indicator
        // and preferences, so the next getRepeatMode returns it from preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // --------------------------------------------------------------------
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, told apart by its which argument; the cancel
        // listener covers dismissal by back or outside tap.
        android.support.v7.app.AlertDialog.Builder dlg
            = new android.support.v7.app.AlertDialog.Builder(this);

        dlg.setMessage(message)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener);

        dlg.create().show();
    }

    // --------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service is playing this activity's playlist; in every other
        // case play shows, so a service playing another list leaves this screen offering play.
        boolean isVisible = isPlaying && isPlayingQueue();

        // Looked up on first use in case this runs before onCreate cached the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    // --------------------------------------------------------------------
    private boolean isNewStatus(String url) {
        // False for a null URL or the one stored in lastFailedUrl. That URL then skips the network
        // fetch.
        return ((url != null) && (!(url.equals(lastFailedUrl))));
    }

    /**
     * Binding callback for AudioService: stores the service, refreshes the controls, then
     * reconciles the two playlists and uses up any pending autoplay.
     */
    private ServiceConnection audioServiceConnection
        = new ServiceConnection() {
            @Override public final void onServiceConnected(ComponentName name,
                                                           IBinder service) {
                // The binder holds the service in serviceRef; a null result from get() is checked
                // below.
                LocalBinder binder = (LocalBinder) service;

                audioService = (AudioService) (binder.serviceRef.get());
                serviceConnected = true;

                updateSeekBar();

                if (audioService != null) {
                    if (isPlayingQueue() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinkTimer();
                    }
                }

                // Reconciling needs both lists; otherwise only the indicators are refreshed.
                if ((playlist == null) || (audioService == null)) {
                    ;
                }
                else {
                    Playlist p = audioService.getPlaylist();

                    // A missing or empty service queue receives the activity's playlist, with
                    // setAutoStart(false) so it waits for an explicit play.
                    if ((p == null) || (p.size() == 0)) {
                        // Set service playlist to activity playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                    }
                    else {
                        // When the service already plays this playlist, the activity adopts the
                        // service's instance so both share one index and state, and the adapter is
                        // moved to it.
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(p);
                            }
                        }
                    }

                    // A launch index from the intent takes priority over autoPlayPending; both are
                    // cleared after one play.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrackAt(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Runs even without a playlist; the modes then come from preferences.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the flag is reset here; audioService keeps its reference until onDestroy sets
            // it to null.
            @Override public final void onServiceDisconnected(ComponentName name) {
                serviceConnected = false;
            }
        };

    // --------------------------------------------------------------------
    private void showToast(final String message) {
        // Null or empty text is ignored. The single Toast is created on first use and then reused,
        // so a new message replaces the one showing.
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

    // --------------------------------------------------------------------
    private boolean canWriteSettings() {
        // Before Android 6.0 WRITE_SETTINGS is granted at install, so true is returned; from 6.0
        // on, Settings.System.canWrite asks the system.
        boolean isPermitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isPermitted = Settings.System.canWrite(this);
        }

        return isPermitted;
    }

    // --------------------------------------------------------------------
    private void applyToolbarColors(int color) {
        // -1 asks for a color from the toolbar theme: its primary color, darkened. With no toolbar
        // theme, activeIconColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.darken(ThemeUtils.getStylePrimaryColor(this, themeId));
                activeIconColor = color;
            }
        }
        else {
            activeIconColor = color;
        }

        // The inactive color starts equal to the active one and becomes a blend of the theme's
        // primary color and the active color when a toolbar theme exists.
        inactiveIconColor = activeIconColor;

        // Find toolbar theme attributes
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.blend(ThemeUtils.getStylePrimaryColor(this, themeId), activeIconColor);
        }

        // Play, pause, prev, next, the title and both time labels take the active color; shuffle
        // and repeat start inactive until their update methods tint them.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeIconColor,
                               android.graphics.PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeIconColor,
                               android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }
    }

    // --------------------------------------------------------------------
    private boolean hasTelephony() {
        // A device counts as able to make calls unless TelephonyManager reports PHONE_TYPE_NONE; a
        // missing manager also counts as able. The result hides the ringtone menu entry and blocks
        // setting ringtones.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // --------------------------------------------------------------------
    private ServiceConnection cacheServiceConnection
            = new ServiceConnection() {
                // On connect, selects the shared cache file, asks the service to merge this
                // screen's own cache file into it and delete that file, then starts a
                // reconciliation pass over the playlist.
                @Override public final void onServiceConnected(ComponentName className,
                                                               IBinder service) {
                    LocalBinder binder = (LocalBinder) service;

                    cacheService = (AudioCacheService) (binder.serviceRef.get());
                    cacheServiceBound = true;
                    cacheService.selectCache("audio_cache.dat");
                    cacheService.requestMergeAndDelete("Audio472016_cache.dat");
                    // A new task for every connection, since an AsyncTask runs only once; its
                    // activity field must be set before execute.
                    cacheTask = new PlaylistCacheTask();
                    cacheTask.activity = Audio472016.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Clearing the flag lets the next onStart bind again.
                    cacheServiceBound = false;
                    cacheListener = null;
                }
            };

    /* package */ static boolean isCachedFile(Audio472016 activity, String fname) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the service's path for it. The method is static so the background task can pass in its
        // activity.
        return activity.cacheService != null
                && fname != null
                && fname.length() > 0
                && new File(activity.cacheService.getCachedFilePath(fname)).exists();
    }

    // --------------------------------------------------------------------
    private void setAsRingtoneOrSound(final int trackIndex, final int type) {
        // Checks in order that storage is mounted, a playlist exists, the index is valid, the
        // track is not a live stream, and for ringtones that the device can make calls. The first
        // failure shows a long toast, most of them naming the sound type. On success
        // SetRingtoneService gets the item, the playlist folder and the type, and
        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
        if (isStorageMounted() == false) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = (playlist.isValidIndex(trackIndex) ?
                              playlist.getItem(trackIndex) : null);

            if (item == null) {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream,
                                         getRingtoneTypeName(type)),
                               Toast.LENGTH_LONG).show();
            }
            else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(this,
                                           SetRingtoneService.class);

                intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    // --------------------------------------------------------------------
    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored; every other index goes to playTrackAt.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
    }

    // --------------------------------------------------------------------
    private void setTrackTitleText(String s) {
        // statusText is stored first so the text is kept even when the view is missing, and
        // onSaveInstanceState saves it.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void launchPlaylistExpand() {
        // Starts a full rebuild. A playlist shell with the current modes becomes the manager's
        // current playlist, and the intent names the resource arrays for files, titles,
        // descriptions and types and asks for a save afterwards. PLAYLIST_EXPANDED or an expand
        // error later stops the spinner started here.
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio472016_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio472016/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same one onCreate gives its fixed list.
        builder.playlistId = getClass().getName();
        Audio472016_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio472016_track_files);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio472016_track_titles);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio472016_track_descriptions);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio472016_track_types);

        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME",
                        "Audio472016_playlist.json");

        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the menu item does not exist yet, the spinner is only marked pending.
        startRefreshProgress();
    }

    // --------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context menu items carry the row position as item id and the action as group id. Groups
        // 1 to 4 and 6 are added by onCreateTrackContextMenu; groups 11 to 19 are also handled
        // here.
        Intent intent = null;
        final int trackIndex = menuItem.getItemId();

        // -1 is not a row position, so the item goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // ------------------------------------------------------------
            // Set the menu item's selected track as specified ringtone type
            case 1:
                // Setting a sound takes two permission steps: WRITE_SETTINGS through a system
                // screen, then storage. Each step saves the code and row so the chain can resume
                // in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    else {
                        requestRingtonePermission(1, trackIndex);
                    }
                }

                break;

            // ------------------------------------------------------------
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    else {
                        requestRingtonePermission(2, trackIndex);
                    }
                }

                break;

            // ------------------------------------------------------------
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    else {
                        requestRingtonePermission(3, trackIndex);
                    }
                }

                break;

            // ------------------------------------------------------------
            case 4:
                // Share builds the same text as the toolbar share, but from the chosen row's
                // track.
                if (shareMenuEnabled) {
                    if (playlist == null) {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item == null) {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                        else {
                            String message = buildTrackDescription(item);

                            // Only an empty formatted description falls back to the app label.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                                    AppHelper.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } /* end if... */
                    } /* end if... */

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // ------------------------------------------------------------
            case 6:
                // The item is kept for onPrepareDialog, which starts the lookup when the progress
                // dialog 3 is shown.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // ------------------------------------------------------------
            case 11: {
                if (playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(trackIndex);

                // Download, then play: a PendingIntent that plays this row through AudioService is
                // given to the cache service as its autoplay action. Live streams and items that
                // cannot be cached are skipped.
                if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestIds, so it does not
                    // match an earlier one built from an equal intent.
                    int requestId = RequestIds.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.PLAY",
                                                   null, this, AudioService.class);

                    playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                    }

                    playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio472016_PlaylistManager.getActionPrefix());

                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TITLE", title);
                    }

                    // A PendingIntent for loading this playlist by file name travels with the play
                    // request, so the service can reload the list.
                    Intent loadIntent = Audio472016_PlaylistManager.createLoadIntent(this, "Audio472016_playlist.json");

                    playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                    PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);

                    if (pending == null) {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        // With the cache service unbound, the same request is sent as a
                        // startService intent; when bound, it goes through the direct call.
                        if (cacheService == null) {
                            intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", item.url);
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", true);
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        else {
                            cacheService.requestDownload(item.url, false, true, pending);
                        }
                    }
                }

                break;
            }

            // ------------------------------------------------------------
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(trackIndex);

                // Download only, with no autoplay; live streams and items that cannot be cached
                // are skipped.
                if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService == null) {
                        intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", item.url);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else {
                        cacheService.download(item.url);
                    }
                }

                break;
            }

            // ------------------------------------------------------------
            case 13:
                // Cancelling needs the bound service; without it nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }

                break;

            // ------------------------------------------------------------
            case 14:
            // Both groups simply play the chosen row.
            case 15:
                playTrackAt(trackIndex);
                break;

            // ------------------------------------------------------------
            case 16:
                // Pause acts only when the chosen row is the service's current track in this
                // playlist; otherwise the item is still consumed.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }

                break;

            // ------------------------------------------------------------
            case 17:
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }

                break;

            // ------------------------------------------------------------
            case 18:
                // Back to the start: when the chosen row is playing in the service it is sought to
                // 0, and with the cache service bound the saved progress is reset to 0 either way.
                if ((audioService != null) && (playlist != null)) {
                    boolean isChanged = false;

                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }

                        isChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        isChanged = true;
                    }

                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // ------------------------------------------------------------
            case 19:
                // Delete the cached file: a direct call when the cache service is bound, otherwise
                // a DELETE intent started below.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item == null) {
                    }
                    else {
                        if (cacheService == null) {
                            intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", item.url);
                        }
                        else {
                            cacheService.deleteCache(item.url);
                        }
                    }

                    if (intent == null) {
                    }
                    else {
                        startService(intent);
                    }
                }

                break;

            // ------------------------------------------------------------
            default:
                return super.onContextItemSelected(menuItem);
        } /* end switch (groupId) */

        // Every handled group consumes the event, even when its guard skipped the action.
        return true;
    }

    /*
     * The WRITE_SETTINGS permission was not granted, ask user for permission.
     */
    private void requestWriteSettingsPermission(final int permissionCode,
                                                final int trackIndex) {
        // The pending pair is stored before the dialog, so onActivityResult(50) can continue into
        // requestRingtonePermission when the settings screen returns.
        pendingPermissionRequest = permissionCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this app's WRITE_SETTINGS
                                // permission; the package URI selects the app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.velvinia.lagukumpulannostalgia"));
                                // 50 is the request code onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        } /* end switch... */
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dlg) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // --------------------------------------------------------------------
    private void refreshPlaylistView() {
        // Shows the playlist in the list. The first call creates the adapter with this activity as
        // click and context-menu listener, and later calls only swap the playlist. It then
        // restores the scroll position and, with the service bound, plays a pending launch row or
        // track 0.
        if (recyclerView == null) {
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                                               this,
                                               this,
                                               playlist,
                                               R.layout.audio_list_row_audio472016);

                recyclerView.setAdapter(adapter);
            }
            else {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }

            restoreListPosition();

            if ((playlist == null) || (audioService == null)) {
                ;
            }
            else {
                if (pendingAutoPlayTrack >= 0) {
                    boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Autoplay runs only when the service is stopped, or paused on another
                    // playlist, so it never takes over playback or a pause on this list. The
                    // pending index is cleared either way.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSvcPlaylist)) {
                        playTrackAt(pendingAutoPlayTrack);
                    }

                    pendingAutoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSvcPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing pending: return before autoPlayPending is touched.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // App-private named file, separate from the getPreferences file that holds list position.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences come first. The fallbacks apply only when getPrefs returns null, because
        // loadShuffleMode otherwise returns SEQUENTIAL for a missing key instead of null.
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // --------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the fallbacks apply only when getPrefs returns null, since a missing
        // key reads as OFF.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    // --------------------------------------------------------------------
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs == null) {
            return null;
        }

        // valueOf throws if the stored string is not a RepeatMode name.
        return Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    // --------------------------------------------------------------------
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs == null) {
            return null;
        }

        // valueOf throws if the stored string is not a ShuffleMode name.
        return Playlist.ShuffleMode.valueOf(prefs
                                                    .getString(KEY_PLAYLIST_MODE,
                                                               Playlist.ShuffleMode.SEQUENTIAL
                                                                       .name()));
    }

    // --------------------------------------------------------------------
    /**
     * Restore the list position from saved preferences.
     */
    private void restoreListPosition() {
        // Scrolls to the saved first visible row, or row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs == null) {
            ;
        }
        else {
            int position = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager == null) {
            }
            else {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // --------------------------------------------------------------------
    /**
     * Save the list position and playlist state as preferences.
     *
     * Called in onPause() and before a playlist refresh.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
        }
        else {
            // Saves the first fully visible row; when no row is fully visible, NO_POSITION becomes
            // 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs == null) {
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor == null) {
                }
                else {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // --------------------------------------------------------------------
    private boolean isPlayingQueue() {
        // True only when the service is bound and its playlist matches the activity's; every
        // AudioService broadcast and several controls are filtered through it.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // --------------------------------------------------------------------
    private void stopRefreshProgress() {
        // Removing the action view brings back the refresh icon, and clearing progressRunning
        // drops any pending start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressRunning = false;
    }

    // --------------------------------------------------------------------
    private void startRefreshProgress() {
        // progressRunning ends true only when the spinner could not be shown yet. Called in
        // onCreate before the menu exists, it sets true; onCreateOptionsMenu calls it again once
        // the item exists, and it becomes false.
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            // Start once the refresh menu item exists
            pending = true;
        }

        progressRunning = pending;
    }

    // --------------------------------------------------------------------
    private void updateSeekBar() {
        // Refreshes every playback control from the service. When the service is not playing this
        // playlist it shows the disabled no-track state; otherwise it shows duration, position and
        // times, and restarts the progress updater while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            ;
        }
        else if (audioService == null || !isPlayingQueue()) {
            // No service or a different playlist: the controls reset, the title shows no-track and
            // every row is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinkTimer();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title is shown only when no title is showing or the no-track text
                // is, so an error message the receiver set stays.
                if ((trackTitleView == null) ||
                    (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String s = "";

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    s = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }

                setCurrentTimeText(s);

                int timeMilliSecs = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTimeText((timeMilliSecs == -1) ?
                                         "0:00"
                                       : TimeFormatter.format(timeMilliSecs));

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every call. A user drag seeks the service only when it is
            // playing this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    // Ignore programmatic progress updates
                    if (fromUser && audioService != null) {
                        if (isPlayingQueue()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        ;
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) { /* empty */ }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { /* empty */ }
            });

            // Buttons match the service's real state, not the state last broadcast.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // --------------------------------------------------------------------
    private void savePlaylist() {
        // The list to save goes through the manager's static current playlist, which is set just
        // before the intent starts.
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio472016_PlaylistManager.class);

        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME",
                "Audio472016_playlist.json");
        Audio472016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // --------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Back from the WRITE_SETTINGS screen (code 50): if writing is still not allowed the
        // pending request is dropped; otherwise the storage step continues with the saved code and
        // row. The result code is not read, because canWriteSettings checks again.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings() == false) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                else if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingPermissionRequest,
                                              pendingTrackIndex);
                }

                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // --------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // --------------------------------------------------------------------

    // Override for activity-specific handling
    @Override
    public void onClick(View view) {
        // Handles the control bar buttons by view id.
        if (view == null) {}
        else {
            int stringResId;
            Intent intent = null;
            int ctlId = view.getId();

            if (ctlId == R.id.play) {
                if (audioService != null) {
                    // Play gives the activity's playlist to the service and starts at its current
                    // index, so pressing play moves the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX",
                                    (playlist == null) ? 0 :
                                            playlist.getCurrentIndex());
                    intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (ctlId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (ctlId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (ctlId == R.id.prev) {
                // When the service plays this list, prev and next go to it. Otherwise they only
                // move the activity playlist's current index and redraw the rows, without starting
                // playback.
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist == null) {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                else {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (ctlId == R.id.next) {
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist == null) {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (ctlId == R.id.indicator_shuffle) {
                String message = "";

                // Switches between the two modes based on the current effective mode and toasts
                // the result.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (ctlId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                switch (repeatMode) {
                    case OFF:
                        stringResId = R.string.repeating_current_song;
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(stringResId));
                        break;

                    case ONE_TRACK:
                        stringResId = R.string.repeating_all_songs;
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(stringResId));
                        break;

                    case ALL_TRACKS:
                        stringResId = R.string.repeat_is_off;
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(stringResId));
                        break;

                    default:
                        break;
                } /* end switch (repeatMode) */
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a row. The group id is the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the item id is the row position, which
        // onContextItemSelected reads back. Invalid positions get no entries.
        if ((playlist == null) || (playlist.isValidIndex(position) == false)) {
        }
        else {
            AudioItem track = playlist.getItem(position);

            // A null item gets a generic header and no info entry.
            if (track == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } /* end if... else... */

            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on devices that hasTelephony accepts.
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        } /* end if...else... */
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472016_activity_title);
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
        // Class names read from resources for the base activity's parent handling.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // --------------------------------------------------------------------
    // region Activity Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates and wires the control bar, restores saved state, then either builds a fixed
        // playlist from resources or starts loading the expandable one, and finally applies theme
        // colors.
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio472016_activity_title);

        boolean wasShowingTrackInfo = false;

        // The controls are inflated into a stub; with NO_ID as inflated id, the inflated layout
        // keeps its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // Failed to inflate the view stub
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches them often.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ctl = (ImageButton) findViewById(R.id.prev);
        if (ctl != null) {
            ctl.setOnClickListener(this);
        }

        ctl = (ImageButton) findViewById(R.id.next);
        if (ctl != null) {
            ctl.setOnClickListener(this);
        }

        ctl = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ctl != null) {
            ctl.setOnClickListener(this);
        }

        ctl = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ctl != null) {
            ctl.setOnClickListener(this);
        }

        // The layout must contain this list, and setHasFixedSize tells it that row changes do not
        // resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app label id is looked up only once per instance. -1 means it has not been read yet.
        if (appLabelId == -1) {
            appLabelId = AppHelper.getLabelId(this);
        }

        Intent intent;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // wasShowingTrackInfo decides the playlist load age further down. The field drives the
            // dialog when it is re-prepared.
            wasShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(KEY_LAST_FAILED_URL);
            // A saved item means a track-info lookup was running; onPrepareDialog for dialog 3
            // starts it again when the managed dialog is restored.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

// Restore state
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(KEY_REFRESH_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
// End of restore state
        }

        intent = getIntent(); // null-check performed below

        if (intent != null) {
            // -1 when the launch intent names no row to play.
            pendingAutoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, a fixed list is built directly from
        // resources. An expandable list is loaded from the saved file instead.
        if (Audio472016_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio472016_track_types,
                                                       R.array.Audio472016_track_files);

            if (playlistExpandable == false) {
                // Fixed list: built at once from the four resource arrays and shown right away,
                // and no refresh action is needed.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio472016/playlist_2";

                Playlist.Builder resourceBuilder
                    = builder.addTracks(this, R.array.Audio472016_track_files,
                                                  R.array.Audio472016_track_titles,
                                                  R.array.Audio472016_track_descriptions,
                                                  R.array.Audio472016_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
            else {
                // Expandable list: refresh stays in the menu and the saved file is requested.
                needRefreshAction = true;

                // A max age of 0 is used while the track info dialog is open or its lookup is
                // pending. Otherwise the limit is one day.
                long maxAge = 0L;

                if (wasShowingTrackInfo) {
                    maxAge = 0L;
                }
                else if (gettingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                startPlaylistLoad(maxAge);
            } /* end if... else... */
        }
        else {
            // A load or expand is already running. Only a fresh start recomputes the expandable
            // and refresh flags; with saved state the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable
                    = needRefreshAction
                    = Playlist.isExpandable(this,
                                            R.array.Audio472016_track_types,
                                            R.array.Audio472016_track_files);
            }

            // An expand that is still running gets its spinner back.
            if (Audio472016_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } /* end if...else... */

        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs: 2 shows track info, 3 is the progress dialog shown while info is
        // fetched.
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it every time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dlg,
                                                       int which) {
                                // Closing clears the flag, so the dialog is not filled or reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops the pending item;
                // removeDialog makes the next showDialog(3) build a fresh dialog.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = dlg;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-shown toolbar action with its own icon, or is removed entirely.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item == null) {
            }
            else {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only for expandable lists, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any running track-info lookup is cancelled, and the service reference is dropped; the
        // binding itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            // --------------------------------------------------------
            case R.id.goto_current_track: {
                // This entry only reports that there is no current track.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;
            } /* end case goto_current_track: */

            // --------------------------------------------------------
            case R.id.refresh: {
                // The scroll position is saved first so restoreListPosition puts it back when the
                // rebuilt list arrives.
                saveListPosition();
                launchPlaylistExpand();
                break;
            }

            // --------------------------------------------------------
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            // --------------------------------------------------------
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            // --------------------------------------------------------
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            // --------------------------------------------------------
            case R.id.share: {
                String musicText = "";

                // Share text priority: the service's current title and URL first, then the
                // playlist's current track, then the app label.
                if ((audioService == null) || (audioService.hasTrack() == false)) {
                    // With no current index, musicText stays empty and the fallback below applies.
                    if ((playlist == null) || (playlist.getCurrentIndex() == -1)) {
                        ;
                    }
                    else {
                        musicText = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                else {
                    String title = audioService.getNowPlayingText();

                    if ((title == null) || (title.length() == 0) ||
                        title.equals(getString(R.string.no_track))) {
                        ;
                    }
                    else {
                        musicText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && item.isUrlShareable()) {
                        if (musicText.length() > 0) {
                            musicText += " ";
                        }

                        musicText += item.url;
                    }
                }

                // Empty text falls back to listening_to with the app label.
                musicText = (musicText.length() == 0) ?
                                   getString(R.string.listening_to,
                                             AppHelper.getLabel(this, appLabelId))
                                 : musicText;
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, musicText);
                startActivity(sendIntent);

                break;
            } /* end case share: */

            // --------------------------------------------------------
            case R.id.shuffle_mode_off: {
                // Both shuffle entries return false, so the base class also gets the event after
                // the mode is set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // --------------------------------------------------------
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // --------------------------------------------------------
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }

                break;
            }

            // --------------------------------------------------------
            default: {
                handled = false;
                break;
            }
        } /* end switch (menuItem.getItemId()) */

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Saves the scroll position and the playlist state on every pause.
        super.onPause();

// Save state
        saveListPosition();
        playlistRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Dialog 2 fills its views only while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo) {
                    break;
                }
                else if (trackInfoView == null) {
                    break;
                }
                else {
                    {
                        // An empty title shows a placeholder string instead of hiding the section.
                        TextView text = ((TextView) trackInfoView.findViewById(R.id.title_text));
                        if (text != null) {
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                            else {
                                text.setText(trackInfoTitle);
                            }
                        } /* end if... */
                    }

                    {
                        // Each optional section hides its heading, divider and text together when
                        // its field is empty, and shows all three otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } /* end if... else... */
                    }

                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } /* end if... else... */
                    }

                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } /* end if... else... */
                    }

                    {
                        View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.GONE);
                            }

                            if (scLine != null) {
                                scLine.setVisibility(View.GONE);
                            }

                            if (scText != null) {
                                scText.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.VISIBLE);
                            }

                            if (scLine != null) {
                                scLine.setVisibility(View.VISIBLE);
                            }

                            if (scText != null) {
                                scText.setText(trackInfoShoutcast);
                                scText.setVisibility(View.VISIBLE);
                            }
                        } /* end if... else... */
                    }

                    {
                        View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descrLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                            if (descrHeading != null) {
                                descrHeading.setVisibility(View.GONE);
                            }

                            if (descrLine != null) {
                                descrLine.setVisibility(View.GONE);
                            }

                            if (descrText != null) {
                                descrText.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (descrHeading != null) {
                                descrHeading.setVisibility(View.VISIBLE);
                            }

                            if (descrLine != null) {
                                descrLine.setVisibility(View.VISIBLE);
                            }

                            if (descrText != null) {
                                descrText.setText(trackInfoDescription);
                                descrText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog lays out its
                                // content; it only happens when a description exists.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } /* end if... else... */
                    }
                } /* end if... else... */

                break;
            }

            case 3: {
                // Dialog 3 starts the lookup for pendingTrackItem. Live streams fetch status HTML,
                // assets read tags from the packaged file and other tracks read tags from their
                // URL; results go to the listener objects created here.
                AudioItem item = pendingTrackItem;

                // With no item, a failure toast is posted and no lookup starts.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio472016_TrackInfoFailedToast(this));
                    }
                    break;
                }
                else if (item.type.isLiveStream()) {
                    String stringUrl = item.url;

                    // Live streams are fetched over the network unless the URL matches
                    // lastFailedUrl. In that case the dialog opens at once with no stream data.
                    if (isNewStatus(stringUrl)) {
                        pendingTrackItem = item;

                        final AudioItem track = item;
                        HtmlFetchTask.DownloadListener onUpdate = new Audio472016_StreamStatusListener(this, track);

                        HtmlFetchTask fetchTask = new HtmlFetchTask(onUpdate);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { stringUrl });
                        break;
                    } /* end if... */

                    // The URL matches lastFailedUrl, so dialog 2 opens at once without stream
                    // data.
                    showTrackInfo(item, DownloadResult.none());
                    break;
                } /* end if ... else ... else ... */

                final AudioItem track = item;

                pendingTrackItem = item;

                InfoCallback onUpdate = new Audio472016_TrackTagsCallback(this, track);

                // The item is kept in pendingTrackItem so onSaveInstanceState can save it while
                // this lookup runs.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(onUpdate);
                    trackInfoTask = assetTask;

                    // Get an AssetFileDescriptor for a file in the "assets" directory
                    try {
                        String url = item.url;
                        // Restored before a loading playlist arrives, there is no folder yet.
                        String folder = playlist != null ? playlist.folder : null;
                        String path;

                        if ((folder == null) || ("".equals(folder))) {
                            path = url;
                        }
                        else {
                            path = folder + "/" + url;
                        }

                        // openFd fails for a missing or compressed asset, which ends in the catch
                        // below.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        break;
                    } catch (IOException e) {
                        // On failure the task and item are dropped and basic info is posted
                        // instead.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler == null) {
                        }
                        else {
                            handler.post(new Audio472016_ShowBasicTrackInfo(this, item));
                        }
                        break;
                    }
                }

                // Other tracks read their tags from the URL in the background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(onUpdate);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.url });
                break;
            } /* end case 3: */

            default: {
                break;
            }
        } /* end switch (id) */
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks Off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu == null) {
        }
        else {
            SubMenu shuffleModesMenu = shuffleMenu.getSubMenu();
            if (shuffleModesMenu == null) {
            }
            else {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                         R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleModesMenu.findItem(id);

                if (item == null) {
                    ;
                }
                else {
                    item.setChecked(true);
                }
            } /* end if... else... */
        } /* end if... else... */

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu == null) {
        }
        else {
            SubMenu repeatModesMenu = repeatMenu.getSubMenu();
            if (repeatModesMenu == null) {
            }
            else {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem item = repeatModesMenu.findItem(id);

                if (item == null) {
                    ;
                }
                else {
                    item.setChecked(true);
                }
            } /* end if... else... */
        } /* end if... else... */

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex = -1;

        // The request codes match the action codes used in requestRingtonePermission.
        // pendingTrackIndex carries the track index saved when the request was made.
        switch (requestCode) {
            case 1: {
                // An empty grant array means the request was interrupted; only an actual grant
                // acts.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingTrackIndex;
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingTrackIndex;
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingTrackIndex;
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        } /* end switch... */

        // Cleared for every code, whether or not permission was granted.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list refreshes on return, based on the manager's saved status; other
        // statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio472016_PlaylistManager
                    .readStatus(this);

            // An expanded list is expanded again after returning. A saved one is reloaded if the
            // file is under one day old.
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            } /* end if... else... */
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
        // Marks that the framework is keeping a non-configuration instance; onPause clears the
        // mark.
        playlistRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is running, so onCreate can tell that one was.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(KEY_LAST_FAILED_URL, lastFailedUrl);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is saved, and onCreate restores 0.
        if ((showingTrackInfo == false) || (trackInfoView == null)) {
        }
        else {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_REFRESH_IN_PROGRESS, progressRunning);
        savedInstanceState.putBoolean(KEY_NEEDS_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a changed setting applies after returning.
        playbackSource = PodcastPreferences.getPlaybackMode(this);

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then fills in
        // audioService.
        if (!serviceConnected && !serviceBindRequested) { // Activity has not been bound yet
            serviceBindRequested = true;

            Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);

            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService returns false when the bind cannot start, which leaves the flag false so
            // the next start tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                                            Context.BIND_AUTO_CREATE);
        }

        // Receivers are created on each start and removed in onStop, so they only run while the
        // screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED");

            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        } /* end if... */

        if (ringtoneReceiver == null) {
            IntentFilter rFilter = new IntentFilter("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_SET");

            rFilter.addAction("com.velvinia.lagukumpulannostalgia.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            localBroadcastManager.registerReceiver(ringtoneReceiver, rFilter);
        } /* end if... */

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        } /* end if... */

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio472016_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the pass at the next track and keeps onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // This also releases a bind that has not connected yet, so both flags are cleared
        // together.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver == null) { }
        else {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver == null) {
            ;
        }
        else {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver == null) { }
        else {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again after a restart.
        trackTitleView = null;
        seekBar = null;

// Stop updating UI
        stopRefreshProgress();
    }
    // endregion

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        LinearLayout controls;

        // -1 means no swatch color was supplied, and the controls keep their background.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The theme color also sets the icon colors, including the case where no swatch color was
        // supplied.
        applyToolbarColors(themeColor);
    }

    // --------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }

    // --------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // --------------------------------------------------------------------
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    // --------------------------------------------------------------------
    private void playTrackAt(int trackIndex) {
        // Moves the playlist's current index, then, if the adapter has the row and the service is
        // bound, hands the playlist to the service and starts playback there.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, which shows this same playlist; a missing adapter or
        // row means nothing is played.
        AudioItem item = (adapter == null) ? null : (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);

        if (item == null) {
        }
        else if (audioService == null) {
        }
        else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;

            // If the connection has not arrived yet, binding with the play intent makes
            // onServiceConnected refresh the controls; if it has, they are refreshed now.
            if (! serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        } /* end if... else... */
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    // --------------------------------------------------------------------
    private void stopBlinkTimer() {
        // Forces the label visible after stopping, so a pause that ends mid-blink does not leave
        // it hidden.
        if ((blinkTimer == null) || (currentTimeView == null)) {
            ;
        }
        else {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // --------------------------------------------------------------------
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // --------------------------------------------------------------------
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // --------------------------------------------------------------------
    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // --------------------------------------------------------------------
    // Hand the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist target) {
        if ((audioService != null) && (target != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist the target is simply handed over below.
            if (servicePlaylist != null) {
                // When the service holds the activity's own playlist object, it already shares
                // index and state, so only the playback state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A different playlist in the service is left alone and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }

                    // The service list's index is trusted only when its item is the service's
                    // current item. Otherwise that item is searched for in the target, first with
                    // indexOf, then by URL. For example, the service plays the track at index 4,
                    // but the reloaded list has it at 2, and the search finds 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the target playlist
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            trackIndex = target.indexOf(current);

                            if (trackIndex == -1) {
                                trackIndex = target.indexOfUrl(current.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the target's current index as it was.
                    if (target.isValidIndex(trackIndex)) {
                        target.setCurrentIndex(trackIndex);
                    }
                }

                // The target takes the service's playback state, so saveListPosition stores what
                // the player is really doing.
                target.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(target);
            audioService.playerType = 0;
        }
    }
}
