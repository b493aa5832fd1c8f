package com.velvinia.lagukumpulannostalgia;

/**
 * Download listener bound to one audio item, passing the result to the track info display.
 */
final class Audio472017$16
implements HtmlFetchTask.DownloadListener {
	final Audio472017	audio472017;
	final AudioItem		audioItem;
	
	Audio472017$16 (Audio472017 Audio472017,
						AudioItem  AudioItem) {
		super ();
		this.audio472017 = Audio472017;
		this.audioItem = AudioItem;
	} // Audio472017$16
	
	@Override
	public final void onDownloadComplete (DownloadResult result) {
		audio472017.showTrackInfo (audioItem,
									result);
	} // Audio472017$16.onDownloaded
	
	@Override
	public final void onError (String urlString, int errorId) {
		// remember the URL for these two error codes
		if (errorId == -3 ||
			errorId == -1) {
			audio472017.lastFailedUrl = urlString;
		}
	} // onError
	
} // Audio472017$16
