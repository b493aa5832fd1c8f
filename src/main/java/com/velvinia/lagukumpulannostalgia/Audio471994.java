/*
 * Shows a fixed list of audio tracks with play, pause, next and previous buttons, a seek bar,
 * shuffle and repeat indicators, and a context menu for each track. Playback runs in a bound
 * AudioService and is driven by start intents, while a bound AudioCacheService lets CacheSyncTask
 * match each track's cache entry to the current settings on a background thread. When the resource
 * arrays mark the list as expandable, Audio471994_PlaylistManager loads, expands and saves it, and
 * PlaylistManagerReceiver installs each result and syncs it to the service. onStart binds both
 * services and registers three local receivers, and onStop undoes each step, so service broadcasts
 * reach the screen only between those calls and only while isPlayingCurrentPlaylist holds. Shuffle
 * and repeat choices are stored in SharedPreferences, and those stored values win over the modes
 * the playlist carries.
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

import com.velvinia.lagukumpulannostalgia.AudioService.PlaybackState;
import com.velvinia.lagukumpulannostalgia.CacheItem.CacheState;
import com.velvinia.lagukumpulannostalgia.Playlist.RepeatMode;
import com.velvinia.lagukumpulannostalgia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio471994 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it, with the key "material",
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the label id has not been looked up yet. onCreate fills it from
     * AppHelper.getLabelId, and share actions fall back to that label when they have no track
     * text.
     */
    int appLabelId = -1;
    private int swatchColor;
    /**
     * Holds a ringtone request while a permission dialog or the system settings screen is open: 1
     * ringtone, 2 notification, 3 alarm. -1 means nothing is pending. Every outcome path sets it
     * back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position that goes with pendingRequestCode. It must stay set until
     * onRequestPermissionsResult or onActivityResult reads it, because those callbacks get only a
     * request code.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * showToast creates this once and then only changes its text, so a new message replaces the
     * one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColors overwrites both colours in onCreate and again
     * whenever a toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    /**
     * Colour for shuffle and repeat indicators in their inactive state; the active state uses
     * accentColor.
     */
    private int indicatorColor = -536870913;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state, and the service handlers compare it with the no_track string to decide
     * whether to overwrite or blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set once onServiceConnected has run. onStart binds again only when neither this flag nor
     * serviceBinding is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart or
     * a playTrack in that window does not bind twice.
     */
    private boolean serviceBinding = false;
    /**
     * Holds the value bindService returned, so it is true as soon as a binding was accepted,
     * before onServiceConnected runs.
     */
    private boolean cacheServiceBound;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * True when the track resources describe a list that the playlist manager must expand. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it, and it
     * survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service exist. The flag is
     * cleared after that single use in onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Value that the next blink tick applies to currentTimeView. Starting false means the first
     * tick hides the time, the second shows it, and so on.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on its main thread, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Screen rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu runs, and stays null when
     * refresh is not offered, so every use checks for null first.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * then shows it, and the value is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service plays it once and resets this to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Inflated once in onCreateDialog for the track info dialog, then filled from the trackInfo
     * fields every time onPrepareDialog runs.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is saved only while the dialog shows, and
     * onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be on screen. Its OK and cancel handlers clear it, and
     * onCreate uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's contents, in title, album, artist, year, stream status and description
     * fields. They are written just before the dialog is shown and saved in instance state, so a
     * recreated activity can fill the dialog again without fetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog. It is saved as a parcelable, so
     * after recreation onCreate treats the restore as a track-info restore, and preparing the
     * progress dialog again starts a new fetch for it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it. Each fetch callback clears it before posting its UI work.
     */
    TrackInfoTask pendingTask;
    /**
     * Set when a stream status fetch ends with ERROR_NO_STATUS or ERROR_IO. A later info request
     * for a live item with the same URL then skips the fetch and shows the plain info. The value
     * is saved in instance state.
     */
    volatile String lastFailedUrl;
    /**
     * The list this screen shows. It can be swapped for the service's own instance when both
     * describe the same playlist, or for a list the manager has loaded or expanded, so do not hold
     * on to an old reference.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to AudioService. On connect it updates the playback UI, reconciles which Playlist
     * object the activity and the service share, and then runs any requested auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            LocalBinder binder = (LocalBinder)serviceBinder;
            // The binder hands the service over through a reference that may yield null, so code
            // below checks audioService before use.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar, times and title already
            // show the service's state for this list.
            updateSeekBar();
            // A service paused on this list shows a blinking time, the same as after a Paused
            // broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                PlaybackState state = audioService.getPlaybackState();
                if (state == PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure the service has the correct playlist.
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes this activity's list. Auto-start is turned off,
                // so binding alone does not begin playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // An explicit track request takes priority over autoPlayPending. Both are cleared
                // here so the play happens only once per request.
                if (autoPlayTrack >= 0) {
                    // Playing a track was requested.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed after connecting because getShuffleMode and getRepeatMode
            // can now fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so later
            // calls still reach the old service object.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Each connect selects the shared cache file and starts a new
     * CacheSyncTask for the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            LocalBinder binder = (LocalBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file first, then passes the activity-specific file name to
            // requestMergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio471994_cache.dat");
            // The task reads playlist and services through its activity field, so that field must
            // be set before execute. onStop cancels and drops the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio471994.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * While paused, each tick flips currentTimeView between visible and invisible; stopBlink
     * restores VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skips the tick until setCurrentTimeText or a later lookup has found the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runs on the seek bar's message queue. Each run copies the service position to the seek bar
     * and time text, then posts itself again one second later only while the service is playing,
     * so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none, and the time then reads "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share or now-playing text. For example, title "Rain", no artist, album "Blue" and
     * year "1987" gives "Rain (Blue, 1987)". With a link, a space and item.url follow.
     * Without a title, location alone is used, and the result always goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket holds artist, album and year in that order, separated by commas,
                // with missing parts left out. For example, title "Rain", artist "Ana", no album
                // and year "1990" gives "Rain (Ana, 1990)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Some extra info is present. Build it into the string.
                    String info = "";
                    info += title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            info += album;
                            if (hasYear) {
                                info += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                info += year;
                            }
                        }
                    }
                    info += ")";
                    title = info;
                }
                // title is never empty here, so a shareable URL always follows a single space, as
                // in "Rain (Blue, 1987) " plus item.url.
                nowPlaying = item.isUrlShareable() ? title + (title.length() > 0 ? " " : "") + item.url : title;
            } else {
                String location = item.url;
                if (location != null && location.length() > 0) {
                    // Without a title, the location is used as the Now Playing text.
                    nowPlaying = item.url;
                }
            }
        }
        // The empty nowPlaying from a null item, or from an item with neither title nor URL, is
        // still passed through listening_to.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * A fixed file name that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velvinia.lagukumpulannostalgia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref is non-null whenever getPrefs returns a file, because it defaults to OFF.
     * The playlist, service and OFF fallbacks therefore apply only when no preferences file is
     * returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored value or SEQUENTIAL wins, and the playlist and the
     * service are consulted only without a preferences file.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // The stored string must be a RepeatMode constant name, because valueOf throws
        // IllegalArgumentException for any other text.
        return prefs != null ?
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
                null;
    }

    private ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        // PLAYLIST_MODE must hold a ShuffleMode constant name for the same valueOf reason.
        return prefs != null ?
                ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Turning shuffle on reorders the activity's list and refreshes its rows. The service's list
     * is shuffled only when its order differs from the activity's, so one shared instance is not
     * shuffled twice. Turning shuffle off only changes the mode field and leaves the current order
     * as it is. The choice is then drawn, committed to preferences and announced by toast only
     * when a message is given; menu paths pass null, so they show no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle again if the service is already using the shuffled playlist.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is current before the next
                // getShuffleMode call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Pushes the mode to the service first, then to the activity's list, the indicator and the
     * stored preference, so every getRepeatMode fallback agrees afterwards.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Does nothing when the layout has no shuffle indicator. SEQUENTIAL resets the icon and uses
     * indicatorColor. SHUFFLE keeps the current icon and recolours it with accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor. ONE_TRACK switches to the repeat-one
     * icon. ALL_TRACKS shows the plain icon, and both active modes end with an accentColor filter.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Reads the activity-private preferences from getPreferences, not getPrefs, and scrolls to the
     * saved "listIndex". With nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, which comes when no row is fully visible, is stored
     * as 0. With a playlist it also stores the playback state name and the current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Matching uses isSamePlaylist, not identity. Most UI updates from the service are gated on
     * this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the right to write system settings is granted at install, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Used to hide the ringtone menu entry and to refuse ringtones on devices with no phone radio.
     * A missing telephony service counts as a phone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true; // if unable to determine, then assume it is a phone.
    }

    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException, so callers must map request codes 1 to 3 before calling.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, position valid, item not a
     * live stream, and for ringtones only, a phone radio. Each failure shows its own long toast.
     * When every check passes, SetRingtoneService gets the item, the playlist folder and the type,
     * and replies through SetRingtoneReceiver. A position that isValidIndex rejects, such as a
     * reset -1, ends in the could-not-get-item toast.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request before the dialog opens. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from the stored values.
     * Cancel, dismiss or any other button clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvinia.lagukumpulannostalgia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id, so callers must
     * switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * Stores the request first, because the permission result arrives later and carries only the
     * request code. Without the permission, either a rationale dialog leads to the system request
     * or the system request runs at once. With the permission already granted, the ringtone is set
     * immediately and the pending request is cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, because this
                                        // listener runs after the method has returned.
                                        ActivityCompat.requestPermissions(Audio471994.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Permission has already been granted. Request codes: 1 ringtone, 2 notification, 3 alarm.
        switch(requestCode) {
            case 1: setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM); break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * The manager takes the list from its static current playlist, not from the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.action.SAVE", null, this, Audio471994_PlaylistManager.class);
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", "Audio471994_playlist.json");
        Audio471994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * maxAge is in milliseconds. The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the list on the second.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent managerIntent = new Intent("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.action.LOAD", null, this, Audio471994_PlaylistManager.class);
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", "Audio471994_playlist.json");
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    /**
     * Builds a Playlist with path, modes and id but adds no tracks here, and stores it as the
     * manager's current playlist. The intent then carries the resource array ids so the manager
     * can fill the list and save it to the JSON file. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471994_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio471994/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio471994_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471994_track_files);
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471994_track_titles);
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471994_track_descriptions);
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471994_track_types);
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.FILENAME", "Audio471994_playlist.json");
        managerIntent.putExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshProgress();
    }

    /**
     * Both callers set playlist to newPlaylist first, so the identity test asks whether the
     * service already holds this exact object. A service playing some other playlist is left
     * alone. For a new object that describes the same playlist, the service's track position is
     * carried over, then its playback state is copied and the new list is handed to the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Puts a spinner on the refresh item. Before the menu exists, it only sets refreshInProgress,
     * which onCreateOptionsMenu picks up.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // The menu is not ready yet, so show the progress once it is.
            refreshInProgress = true;
        }
    }

    /**
     * Clears the flag in both cases, so an unfinished request is not replayed the next time the
     * menu is built.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshInProgress = false;
    }

    // OnTrackContextMenuListener
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A null URL is never new. A live item whose URL equals lastFailedUrl skips the stream
     * request in onPrepareDialog.
     */
    private boolean isNewStatus(String url) {
        // lastFailedUrl may be null, in which case every non-null URL counts as new.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the pending fetch state first, then posts the dialog switch: remove the progress
     * dialog and show the info dialog with freshly set fields. Artist, album and year are emptied,
     * so onPrepareDialog hides those rows for streams.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        // Post to the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Any result other than the one DownloadResult.none() returns adds stream
                    // details. A non-empty song title is added under the item title after a blank
                    // line, and a non-zero streamStatus selects the online text.
                    if (result != null && result != DownloadResult.none()) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + br + br + result.getSongTitle() :
                                item.title;
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                br +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                br +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                br +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                br +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause only when the service plays this activity's list. A service playing some
        // other list leaves the play button showing.
        final boolean isplaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isplaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isplaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Compares each playlist item with its cache entry and returns whether anything changed.
     * Locked entries keep their lock only while caching is enabled and the cached file exists.
     * Unlocked DOWNLOADED entries are locked under the same test or reset to NONE. With a service
     * present, queued items may start downloading, and the playing, streaming or paused state is
     * kept on the service's current track only.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio471994 activity;
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a settings change during the loop takes effect on the next
                // sync.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    // Items are matched against the service's current track only when the service
                    // plays this list. Otherwise AudioItem.empty() stands in for it.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent is only used with isServicePlaylist, so items of a list the
                    // service is not playing are never marked playing or paused.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked before every item, so onStop's cancel(true) ends the loop at the
                        // next item.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                boolean isLocked = cacheItem.locked;
                                // Locked entry: unlocked when caching is off, the file name is
                                // empty or the cached file is gone on disk, and left alone
                                // otherwise.
                                if (isLocked) {
                                    if (!(keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setLocked(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setLocked(location, true);
                                    } else {
                                        activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Reads the state captured when the entry was fetched. A queued
                                // item with auto-download on starts downloading only when it is
                                // cacheable and not a live stream.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream())
                                            activity.audioCacheService.download(item.url);
                                    }
                                } else if (cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) {
                                    // A playing or streaming mark on anything except the service's
                                    // current track of this list becomes STOPPED.
                                    if (!isServicePlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(location, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Applied even when the cache has no entry for the URL. The current
                            // track is marked STREAMING or PLAYING while the service plays and
                            // PAUSED while it is paused. Any other service state leaves the mark
                            // alone.
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(location, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(location, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(location, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the lock rules run, and continue skips the changed
                    // flag for entries that need no action.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.url;
                            if (activity.audioCacheService.containsItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                boolean isLocked = cacheItem.locked;
                                if (isLocked) {
                                    if (!(keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setLocked(location, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setLocked(location, true);
                                    } else {
                                        activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled run or no change leaves the rows alone. Otherwise every row is redrawn
            // so the cache badges match.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // OnClickListener
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // The MANUAL reason is passed on to Playlist.advance, and the shown code
                        // only redraws the rows afterwards.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));break;
                }
            }
        }
    }

    /**
     * The menu item id is the track position and the group id the action. Groups 1 to 3 check
     * write-settings access first, then storage permission. 4 shares, 6 opens track info, 11 to 13
     * and 19 work on the cache, 14 to 18 control playback. Unknown groups and a position of -1 go
     * to the superclass. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: // Ringtone
                    // Each group re-checks its allow flag, so an item id that arrives with a
                    // turned-off group is ignored but still reported as handled.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String nowPlaying = buildNowPlayingText(itemToShare);
                                // An empty text falls back to listening_to with the app's label.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppHelper.getLabel(this, appLabelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(position);
                        if (itemInfo != null) {
                            pendingItem = itemInfo;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            // PendingIntent.getService with flags 0 hands back an existing
                            // PendingIntent whose request code and intent match. A fresh code from
                            // RequestIds.next therefore keeps each download's auto-play intent
                            // separate, and the load intent gets its own code as well.
                            int requestCode = RequestIds.next();
                            final Playlist playlistRef = playlist;
                            final String title = downloadItem.title;
                            // The play request names the track by index, playlist id, manager
                            // action prefix and optional title. It also carries a PendingIntent
                            // that reloads the saved playlist JSON, so the service can restore
                            // this list after the download.
                            final Intent playIntent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);
                            if (playlistRef != null)
                                playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_ID", playlistRef.id);
                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_MANAGER_PREFIX", Audio471994_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TITLE", title);
                            Intent managerIntent = Audio471994_PlaylistManager.createLoadIntent(this,
                                    "Audio471994_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestIds.next(), managerIntent, 0);
                            playIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Without one, a
                                // DOWNLOAD start intent carries the same URL, the auto-play flag
                                // and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(downloadItem.url, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", downloadItem.url);
                                    serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            // Without a bound cache service, a DOWNLOAD start intent with AUTOPLAY
                            // false is used, so the file is only cached.
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", downloadItem.url);
                                serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(downloadItem.url);
                            }
                        }
                    }
                    break;
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            // Deleting goes through the bound service when present, and through a
                            // DELETE start intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(deleteItem.url);
                            } else {
                                Intent serviceIntent = new Intent("com.velvinia.lagukumpulannostalgia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.velvinia.lagukumpulannostalgia.extra.FROM_URI", deleteItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service, and nothing happens without one.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;
                case 14: // Play
                case 15: // Play stream
                    playTrack(position);
                    break;
                case 16: // Pause
                    // Pause, stop and reset act only when the service is playing this list and the
                    // position is the current track. playerType and auto-start are reset before the
                    // service is told.
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);
                        if (sameList && isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);
                        if (sameList && isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18: // Reset progress
                    // For the current track of the list being played, the player seeks to 0 and
                    // the stored progress is zeroed. For any other track only the stored progress
                    // is zeroed, and only through a bound cache service. Rows are redrawn only
                    // when something changed.
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (sameList && isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs in order: inflate the controls, attach the click listeners, set up the list, restore
     * saved fields, read the auto-play request, then obtain a playlist. An expandable list is
     * loaded through the manager and arrives later by broadcast. A fixed list is built from the
     * resource arrays at once. If the manager is already loading, the activity only waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio471994_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root already has. onToolbarSwatchReady
            // looks up R.id.music_controls to colour it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because several methods later call recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppHelper.getLabelId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, so the playlist below
            // is loaded with a max age of 0.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown before the service connects. updateSeekBar may replace it
            // later.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared on every create. Nothing in onCreate turns it on.
        autoPlayPending = false;

        if (!Audio471994_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471994_track_types, R.array.Audio471994_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Normally a saved file up to 24 hours old is accepted. When track
                // info is shown or being restored, the max age is 0.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built in place with the stored shuffle and repeat modes.
                // refreshPlaylistView runs before the service is connected, so any auto-play waits
                // for onServiceConnected.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio471994/playlist_0";
                builder.addTracks(this, R.array.Audio471994_track_files,
                        R.array.Audio471994_track_titles, R.array.Audio471994_track_descriptions,
                        R.array.Audio471994_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags. A restored activity keeps the values it
            // saved.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio471994_track_types,
                        R.array.Audio471994_track_files);
            }
            if (Audio471994_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Colours from the theme alone until onToolbarSwatchReady supplies a palette colour.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched. Both
     * are created once and filled or started in onPrepareDialog. Cancelling the progress dialog
     * cancels the fetch and removes the dialog, so the next request builds a new one. Closing the
     * info dialog clears showingTrackInfo so it is not brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when refreshAvailable, and
     * any progress asked for before the menu existed is shown now. The superclass variant is
     * called with the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request code 50 is the return from the write-settings screen. When access is now granted,
     * the stored ringtone request moves on to the storage permission step. Otherwise it is
     * dropped. The superclass is called in both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings() ) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    // We can write system settings now, so check files.
                    requestStoragePermissionAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle items leave handled false, so they also reach the superclass. Repeat items count as
     * handled only with a playlist. Share prefers the service's now-playing text, unless it equals
     * no_track, and adds the current URL when shareable. It falls back to the playlist's current
     * item and then to the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView can return to it
                // after the expansion broadcast.
                saveListPosition();
                expandPlaylist(); // refresh
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    String noTrack = getString(R.string.no_track);
                    if (text != null && text.length() > 0 && !text.equals(noTrack)) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean hasLink = currentItem != null && currentItem.isUrlShareable();
                    if (hasLink)
                        nowPlaying += (nowPlaying.length() > 0 ? " " : "") + currentItem.url;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppHelper.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the playlist index and scroll position so we can restore them later.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section's heading, rule and text are shown together only when the
     * text is non-empty, and hidden together otherwise. Preparing the progress dialog starts the
     * fetch for pendingItem: a stream status fetch for live items, a file descriptor read for
     * assets, and a remote read for everything else. With no pending item the progress dialog is
     * removed at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Shoutcast info.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out the new
                            // text. Otherwise scrollTo would be limited by the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);

                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried only when its location differs from lastFailedUrl. Both
                // success and error go through showTrackInfo, so the dialog still opens with title
                // and description.
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.url)) {
                        pendingItem = item;
                        HtmlFetchTask.DownloadListener listener = new HtmlFetchTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only ERROR_NO_STATUS and ERROR_IO record the URL. Any other
                                // error code leaves a later retry free to fetch.
                                if (code == HtmlFetchTask.ERROR_NO_STATUS || code == HtmlFetchTask.ERROR_IO) lastFailedUrl = url;
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, DownloadResult.none());
                    }
                } else {
                    pendingItem = item;
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The callback clears the pending state before posting, and copies the
                            // fields into final locals for the posted runnable.
                            pendingTask = null;
                            pendingItem = null;
                            // Post to the UI thread.
                            if (handler != null) {
                                final String title = item.title;
                                // A null info gives empty album, artist and year, so those rows
                                // are hidden and only title and description show.
                                final String album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "";
                                final String year = info != null ? info.year : "";
                                final String description = item.description;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onMediaNotFound() {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        public void onError(final Exception e) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio471994.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String location = item.url;
                            // Restored before a loading playlist arrives, there is no folder yet.
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed, so folder "music" and URL "a.mp3"
                            // open "music/a.mp3". A null or empty folder opens the URL as an asset
                            // path on its own.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the stored modes. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF: default: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match requestStoragePermissionAndSet, and only a granted first result sets
     * the sound at pendingPosition. An empty result array, which the system sends when the request
     * is interrupted, does nothing. The pending request is cleared for every code, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending request whether it was granted or denied.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable lists act here. EXPANDED status expands again, SAVED reloads a file up to
     * one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio471994_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is written only while the info
     * dialog is showing, so otherwise it restores as 0. lastFailedUrl and the info texts are
     * written even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll position so it can be restored.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Binds AudioService with a START action intent unless a binding exists or is in progress, and
     * binds AudioCacheService unless already bound. Each local receiver is registered only while
     * its field is null; onStop clears the fields, so registration happens once per start.
     * updateSeekBar then shows whatever the current service reference reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velvinia.lagukumpulannostalgia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvinia.lagukumpulannostalgia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinia.lagukumpulannostalgia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvinia.lagukumpulannostalgia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(
                    playlistManagerReceiver, playlistFilter);
        }
        updateSeekBar();
    }


    /**
     * Undoes onStart in step: an expandable list is saved unless the manager is already saving,
     * the cache sync is cancelled, both services are unbound, and all three receivers are
     * unregistered. The cached title view and seek bar are dropped so they are looked up again
     * next time, and the refresh spinner is taken off the menu.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio471994_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceBinding is cleared only here, with a binding that is live or still on its
            // way, so onStart can bind again.
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces playlist, takes on the
     * stored modes, is synced to the service and redrawn. A load that found no file triggers an
     * expansion. An ERROR broadcast with an ERROR_EXPANDING status only hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before playlist is replaced: true when the service
                // has no list or holds the same playlist as the old one.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio471994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once, after the stored modes have been
                    // applied to it.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio471994_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, because valueOf
                    // throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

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
     * Drops every broadcast unless the service plays this activity's list. For state changes it
     * updates the controls and then redraws all rows. Position changes move the seek bar and the
     * time, text changes update the title, and errors show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.velvinia.lagukumpulannostalgia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.STATE");
                // The STATE extra must be present and name a PlaybackState constant. valueOf
                // throws for null or unknown names.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopping blanks the title unless it already reads no_track, so after a
                        // stop the title is either no_track or empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        // Set seek to 0
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Restarts the one-second progress loop, because progressUpdater stops
                        // posting itself once playback pauses.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar as needed.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velvinia.lagukumpulannostalgia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped is
                // replaced by a blank title, unless the title currently reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvinia.lagukumpulannostalgia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.velvinia.lagukumpulannostalgia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored, so the adapter may pass -1 for a click it cannot place.
        if (index < 0)
            return;

        playTrack(index);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471994_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * A swatch of -1 means none was found, and the controls bar keeps its background. The theme
     * colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColors(themeColor);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With themeColor -1 the accent is the toolbar theme's primary colour darkened; otherwise it
     * is the given colour. The indicator colour blends that theme primary with the accent, so
     * inactive shuffle and repeat icons differ from active ones. Without a toolbar theme, both
     * colours keep their earlier values unless a theme colour was given. Every control found is
     * then tinted.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.darken(ThemeUtils.getStylePrimaryColor(this, resId));
            }
        } else {
            accentColor = themeColor;
        }

        indicatorColor = accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int styleColor = ThemeUtils.getStylePrimaryColor(this, resId);
            indicatorColor = ThemeUtils.blend(styleColor, accentColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and
     * context-menu listener. Later calls only swap the list, then scroll back to the saved row. A
     * pending auto-play runs only when the service is stopped or paused on a different playlist,
     * so it never overrides playback of this list. The request is cleared even when it does not
     * run.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // If adapter is not set, set it now. Otherwise, just call setPlaylist to refresh the
        // current list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471994));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The index selects both the list's current track and the adapter row, so they must refer to
     * the same order. An index with no item does nothing. The play action starts the service with
     * that index. When the service is not bound yet, the same intent is bound so the UI connects.
     * Otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvinia.lagukumpulannostalgia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String s) {
        // Stored before the view lookup, so the text survives in instance state even when the
        // layout has no title view.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Looks up the seek bar every time, because onStop clears it. While the service plays this
     * list, the bar is enabled with the track duration as its maximum, the time texts are set and
     * the progress loop starts if playing. A user drag seeks the service. Otherwise the bar is
     * disabled and zeroed, the title reads no_track, blinking stops and all rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null &&
                isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's text replaces the title only when no title view is cached or the
                // title is missing or no_track, so an error message already shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                String positionText;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    positionText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Only drags by the user seek, and only while the service still
                                // plays this list. The time text follows the thumb in either case.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Disable the seek bar.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void stopBlink() {
        // Needs both the timer and the time view. The view is forced visible, so a stop in
        // mid-blink never leaves the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
