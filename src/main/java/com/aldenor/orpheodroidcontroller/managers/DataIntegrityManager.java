/*
 * Checks that an application and its tours are fully present locally: the application and each
 * tour saved, each tour with a stored last-modified value, each asset with recorded sources, and
 * each source file existing on disk. Parts of the check come back through PersistenceHandler
 * callbacks, so several checks can be in flight at once. Each failure path goes through
 * onDataCheckedFailed, which reports only the first one to the callback until checkDataIntegrity
 * resets the flag. Success is never reported; a caller hears only about failure.
 */
package com.aldenor.orpheodroidcontroller.managers;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataIntegrityManager {

    // when one fails, we stop the check process
    private boolean stopDataCheck = false;

    /**
     * Always a DataFilesPersistence built from the constructor's context.
     */
    private IDataPersistence dataPersistence;
    private DataIntegrityCallback callback;

    public DataIntegrityManager(Context context, DataIntegrityCallback callback){
        this.dataPersistence = new DataFilesPersistence(context);
        this.callback = callback;
    }

    public void checkDataIntegrity(Application application){
        // Resetting the flag lets the same manager run a new check and report a new failure.
        stopDataCheck = false;

        if (application == null){
            onDataCheckedFailed();
            return;
        }

        // Both checks start even if the application check fails; the stop flag keeps the callback
        // from firing twice.
        checkApplicationAssets(application);
        checkToursAssets(application.getTourRefList());
    }

    /**
     * Fails early if the application or any asset's sources are not saved; otherwise gathers every
     * source URI so all files are checked in one lookup.
     */
    private void checkApplicationAssets(Application application){
        if (!this.dataPersistence.isApplicationSaved(application.getId())){
            onDataCheckedFailed();
            return;
        }

        List<String> sourceUrls = new ArrayList<>();
        for (Asset asset: application.getAssetList()){
            // check assets have sources
            if (!this.dataPersistence.areSourcesSaved(asset)){
                onDataCheckedFailed();
                return;
            }

            if (asset.getSourceList() != null) {
                for (Source source : asset.getSourceList()) {
                    sourceUrls.add(source.getUri());
                }
            }
        }

        // check assets sources files
        checkSourcesAreDownloaded(sourceUrls);
    }

    private void checkToursAssets(List<TourRef> tourRefList){

        // The loaded tours arrive in the PersistenceHandler; a load failure counts as an integrity
        // failure.
        this.dataPersistence.getTours(tourRefList, new PersistenceHandler(){
            @Override
            public void onSuccessLoadTours(List<Tour> tourList) {
                for (Tour tour : tourList) {
                    // The first tour not downloaded ends the loop, since one failure is enough.
                    if (!isTourDownloaded(tour)){
                        onDataCheckedFailed();
                        break;
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                onDataCheckedFailed();
            }
        });
    }

    /**
     * True means the metadata checks passed; the source file check started at the end reports
     * missing files separately through onDataCheckedFailed.
     */
    private boolean isTourDownloaded(Tour tour){
        if (tour == null){
            return false;
        }

        // check that we have downloaded the tour
        String lastModified = this.dataPersistence.getTourLastModified(tour.getId());
        if (lastModified == null || lastModified.isEmpty()){
            return false;
        }

        // check the tour itself is saved
        if (!this.dataPersistence.isTourSaved(tour.getId())){
            return false;
        }

        // no assets to check
        if (tour.getAssetList() == null){
            return true;
        }

        List<String> sourceUrls = new ArrayList<>();
        for (Asset asset: tour.getAssetList()){
            // check assets have sources
            if (!this.dataPersistence.areSourcesSaved(asset)){
                return false;
            }

            if (asset.getSourceList() != null) {
                for (Source source : asset.getSourceList()) {
                    sourceUrls.add(source.getUri());
                }
            }
        }

        // check assets sources files
        checkSourcesAreDownloaded(sourceUrls);
        return true;
    }

    private void checkSourcesAreDownloaded(List<String> sourceUrls){
        // toArray gives an Object array; Arrays.copyOf with String[].class produces the String
        // array getSourcesByUris takes.
        String[] sourceUriList = Arrays.copyOf(sourceUrls.toArray(), sourceUrls.size(), String[].class);

        this.dataPersistence.getSourcesByUris(new PersistenceHandler(){
            @Override
            public void onSuccessLoadSources(List<SourceDB> sourceDBList) {
                super.onSuccessLoadSources(sourceDBList);

                if (!areSourcesDownloaded(sourceDBList)){
                    onDataCheckedFailed();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                onDataCheckedFailed();
            }
        }, sourceUriList);
    }

    private boolean areSourcesDownloaded(List<SourceDB> sourceDBList){
        // An empty list returns true, so no sources means nothing missing.
        for (SourceDB sourceDB: sourceDBList){
            File file = new File(sourceDB.getFilePath());
            if (!file.exists()){
                return false;
            }
        }

        return true;
    }

    /**
     * Synchronized together with the flag, so when several pending checks fail only the first
     * reaches the callback.
     */
    private synchronized void onDataCheckedFailed(){
        if (this.stopDataCheck){
            return;
        }

        this.stopDataCheck = true;
        if (this.callback != null){
            this.callback.onDataIntegrityFailed();
        }
    }

    public interface DataIntegrityCallback{
        void onDataIntegrityFailed();
    }
}
