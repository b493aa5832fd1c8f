package com.velvinia.lagukumpulannostalgia;

/**
 * Fills the track info fields from a lookup result and shows the track info dialog.
 */
final class Audio472017_TrackTagsCallback
implements InfoCallback {
	final Audio472017	audio472017;
	final AudioItem		audioItem;
	
	Audio472017_TrackTagsCallback (Audio472017 audio472017,
						AudioItem  audioItem) {
		super ();
		this.audio472017 = audio472017;
		this.audioItem = audioItem;
	} // Audio472017_TrackTagsCallback
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// The status dialog is removed before the track info dialog is shown.
		audio472017.removeDialog (Audio472017.DIALOG_SHOWING_STATUS);
		audio472017.resetTrackInfoTask ();
		audio472017.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			audio472017.trackInfoArtist = trackInfo.artist;
			audio472017.trackInfoAlbum = trackInfo.album;
			audio472017.trackInfoYear = trackInfo.year;
		} else {
			audio472017.trackInfoArtist = "";
			audio472017.trackInfoAlbum = "";
			audio472017.trackInfoYear = "";
		}
		audio472017.trackInfoShoutcast = "";
		audio472017.trackInfoDescription = audioItem.description;
		// A new result opens at the top of the dialog.
		audio472017.resetTrackInfoScroll ();
		audio472017.trackInfoShowing = true;
		audio472017.cancelTrackInfoTask ();
		audio472017.showDialog (Audio472017.DIALOG_TRACK_INFO);
	} // Audio472017_TrackTagsCallback.onTrackInfo
	
} // Audio472017_TrackTagsCallback
