package com.aldenor.orpheodroidcontroller.download;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Receives the results of IDataDownload; override only the callbacks you need.
 */
public class DownloadHandler {

    /**
     * Empty defaults let a subclass override only the callbacks it needs.
     */
    public void onDownloadedApplication(Application application) {
    }

    public void onDownloadedTour(Tour tour) {
    }

    /**
     * The default ignores the failure, so a handler that skips this override never hears of one.
     */
    public void onFailure(Throwable throwable) {
    }
}
