/*
 * Downloads application and tour XML through TourMLApi, stores the parsed result through
 * IDataPersistence, then reports to the DownloadHandler. Before each request, the URL is
 * rewritten: the first known server prefix found in it is replaced by the URI of the server
 * ServerManager reports as checked. downloadTour also appends the persisted version id as a query
 * parameter before that rewrite. Each download builds its own TourMLApi, so its handler field is
 * never shared between two downloads, while the underlying request queue is static and shared.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public class TourMLDownload implements IDataDownload {

    private static final String TAG = TourMLDownload.class.getSimpleName();

    @Override
    public void downloadApplication(
            final Context context,
            String url,
            final IDataPersistence dataPersistence,
            final DownloadHandler handler) {
        Log.d(TAG, "downloadApplication");

        // The TourMLApi constructor builds and starts the static request queue only for the first
        // instance; later instances reuse it.
        TourMLApi api = new TourMLApi(context);

        // Swap the first matching known server prefix for the checked server
        if (ServerManager.getInstance().getCheckedServer() != null && url != null){
            // String.replace swaps every occurrence of the prefix, and a changed string shows the
            // prefix was present; the break keeps only the first match. Example: prefixes A and B,
            // url "B/app.xml", checked URI C gives "C/app.xml".
            String[] prefixList = dataPersistence.getServerURIs();
            for (String prefix : prefixList){
                String pushPrefix = url.replace(prefix, ServerManager.getInstance().getCheckedServer().getUri());
                if (!pushPrefix.equals(url)){
                    url = pushPrefix;
                    break;
                }
            }
        }

        // TourMLApi has already deserialized the XML into an Application with Simple XML before
        // this callback runs; parse errors arrive in onFailure instead.
        api.getApplication(url, new TourMLApiHandler() {
            @Override
            public void onGetApplication(Application application) {
                Log.d(TAG, "onGetApplication");

                // When the application is null, neither saveApplication nor any handler method is
                // called.
                if (application != null) {
                    dataPersistence.saveApplication(application, null);
                    handler.onDownloadedApplication(application);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "onFailureDownload onGetApplication");
                handler.onFailure(t);
            }
        });

    }


    @Override
    public void downloadTour(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        TourMLApi api = new TourMLApi(context);

        // Runs before the prefix swap, so the swap sees the full URL. Example: version id 7 turns
        // "X/tour.xml" into "X/tour.xml?versionID=7"; a URL already containing "versionID" is left
        // as is.
        if (dataPersistence.getVersionId() != null && !url.contains("versionID")) {
            url += "?versionID=" + dataPersistence.getVersionId();
        }

        // Swap the first matching known server prefix for the checked server
        if (ServerManager.getInstance().getCheckedServer() != null && url != null){
            String[] prefixList = dataPersistence.getServerURIs();
            for (String prefix : prefixList){
                String pushPrefix = url.replace(prefix, ServerManager.getInstance().getCheckedServer().getUri());
                if (!pushPrefix.equals(url)){
                    url = pushPrefix;
                    break;
                }
            }
        }

        api.getTour(url, new TourMLApiHandler() {
            @Override
            public void onGetTour(Tour tour) {
                if (tour != null) {
                    dataPersistence.saveTour(tour, null);
                    // DataIntegrityManager.isTourDownloaded treats a missing or empty
                    // last-modified value for a tour id as a tour not downloaded, so this must be
                    // stored along with the tour.
                    dataPersistence.saveTourLastModified(tour.getId(), tour.getLastModified());
                    handler.onDownloadedTour(tour);
                }else {
                    // A null tour is reported as a failure.
                    handler.onFailure(new Error("Tour is null"));
                    Log.w(TAG, "tour is null");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handler.onFailure(t);
            }
        });

    }

}
