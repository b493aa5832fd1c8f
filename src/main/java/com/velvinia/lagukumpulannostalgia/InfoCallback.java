package com.velvinia.lagukumpulannostalgia;

/**
 * Receives the result of an AssetInfoTask or RemoteInfoTask once, on the UI thread.
 */
public interface InfoCallback {
    /**
     * @param info the track's tags, or null when none could be read
     */
    void onTrackInfo(TrackInfo info);
}
