/*
 * Stores app data as plain files under a database folder in the app's external files directory,
 * with one subfolder each for applications, tours, sources and triggering config. Objects are
 * converted to JSON with Gson on save and parsed back on load, while the application id, version
 * id and last-modified values are stored as raw text. Each object's file is named after its id, or
 * for sources after the last path segment of its URI, so save, load and the is...Saved checks must
 * derive that name the same way. Loaders report through the PersistenceHandler passed in, and
 * simple getters return null when their file is absent.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;

import com.google.gson.Gson;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidutils.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataFilesPersistence implements IDataPersistence {

    /**
     * Subfolder names under DATABASE_PATH. Each ends with a slash so a file name can be appended
     * directly.
     */
    private static String DIR_APPLICATIONS = "applications/";
    private static String DIR_TOURS = "tours/";
    private static String DIR_SOURCES = "sources/";
    private static String DIR_TRIGGERING = "triggering/";

    /**
     * server_uris, application_id and version_id sit directly in DATABASE_PATH, while the three
     * .json files sit inside DIR_TRIGGERING.
     */
    private static String FILE_SERVER_URI = "server_uris";
    private static String FILE_APPLICATION_ID = "application_id";
    private static String FILE_TRIGGERING_ZONES = "zones.json";
    private static String FILE_TRIGGERING_BEACONS = "balises.json";
    private static String FILE_TRIGGERING_TRIGGERS = "triggers.json";
    private static String FILE_VERSION_ID = "version_id";



    /**
     * Base folder for every stored file, ending in a slash. It is set once in the constructor and
     * used as the prefix of every path.
     */
    private String DATABASE_PATH;

    /**
     * Creates the base folder and its four subfolders up front, so that later createNewFile calls
     * on paths inside them find their parent folder in place.
     */
    public DataFilesPersistence(Context context){
        this.DATABASE_PATH = context.getExternalFilesDir(null) + "/database/";

        File databaseDirectory = new File(DATABASE_PATH);
        if(!databaseDirectory.exists()){
            databaseDirectory.mkdirs();
        }
        File applicationsDirectory = new File(DATABASE_PATH + DIR_APPLICATIONS);
        if(!applicationsDirectory.exists()){
            applicationsDirectory.mkdirs();
        }
        File toursDirectory = new File(DATABASE_PATH + DIR_TOURS);
        if(!toursDirectory.exists()){
            toursDirectory.mkdirs();
        }
        File sourcesDirectory = new File(DATABASE_PATH + DIR_SOURCES);
        if(!sourcesDirectory.exists()){
            sourcesDirectory.mkdirs();
        }
        File triggeringDirectory = new File(DATABASE_PATH + DIR_TRIGGERING);
        if(!triggeringDirectory.exists()){
            triggeringDirectory.mkdirs();
        }
    }

    /**
     * The URIs are kept as a Gson JSON array, so this parses what saveServerURIs wrote. It returns
     * null if nothing has been saved yet.
     */
    @Override
    public String[] getServerURIs() {
        String[] uris = null;
        File file = new File(DATABASE_PATH + FILE_SERVER_URI);
        if(file.exists()){
            String json = IO.readFromFile(file.getAbsolutePath());
            uris = new Gson().fromJson(json, String[].class);
        }
        return uris;
    }

    /**
     * Unlike the server URIs, the id is stored as raw text and returned exactly as read, with no
     * JSON parsing. It is null when never saved.
     */
    @Override
    public String getApplicationId() {
        String appId = null;
        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);
        if(file.exists()){
            appId = IO.readFromFile(file.getAbsolutePath());
        }
        return appId;
    }

    @Override
    public String getVersionId() {
        String versionId = null;
        File file = new File(DATABASE_PATH + FILE_VERSION_ID);
        if(file.exists()){
            versionId = IO.readFromFile(file.getAbsolutePath());
        }
        return versionId;
    }

    @Override
    public void getTourSet(PersistenceHandler handler) {
    }

    /**
     * The id is used as the file name unchanged, matching the name saveApplication builds from
     * application.getId(). A missing file reports onFailure rather than passing a null
     * application.
     */
    @Override
    public void getApplicationById(String id, PersistenceHandler handler) {
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + id);
        if(file.exists()){
            String json = IO.readFromFile(file.getAbsolutePath());
            Application application = new Gson().fromJson(json, Application.class);
            handler.onSuccessLoadApplication(application);
        }else{
            handler.onFailure(new Throwable("APPLICATION NOT FOUND"));
        }
    }

    @Override
    public void getTourById(String id, PersistenceHandler handler) {
        File file = new File(DATABASE_PATH + DIR_TOURS + id);
        if(file.exists()){
            String json = IO.readFromFile(file.getAbsolutePath());
            Tour tour = new Gson().fromJson(json, Tour.class);
            handler.onSuccessLoadTour(tour);
        }else{
            handler.onFailure(new Throwable("TOUR NOT FOUND"));
        }
    }

    /**
     * Loads all of the tours or none of them. At the first TourRef without a file it reports
     * onFailure and returns, dropping the tours already read, so onSuccessLoadTours fires only
     * when every file exists. An empty list yields onSuccessLoadTours with an empty list.
     */
    @Override
    public void getTours(List<TourRef> tours, PersistenceHandler handler) {
        List<Tour> tourList = new ArrayList<>();
        for(TourRef tourRef : tours){
            File file = new File(DATABASE_PATH + DIR_TOURS + tourRef.getId());
            if(file.exists()){
                String json = IO.readFromFile(file.getAbsolutePath());
                Tour tour = new Gson().fromJson(json, Tour.class);
                tourList.add(tour);
            }else{
                handler.onFailure(new Throwable("TOUR NOT FOUND"));
                return;
            }
        }
        handler.onSuccessLoadTours(tourList);
    }

    @Override
    public void getSourceByUri(String uri, PersistenceHandler handler) {
        if(uri != null) {
            // Source files are named after the text following the URI's last slash. For
            // "assets/img/photo.png", lastIndexOf gives 10 and substring(11) yields "photo.png". A
            // URI with no slash gives -1 + 1 = 0 and keeps the whole string, so URIs that differ
            // only before the last slash share one file.
            String sourceId = uri.substring(uri.lastIndexOf('/') + 1);
            File file = new File(DATABASE_PATH + DIR_SOURCES + sourceId);
            if(file.exists()){
                String json = IO.readFromFile(file.getAbsolutePath());
                SourceDB source = new Gson().fromJson(json, SourceDB.class);
                handler.onSuccessLoadSource(source);
            }else{
                handler.onFailure(new Throwable("SOURCE NOT FOUND"));
            }
        }else{
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
        }
    }

    @Override
    public void getTriggeringConfig(PersistenceHandler handler) {
        File fileZones = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_ZONES);
        File fileBeacons = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_BEACONS);
        File fileTriggers = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_TRIGGERS);
        String zones = null;
        String beacons = null;
        String triggers = null;
        // All three files must exist. If any one is missing, none of them is read and only
        // onFailure is called.
        if(fileZones.exists() && fileBeacons.exists() && fileTriggers.exists()){
            zones = IO.readFromFile(fileZones.getAbsolutePath());
            beacons = IO.readFromFile(fileBeacons.getAbsolutePath());
            triggers = IO.readFromFile(fileTriggers.getAbsolutePath());
            handler.onSuccessLoadTriggeringConfig(zones, beacons, triggers);
        }else{
            handler.onFailure(new Throwable("TRIGGERING FILES NOT FOUND"));
        }
    }

    @Override
    public void saveTriggeringConfig(String zones, String beacons, String triggers) {
        File fileZones = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_ZONES);
        File fileBeacons = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_BEACONS);
        File fileTriggers = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_TRIGGERS);
        // Every file is created before any is written, so an IOException during creation returns
        // before the contents of any of the three are changed.
        try{
            if(!fileZones.exists()) fileZones.createNewFile();
            if(!fileBeacons.exists()) fileBeacons.createNewFile();
            if(!fileTriggers.exists()) fileTriggers.createNewFile();
        }catch (IOException e){
            e.printStackTrace();
            return;
        }
        IO.writeToFile(fileZones.getAbsolutePath(), zones);
        IO.writeToFile(fileBeacons.getAbsolutePath(), beacons);
        IO.writeToFile(fileTriggers.getAbsolutePath(), triggers);
    }

    @Override
    public void saveServerURIs(String[] uris) {
        File file = new File(DATABASE_PATH + FILE_SERVER_URI);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String json = new Gson().toJson(uris);
        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public void saveApplicationID(String id) {
        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), id);
    }

    @Override
    public void saveVersionID(String id) {
        File file = new File(DATABASE_PATH + FILE_VERSION_ID);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), id);
    }

    @Override
    public void saveApplication(Application application, PersistenceHandler handler) {
        // The file name is application.getId(), the same name that getApplicationById and
        // isApplicationSaved look up.
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + application.getId());
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String json = new Gson().toJson(application);
        IO.writeToFile(file.getAbsolutePath(), json);

    }

    @Override
    public void saveTourSet(TourSet tourSet, PersistenceHandler handler) {
    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {
        // Any exception while building the path, serializing or writing is passed to
        // handler.onFailure. Success is not signalled through the handler.
        try{
            File file = new File(DATABASE_PATH + DIR_TOURS + tour.getId());
            if(!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String json = new Gson().toJson(tour);
            IO.writeToFile(file.getAbsolutePath(), json);
        }catch (Exception e){
            e.printStackTrace();
            handler.onFailure(e);
        }
    }

    @Override
    public void saveSource(SourceDB source, PersistenceHandler handler) {
        // Derives the file name the same way as getSourceByUri, so a saved source can be found
        // again by its URI. source.getUri() must be non-null.
        String sourceId = source.getUri().substring(source.getUri().lastIndexOf('/') + 1);
        File file = new File(DATABASE_PATH + DIR_SOURCES + sourceId);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String json = new Gson().toJson(source);
        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public boolean isApplicationSaved(String id) {
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + id);
        return file.exists();
    }

    @Override
    public boolean isTourSetSaved() {
        return false;
    }

    @Override
    public boolean isTourSaved(String id) {
        File file = new File(DATABASE_PATH + DIR_TOURS + id);
        return file.exists();
    }

    @Override
    public boolean isSourceSaved(String uri) {
        // There is no null check here, unlike getSourceByUri, so uri must be non-null.
        String sourceId = uri.substring(uri.lastIndexOf('/') + 1);
        File file = new File(DATABASE_PATH + DIR_SOURCES + sourceId);
        return file.exists();
    }

    @Override
    public boolean areSourcesSaved(Asset asset) {
        // A null or empty source list counts as fully saved and returns true. Otherwise the first
        // source whose file is missing ends the check with false.
        if(asset.getSourceList() != null) {
            for (Source source : asset.getSourceList()) {
                if (!isSourceSaved(source.getUri()))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void saveTourLastModified(String tourId, String lastModified) {
        // The value sits beside the tour JSON in the tours folder, under "<tourId>_last_modified".
        // For example, tourId "42" gives tours/42_last_modified, stored as raw text.
        File file = new File(DATABASE_PATH + DIR_TOURS + tourId + "_last_modified");
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), lastModified);
    }

    @Override
    public String getTourLastModified(String tourId) {
        String lastmodified = null;
        File lastModifiedFile = new File(DATABASE_PATH + DIR_TOURS + tourId + "_last_modified");
        if(lastModifiedFile.exists()){
            lastmodified = IO.readFromFile(lastModifiedFile.getAbsolutePath());
        }
        return lastmodified;
    }

    @Override
    public void getSourcesByUris(PersistenceHandler handler, String... uris) {
        // Unlike getTours, a missing file does not stop the loop. Each missing URI triggers its
        // own onFailure and is skipped, and null URIs are skipped silently. onSuccessLoadSources
        // is still called at the end with the sources that were found, so one call can reach the
        // handler several times.
        List<SourceDB> sources = new ArrayList<>();
        if(uris != null) {
            for (String uri : uris) {
                if (uri != null) {
                    String sourceId = uri.substring(uri.lastIndexOf('/') + 1);
                    File file = new File(DATABASE_PATH + DIR_SOURCES + sourceId);
                    if (file.exists()) {
                        String json = IO.readFromFile(file.getAbsolutePath());
                        SourceDB source = new Gson().fromJson(json, SourceDB.class);
                        sources.add(source);
                    } else {
                        handler.onFailure(new Throwable("SOURCE NOT FOUND"));
                    }
                }
            }
        }else{
            // A null varargs array reports onFailure and then still falls through to
            // onSuccessLoadSources with an empty list.
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
        }
        handler.onSuccessLoadSources(sources);
    }

}
