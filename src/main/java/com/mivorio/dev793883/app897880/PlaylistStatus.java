package com.mivorio.dev793883.app897880;

/**
 * The status of Radio250790_PlaylistManager's latest load, expand or save request. It is stored
 * by name in shared preferences and sent by name in the manager's broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
