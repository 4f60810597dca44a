package com.dorvavex.ssshaifai;

/**
 * The status of the {@link PlaylistManager}, kept in SharedPreferences.
 */
public enum PlaylistStatus {
    /**
     * Each stage (loading, expanding, saving) has a running value and its outcome values.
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
