package com.ixlerel.dev500880.app739913;

/**
 * The status of the two playlist managers whose screens are not in the app (…477256…, …478444…).
 * It has the constants of {@link PlaylistStatus}, with the same names, so their stored and
 * broadcast statuses read alike; renaming it to PlaylistStatus would rewrite some sixty lines of
 * those managers.
 */
public enum PlaylistManagerStatus {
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
