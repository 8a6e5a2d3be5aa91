/*
 * Gives each load outcome of the persistence layer its own callback: one per loaded type, plus
 * onFailure. Every method body is empty, so a subclass overrides only what it handles and the
 * other results are dropped without effect.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

/**
 * Receives the results of IDataPersistence loads; override only the callbacks you need.
 */
public class PersistenceHandler {

    public void onSuccessLoadApplication(Application application) {
    }

    public void onSuccessLoadTour(Tour tour) {
    }

    public void onSuccessLoadTours(List<Tour> tours) {
    }

    public void onSuccessLoadSource(SourceDB source) {
    }

    public void onSuccessLoadSources(List<SourceDB> sources) {
    }

    public void onSuccessLoadTriggeringConfig(String zones, String beacons, String triggers) {
    }

    /**
     * Without an override, a failed load is dropped without any report to the caller.
     */
    public void onFailure(Throwable throwable) {
    }
}
