package com.velvinia.lagukumpulannostalgia;

// callback that dismisses the progress dialog and shows the track info
// dialog with artist, album and year from the returned object, or
// empty strings if no object was returned
final class Audio472014_TrackTagsCallback implements InfoCallback {
	// track whose information was requested
	final AudioItem item;
	
	// screen the track info belongs to
	final Audio472014 owner;
	
	// new instance
	Audio472014_TrackTagsCallback(Audio472014 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	// callback invoked when track information available
	@Override
	public void onTrackInfo(TrackInfo info) {
		// remove the progress dialog & reset fetch track info task
		owner.removeDialog(3);
		// The progress dialog is removed and the task is reset before any fields are set, so the
		// dialog never outlives the result.
		owner.resetTrackInfoTask();
		
		// set track info title
		owner.trackInfoTitle = item.title;
		
		// set artist, album and year from the returned object
		if (info != null) {
			// On null info the three fields become empty strings instead of keeping values from a
			// previous track.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		owner.trackInfoShoutcast = "";		
		owner.trackInfoDescription = item.description;
		
		// Called after every field is set: a fresh result starts scrolled to the top.
		owner.resetTrackInfoScroll();
		
		// indicate showing track info
		owner.showingTrackInfo = true;

		// cancel any running download
		owner.cancelTrackInfoTask();
		
		// show track info dialog
		owner.showDialog(2);
	}
}
