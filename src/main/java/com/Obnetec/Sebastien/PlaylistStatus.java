/*
 * Lists the states of loading, expanding and saving a playlist, each with its in-progress, failed
 * and finished values.
 */
package com.Obnetec.Sebastien;

/**
 * Status of the PlaylistManager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, NOT_FOUND, STALE, FRESH,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    SAVING, ERROR_SAVING, SAVED
}
