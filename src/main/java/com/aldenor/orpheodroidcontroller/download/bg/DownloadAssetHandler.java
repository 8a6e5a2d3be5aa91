package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Receives the progress of an asset download task; override only the callbacks you need.
 */
public class DownloadAssetHandler {

    public void onStartDownload() {
    }

    /**
     * The byte counts come as doubles, so dividing them gives a fraction instead of a truncated
     * integer.
     */
    public void onDownloadingAllAssets(int percent, double downloadedBytes, double totalBytes) {
    }

    public void onDownloadedAllAssets() {
    }

    public void onDownloadedAsset(DownloadAsset downloadAsset) {
    }

    public void onDownloadingAsset(DownloadAsset downloadAsset) {
    }

    /**
     * The same task id that each DownloadAsset of the task carries.
     */
    public void onFailureDownloadTask(String taskId, Throwable throwable) {
    }

    public void onCancelDownloadTask(String taskId) {
    }
}
