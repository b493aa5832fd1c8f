/*
 * Runnable that ends a failed track info fetch on an Audio472016 screen by showing a long toast.
 */
package com.velvinia.lagukumpulannostalgia;

import android.widget.Toast;

final class Audio472016_TrackInfoFailedToast implements Runnable {
	final Audio472016 audio;

    Audio472016_TrackInfoFailedToast(Audio472016 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and no track fields are touched.
        audio.removeDialog(3);
        // The screen itself is the toast's Context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
