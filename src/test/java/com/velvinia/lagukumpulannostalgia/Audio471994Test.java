package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio471994Test {
    @Test
    public void opensWithTitleRowsAndControls() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        assertEquals("Lagu Nostalgia 1", screen.activity().getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Tone A", "Tone B", "Chime One", "Live Radio"), screen.rowTitles());
        assertTrue(screen.visible(R.id.music_controls));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndControlsAct() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        AudioService service = screen.service(AudioService.class);
        screen.tapRow(1);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", screen.text(R.id.track_title));
        assertEquals("1:05", screen.text(R.id.time_total));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        screen.click(R.id.next);
        assertEquals("Chime One", service.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Tone B", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar)screen.activity().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        screen.idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", screen.text(R.id.time_current));

        screen.menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatChangeAndHold() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        ImageButton shuffle = (ImageButton)screen.activity().findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton)screen.activity().findViewById(R.id.indicator_repeat);
        ColorFilter offColor = shuffle.getColorFilter();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offColor, shuffle.getColorFilter());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        screen.menuItem(R.id.shuffle_mode_off);
        assertEquals(offColor, shuffle.getColorFilter());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service(AudioService.class).getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ColorFilter allColor = repeat.getColorFilter();

        screen = ScreenDriver.start(Audio471994.class);
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(allColor, ((ImageButton)screen.activity().findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheAppName() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        screen.menuItem(R.id.share);
        Intent sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Lagu Kumpulan Nostalgia", sent.getStringExtra(Intent.EXTRA_TEXT));
        screen.tapRow(2).menuItem(R.id.share);
        sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals("Listening to Chime One http://127.0.0.1:8765/media/chime_one.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndTheStatusOfTheLiveStream() throws Exception {
        ScreenDriver.tagAsset("Audio471994/playlist_0/tone_a.mp3", "Nostalgia Tones", "Asset Tones 471994", "2001");
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        screen.contextItem(0, "Track info").until("track info", () -> screen.activity().showingTrackInfo);
        assertEquals("Tone A | Artist | Nostalgia Tones | Album | Asset Tones 471994 | Year | 2001 | "
                + "Description | A short tone stored with the app.", screen.trackInfo());

        // Robolectric prepares a dialog only when it is created: a new screen shows the second one.
        ScreenDriver<Audio471994> live = ScreenDriver.start(Audio471994.class);
        live.contextItem(3, "Track info").until("stream status", () -> live.activity().showingTrackInfo);
        assertTrue(live.trackInfo(), live.trackInfo().matches("Live Radio\\s+Radio Loop \\| Stream \\| Online\\s+"
                + "Listeners: \\d+ \\(\\d+ unique\\)\\s+Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: \\d+ kbps \\| "
                + "Description \\| A live radio stream that loops a tone\\."));
    }
}
