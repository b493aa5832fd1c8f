package com.velvinia.lagukumpulannostalgia;

/**
 * Cache settings in their plainest form: caching and downloading are allowed, tracks are kept
 * cached, nothing is downloaded automatically.
 */
public final class CachePrefs
{
    private CachePrefs() {
    }

    /** Master switch for downloading and deleting cached files. */
    public static boolean isAllowed() {
        return true;
    }

    /** Keep downloaded tracks in the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Download queued tracks automatically. */
    public static boolean isAutoDownload() {
        return false;
    }
}
