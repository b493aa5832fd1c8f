/*
 * Shows the track info dialog for an item with only its own title and description, with no tag
 * lookup. Run as a Runnable, it closes the status dialog, stops any lookup task, blanks the other
 * fields and opens the dialog at the top.
 */
package com.velvinia.lagukumpulannostalgia;

final class Audio472017_ShowBasicTrackInfo
implements Runnable {
	final Audio472017	audio472017;
	final AudioItem		audioItem;
	
	Audio472017_ShowBasicTrackInfo (Audio472017 audio472017,
						AudioItem  audioItem) {
		super ();
		this.audio472017 = audio472017;
		this.audioItem = audioItem;
	} // Audio472017_ShowBasicTrackInfo
	
	@Override
	public final void run () {
		audio472017.removeDialog (Audio472017.DIALOG_SHOWING_STATUS);
		audio472017.resetTrackInfoTask ();
		audio472017.cancelTrackInfoTask ();
		audio472017.trackInfoTitle = audioItem.title;
		// The fields live on the activity, so blanking them keeps an earlier track's tags out of
		// this dialog.
		audio472017.trackInfoArtist = "";
		audio472017.trackInfoAlbum = "";
		audio472017.trackInfoYear = "";
		audio472017.trackInfoShoutcast = "";
		audio472017.trackInfoDescription = audioItem.description;
		audio472017.resetTrackInfoScroll ();
		audio472017.trackInfoShowing = true;
		audio472017.showDialog (Audio472017.DIALOG_TRACK_INFO);
	} // Audio472017_ShowBasicTrackInfo.run
	
} // Audio472017_ShowBasicTrackInfo
