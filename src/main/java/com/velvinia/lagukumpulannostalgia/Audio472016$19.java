package com.velvinia.lagukumpulannostalgia;

import android.widget.Toast;

final class Audio472016$19 implements Runnable {
	final com.velvinia.lagukumpulannostalgia.Audio472016 audio;

    Audio472016$19(Audio472016 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and no track fields are touched.
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
