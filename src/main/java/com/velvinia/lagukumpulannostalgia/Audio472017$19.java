package com.velvinia.lagukumpulannostalgia;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio472017$19
implements Runnable {
	final Audio472017	this$0;
	
	Audio472017$19 (Audio472017 audio472017) {
		super ();
		this$0 = audio472017;
	} // Audio472017$19
	
	@Override
	public final void run () {
		this$0.removeDialog (3);
		Toast.makeText (this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	} // Audio472017$19.run
	
} // Audio472017$19
