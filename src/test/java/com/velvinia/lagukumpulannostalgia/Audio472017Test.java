/*
 * Drives the Audio472017 activity under Robolectric through ScreenDriver and checks what a user
 * sees and what the bound AudioService and AudioCacheService report. The checks cover playlist
 * rows, playback controls, shuffle and repeat modes kept across starts, sharing, track info
 * dialogs, system sound settings, cache downloads, auto-play, rotation, offline playlist loading
 * and the up button. Each test opens its own screen through open, which polls until the adapter
 * holds six rows, so row indices up to 5 exist before any tap. Tests that switch off the shared
 * host's status page or reroute the default ProxySelector restore them in finally blocks.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Arrays;

import mediahost.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio472017 screen, started from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio472017Test {
    /**
     * The remote track behind row 2, "Chime Four": its share text ends with this URL and the cache
     * service keys its item by it, so the value must match what the playlist data gives that row.
     */
    private static final String CHIME = "http://127.0.0.1:8765/media/chime_four.mp3";

    /** Starts the screen and waits for its expandable playlist: the M3U entry gives two ballads. */
    private static ScreenDriver<Audio472017> open(Intent extras) {
        ScreenDriver<Audio472017> screen = ScreenDriver.start(Audio472017.class, extras);
        // Six rows are the four listed tracks plus the two ballads the M3U entry expands to.
        // Polling on the count, rather than idling a fixed time, waits out the asynchronous
        // expansion.
        return screen.until("rows", () -> rows(screen.activity()) == 6);
    }

    private static int rows(Activity activity) {
        // The RecyclerView may have no adapter yet while the screen loads, so rows reports 0
        // instead of throwing, and until can poll it from the first moment.
        RecyclerView.Adapter adapter = ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void opensWithTitleRowsAndControlBar() {
        ScreenDriver<Audio472017> screen = open(null);
        assertEquals("Lagu Nostalgia 4", screen.activity().getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Tone G", "Tone H", "Chime Four", "Live Radio", "Ballad One", "Ballad Two"),
                screen.rowTitles());
        // With nothing loaded, the control bar shows play but not pause, and the title reads "No
        // track".
        assertTrue(screen.visible(R.id.music_controls) && screen.visible(R.id.play) && screen.visible(R.id.seekbar));
        assertFalse(screen.visible(R.id.pause));
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheButtonsAndSeekBarAct() {
        ScreenDriver<Audio472017> screen = open(null);
        AudioService service = screen.service(AudioService.class);
        // Tapping a row starts that track in the service and switches the bar to pause; the time
        // labels use m:ss.
        screen.tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Tone G", screen.text(R.id.track_title));
        assertEquals("1:05", screen.text(R.id.time_total));
        assertTrue(screen.visible(R.id.pause) && !screen.visible(R.id.play));

        // A seek to 30000 ms moves the service position exactly and is shown as "0:30".
        screen.seekTo(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertTrue(service.isPaused() && screen.visible(R.id.play));
        // Shuffle is not turned on in this test, so next goes from row 0 to row 1 and prev comes
        // back.
        screen.click(R.id.next);
        assertEquals("Tone H", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Tone G", service.getCurrentItem().title);
        // click returns the driver, so pause and then play chain in one line and playback resumes.
        screen.click(R.id.pause).click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeAndHold() {
        ScreenDriver<Audio472017> screen = open(null);
        // A track is started first, so shuffle applies to a loaded playlist.
        screen.tapRow(1).click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.assertRowsPlayWhatTheyShow(2);
        // Two repeat clicks from the starting mode reach the all-songs mode; the toast reports the
        // mode after the last click.
        screen.click(R.id.indicator_repeat).click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // A second screen, opened in the same test, must read back both modes: the options menu
        // items are checked, and after a tap the service runs with SHUFFLE and ALL_TRACKS.
        screen = open(null);
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        screen.tapRow(1);
        AudioService service = screen.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void sharesATrackAndWhatPlays() {
        ScreenDriver<Audio472017> screen = open(null);
        // Sharing a row from its context menu sends ACTION_SEND with "Listening to", the title and
        // the track URL.
        screen.contextItem(2, "Share");
        Intent sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime Four " + CHIME, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing what plays, from the options menu, gives Tone G's text without any URL after the
        // title.
        screen.tapRow(0).menuItem(R.id.share);
        sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals("Listening to Tone G", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrackAndTheStreamStatus() throws Exception {
        // The artist, album and year tags are written into the asset file before the screen opens,
        // so Track info can read them. The dialog text joins labels and values with " | ".
        ScreenDriver.tagAsset("Audio472017/playlist_3/tone_g.mp3", "Nostalgia Tones", "Asset Tones 472017", "2004");
        ScreenDriver<Audio472017> screen = open(null);
        screen.openTrackInfo(0);
        assertEquals("Tone G | Artist | Nostalgia Tones | Album | Asset Tones 472017 | Year | 2004 | "
                + "Description | A short tone stored with the app.", screen.trackInfo());
        screen.confirmDialog();
        screen.openTrackInfo(3);
        // Row 3 is a live stream whose info adds figures from the host's status page. Counts and
        // bitrate vary between runs and are matched with \d+, while the maximum of 32 listeners is
        // fixed.
        assertTrue(screen.trackInfo(), screen.trackInfo().matches("Live Radio\\s+Radio Loop \\| Stream \\| Online\\s+"
                + "Listeners: \\d+ \\(\\d+ unique\\)\\s+Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: \\d+ kbps \\| "
                + "Description \\| A live radio stream that loops a tone\\."));
    }

    @Test
    public void aFailedStatusPageIsNotFetchedAgain() {
        ScreenDriver<Audio472017> screen = open(null);
        // The status page is off only for the first opening. The finally block turns it back on
        // even if the opening throws, so other tests still get the page.
        MediaHost.shared().setStatusPage(false);
        try {
            screen.openTrackInfo(3);
        } finally {
            MediaHost.shared().setStatusPage(true);
        }
        String titleOnly = "Live Radio | Description | A live radio stream that loops a tone.";
        assertEquals(titleOnly, screen.trackInfo());
        screen.confirmDialog();
        // The page is back on, yet the dialog still holds only the title and description: the
        // failed result is kept and not fetched again.
        screen.openTrackInfo(3);
        assertEquals(titleOnly, screen.trackInfo());
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver<Audio472017> screen = open(null);
        Application app = RuntimeEnvironment.getApplication();
        // Without the system-settings permission, picking a sound first shows a dialog. Confirming
        // it starts ACTION_MANAGE_WRITE_SETTINGS for this package, for a result.
        ScreenDriver.allowWriteSettings(false);
        screen.contextItem(0, "Set as notification sound");
        assertEquals("To set the sound, allow this app to change system settings.", screen.dialogMessage());
        screen.confirmDialog();
        Intent settings = shadowOf(screen.activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.velvinia.lagukumpulannostalgia", settings.getDataString());

        // The user allows it on that screen.
        ScreenDriver.allowWriteSettings(true);
        // A RESULT_OK from the settings screen leads the activity on to ask for storage.
        shadowOf(screen.activity()).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage),
                Arrays.asList(shadowOf(screen.activity()).getLastRequestedPermission().requestedPermissions));
        screen.grantStorage(2);
        // The sound set is row 0's, the one picked before the permission detour.
        assertEquals("Tone G", ScreenDriver.soundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions now held, ringtone and alarm are set straight away, with no
        // dialog.
        screen.contextItem(1, "Set as ringtone").contextItem(1, "Set as alarm sound");
        assertEquals("Tone H", ScreenDriver.soundTitle(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Tone H", ScreenDriver.soundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsAndPlaysDownloadsCancelsAndDeletesACachedFile() {
        ScreenDriver<Audio472017> screen = open(null);
        AudioCacheService cache = screen.service(AudioCacheService.class);
        // The cancel comes while the download has not begun yet.
        screen.holdServices(true).contextItem(2, "Download").contextItem(2, "Cancel download").holdServices(false);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(CHIME).state);
        assertFalse(screen.cachedFile(CHIME).exists());

        // The file exists by the time contextItem returns, so a second download is not held.
        screen.contextItem(2, "Download");
        assertTrue(screen.cachedFile(CHIME).isFile());
        // The file goes away asynchronously, so the test polls for it; afterwards the item is
        // unlocked.
        screen.contextItem(2, "Delete cached file").until("deleted", () -> !screen.cachedFile(CHIME).exists());
        assertFalse(cache.getItem(CHIME).locked);

        screen.contextItem(2, "Download and play");
        assertTrue(screen.cachedFile(CHIME).isFile());
        assertTrue(screen.service(AudioService.class).isPlaying());
        assertEquals("Chime Four", screen.text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackStartsThatTrack() {
        // AutoPlayTrack 1 starts row 1, Tone H, on opening, with no tap.
        ScreenDriver<Audio472017> screen = open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(screen.service(AudioService.class).isPlaying());
        assertEquals("Tone H", screen.text(R.id.track_title));
    }

    @Test
    public void rotationKeepsTheDialogAndTheListPosition() {
        ScreenDriver<Audio472017> screen = open(null);
        screen.openTrackInfo(1);
        ((LinearLayoutManager)screen.list().getLayoutManager()).scrollToPositionWithOffset(3, 0);
        assertEquals(3, ((LinearLayoutManager)screen.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // Rotation re-creates the activity, so the test waits for six rows again before checking
        // the dialog and the scroll position.
        screen.rotate().until("rows", () -> rows(screen.activity()) == 6);
        assertTrue(screen.activity().trackInfoShowing && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone H | Description | Another short tone stored with the app.", screen.trackInfo());
        assertEquals(3, ((LinearLayoutManager)screen.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // rotated while an asset's tags are still being read, before the reloaded list is back
        screen.confirmDialog();
        // This executor drops every AsyncTask, so reading row 0's tags never finishes. After the
        // rotation the dialog still shows the title and description taken from the playlist.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.contextItem(0, "Track info").rotate().until("rows", () -> rows(screen.activity()) == 6);
        assertEquals("Tone G | Description | A short tone stored with the app.", screen.trackInfo());
    }

    @Test
    public void expandsThePlaylistSavesItLoadsItOfflineAndRefreshes() {
        ScreenDriver<Audio472017> first = open(null);
        // The first opening saves the expanded playlist to app storage.
        assertTrue(first.activity().getFileStreamPath("Audio472017_playlist.json").isFile());

        // The next start runs with every connection refused.
        MediaHost closed = MediaHost.start(0);
        closed.stop();
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed.port())));
        ScreenDriver<Audio472017> screen;
        try {
            screen = open(null);
        } finally {
            ProxySelector.setDefault(network);
        }
        // The ballads still appear, read from the saved playlist file.
        assertEquals("Ballad Two", screen.rowTitles().get(5));

        MenuItem refresh = screen.optionsMenu().findItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view; idling lets the reload
        // finish, which clears it and brings back the expanded rows.
        screen.activity().onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        screen.idle();
        assertNull(refresh.getActionView());
        assertEquals("Ballad One", screen.rowTitles().get(4));
    }

    @Test
    public void upReturnsToTheFirstScreen() {
        ScreenDriver<Audio472017> screen = open(null);
        // Up returns an intent to Audio471994 and finishes this screen.
        assertEquals("com.velvinia.lagukumpulannostalgia.Audio471994", screen.up().getComponent().getClassName());
        assertTrue(screen.activity().isFinishing());
    }
}
