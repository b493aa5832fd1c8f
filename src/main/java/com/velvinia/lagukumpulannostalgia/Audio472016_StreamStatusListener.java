/*
 * Receives the outcome of an HtmlFetchTask download for one AudioItem. A completed result goes,
 * with the item, to showTrackInfo on the Audio472016 instance, and some errors record the failed
 * URL there.
 */
package com.velvinia.lagukumpulannostalgia;

final class Audio472016_StreamStatusListener implements HtmlFetchTask.DownloadListener {
    final Audio472016 audio;
    final AudioItem item;

    Audio472016_StreamStatusListener(Audio472016 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NO_STATUS and ERROR_IO record the URL in lastFailedUrl; other codes leave
        // it unchanged.
        if (code != HtmlFetchTask.ERROR_NO_STATUS && code != HtmlFetchTask.ERROR_IO)
            return;
        audio.lastFailedUrl = url;
    }
}
