/*
 * Lists the ways a track can be played; STREAM is its only value.
 */
package com.velvinia.lagukumpulannostalgia;

public enum PlaybackMode {
    STREAM
}
