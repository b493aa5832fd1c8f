/*
 * Passes the outcome of an HtmlFetchTask download for one AudioItem back to its Audio472017: a
 * finished download goes to showTrackInfo with that item, and a no-status or I/O error stores the
 * URL in lastFailedUrl.
 */
package com.velvinia.lagukumpulannostalgia;

final class Audio472017_StreamStatusListener
implements HtmlFetchTask.DownloadListener {
	final Audio472017	audio472017;
	final AudioItem		audioItem;
	
	Audio472017_StreamStatusListener (Audio472017 audio472017,
						AudioItem  audioItem) {
		super ();
		this.audio472017 = audio472017;
		this.audioItem = audioItem;
	} // Audio472017_StreamStatusListener
	
	@Override
	public final void onDownloadComplete (DownloadResult result) {
		audio472017.showTrackInfo (audioItem,
									result);
	} // Audio472017_StreamStatusListener.onDownloadComplete
	
	/**
	 * Other error codes are ignored and leave lastFailedUrl unchanged.
	 */
	@Override
	public final void onError (String urlString, int errorId) {
		// remember the URL for these two error codes
		if (errorId == HtmlFetchTask.ERROR_NO_STATUS ||
			errorId == HtmlFetchTask.ERROR_IO) {
			audio472017.lastFailedUrl = urlString;
		}
	} // onError
	
} // Audio472017_StreamStatusListener
