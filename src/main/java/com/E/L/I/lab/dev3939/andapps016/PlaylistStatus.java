/*
 * Lists the stages of loading, expanding and saving a playlist, each with its own failed and
 * cancelled end.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * Where a screen's playlist manager stands with the playlist: stored by name in its preferences
 * and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
