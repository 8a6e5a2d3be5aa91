/*
 * Declares the storage contract the controller uses for app data. Small settings (server URIs,
 * application and version ids, per-tour last-modified strings) are written and read back directly.
 * Applications, tours, sources and triggering config are delivered through PersistenceHandler
 * callbacks instead of return values. The is...Saved and areSourcesSaved queries let callers check
 * what is stored before loading it.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.List;

public interface IDataPersistence {

    String[] getServerURIs();

    String getApplicationId();

    String getVersionId();

    void getTourSet(PersistenceHandler handler);

    void getApplicationById(String id, PersistenceHandler handler);

    void getTourById(String id, PersistenceHandler handler);

    void getTours(List<TourRef> tours, PersistenceHandler handler);

    void getSourceByUri(String uri, PersistenceHandler handler);

    void getTriggeringConfig(PersistenceHandler handler);

    /**
     * Takes the three triggering parts as already-serialized strings, the same three strings a
     * successful getTriggeringConfig passes back.
     */
    void saveTriggeringConfig(String zones, String beacons, String triggers);

    void saveServerURIs(String[] uris);

    void saveApplicationID(String id);

    void saveVersionID(String id);

    void saveApplication(Application application, PersistenceHandler handler);

    void saveTourSet(TourSet tourSet, PersistenceHandler handler);

    void saveTour(Tour tour, PersistenceHandler handler);

    void saveSource(SourceDB source, PersistenceHandler handler);

    boolean isApplicationSaved(String id);

    boolean isTourSetSaved();

    boolean isTourSaved(String id);

    boolean isSourceSaved(String uri);

    boolean areSourcesSaved(Asset asset);

    void saveTourLastModified(String tourId, String lastModified);

    String getTourLastModified(String tourId);

    /**
     * The handler comes first so that the URIs can be passed as varargs, from none to many.
     */
    void getSourcesByUris(PersistenceHandler handler, String... uris);
}
