package com.velvinia.lagukumpulannostalgia;

final class Audio472016$17
    implements InfoCallback {
	final com.velvinia.lagukumpulannostalgia.Audio472016 audio;
	final com.velvinia.lagukumpulannostalgia.AudioItem item;

    Audio472016$17(Audio472016 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio472016.access$5300(audio);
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
        Audio472016.access$5100(audio);
        // Set before showDialog(2).
        audio.showingTrackInfo = true;
        Audio472016.access$5500(audio);
        audio.showDialog(2);
    }
}
