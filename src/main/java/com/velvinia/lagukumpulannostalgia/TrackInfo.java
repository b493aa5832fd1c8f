package com.velvinia.lagukumpulannostalgia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags read from a track; a tag the track lacks is "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tags of the retriever's data source.
     *
     * @return null when the source has none of the three tags
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // released anyway
        }
    }
}
