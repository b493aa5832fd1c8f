/*
 * Control enters through onStartCommand, and screens also call the public methods through the
 * binder. A play request for a playlist the service does not hold stores its index and title in
 * the pending fields, fires the manager's load intent and waits: onPlaylistLoaded, called from any
 * thread, posts to the service's handler and plays only if the id matches the pending one.
 * startTrack builds a fresh MediaPlayer for each track and prepares it asynchronously; onPrepared
 * starts it, onCompletion moves on by the playlist's repeat mode, and onError or a setup failure
 * goes through fail, which stops and broadcasts an error. Every state change goes through
 * setState, which copies the state into the playlist, broadcasts it and moves the service into or
 * out of the foreground. The static instance is set in onCreate and cleared in onDestroy only
 * while it is still this object.
 */
package com.velvinia.lagukumpulannostalgia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: an asset from the playlist folder, a remote track from
 * its file in the shared cache when it has one, else from its URL, a live stream from its URL. Screens bind
 * it (LocalBinder) and start it with the actions below; it broadcasts its state locally and shows a
 * notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * setState copies each of these into the playlist's playbackState, so the playlist and the
     * broadcasts always report the same value.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.velvinia.lagukumpulannostalgia.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Every broadcast below goes through broadcast(), which adds the default category before
     * sending it locally.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Used both to create the channel on Android O and later and to build the notification, so the
     * two must stay equal.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id each time, so each call to startForeground replaces the one notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, which the managers' static calls reach. */
    private static volatile AudioService instance;

    /** Player type of the last request (PLAYER_TYPE), sent back with each state change. */
    public int playerType;
    /**
     * Null while no track is loaded; startTrack replaces it for each track and releasePlayer
     * releases it and sets it back to null.
     */
    MediaPlayer player;
    /**
     * Null until setPlaylist; play, next, previous and the repeat and shuffle getters all check
     * for that first.
     */
    private Playlist playlist;
    /**
     * play() compares this by reference with the requested item to decide between resuming and
     * restarting.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by startTrack: true when a non-asset track has no existing file in the cache and is
     * played from its URL.
     */
    private boolean streaming;
    /** Play the requested track once its playlist arrives through onPlaylistLoaded. */
    private boolean autoStart;
    /**
     * The pending fields hold a play request while autoStart waits for its playlist; pendingTitle
     * also serves getNowPlayingText in that time.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted by onPlaylistLoaded
     * change the fields there.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // Assigned after the handler, and instance is volatile, so a thread that reads instance
        // also sees the handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so no track keeps playing after the
        // service is gone.
        releasePlayer();
        // A newer service may already have replaced instance; only our own reference is cleared.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands the bound screen this object itself.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can get a null intent; then, as with no action, nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        // START (sent when binding) only brings the player type
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // -1, the default, lets play() fall back to the current index.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is loaded only when both the id and the load intent are given and the
            // held playlist has another id; a request for the held playlist plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
                requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) {
            // An empty or missing playlist ignores next and previous.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action))
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                else
                    playlist.previous();
                // Unlike play(), this always restarts, even when the index lands on the same
                // track.
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Sends the manager's load intent; the track plays when onPlaylistLoaded hands over that playlist. */
    private void requestPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        // The fields are set before send() so that the load callback finds the request waiting.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        autoStart = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the request; pendingTitle stays for the error message.
            autoStart = false;
            pendingPlaylistId = null;
            broadcastError(pendingTitle);
        }
    }

    /** Called by the managers (any thread) with a playlist read from its file. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so a concurrent onDestroy cannot change the service
        // between the check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load for another id, or after setAutoStart(false), is ignored; the pending
                    // id is cleared so a second load of it does not play again.
                    if (service.autoStart && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.autoStart = false;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the managers (any thread) with the playlist an expansion built. A playlist awaited
     * under its id was not in its file: it is taken from the expansion as from a load.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The new playlist takes over the current state at once, before the next setState.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    /** false drops a play request that waits for its playlist. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from its URL, not from an asset or a file in the cache. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // With no track, the waiting request's title is shown; a track with an empty title shows
        // its url instead.
        if (currentItem == null)
            return autoStart && pendingTitle != null ? pendingTitle : "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    private boolean isPrepared() {
        // Preparing is left out because the player's position and duration are only read once it
        // is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Milliseconds played, -1 without a prepared track. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in milliseconds, -1 without a prepared track or for a stream of unknown length. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The requested position is broadcast as given, not read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Resumes the paused track when asked for it again; any other track starts from its beginning. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // A negative index means the current one; if the playlist has none yet (-1), Math.max
        // makes it 0.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        // The same item, not stopped: a paused track resumes, while a playing or preparing one
        // only has its index updated.
        if (item != null && item == currentItem && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so two players never run at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset before the branch so that an asset track always leaves it false.
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed once setDataSource has been given its descriptor,
                // offset and length.
                descriptor.close();
            } else {
                // The shared cache is looked up under the name "audio_cache.dat"; if it is not
                // registered, the track streams.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.hasFile(item.url) ? cache.getPath(item.url) : "";
                // With no path, or a path whose file is gone, the track plays from item.url;
                // otherwise from the local file.
                streaming = path.length() == 0 || !new File(path).exists();
                player.setDataSource(streaming ? item.url : path);
            }
            // prepareAsync returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // currentItem is already set, so the error message names the track that failed.
            fail();
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // A pause while preparing or already paused does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes hasTrack false and stops play() from treating the next request
        // as a resume.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** The repeat mode picks the next track: the same one, the next one, or none past the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The index is taken again from the finished item's position, so advance starts from the
        // track that just ended; below zero means no next track.
        playlist.setCurrentIndex(playlist.indexOf(currentItem));
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() < 0)
            stop();
        else
            startTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The text is read before stop() clears the current item.
        String text = getNowPlayingText();
        stop();
        broadcastError(text);
    }

    private void broadcastError(String title) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_service_unable_to_play, title != null ? title : "")));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Playing puts the service in the foreground; any other state leaves it, and only Stopped
        // also removes the notification, so a paused track keeps it.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(newState == PlaybackState.Stopped);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Its tap opens the playlist's screen (the playlist id is that screen's class name). */
    private Notification buildNotification() {
        // Channels exist only from Android O on; the channel is created each time a notification
        // is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false);
        // Without a playlist id the notification has no tap action.
        if (playlist.id != null) {
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
