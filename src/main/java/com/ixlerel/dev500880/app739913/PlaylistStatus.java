package com.ixlerel.dev500880.app739913;

/**
 * What a playlist manager is doing or last did; stored by name in the manager's
 * SharedPreferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored and sent by name, so renaming or removing a constant breaks saved values and
     * receivers that compare names.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
