package com.velvinia.lagukumpulannostalgia;

import android.widget.Toast;

// runnable used for displaying alert when track info request fails
final class Audio472014_TrackInfoFailedToast implements Runnable {
	// screen the track info belongs to
	final Audio472014 owner;
	
	Audio472014_TrackInfoFailedToast(Audio472014 owner) {
		super();
		this.owner = owner;
	}
	
	// runnable method
	@Override
	public void run() {
		// Only the progress dialog is removed; the track info fields and showingTrackInfo are left
		// as they were.
		owner.removeDialog(3);
		Toast
			.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
