package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio472016 screen, started from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio472016Test {
    private static final String CHIME = "http://127.0.0.1:8765/media/chime_three.mp3";
    private static final String LIVE = "http://127.0.0.1:8765/live";

    private ScreenDriver<Audio472016> screen;

    @Before
    public void start() {
        screen = ScreenDriver.start(Audio472016.class);
    }

    @After
    public void showStatusPage() {
        MediaHost.shared().setStatusPage(true);
    }

    /** The track-info dialog while it shows, else null. */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String info(int id) {
        TextView view = (TextView)infoDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Dialog trackInfo(int position) {
        screen.contextItem(position, "Track info").until("track info", () -> infoDialog() != null);
        return infoDialog();
    }

    private void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on every show
        screen.idle().activity().removeDialog(2);
    }

    @Test
    public void opensWithItsTitleRowsAndControlBar() {
        assertEquals("Lagu Nostalgia 3", screen.activity().getTitle().toString());
        assertEquals(Arrays.asList("Tone E", "Tone F", "Chime Three", "Live Radio"), screen.rowTitles());
        assertTrue(screen.visible(R.id.music_controls));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheButtonsAndSeekBarAct() {
        AudioService service = screen.service(AudioService.class);
        screen.tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone F", service.getCurrentItem().title);
        assertTrue(screen.visible(R.id.pause));
        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        screen.click(R.id.prev);
        assertEquals("Tone E", service.getCurrentItem().title);
        screen.click(R.id.next);
        assertEquals("Tone F", service.getCurrentItem().title);
        SeekBar bar = (SeekBar)screen.activity().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        screen.idle();
        assertEquals(20000, service.getPosition());
        assertEquals("0:20", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndHold() {
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service(AudioService.class).getRepeatMode());
        screen.activity().finish();
        Menu menu = ScreenDriver.start(Audio472016.class).optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        screen.tapRow(0).menuItem(R.id.share);
        Intent sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone E"));
        screen.contextItem(2, "Share");
        sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals("Listening to Chime Three " + CHIME, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSkipsAFailedStatusPage() throws Exception {
        ScreenDriver.tagAsset("Audio472016/playlist_2/tone_e.mp3", "Artist", "Album", "1971");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone E", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        assertEquals("Album", info(R.id.album_text));
        assertEquals("1971", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        close(dialog);

        dialog = trackInfo(3);
        assertTrue(info(R.id.shoutcast_text).startsWith("Online"));
        assertTrue(info(R.id.shoutcast_text).contains("Maximum listeners: 32"));
        close(dialog);

        MediaHost.shared().setStatusPage(false);
        close(trackInfo(3));
        assertEquals(LIVE, screen.activity().lastBadHtml);
        MediaHost.shared().setStatusPage(true);
        screen.contextItem(3, "Track info");
        // no fetch: the dialog is up at once, without the stream status
        assertNull(screen.activity().trackInfoTask);
        assertEquals("Live Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
    }

    private static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = screen.activity();
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowActivity shadow = shadowOf(activity);
        screen.contextItem(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        screen.contextItem(1, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        screen.contextItem(1, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesACachedFile() {
        AudioService service = screen.service(AudioService.class);
        AudioCacheService cache = screen.service(AudioCacheService.class);
        BooleanSupplier cached = () -> new File(cache.getItemPath(CHIME)).isFile();
        screen.contextItem(2, "Download and play").until("download and play", () -> service.isPlaying());
        assertEquals("Chime Three", service.getCurrentItem().title);
        assertTrue(cached.getAsBoolean());
        // coming back, the screen binds the cache again and brings the entries in line
        screen.restart().until("cache sync", () -> cache.getItem(CHIME).state == CacheItem.CacheState.PLAYING);
        assertTrue(cache.getItem(CHIME).locked);
        screen.contextItem(2, "Delete cached file").until("delete", () -> !cached.getAsBoolean());
        screen.contextItem(2, "Download").until("download", cached);
        screen.contextItem(2, "Delete cached file").until("delete", () -> !cached.getAsBoolean());

        // cancel while the download waits in the downloader's queue
        screen.holdServices(true).contextItem(2, "Download").contextItem(2, "Cancel download").holdServices(false);
        screen.until("cancelled", () -> cache.getItem(CHIME).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cached.getAsBoolean());
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        ScreenDriver<Audio472016> started = ScreenDriver.start(Audio472016.class, extras);
        AudioService service = started.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone F", service.getCurrentItem().title);
    }

    private static RecyclerView oneRowList(Activity activity) {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 48);
        return list;
    }

    @Test
    public void rotationKeepsTheDialogAndTheListPosition() {
        trackInfo(1);
        oneRowList(screen.activity()).scrollToPosition(2);
        oneRowList(screen.activity());
        screen.rotate();
        assertEquals("Tone F", info(R.id.title_text));
        assertEquals("Another short tone stored with the app.", info(R.id.description_text));
        LinearLayoutManager rows = (LinearLayoutManager)oneRowList(screen.activity()).getLayoutManager();
        assertEquals(2, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void upReturnsToTheFirstScreen() {
        ActionBar bar = screen.activity().getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        screen.activity().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals("com.velvinia.lagukumpulannostalgia.Audio471994", up.getComponent().getClassName());
        assertTrue(screen.activity().isFinishing());
    }
}
