/*
 * Fourteen playlist states: loading, expanding and saving phases, each with its own error and
 * cancelled outcomes.
 */
package com.jalbetix;

/**
 * The state of a playlist manager, stored under "STATUS" in its preferences and sent as its
 * broadcasts' status.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
