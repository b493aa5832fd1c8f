package com.velvinia.lagukumpulannostalgia;

/**
 * Receives the HTML fetch for one item.
 */
final class Audio472016$16 implements HtmlFetchTask.DownloadListener {
    final com.velvinia.lagukumpulannostalgia.Audio472016 audio;
    final com.velvinia.lagukumpulannostalgia.AudioItem item;

    Audio472016$16(Audio472016 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes drop it.
        if (code != -3 && code != -1)
            return;
        audio.lastBadHtml = s;
    }
}
