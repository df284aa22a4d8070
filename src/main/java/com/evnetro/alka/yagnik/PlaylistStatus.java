package com.evnetro.alka.yagnik;

/**
 * The step a playlist load, expand or save has reached, as the PlaylistManager records it.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /**
     * The expand and save steps mirror the load steps, but saving has no cancelled state.
     */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
