/*
 * Callback for a finished tag read on an Audio472016 screen: it closes dialog 3, resets the fetch
 * task, fills the track info fields from the item and the returned tags, and then opens dialog 2.
 * A null result leaves artist, album and year empty rather than stale.
 */
package com.velvinia.lagukumpulannostalgia;

final class Audio472016_TrackTagsCallback
    implements InfoCallback {
	final Audio472016 audio;
	final AudioItem item;

    Audio472016_TrackTagsCallback(Audio472016 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfoTask();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whatever info arrives.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after all fields are set, so a fresh result starts at the top of the dialog.
        audio.resetTrackInfoScroll();
        // Set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.cancelTrackInfoTask();
        audio.showDialog(2);
    }
}
