package com.velvinia.lagukumpulannostalgia;

/**
 * Told of every state change of an audio cache entry.
 */
public interface StatusListener
{
    void onStatusChanged(String from_uri, CacheItem.CacheState state);
}
