/*
 * Shows one audio playlist in a RecyclerView with a control bar of play, pause, previous, next, a
 * seek bar and shuffle and repeat indicators, and drives playback through a bound AudioService
 * while a bound AudioCacheService tracks each track's download state. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio472014_PlaylistManager, whose
 * broadcasts replace the activity's playlist and merge it into the service. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable playlist,
 * unbinds the services and unregisters the receivers. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the activity's playlist and the service's playlist. Long-press
 * actions set a track as a sound after a write-settings then storage permission chain, share it,
 * fetch its info through dialogs 3 and 2, and start, cancel or delete cached downloads.
 */
package com.velvinia.lagukumpulannostalgia;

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

import com.velvinia.lagukumpulannostalgia.CacheItem.CacheState;

public class Audio472014 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Read by isNewStatus before a live-stream status fetch and carried across recreation under
     * the "LastBad7Html" key. Being volatile, a write from any thread is seen by the UI thread
     * that reads it.
     */
    volatile String lastFailedUrl;
    /**
     * Label resource used as the share text when no track text is available.
     */
    int appLabelId;
    /**
     * The AsyncTask currently fetching track info for dialog 3. It is cancelled when that dialog
     * is cancelled and in onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView listView;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled. It is saved with
     * the instance state and decides whether onCreate loads the playlist with a one-day max age or
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Request code of the sound action waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm. -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist position the pending sound action applies to; -1 when none.
     * onRequestPermissionsResult reads it because the permission result carries no position.
     */
    private int pendingItemIndex;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh entry was removed
     * for a fixed playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks onCreateOptionsMenu to start the refresh spinner once the refresh item exists. It is
     * saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Audio472014_PlaylistManager rather than being built in
     * onCreate. It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is cleared
     * after its first use by the service connection or refreshList.
     */
    private int autoPlayTrack;
    /**
     * When true, track 0 starts once both the service and the playlist are available. Handled and
     * cleared in the same two places as autoPlayTrack.
     */
    private boolean startPlaybackPending;
    /**
     * The playlist shown in the list. It may be a different object from the one the service holds;
     * isSamePlaylist decides whether the two count as one.
     */
    private Playlist playlist;
    /**
     * Service obtained from the binder; null until the first connection and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode;
    /**
     * Toggles the current-time label's visibility while playback is paused.
     */
    private BlinkTimer blinker;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background colour applied to the music controls when onToolbarSwatchReady gets a value other
     * than -1.
     */
    private int toolbarSwatch;
    /**
     * Tint for play, pause, previous, next and the time and title labels. It starts as a fixed
     * constant until applyToolbarColors replaces it.
     */
    private int primaryColor;
    /**
     * Tint for shuffle and repeat in their inactive state; set by applyToolbarColors.
     */
    private int secondaryColor;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressRunnable;
    /**
     * True between onServiceConnected and either an unbind in onStop or onServiceDisconnected.
     */
    private boolean serviceBound;
    /**
     * For the cache service it holds the bindService return value, so it is true as soon as the
     * binding was accepted, before the connection callback.
     */
    private boolean cacheBound;
    /**
     * Set when a bind for the audio service has been requested. onStart will not bind again while
     * it is set, and onStop clears it.
     */
    private boolean bindingPending;
    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheListener;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The item whose info dialog 3 is fetching. It survives recreation as the "GettingTrackInfo"
     * parcelable, so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Together with the three flags below, these start true and decide which long-press entries
     * are offered and acted on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * One Toast is reused by showToast.
     */
    private Toast toast;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Next visibility the blink runnable applies to the current-time label.
     */
    private boolean blinkVisible;
    /**
     * Handler created in the constructor, so it posts onto the main thread the activity is
     * constructed on. showTrackInfo and the track info callbacks post their UI work through it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    private CacheSyncTask syncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Dialog 2's scroll offset. onSaveInstanceState reads it from the dialog's ScrollView, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below are the texts dialog 2 shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored under keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean autoStartEnabled;

    /**
     * Sets the -1 sentinels and default flags and builds the service connections, blink runnable
     * and progress runnable once per instance, so onStart and onStop can reuse the same connection
     * objects when binding and unbinding.
     */
    public Audio472014() {
        // -1 means "not resolved yet". onCreate sets it to AppHelper.getLabelId only while
        // the field still holds -1.
        this.appLabelId = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        // STREAM until onStart reads the stored mode.
        this.playbackMode = PlaybackMode.STREAM;
        this.toast = null;
        // Both colours keep this constant until applyToolbarColors runs at the end of onCreate.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingPending = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect it takes the service from the binder and syncs the seek bar, then reconciles
        // playlists before any pending auto-play, so playTrackAt works on the playlist the service
        // actually holds.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // get() may yield null, and every use of audioService below checks for null first.
                LocalBinder binder = (LocalBinder)service;
                Audio472014.this.audioService = (AudioService)binder.serviceRef.get();
                Audio472014.this.serviceBound = true;
                // Runs before the playlist sync below. At this point isPlayingCurrentPlaylist
                // compares the activity's playlist with whatever the service already held.
                Audio472014.this.updateSeekBar();
                if(Audio472014.this.audioService != null) {
                    // A service paused on this playlist resumes the blinking time that the Paused
                    // broadcast would otherwise have started.
                    if(Audio472014.this.isPlayingCurrentPlaylist()) {
                        if(Audio472014.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio472014.this.blinker != null) {
                            Audio472014.this.blinker.start();
                        }
                    }
                }

                // When the service holds a non-empty copy of the same playlist, the activity
                // adopts the service's object so current index and state come from it. When the
                // service holds nothing, it receives the activity's playlist. A different
                // non-empty service playlist is left alone.
                if(Audio472014.this.playlist != null && Audio472014.this.audioService != null) {
                    Playlist servicePlaylist = Audio472014.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio472014.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio472014.this.playlist = servicePlaylist;
                            // playerType is set to 0 and auto-start turned off, the same as at
                            // every other hand-over in this class.
                            Audio472014.this.audioService.playerType = 0;
                            Audio472014.this.audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio472014.this.listView.getAdapter();
                            if(playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio472014.this.audioService.setPlaylist(Audio472014.this.playlist);
                        Audio472014.this.audioService.playerType = 0;
                        Audio472014.this.audioService.setAutoStart(false);
                    }

                    // A requested track wins over startPlaybackPending. Both flags are cleared so
                    // reconnecting after onStart does not start playback again.
                    if(Audio472014.this.autoPlayTrack >= 0) {
                        Audio472014.this.playTrackAt(Audio472014.this.autoPlayTrack);
                        Audio472014.this.autoPlayTrack = -1;
                        Audio472014.this.startPlaybackPending = false;
                    } else if(Audio472014.this.startPlaybackPending) {
                        Audio472014.this.playTrackAt(0);
                        Audio472014.this.startPlaybackPending = false;
                    }
                }

                // Both getters read the stored preference first, so the indicators show the saved
                // modes even if the service reports others.
                Audio472014.this.updateShuffleIndicator(Audio472014.this.getShuffleMode());
                Audio472014.this.updateRepeatIndicator(Audio472014.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag changes here.
                Audio472014.this.serviceBound = false;
            }
        };
        // On connect it selects the "audio_cache.dat" cache and asks the service to merge and
        // delete "Audio472014_cache.dat". A CacheSyncTask then reconciles cache entries with this
        // playlist.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                LocalBinder binder = (LocalBinder)service;
                Audio472014.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
                Audio472014.this.cacheBound = true;
                Audio472014.this.audioCacheService.selectCache("audio_cache.dat");
                Audio472014.this.audioCacheService.requestMergeAndDelete("Audio472014_cache.dat");
                // A new task is made on each connection because an AsyncTask runs only once.
                // onStop cancels and drops it.
                Audio472014.this.syncTask = new CacheSyncTask();
                Audio472014.this.syncTask.activity = Audio472014.this;
                Audio472014.this.syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio472014.this.cacheBound = false;
                // The cached service field is kept and only the flag and listener are cleared.
                Audio472014.this.cacheListener = null;
            }
        };
        // blinkVisible starts false, so the first tick hides the label and the next shows it,
        // alternating at the BlinkTimer's interval.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio472014.this.currentTimeView != null) {
                    // INVISIBLE keeps the label's space, so the control row does not shift while
                    // the time blinks.
                    Audio472014.this.currentTimeView.setVisibility(Audio472014.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio472014.this.blinkVisible = !Audio472014.this.blinkVisible;
                }
            }
        });
        // Moves the seek bar and current-time label to the service position once a second while
        // playing. A position of -1 shows 0:00.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Audio472014.this.audioService != null) {
                    if(Audio472014.this.seekBar != null) {
                        int pos = Audio472014.this.audioService.getPosition();
                        if(pos != -1) {
                            Audio472014.this.seekBar.setProgress(pos);
                            Audio472014.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio472014.this.seekBar.setProgress(pos);
                            Audio472014.this.setCurrentTimeText("0:00");
                        }

                        if(Audio472014.this.audioService.isPlaying()) {
                            // Rescheduling only while playing ends the chain after pause or stop.
                            // Once onStop nulls seekBar, the next tick finds no view and stops as
                            // well.
                            Audio472014.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        // Shared parent checker and auto-start flag, set once when the class loads.
        Audio472014.parentChecker = new AndromoActivity.ParentChecker();
        Audio472014.autoStartEnabled = true;
    }

    /**
     * Second step of the set-as-sound chain, run once write-settings access is there. It stores
     * the action, then asks for storage permission if it is missing. The grant comes back in
     * onRequestPermissionsResult under the same code. With permission already granted it calls
     * setAsSound at once and clears the pending pair.
     */
    private void handleWriteStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirm dialog comes first and only its OK button sends
            // the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The stored code is sent, so the result callback sees the same code the action
                                    // was saved under.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio472014.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio472014.this.pendingRequestCode);
                                        break;
                                    }
                                    // Declining, any other button and
                                    // cancelling all drop the pending action.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio472014.this.pendingRequestCode = -1;
                                        Audio472014.this.pendingItemIndex = -1;
                                        break;
                                    }
                                    default: {
                                        Audio472014.this.pendingRequestCode = -1;
                                        Audio472014.this.pendingItemIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio472014.this.pendingRequestCode = -1;
                        Audio472014.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is due, so the request goes straight out under the caller's code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the request code to a sound type. For example, code 2 with index 5 calls
            // setAsSound(5, TYPE_NOTIFICATION). Any other code does nothing.
            switch(requestCode) {
                case 1: {
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
            }

            // Cleared so a later onActivityResult cannot run the same action again.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio472014_playlist.json", passing maxAgeMillis
     * as an extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.action.LOAD", null, this, Audio472014_PlaylistManager.class);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", "Audio472014_playlist.json");
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds dialog 2's texts from a stream status result and swaps progress dialog 3 for dialog 2
     * in a handler post, so it can be called from any thread. Clearing the task and item first
     * means onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio472014.this.removeDialog(3);
                    String status = "";
                    // A null result, or the DownloadResult.none() instance compared by reference,
                    // leaves the status section blank and the title bare.
                    if(result != null && result != DownloadResult.none()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the item title and song title are split by a blank
                        // line. For example "Radio" and "Song A" give "Radio", an empty line, then
                        // "Song A".
                        if(result.getSongTitle().length() > 0) {
                            Audio472014.this.trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
                        } else {
                            Audio472014.this.trackInfoTitle = audioItem.title;
                        }

                        String online;
                        // Any non-zero streamStatus counts as online.
                        if(result.streamStatus != 0) {
                            online = Audio472014.this.getString(R.string.metadata_status_online);
                        } else {
                            online = Audio472014.this.getString(R.string.metadata_status_offline);
                        }

                        // The status block reads: online or offline, current with unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String current = Audio472014.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peak = Audio472014.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String max = Audio472014.this.getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = Audio472014.this.getString(R.string.metadata_bitrate, result.bitrate);
                        StringBuilder sb = new StringBuilder();
                        sb.append(online);
                        sb.append(newLine);
                        status = sb.append(current).append(newLine).append(peak).append(newLine).append(max).append(newLine).append(bitrate).toString();
                    } else {
                        Audio472014.this.trackInfoTitle = audioItem.title;
                    }

                    // A stream result has no artist, album or year, so they are emptied and
                    // onPrepareDialog hides those sections.
                    Audio472014.this.trackInfoShoutcast = status;
                    Audio472014.this.trackInfoArtist = "";
                    Audio472014.this.trackInfoAlbum = "";
                    Audio472014.this.trackInfoYear = "";
                    Audio472014.this.trackInfoDescription = audioItem.description;
                    // A new result starts at the top; a restored offset would belong to the
                    // previous track.
                    Audio472014.this.trackInfoScrollY = 0;
                    Audio472014.this.showingTrackInfo = true;
                    Audio472014.this.showDialog(2);
                }
            });
        }

    }

    /** Drops the finished track info task and its item, as showTrackInfo does. */
    void resetTrackInfoTask() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** Readies dialog 2 for freshly set trackInfo fields: a new result starts at the top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** Cancels a track info task that is still running; after resetTrackInfoTask there is none. */
    void cancelTrackInfoTask() {
        if(this.trackInfoTask != null) {
            // cancel(true) also interrupts the worker thread if the task is already running.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL gets the shuffle icon in the secondary colour and
     * SHUFFLE gets the primary colour on the current icon. Any other mode is drawn like SEQUENTIAL
     * but returns early, after setting its own filter. A layout without the button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, refreshes
     * the indicator, stores the mode under "PLAYLIST_MODE" and shows an optional toast. Turning
     * shuffle on reorders the list at once and redraws the rows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.listView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service list already has the same order as the activity list just
                // shuffled, as when both fields hold one Playlist, shuffling it again would
                // reorder it a second time, so it is skipped. With no activity playlist it is
                // shuffled on its own.
                boolean sameList = true;
                if(this.playlist != null) {
                    sameList = !servicePlaylist.hasSameOrder(this.playlist)?false:sameList;
                } else {
                    sameList = false;
                }

                if(!sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                String name = mode.name();
                edit.putString("PLAYLIST_MODE", name);
                // commit() writes synchronously, so the stored mode is in place before the next
                // getShuffleMode call.
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Repeat indicator: OFF shows the repeat icon in the secondary colour, ONE_TRACK the
     * repeat-one icon in the primary colour, and ALL_TRACKS the repeat icon in the primary colour.
     * The SRC_IN filter applied after the switch sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, redraws the indicator and
     * stores the mode under "REPEAT_MODE". The optional message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                String name = mode.name();
                edit.putString("REPEAT_MODE", name);
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Reusing one Toast means quick successive changes replace its text instead of queuing a
     * separate toast each time. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Gives the list an adapter on first use, or hands the current playlist to the existing one,
     * restores the saved scroll row, and then starts any pending auto-play. Without a bound
     * service or a playlist, the pending flags stay set for the service connection to handle.
     */
    private void refreshList() {
        if(this.listView == null) {
            return;
        }

        int trackIndex;
        if(this.listView.getAdapter() == null) {
            this.listView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio472014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.listView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                trackIndex = this.autoPlayTrack;
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or is
                // paused on a different playlist. A service playing anything, or paused on this
                // playlist, is left running.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                    this.playTrackAt(trackIndex);
                }

                // Cleared even when playback was not started, so the request is used once.
                this.autoPlayTrack = -1;
            } else if(this.startPlaybackPending) {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                    this.playTrackAt(0);
                }
            } else {
                // Nothing is pending, so startPlaybackPending is already false.
                return;
            }

            this.startPlaybackPending = false;
        }

    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.velvinia.lagukumpulannostalgia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks run only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Resolved like getRepeatMode: the stored value first, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the current
     * modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(playlistModeMenuItem != null) {
            SubMenu subMenu = playlistModeMenuItem.getSubMenu();
            if(subMenu != null) {
                int playlistModeId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(playlistModeId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                    }
                }

                MenuItem item = subMenu.findItem(repeatModeId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode result = null;
        if(prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        return result;
    }

    /**
     * Same as loadRepeatMode; a stored name that is not a ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode result = null;
        if(prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        return result;
    }

    private void restoreListPosition() {
        // Per-activity preferences. Row 0 is used when nothing was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }

        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for example on an empty
     * list. It also stores the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if(edit != null) {
                    edit.putInt("listIndex", index);
                    if(this.playlist != null) {
                        String currentPlayerState = this.playlist.playbackState.name();
                        edit.putString("playerState", currentPlayerState);
                        int currentTrackIndex = this.playlist.getCurrentIndex();
                        edit.putInt("currentTrack", currentTrackIndex);
                    }

                    edit.commit();
                }
            }

        }
    }

    /**
     * True only when the service and the activity both hold a playlist and isSamePlaylist matches
     * them. Seek bar use, button state, broadcast handling and prev/next routing all depend on
     * this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if(this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(this.playlist.isSamePlaylist(servicePlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * From API 23 writing system settings needs the user's grant via the MANAGE_WRITE_SETTINGS
     * screen; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        // A missing manager counts as having telephony.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // "phone" is the telephony service name; PHONE_TYPE_NONE marks a device without a phone
        // radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED; any other state, such as removed or shared,
        // fails.
        return "mounted".equals(state);
    }

    /**
     * If the refresh item does not exist yet, progressPending stays true, so onCreateOptionsMenu
     * starts the indicator once the menu is built. If the item is present, the indicator starts
     * now and the flag is cleared.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }

        this.progressPending = pending;
    }

    /**
     * Removes the spinner and clears progressPending, so a menu rebuilt later does not start it
     * again.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    /**
     * lastFailedUrl holds the URL of the last live stream whose status page could not be read or
     * held no status line (ERROR_IO / ERROR_NO_STATUS). Any other
     * non-null URL counts as new; a null URL never does.
     */
    private boolean isNewStatus(String url) {
        boolean result = false;
        if(url != null && !url.equals(this.lastFailedUrl)) {
            result = true;
        }

        return result;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * bar is looked up again on each call because onStop drops the reference. When the service is
     * not on this playlist, the controls reset to a disabled, no-track state.
     */
    private void updateSeekBar(){
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no label was
                    // cached or the shown text is empty or no_track. Error text and other messages
                    // set earlier are kept.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String time = null;
                    int position = this.audioService.getPosition();
                    // A position of -1 shows 0:00. The duration below uses the same rule, so a
                    // stream with no length shows 0:00 / 0:00.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTimeText(time);
                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }

                    this.setTotalTimeText(time);
                    if(this.audioService.isPlaying()) {
                        // Starts the once-a-second progress chain only while the service is
                        // playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser skips progress changes made by code, such as the ticking
                        // runnable or position broadcasts, which would otherwise make the player
                        // seek to where it already is.
                        if(fromUser && Audio472014.this.audioService != null) {
                            if(Audio472014.this.isPlayingCurrentPlaylist()) {
                                Audio472014.this.audioService.seekTo(progress);
                            }

                            Audio472014.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.listView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist, not in the
     * intent; only the file name is an extra. The manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.action.SAVE", null, this, Audio472014_PlaylistManager.class);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", "Audio472014_playlist.json");
        Audio472014_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is on this playlist. Buttons are looked up lazily since onCreate may have
     * missed them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(isPlaying && this.isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stops the blinker and makes the label visible, because a blink tick may have left it
     * INVISIBLE. Without a time label the blinker is left as it is.
     */
    private void stopBlink() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * statusText is recorded even when the title view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * First step of the set-as-sound chain on API 23 and later. The confirm dialog's OK opens the
     * system write-settings screen for this package under request code 50, and onActivityResult
     * then continues with the stored code and position. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvinia.lagukumpulannostalgia"));
                        Audio472014.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio472014.this.pendingRequestCode = -1;
                        Audio472014.this.pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        Audio472014.this.pendingRequestCode = -1;
                        Audio472014.this.pendingItemIndex = -1;
                    }
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio472014.this.pendingRequestCode = -1;
                Audio472014.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * -1 derives primaryColor by darkening the toolbar_theme style's primary colour; when the
     * attribute is absent, primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and, when the attribute resolves, becomes the blend of that style colour with
     * primaryColor. Shuffle and repeat get
     * the secondary colour, every other control the primary.
     */
    private void applyToolbarColors(int primaryColor) {
        int toolbarStyle;
        if(primaryColor == -1) {
            toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarStyle != 0) {
                primaryColor = ThemeUtils.darken(ThemeUtils.getStylePrimaryColor(this, toolbarStyle));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;
        toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarStyle != 0) {
            this.secondaryColor = ThemeUtils.blend(ThemeUtils.getStylePrimaryColor(this, toolbarStyle), this.primaryColor);
        }

        // Each control is tinted only if the current layout has it.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have a name; any other type
     * throws.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(textId);
    }

    /**
     * Hands one track to SetRingtoneService as the given sound type after these checks in order:
     * external storage mounted, a playlist, a valid index, not a live stream, and telephony for
     * ringtones. Each failed check shows its own long toast. For example, a tablet without a phone
     * radio may set a notification or alarm sound but not a ringtone.
     */
    private void setAsSound(int index, int soundType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if(this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    // Builds the "listening to" share text for a track
    private String buildNowPlayingText(AudioItem item) {
        String titleString = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extras follow the title in brackets, joined by commas in the order album,
                // artist, year. For example, title "Song" with artist "A" and year "1999" gives
                // "Song (A, 1999)", and a title with no extras stays bare.
                if(hasAlbum || hasArtist || hasYear) {
                    titleString = title + " (";
                    if(hasAlbum) {
                        titleString = titleString + album;
                        if(hasArtist) {
                            titleString = titleString + ", " + artist;
                        }

                        if(hasYear) {
                            titleString = titleString + ", " + year;
                        }
                    } else if(hasArtist) {
                        titleString = titleString + artist;
                        if(hasYear) {
                            titleString = titleString + ", " + year;
                        }
                    } else if(hasYear) {
                        titleString = titleString + year;
                    }

                    titleString = titleString + ")";
                } else {
                    titleString = title;
                }

                // A shareable URL is appended after a space.
                if(item.isUrlShareable()) {
                    if(titleString.length() > 0) {
                        titleString = titleString + " ";
                    }

                    titleString = titleString + item.url;
                }
            } else {
                // An untitled item shares its URL alone, and this branch does not check
                // isUrlShareable. An item with neither title nor URL gives an empty fill.
                String url = item.url;
                if(url != null && url.length() > 0) {
                    titleString = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, titleString);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. Once access is granted, the
        // stored action moves on to the storage step; otherwise it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.handleWriteStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, pins share as an always-visible action or removes it, and keeps
     * refresh only for an expandable playlist. A spinner asked for before the menu existed starts
     * once the refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if(this.showShareAction) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave consumed false, so the superclass also sees them after the mode
        // has changed.
        boolean consumed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before the reload so refreshList can restore it
                // afterwards.
                this.saveListPosition();
                this.expandPlaylist();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat entries are not consumed and fall through to the
                // superclass.
                if(this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, (String)null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, (String)null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, (String)null);
                    consumed = true;
                }
                break;
            }
            // Share text comes from the service's now-playing text plus a shareable URL while it
            // has a track. Otherwise it comes from the activity playlist's current item, and
            // failing that from the app label.
            case R.id.share: {
                String text = "";
                if(this.audioService != null  && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrlShareable()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.buildNowPlayingText(currentItem);
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppHelper.getLabel(this, this.appLabelId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(mode, (String)null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(mode, (String)null);
                break;
            }
            // Stop goes through a service intent with the service's own stop action and class.
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                consumed = true;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor) {
        // A swatch of -1 keeps the control bar's background, but the colours are still applied, so
        // -1 for primaryColor derives them from the theme.
        if(swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }

        this.applyToolbarColors(primaryColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio472014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio472014.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved state. It
     * then obtains the playlist: an expandable one is loaded through the manager service, a fixed
     * one is built from resource arrays, and a load already in progress is left to finish. It ends
     * by fixing the volume stream, loading the ad, recording the rotation and tinting the
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio472014_activity_title);
        // The controls sit in a ViewStub and are inflated once. If inflating returns nothing, the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if(controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.listView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes skip a full
        // re-layout of the RecyclerView.
        this.listView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.listView.setLayoutManager(this.layoutManager);
        if(this.appLabelId == -1) {
            this.appLabelId = AppHelper.getLabelId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restores the dialog texts and flags written by onSaveInstanceState. A saved fetch item
        // also counts as track info pending.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title right away keeps error text and other messages visible before
            // the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 when the launching intent carries no track to play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.startPlaybackPending = false;
        // When the manager is not busy loading, this instance decides how to get the playlist.
        // Otherwise it waits for the manager's broadcast.
        if(!Audio472014_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio472014_track_types, R.array.Audio472014_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // For example, a fresh start passes DateUtils.DAY_IN_MILLIS as the max age, while
                // recreation with dialog 2 open or a fetch in progress passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // Built from the same path, source, modes and id that expandPlaylist uses, with
                // the tracks added straight from the four resource arrays.
                builder.path = "Audio472014/playlist_1";
                builder.addTracks(this, R.array.Audio472014_track_files, R.array.Audio472014_track_titles, R.array.Audio472014_track_descriptions, R.array.Audio472014_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.playlistId = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values from the
                // bundle stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio472014_track_types, R.array.Audio472014_track_files);
            }

            // An expansion already running shows the spinner, or defers it until the menu exists.
            if(Audio472014_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is kept in lastRotation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme. onToolbarSwatchReady may tint again later
        // with another colour.
        this.applyToolbarColors(-1);
    }

    /**
     * The item id carries the track position and the group id the action, as set up in
     * onCreateTrackContextMenu and PlaylistAdapter. A -1 position and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result = true;
        if(position != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            int messageId;
            switch(groupId) {
                // Track info: the item is stored and progress dialog 3 is shown. Its
                // onPrepareDialog starts the actual fetch.
                case 6: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1, 2 and 3 are ringtone, notification and alarm. Each goes through the
                // write-settings screen first when that access is missing, and straight to the
                // storage step otherwise.
                case 1: {
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleWriteStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleWriteStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleWriteStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Shares one track with the text buildNowPlayingText makes, falling back to the
                // app label when it comes back empty.
                case 4: {
                    if(this.shareEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if(audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppHelper.getLabel(this, this.appLabelId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Download and then autoplay; live streams and non-cacheable items are skipped.
                // Each PendingIntent gets its own RequestIds.next() code. With flags 0, an
                // existing PendingIntent matching the intent and request code would otherwise be
                // returned with its old extras.
                case 11: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable()) {
                            if(audioItem.type.isLiveStream()) {
                                break;
                            }

                            // Used for the play PendingIntent below; the reload PendingIntent gets
                            // a separate code.
                            int requestCode = RequestIds.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_MANAGER_PREFIX", Audio472014_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TITLE", title);
                            }

                            // The play intent carries a PendingIntent that reloads
                            // "Audio472014_playlist.json", so the service can load the playlist
                            // before playing.
                            Intent playlistReloadIntent = Audio472014_PlaylistManager.createLoadIntent(this, "Audio472014_playlist.json");
                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), playlistReloadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                AudioCacheService cacheService = this.audioCacheService;
                                if(cacheService != null) {
                                    // With the cache service bound, the download is asked for
                                    // directly. Otherwise it is sent as a DOWNLOAD service intent
                                    // with the same URL, autoplay flag and PendingIntent.
                                    cacheService.requestDownload(audioItem.url, false, true, autoplayIntent);
                                    break;
                                }

                                Intent downloadIntent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                                break;
                            }

                            // Reached only when no PendingIntent came back.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 12: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Download without autoplay, under the same limits: the item must exist,
                        // be cacheable and not be a live stream.
                        if(audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                            break;
                        }

                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url);
                            break;
                        }

                        intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD",
                                (Uri)null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    this.playTrackAt(position);
                    break;
                }
                case 16: {
                    // Pause applies only when the chosen row is the current track of the playlist
                    // the service holds; any other row does nothing.
                    if(this.audioService != null && this.playlist != null) {
                        boolean isActiveTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position);

                        if(isActiveTrack) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            break;
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause: only the service's current track on this
                // playlist is stopped.
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Restart: the service's current track seeks to 0 and has its cached progress
                // reset. Any other track only has its cached progress reset, which needs the bound
                // cache service. The list is redrawn only when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isActiveTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position);
                        if(isActiveTrack) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            }
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            isActiveTrack = true;
                        }

                        if(isActiveTrack) {
                            RecyclerView.Adapter adapter = this.listView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly through the bound service or by a DELETE
                // service intent with the URL.
                case 19: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(audioItem.url);
                            } else {
                                intent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        // Saving the scroll row here means it is stored before every stop or config change.
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is taken from dialog 2's ScrollView only while the dialog is showing.
        // Otherwise the key is left out and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so a change made while stopped takes effect.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindingPending stops a second bindService while the first connection is still on its
        // way.
        if(!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            // The START action and player type 0 go in the bind intent; playTrackAt binds with its
            // PLAY intent instead.
            Intent serviceIntent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes the bindService return value, so it is true once the binding is
        // accepted and onStop will unbind it.
        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and dropped in onStop. Each listens for its
        // broadcasts only on the app-local LocalBroadcastManager.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvinia.lagukumpulannostalgia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // Syncs the controls with whatever service reference is already held; the connection
        // callback syncs again once the service is bound.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving it.
        if(this.playlistExpandable && !Audio472014_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // cancel(true) stops the sync loop at its next isCancelled check, and onPostExecute no
        // longer runs.
        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinds a live or requested binding, then allows the next onStart to bind again.
        if(this.serviceBound || this.bindingPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updateSeekBar look them up again, and ends the
        // progress chain at its next tick.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reloads on restart. EXPANDED runs the expansion again, and
        // SAVED loads from the file with a one-day max age.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio472014_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Cancels a fetch still running so its callback has no task to report to.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView title;
                View heading;
                View line;
                TextView text;
                // An empty title falls back to the track_has_no_title string.
                title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    String titleText = "";
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    title.setText(titleText);
                }

                // Artist, album, year, stream status and description each show heading, divider
                // and text only when their field is non-empty, and all three are hidden otherwise.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio472014.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if(audioItem != null) {
                // Live streams fetch the stream status page. Other items read their tags, from an
                // asset file descriptor for asset items and by URL for others. A missing item
                // posts a failure toast.
                if(audioItem.type.isLiveStream()) {
                    // A live stream URL whose status page could not be read or held no status line
                    // (ERROR_IO / ERROR_NO_STATUS) is not fetched again. It
                    // gets an empty result instead, and only its title is shown.
                    if(this.isNewStatus(audioItem.url)) {
                        this.pendingTrackInfoItem = audioItem;
                        // Audio472014_StreamStatusListener receives the fetched page for this
                        // item.
                        HtmlFetchTask.DownloadListener listener = new Audio472014_StreamStatusListener(this, audioItem);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.url});
                    } else {
                        this.showTrackInfo(audioItem, DownloadResult.none());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    // Both tag tasks report to this callback for the item.
                    InfoCallback callback = new Audio472014_TrackTagsCallback(this, audioItem);
                    if(audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String fromUrl = audioItem.url;
                            // Restored before a loading playlist arrives, there is no folder yet.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                // For example, folder "music" and URL "a.mp3" open the asset
                                // "music/a.mp3". A null or empty folder opens the URL as is.
                                fromUrl = folder + "/" + fromUrl;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fromUrl);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing or unreadable asset falls back to posting basic info for
                            // the item, after the task and item are cleared.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio472014_ShowBasicTrackInfo(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio472014_TrackInfoFailedToast(this));
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Handles the control bar buttons. Play, pause and stop go to the service as intents.
        // Previous and next go to the service when it is on this playlist and only move the local
        // cursor otherwise. Shuffle toggles and repeat cycles through its three modes.
        Intent intent = null;
        if(view != null) {
            switch(view.getId()) {
                case R.id.play: {
                    if(this.audioService != null) {
                        // The service receives this playlist before the play intent, so the index
                        // refers to it. Without a playlist the index is 0; otherwise
                        // getCurrentIndex is passed as returned.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if(this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if(this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        // Without the service on this playlist, only the local cursor moves and
                        // the list redraws; nothing starts playing.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.listView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if(this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.listView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                    // Each change toasts the new state.
                    Playlist.ShuffleMode newMode = this.getShuffleMode();
                    if(newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        this.setPlaylistMode(newMode, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.setPlaylistMode(newMode, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode newMode = this.getRepeatMode();
                    switch(newMode) {
                        case ALL_TRACKS: {
                            newMode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(newMode, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        case OFF: {
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(newMode, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(newMode, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                    }
                }
            }

        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices, as for a row no longer bound, are ignored.
        if(index < 0) {
            return;
        }

        this.playTrackAt(index);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null) {
            boolean validIndex = this.playlist.isValidIndex(position);
            if(validIndex) {
                AudioItem audioItem = this.playlist.getItem(position);
                if(audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check in setAsSound.
                if(this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if(this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
            // Dialog 2 is built once and kept by the activity's managed dialogs. OK and cancel
            // both clear showingTrackInfo so a recreation does not show it again.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio472014.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio472014.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // An indeterminate spinner for the fetch. Cancelling it stops the task and removes
                // the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog
                // fetches again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio472014.this.trackInfoTask != null) {
                            Audio472014.this.trackInfoTask.cancel(true);
                            Audio472014.this.trackInfoTask = null;
                            Audio472014.this.pendingTrackInfoItem = null;
                            Audio472014.this.removeDialog(3);
                        }

                    }
                });
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The position comes from pendingItemIndex, stored before the request, because the result
        // carries only the code. A denial does nothing, and the pending pair is cleared for every
        // code.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Makes the index current in the activity's playlist and, when the adapter has an item there
     * and the service is known, hands the playlist over and sends PLAY with the index. Without a
     * bound connection it binds with that same intent. Without an adapter or service, only the
     * local index changes.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.listView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view lets updateSeekBar replace the title with the new
            // track's text.
            this.titleView = null;
            if(!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, then shows the refresh spinner. An empty playlist with the current modes goes
     * first through setCurrentPlaylist. The outcome is PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING, and both hide the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio472014_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio472014/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio472014_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472014_track_files);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472014_track_titles);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472014_track_descriptions);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472014_track_types);
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", "Audio472014_playlist.json");
        intent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    // Hands a freshly loaded playlist to the service, keeping its current track and state
    private void mergeServicePlaylist(Playlist targetPlaylist) {
        // Callers assign targetPlaylist to this.playlist first, so the isSameObject test asks
        // whether the service already holds this very object; then only the playback state is
        // copied. A different playlist in the service is left untouched.
        if(this.audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.isSameObject(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is looked up in the target, first with indexOf,
                    // then by URL, and -1 when nothing plays. For example, if a reload moved the
                    // playing song from 3 to 5, index 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if(playingItem != null) {
                            trackIndex = targetPlaylist.indexOf(playingItem);
                            if(trackIndex == -1) {
                                trackIndex = targetPlaylist.indexOfUrl(playingItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if(targetPlaylist.isValidIndex(trackIndex)) {
                        targetPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // With no playlist in the service, the target is handed over with no index or
                // state copied.
                targetPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(targetPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * playback state in the background. It returns whether any entry changed, and onPostExecute
     * redraws the list when one did. The activity field is set before execute and is read
     * throughout.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio472014 activity;

        @Override
        protected final Object doInBackground(Object[] nothing) {
            Playlist playlist = this.activity.playlist;
            boolean result = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                // With caching off, no file counts as present, so locked entries are unlocked and
                // downloaded ones go back to NONE.
                boolean cacheTracks = CachePrefs.isCacheEnabled();
                boolean downloadTracks = CachePrefs.isAutoDownload();
                boolean playbackMatches;
                AudioItem currentTrack;
                int trackCount;
                AudioItem audioItem;
                String fromUrl;
                boolean isCurrentTrack;
                CacheItem item;
                File file;
                if(this.activity.audioService != null) {
                    playbackMatches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if(playbackMatches) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, playbackMatches is false, and every
                        // check on isCurrentTrack below also requires playbackMatches.
                        currentTrack = AudioItem.empty();
                    }

                    trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            fromUrl = audioItem.url;
                            isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            if(this.activity.audioCacheService.containsItem(fromUrl)) {
                                item = this.activity.audioCacheService.getItem(fromUrl);
                                boolean fileExists;
                                CacheState state;
                                // A locked entry whose file is gone is unlocked. A DOWNLOADED
                                // entry is locked when its file exists and reset to NONE
                                // otherwise. For example, a downloaded file removed outside the
                                // app ends as NONE.
                                if(item.locked) {
                                    fileExists = false;
                                    if(cacheTracks && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        file = new File(this.activity.audioCacheService.getCachedFilePath(item.fileName));
                                        if(file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCacheService.setLocked(fromUrl, false);
                                        result = true;
                                    }
                                } else if(item.state == CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if(cacheTracks && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        file = new File(this.activity.audioCacheService.getCachedFilePath(item.fileName));
                                        if(file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(fileExists) {
                                        this.activity.audioCacheService.setLocked(fromUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setState(fromUrl, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // item was fetched before the updates above, so its state is the
                                // one read at fetch time.
                                state = item.state;
                                // Queued tracks start downloading only when auto-download is on,
                                // and never for live streams or non-cacheable items.
                                if(downloadTracks && state == CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playbackMatches || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setState(fromUrl, CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service sets nothing
                            // here.
                            if(playbackMatches && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(fromUrl, CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(fromUrl, CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(fromUrl, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the lock and downloaded reconciliation runs;
                    // playback marks are not touched.
                    trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        audioItem = this.activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }

                        fromUrl = audioItem.url;
                        if(!this.activity.audioCacheService.containsItem(fromUrl)) {
                            continue;
                        }

                        item = this.activity.audioCacheService.getItem(fromUrl);
                        if(item.locked) {
                            // playbackMatches is reused here to mean that the cached file exists.
                            playbackMatches = false;
                            if(cacheTracks && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                file = new File(this.activity.audioCacheService.getCachedFilePath(item.fileName));
                                if(file.exists()) {
                                    playbackMatches = true;
                                }
                            }

                            if(playbackMatches) {
                                continue;
                            }

                            this.activity.audioCacheService.setLocked(fromUrl, false);
                        } else {
                            if(item.state != CacheState.DOWNLOADED) {
                                continue;
                            }

                            playbackMatches = false;
                            if(cacheTracks && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                file = new File(this.activity.audioCacheService.getCachedFilePath(item.fileName));
                                if(file.exists()) {
                                    playbackMatches = true;
                                }
                            }

                            if(playbackMatches) {
                                this.activity.audioCacheService.setLocked(fromUrl, true);
                            } else {
                                this.activity.audioCacheService.setState(fromUrl, CacheState.NONE);
                            }
                        }

                        // Counted as a change for each entry that reaches this point, even when
                        // locking an already present file.
                        result = true;
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean.
            boolean changed = ((Boolean)result).booleanValue();
            if(!this.isCancelled() && changed && this.activity.listView != null) {
                RecyclerView.Adapter adapter = this.activity.listView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the control bar from service broadcasts, but only while the service is on this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if(Audio472014.this.isPlayingCurrentPlaylist()) {
                if("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.STATE");
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new track's text, switches to the pause button and
                        // resets the time to 0:00 before playback starts.
                        case Preparing: {
                            if(Audio472014.this.audioService != null) {
                                Audio472014.this.setTrackTitle(Audio472014.this.audioService.getNowPlayingText());
                            }

                            Audio472014.this.updatePlayPauseButtons(true);
                            Audio472014.this.stopBlink();
                            if(Audio472014.this.seekBar != null) {
                                Audio472014.this.seekBar.setProgress(0);
                            }

                            Audio472014.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the bar and time and blanks the title, unless it already
                        // shows no_track.
                        case Stopped: {
                            if(Audio472014.this.seekBar == null) {
                                Audio472014.this.seekBar = (SeekBar)Audio472014.this.findViewById(R.id.seekbar);
                            }

                            if(Audio472014.this.seekBar != null) {
                                Audio472014.this.seekBar.setProgress(0);
                            }

                            Audio472014.this.setCurrentTimeText("0:00");
                            Audio472014.this.updatePlayPauseButtons(false);
                            Audio472014.this.stopBlink();
                            if(Audio472014.this.statusText != null && !Audio472014.this.statusText.equals(Audio472014.this.getString(R.string.no_track))) {
                                Audio472014.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing runs updateSeekBar, which sets the duration and restarts the
                        // once-a-second progress chain.
                        case Playing: {
                            Audio472014.this.updateSeekBar();
                            Audio472014.this.updatePlayPauseButtons(true);
                            Audio472014.this.stopBlink();
                            break;
                        }
                        // Paused shows play and starts the blinking time; Playing and Preparing
                        // stop it again.
                        case Paused: {
                            Audio472014.this.updatePlayPauseButtons(false);
                            if(Audio472014.this.blinker != null) {
                                Audio472014.this.blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Redraws the rows so the per-track state matches the new playback state.
                    RecyclerView.Adapter adapter = Audio472014.this.listView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio472014.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int pos = intent.getIntExtra("com.velvinia.lagukumpulannostalgia.extra.SEEK_POSITION", 0);
                        Audio472014.this.seekBar.setProgress(pos);
                        Audio472014.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text while the service is stopped
                    // and the title shows something else blanks the title, matching the Stopped
                    // branch.
                    if(text == null || text.length() == 0) {
                        text = Audio472014.this.getString(R.string.no_track);
                    } else if(Audio472014.this.audioService != null && Audio472014.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio472014.this.statusText != null && !Audio472014.this.statusText.equals(Audio472014.this.getString(R.string.no_track))) {
                        text = "";
                    }

                    Audio472014.this.setTrackTitle(text);
                } else if("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.velvinia.lagukumpulannostalgia.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title until the next title update.
                    String message = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.ERROR_MESSAGE");
                    if(message != null) {
                        Audio472014.this.setTrackTitle(message);
                    }
                }
            }

        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's
     * playlist and is merged into the service, a failed load starts an expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service is updated only when it is
                // bound and either holds no playlist or holds the same playlist as the one being
                // replaced. For example, a service playing another list is not switched over here.
                boolean updateService = true;
                if(Audio472014.this.audioService == null || Audio472014.this.audioService.getPlaylist() != null && !Audio472014.this.audioService.getPlaylist().isSamePlaylist(Audio472014.this.playlist)) {
                    updateService = false;
                }

                // The stored modes override whatever the loaded playlist carried, so shuffle and
                // repeat stay as the user set them.
                Playlist.RepeatMode repeatMode = Audio472014.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio472014.this.getShuffleMode();
                Playlist loadedPlaylist = Audio472014_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio472014.this.playlist = loadedPlaylist;
                    Audio472014.this.playlist.repeatMode = repeatMode;
                    Audio472014.this.playlist.shuffleMode = shuffleMode;
                    Audio472014.this.mergeServicePlaylist(Audio472014.this.playlist);
                    Audio472014.this.refreshList();
                    Audio472014.this.updateShuffleIndicator(Audio472014.this.getShuffleMode());
                    Audio472014.this.updateRepeatIndicator(Audio472014.this.getRepeatMode());
                    // The loaded playlist, now with the stored modes and the merged index, is
                    // written back to the file.
                    Audio472014.this.savePlaylist();
                    if(updateService) {
                        Audio472014.this.audioService.setPlaylist(Audio472014.this.playlist);
                        Audio472014.this.audioService.playerType = 0;
                    }

                    Audio472014.this.updateSeekBar();
                    if(Audio472014.this.audioService != null && Audio472014.this.isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState serviceState = Audio472014.this.audioService.getPlaybackState();
                        if(serviceState == AudioService.PlaybackState.Paused && Audio472014.this.blinker != null) {
                            Audio472014.this.blinker.start();
                        }
                    }
                }
            } else if("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                Audio472014.this.expandPlaylist();
            } else if("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without a save, since the expand request
                // already asked the manager to save afterwards.
                boolean updateService = true;
                if(Audio472014.this.audioService == null || Audio472014.this.audioService.getPlaylist() != null && !Audio472014.this.audioService.getPlaylist().isSamePlaylist(Audio472014.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio472014.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio472014.this.getShuffleMode();
                Playlist expandedPlaylist = Audio472014_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio472014.this.playlist = expandedPlaylist;
                    Audio472014.this.playlist.repeatMode = repeatMode;
                    Audio472014.this.playlist.shuffleMode = shuffleMode;
                    Audio472014.this.mergeServicePlaylist(Audio472014.this.playlist);
                    Audio472014.this.refreshList();
                    Audio472014.this.updateShuffleIndicator(Audio472014.this.getShuffleMode());
                    Audio472014.this.updateRepeatIndicator(Audio472014.this.getRepeatMode());
                    if(updateService) {
                        Audio472014.this.audioService.setPlaylist(Audio472014.this.playlist);
                        Audio472014.this.audioService.playerType = 0;
                    }
                }

                // The spinner is hidden even when no expanded playlist came back.
                Audio472014.this.hideRefreshAction();
            } else if("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.velvinia.lagukumpulannostalgia.Audio472014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String resultText = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.STATUS");
                if(resultText != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes anything: it hides the spinner.
                    PlaylistStatus result = PlaylistStatus.valueOf(resultText);
                    switch(result) {
                        case ERROR_EXPANDING: {
                            Audio472014.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.velvinia.lagukumpulannostalgia.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

}
