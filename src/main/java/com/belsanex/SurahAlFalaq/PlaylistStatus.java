/*
 * Lists the states a playlist manager records: unknown, then the outcomes of loading, expanding
 * and saving, including errors and cancellation.
 */
package com.belsanex.SurahAlFalaq;

/**
 * What a playlist manager last did with its playlist, kept in its preferences and broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
