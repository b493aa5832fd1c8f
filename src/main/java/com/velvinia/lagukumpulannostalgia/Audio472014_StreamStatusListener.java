package com.velvinia.lagukumpulannostalgia;

import com.velvinia.lagukumpulannostalgia.HtmlFetchTask.DownloadListener;

// download listener for an audio item
final class Audio472014_StreamStatusListener implements DownloadListener {
	// item the download belongs to
	final AudioItem item;
	
	// screen the track info belongs to
	final Audio472014 owner;
	
	// new listener
	Audio472014_StreamStatusListener(Audio472014 owner, AudioItem item) {
		super();
		// Each listener is bound to one item, so a completed download shows that item's track info.
		// Failure reasons other than ERROR_NO_STATUS and ERROR_IO leave lastFailedUrl unchanged.
		this.owner = owner;
		this.item = item;
	}
	
	// download complete
	@Override
	public void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	// download failed or skipped
	@Override
	public void onError(String url, int reason) {
		// remember the url for failure reasons ERROR_NO_STATUS and ERROR_IO
		if (reason == HtmlFetchTask.ERROR_NO_STATUS || reason == HtmlFetchTask.ERROR_IO)
			owner.lastFailedUrl = url;
	}
}
