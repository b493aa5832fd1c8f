package com.velvinia.lagukumpulannostalgia;

import android.widget.Toast;

/**
 * Closes the status dialog and tells the user that track info could not be fetched.
 */
final class Audio472017_TrackInfoFailedToast
implements Runnable {
	final Audio472017	audio472017;
	
	Audio472017_TrackInfoFailedToast (Audio472017 audio472017) {
		super ();
		this.audio472017 = audio472017;
	} // Audio472017_TrackInfoFailedToast
	
	@Override
	public final void run () {
		audio472017.removeDialog (Audio472017.DIALOG_SHOWING_STATUS);
		Toast.makeText (audio472017, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	} // Audio472017_TrackInfoFailedToast.run
	
} // Audio472017_TrackInfoFailedToast
