/*
 * Lists every state a playlist manager can report: loading a list, expanding it and saving it each
 * have their own error ending, and loading and expanding each have a cancelled ending too.
 */
package com.mivorio.dev607411.app862272;

/**
 * Where a playlist manager stands. The managers keep it in their SharedPreferences by name and send
 * it in their broadcasts, so a constant must not be renamed.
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
