package com.aldenor.orpheodroidmodel;

/**
 * Download / access state of a tour as shown on its list card and detail screen.
 */
public enum TourState {
    /**
     * Declaration order fixes ordinal(). Reordering changes anything that stores or compares
     * ordinals.
     */
    LOADING,
    DOWNLOADING,
    DOWNLOADED,
    UPDATE_NEEDED,
    PARTIAL_UPDATE_NEEDED,
    PAUSED,
    FAILURE,
    PURCHASE_NEEDED,
    QRCODE_LOCKED
}
