/*
 * Starts background downloads of asset files for an application, a tour, a stop or a single asset.
 * Each public download method builds a task id and checks for a running task under that id; if one
 * exists, it swaps in the new handler and returns. Otherwise it reports assets whose sources are
 * already saved as downloaded, queues the rest, asks the current DownloadProcess for an
 * InfoDownload and launches a DownloadAssetsTask. Running tasks sit in a concurrent map keyed by
 * task id. One global handler, given to every task, routes progress, completion, cancellation and
 * failure to the matching task's own handler and removes the entry when it finishes, is cancelled
 * or fails.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.process.CompleteDownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.DownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.ProgressiveDownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.SpecificRequiredAssetsDownloadProcess;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared singleton; all download entry points are synchronized on this instance, so their checks
 * of the task map and insertions into it do not interleave.
 */
public class DownloadManager {

    private final String TAG = "DownloadManager";
    /**
     * Created lazily by getInstance.
     */
    private static DownloadManager instance;

    /**
     * Strategy that turns the candidate asset list into an InfoDownload (required count, total
     * size, assets to download); it starts as a CompleteDownloadProcess and can be replaced by
     * setDownloadProcess.
     */
    private DownloadProcess downloadProcess;
    /**
     * Keys are the application id, the tour id, the tour id plus the stop id, or the asset id, so
     * ids from different kinds share one key space. An entry is put just before its task executes
     * and removed on completion, cancellation or failure.
     */
    private ConcurrentHashMap<String, DownloadAssetsTask> downloadAssetsTaskByTaskId;
    /**
     * Passed to every task so that per-asset events update the task's InfoDownload here before
     * reaching the caller's handler.
     */
    private DownloadAssetHandler globalDownloadAssetHandler;

    private DownloadManager() {

        downloadAssetsTaskByTaskId = new ConcurrentHashMap<>();

        globalDownloadAssetHandler = new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                Log.d(TAG, "onAssetDownloaded for task " + downloadAsset.getDownloadTaskId());
                // The whole map is scanned, but only the entry whose key equals the asset's task
                // id is acted on.
                for(Map.Entry<String, DownloadAssetsTask> downloadAssetsTaskEntry : downloadAssetsTaskByTaskId.entrySet()) {
                    // Search task with taskId
                    if(downloadAsset.getDownloadTaskId().equals(downloadAssetsTaskEntry.getKey())) {
                        DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskEntry.getValue();
                        InfoDownload infoDownload = downloadAssetsTask.getInfoDownload();
                        // Call task's handler
                        downloadAssetsTask.getDownloadAssetHandler().onDownloadedAsset(downloadAsset);
                        // Add downloadedBytes and add 1 to nbAssetsDownloaded
                        infoDownload.setTotalDownloadedBytes(infoDownload.getTotalDownloadedBytes() + downloadAsset.getDownloadedBytes());
                        infoDownload.setNbAssetsDownloaded(infoDownload.getNbAssetsDownloaded() + 1);

                        // The count must match exactly. With 3 required assets, the third callback
                        // fires onDownloadedAllAssets and drops the task. Removing during
                        // iteration is allowed because ConcurrentHashMap iterators do not throw
                        // ConcurrentModificationException.
                        if(infoDownload.getNbAssetsDownloaded() == infoDownload.getNbRequiredAssetsToDownload()) {
                            Log.d(TAG, "All assets downloaded for task: " + downloadAsset.getDownloadTaskId());
                            downloadAssetsTask.getDownloadAssetHandler().onDownloadedAllAssets();
                            downloadAssetsTaskByTaskId.remove(downloadAsset.getDownloadTaskId());
                        }
                    }
                }
            }

            @Override
            public void onDownloadingAsset(DownloadAsset downloadAsset) {
                for(Map.Entry<String, DownloadAssetsTask> downloadAssetsTaskEntry : downloadAssetsTaskByTaskId.entrySet()) {
                    // Search task with taskId
                    if(downloadAsset.getDownloadTaskId().equals(downloadAssetsTaskEntry.getKey())) {
                        DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskEntry.getValue();
                        InfoDownload infoDownload = downloadAssetsTask.getInfoDownload();
                        // Calculate new progress from the bytes already downloaded plus the current asset's bytes
                        long totalDownloadedBytes = downloadAsset.getDownloadedBytes() + infoDownload.getTotalDownloadedBytes();
                        double totalSize = (double) infoDownload.getTotalSizeToDownload();
                        double totalDownloadedBytesD = (double) totalDownloadedBytes;
                        int newProgress = (int) ((totalDownloadedBytesD / totalSize) * 100);

                        infoDownload.setTotalProgress(newProgress);
                        // Call task's handler
                        downloadAssetsTask.getDownloadAssetHandler().onDownloadingAllAssets(infoDownload.getTotalProgress(), totalDownloadedBytesD, totalSize);
                    }
                }
            }

            @Override
            public void onCancelDownloadTask(String taskId) {
                // A null id returns at once, so no handler is called and nothing is removed.
                if(taskId == null) {
                    return;
                }

                for(Map.Entry<String, DownloadAssetsTask> downloadAssetsTaskEntry : downloadAssetsTaskByTaskId.entrySet()) {
                    // Search task with taskId
                    if(taskId.equals(downloadAssetsTaskEntry.getKey())) {
                        DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskEntry.getValue();
                        // Call task's handler
                        downloadAssetsTask.getDownloadAssetHandler().onCancelDownloadTask(taskId);
                    }
                }
                // Removed after the loop whether or not a matching entry was found, so later
                // downloads with this id start a new task.
                downloadAssetsTaskByTaskId.remove(taskId);
            }

            @Override
            public void onFailureDownloadTask(String taskId, Throwable throwable) {
                if(taskId == null) {
                    return;
                }

                for(Map.Entry<String, DownloadAssetsTask> downloadAssetsTaskEntry : downloadAssetsTaskByTaskId.entrySet()) {
                    // The handler is read for every entry, but only the one whose key matches is
                    // told of the failure.
                    DownloadAssetHandler handler = downloadAssetsTaskEntry.getValue().getDownloadAssetHandler();

                    if(taskId.equals(downloadAssetsTaskEntry.getKey())) {
                        handler.onFailureDownloadTask(taskId, throwable);
                    }
                }
                downloadAssetsTaskByTaskId.remove(taskId);
            }
        };


        // The default strategy until setDownloadProcess picks another.
        downloadProcess = new CompleteDownloadProcess();
    }

    /**
     * Synchronizes on the class only while no instance exists, re-checking inside the lock so
     * concurrent first calls create just one manager.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null input reports completion at once, without onStartDownload, and starts nothing.
     * Otherwise the task id is the application id.
     */
    public synchronized void downloadApplicationAssets(Context context, Application application, IDataPersistence dataPersistence, DownloadAssetHandler handler) {
        if(application == null || application.getAssetList() == null || application.getId() == null) {
            handler.onDownloadedAllAssets();
            return;
        }

        String taskId = application.getId();

        DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
        // A task with this id is still running, so it keeps going and only the newest handler gets
        // its callbacks; onStartDownload is not called again.
        if(downloadAssetsTask != null) {
            Log.d(TAG, "Re-using existing task " + taskId);
            downloadAssetsTask.setDownloadAssetHandler(handler);
            return;
        }

        handler.onStartDownload();

        // Applications pass no asset refs, so every DownloadAsset gets a null ref. Assets already
        // saved are reported to the caller's handler inside this call and are left out of the
        // list.
        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, application.getAssetList(), null, taskId, handler);

        // Calculate info (total size and progress)
        InfoDownload infoDownload = downloadProcess.computeApplicationAssetsInfos(downloadAssets);

        // Completion is reported here when nothing is required. Whether a task still starts
        // depends only on the assets-to-download list checked in startDownloadAssetsTask.
        if(infoDownload.getNbRequiredAssetsToDownload() == 0) {
            handler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, handler);
    }


    public synchronized void downloadTourAssets(Context context, Tour tour, IDataPersistence dataPersistence, DownloadAssetHandler handler) {

        if(tour == null || tour.getAssetList() == null || tour.getId() == null) {
            handler.onDownloadedAllAssets();
            return;
        }

        String taskId = tour.getId();

        DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
        if(downloadAssetsTask != null) {
            Log.d(TAG, "Re-using existing task " + taskId);
            downloadAssetsTask.setDownloadAssetHandler(handler);
            return;
        }

        handler.onStartDownload();

        // The tour metadata's asset refs are matched to assets by id and usage, so getTourMetaData
        // must return non-null for a tour with an asset list.
        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, tour.getAssetList(), tour.getTourMetaData().getAssetRefList(), taskId, handler);

        // Calculate info (total size and progress)
        InfoDownload infoDownload = downloadProcess.computeTourAssetsInfos(downloadAssets, tour);

        if(infoDownload.getNbRequiredAssetsToDownload() == 0) {
            handler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, handler);
    }

    public synchronized void downloadStopAssets(Context context, Tour tour, Stop stop, IDataPersistence dataPersistence, DownloadAssetHandler handler) {

        // tour is dereferenced without a null check here, so callers must pass one.
        if(stop == null || stop.getId() == null || tour.getId() == null) {
            handler.onDownloadedAllAssets();
            return;
        }

        // Plain concatenation: tour "t1" and stop "s2" give "t1s2".
        String taskId = tour.getId()+stop.getId();

        DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
        if(downloadAssetsTask != null) {
            Log.d(TAG, "Re-using existing task " + taskId);
            downloadAssetsTask.setDownloadAssetHandler(handler);
            return;
        }

        handler.onStartDownload();

        // Get all stop's assets
        List<Asset> stopAssets = TourMLManager.getInstance().getAssets(tour, stop);

        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, stopAssets, stop.getAssetRefList(), taskId, handler);

        // Calculate info (total size and progress)
        InfoDownload infoDownload = downloadProcess.computeStopAssetsInfos(downloadAssets);

        if(infoDownload.getNbRequiredAssetsToDownload() == 0) {
            handler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, handler);
    }

    public synchronized void downloadAsset(Context context, Asset asset, IDataPersistence dataPersistence, DownloadAssetHandler handler) {

        if(asset == null || asset.getId() == null) {
            handler.onDownloadedAllAssets();
            return;
        }

        // The asset's own id is the key, in the same map as application and tour ids.
        String taskId = asset.getId();

        DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
        if(downloadAssetsTask != null) {
            Log.d(TAG, "Re-using existing task " + taskId);
            downloadAssetsTask.setDownloadAssetHandler(handler);
            return;
        }

        handler.onStartDownload();

        List<Asset> assets = new ArrayList<>();
        assets.add(asset);

        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, assets, null, taskId, handler);

        // Calculate info (total size and progress)
        InfoDownload infoDownload = downloadProcess.computeAssetsInfos(downloadAssets);

        if(infoDownload.getNbRequiredAssetsToDownload() == 0) {
            handler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, handler);
    }


    /**
     * Only called from the synchronized entry points, so the map check and insert here happen
     * under the instance lock.
     */
    private void startDownloadAssetsTask(Context context, IDataPersistence dataPersistence, String taskId, InfoDownload infoDownload, DownloadAssetHandler handler) {

        // Nothing to download
        if(infoDownload.getAssetsToDownload().isEmpty()) {
            // No task is created, so no further callbacks for this id come from the manager.
            downloadAssetsTaskByTaskId.remove(taskId);
            return;
        }

        // Create a DownloadAssetsTask instance with the list of assets (DownloadAsset) to download
        final DownloadAssetsTask downloadAssetsTask = new DownloadAssetsTask(
                context, getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, handler, taskId, infoDownload);

        downloadAssetsTask.setGlobalHandler(globalDownloadAssetHandler);

        // Registered before execution so that callbacks from the background thread find the entry.
        downloadAssetsTaskByTaskId.put(taskId, downloadAssetsTask);

        // From Honeycomb on, plain execute runs AsyncTasks one after another; the thread-pool
        // executor lets several downloads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadAssetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            downloadAssetsTask.execute(new String[0]);
        }
    }

    /**
     * Returns null for a null id or when no task is running under it, including after the task
     * completed, was cancelled or failed.
     */
    public DownloadAssetsTask getDownloadTask(String taskId) {

        if(taskId == null) {
            return null;
        }
        return downloadAssetsTaskByTaskId.get(taskId);
    }

    /**
     * The app's external files directory plus "assets/"; the trailing slash lets callers append
     * file names directly.
     */
    public String getPathDownloadAssets(Context context) {
        return context.getExternalFilesDir(null).getPath() + "/assets/";
    }

    public String getPathDownloadZips(Context context) {
        return context.getExternalFilesDir(null).getPath() + "/zips/";
    }

    /**
     * "Preloaded" and any unknown name fall back to the complete process. The choice only affects
     * InfoDownload computed by later download calls.
     */
    public void setDownloadProcess(String processName){

        switch(processName){

            case "Complete":
                downloadProcess = new CompleteDownloadProcess();
                break;
            case "Preloaded":
                downloadProcess = new CompleteDownloadProcess();
                break;
            case "Specific":
                downloadProcess = new SpecificRequiredAssetsDownloadProcess();
                break;
            case "Progressive":
                downloadProcess = new ProgressiveDownloadProcess();
                break;
            default:
                downloadProcess = new CompleteDownloadProcess();
                break;
        }
    }

    /**
     * Splits the assets into ones already saved, marked DOWNLOADED at full size and reported to
     * the caller's handler, and ones queued as WAITING_IN_QUEUE, which are the only ones returned.
     * A null asset list yields an empty list.
     */
    private List<DownloadAsset> createDefaultDownloadAssetsList(IDataPersistence dataPersistence, List<Asset> assets, List<AssetRef> assetRefs, String taskId, DownloadAssetHandler handler) {
        List<DownloadAsset> downloadAssetsResult = new ArrayList<>();

        if(assets == null) {
            return downloadAssetsResult;
        }

        for(Asset asset : assets) {
            Log.d(TAG, "Asset " + asset.getId());
            AssetRef assetRef = null;
            if(assetRefs != null) {
                for (AssetRef currentAssetRef : assetRefs) {
                    // The loop does not break, so if several refs match on id and on type equal to
                    // usage, the last one wins.
                    if (asset.getId().equals(currentAssetRef.getId()) && asset.getType().equals(currentAssetRef.getUsage())) {
                        assetRef = currentAssetRef;
                    }
                }
            }

            DownloadAsset downloadAsset = new DownloadAsset(asset, assetRef, taskId);

            if(dataPersistence.areSourcesSaved(asset)) {
                Log.d(TAG, "Source is already saved");
                downloadAsset.setState(DLState.DOWNLOADED);
                downloadAsset.setProgress(100);
                // Counted at full file size so that the reported asset looks like one that
                // finished downloading.
                downloadAsset.setDownloadedBytes(downloadAsset.getTotalFileSize());
                handler.onDownloadedAsset(downloadAsset);
            } else {
                Log.d(TAG, "Source not saved");
                downloadAsset.setState(DLState.WAITING_IN_QUEUE);
                downloadAssetsResult.add(downloadAsset);
            }
        }
        return downloadAssetsResult;
    }

}
