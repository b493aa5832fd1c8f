package com.velvinia.lagukumpulannostalgia;

/**
 * Fills the track info fields from a lookup result and shows dialog 2.
 */
final class Audio472017$17
implements InfoCallback {
	final Audio472017	this$0;
	final AudioItem		audioItem;
	
	Audio472017$17 (Audio472017 audio472017,
						AudioItem  audioItem) {
		super ();
		this$0 = audio472017;
		this.audioItem = audioItem;
	} // Audio472017$17
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog (3);
		this$0.onTrackInfoPopupRemoved ();
		this$0.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
        // The fields are updated only after every value has been assigned.
        this$0.updateTrackInfoFields ();
		this$0.trackInfoShowing = true;
		this$0.prepareTrackInfoView ();
		this$0.showDialog (2);
	} // Audio472017$17.onTrackInfo
	
} // Audio472017$17
