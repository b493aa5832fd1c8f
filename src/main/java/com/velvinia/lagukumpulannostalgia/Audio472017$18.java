package com.velvinia.lagukumpulannostalgia;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio472017$18
implements Runnable {
	final Audio472017	this$0;
	final AudioItem		audioItem;
	
	Audio472017$18 (Audio472017 audio472017,
						AudioItem  audioItem) {
		super ();
		this$0 = audio472017;
		this.audioItem = audioItem;
	} // Audio472017$18
	
	@Override
	public final void run () {
		this$0.removeDialog (3);
		this$0.onTrackInfoPopupRemoved ();
		this$0.prepareTrackInfoView ();
		this$0.trackInfoTitle = audioItem.title;
		// Blanked so values from the previous track are not shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
        this$0.updateTrackInfoFields ();
		this$0.trackInfoShowing = true;
		this$0.showDialog (2);
	} // Audio472017$18.run
	
} // Audio472017$18
