package com.velvinia.lagukumpulannostalgia;

final class Audio472016$18 implements Runnable {
	final com.velvinia.lagukumpulannostalgia.Audio472016 audio;
	final com.velvinia.lagukumpulannostalgia.AudioItem item;

    Audio472016$18(Audio472016 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Here access$5500 runs before the fields are set, while Audio472016$17 runs it after.
        Audio472016.access$5300(audio);
        Audio472016.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio472016.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
