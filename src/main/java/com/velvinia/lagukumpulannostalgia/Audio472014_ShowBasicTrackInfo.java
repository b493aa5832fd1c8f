package com.velvinia.lagukumpulannostalgia;

// runnable that shows the track info dialog with only
// title and description when no track info is available
final class Audio472014_ShowBasicTrackInfo implements Runnable {
	// track whose information was requested
	final AudioItem item;
	
	// screen the track info belongs to
	final Audio472014 owner;
	
	// new instance
	Audio472014_ShowBasicTrackInfo(Audio472014 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	// runnable method
	@Override
	public void run() {
		// remove the progress dialog
		owner.removeDialog(3);
		// Same outcome as the info callback, except that the download is cancelled before the
		// fields are set and all three info fields are always empty.
		owner.resetTrackInfoTask();
		
		// cancel any running download
		owner.cancelTrackInfoTask();
		
		// set track info fields
		owner.trackInfoTitle = item.title;
		
		// set remaining track info fields to empty strings
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";		
		owner.trackInfoDescription = item.description;
		// Every field is assigned first, so no value from a previous track is shown.
		owner.resetTrackInfoScroll();
		
		// indicate showing track info
		owner.showingTrackInfo = true;

		// show track info dialog
		owner.showDialog(2);
	}
}
