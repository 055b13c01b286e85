/*
 * Grouped by phase: loading, expanding and saving, each with its own error and, for the first two,
 * a cancelled value. UNKNOWN stands apart from the phases.
 */
package com.lanvirel.pigeonringtones.sounds;

// The status of Audio270449_PlaylistManager, stored by name in its shared preferences.
public enum ManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
