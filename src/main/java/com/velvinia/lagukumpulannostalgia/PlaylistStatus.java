package com.velvinia.lagukumpulannostalgia;

/**
 * Progress of a playlist manager's LOAD, EXPAND and SAVE requests. The names are persisted and parsed
 * back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
