/*
 * Audio cache operations for clients, each keyed by the source URI: updating an entry's state,
 * progress and lock, requesting, starting or cancelling a download, deleting a cached file, and
 * reading an entry's path, file name and details. Two methods work on whole cache files by name.
 */
package com.velvinia.lagukumpulannostalgia;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it (implemented by AudioCacheService).
 */
public interface AudioCacheListener
{
    void setState(String from_uri, CacheItem.CacheState state);

    void setState(String from_uri, int progress, CacheItem.CacheState state);

    void setProgress(String from_uri, int progress);

    void setLocked(String from_uri, boolean locked);

    boolean requestDownload(String from_uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplay_pending_intent);

    String getCacheDirectory();

    void requestMergeAndDelete(String from_filename);

    void selectCache(String filename);

    String getItemPath(String from_uri);

    String getItemFileName(String from_uri);

    boolean deleteCache(String from_uri);

    boolean download(String from_uri);

    void cancelDownload(String from_uri);

    CacheItem getItem(String from_uri);

    boolean containsItem(String from_uri);

    boolean hasFile(String from_uri);
}
