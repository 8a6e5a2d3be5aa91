package com.aldenor.orpheodroidui.triggering.manager;

import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;

/**
 * A source of triggers (GPS, infrared, ...) run by the TriggeringService.
 */
public interface ITriggeringManager {

    /** Builds the triggers of the tour (null: none). */
    void init(Tour tour);

    /** Dangerous permissions the manager needs. */
    List<String> getPermissionsNeeded();

    /** Called once the permissions were granted. */
    void onPermissionsGranted();

    /**
     * Ends the manager's work when the service is destroyed.
     */
    void onDestroy();
}
