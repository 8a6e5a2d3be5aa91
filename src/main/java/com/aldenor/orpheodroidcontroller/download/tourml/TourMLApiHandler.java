package com.aldenor.orpheodroidcontroller.download.tourml;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Receives the parsed answers of TourMLApi; override only the callbacks you need.
 */
public class TourMLApiHandler {

    public void onGetApplication(Application application) {
    }

    public void onGetTour(Tour tour) {
    }

    public void onGetTourSet(TourSet tourSet) {
    }

    /**
     * The default ignores the failure, so it is lost unless this is overridden.
     */
    public void onFailure(Throwable throwable) {
    }
}
