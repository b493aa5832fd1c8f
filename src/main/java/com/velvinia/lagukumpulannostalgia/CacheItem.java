package com.velvinia.lagukumpulannostalgia;

/**
 * One entry of an audio cache: the state of a URI, the name of its file in the cache directory,
 * whether the file is kept (locked) and the playback position (progress).
 */
public class CacheItem
{
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean locked;
    public int progress;

    public CacheItem() {
    }

    public CacheItem(final CacheItem other) {
        state = other.state;
        fileName = other.fileName;
        locked = other.locked;
        progress = other.progress;
    }

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
