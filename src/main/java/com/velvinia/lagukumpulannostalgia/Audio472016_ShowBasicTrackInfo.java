/*
 * Fallback runnable for an Audio472016 screen: it closes dialog 3, drops and cancels the pending
 * track info fetch, and fills the track info fields with only the item's title and description. It
 * then opens dialog 2.
 */
package com.velvinia.lagukumpulannostalgia;

final class Audio472016_ShowBasicTrackInfo implements Runnable {
	final Audio472016 audio;
	final AudioItem item;

    Audio472016_ShowBasicTrackInfo(Audio472016 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Here cancelTrackInfoTask runs before the fields are set, while
        // Audio472016_TrackTagsCallback runs it after.
        audio.resetTrackInfoTask();
        audio.cancelTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // Blanked so nothing from a previous track shows through.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called after every field is set, so the dialog opens at the top for this item.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
