/*
 * Status values grouped into loading, expanding and saving, each with a running state and its
 * outcomes. Since values are stored by name, renaming a constant changes what is stored.
 */
package com.valdario.maya;

/**
 * The status of the playlist managers' last job. It is stored by name in SharedPreferences.
 */
public enum PlaylistStatus {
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
