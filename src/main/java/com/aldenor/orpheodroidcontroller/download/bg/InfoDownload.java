/*
 * Built from the assets chosen for one task, with the total size fixed at construction. Progress
 * counters start at zero and change only through their setters, so they hold whatever the caller
 * last stored.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue and totals of one download task; the task is complete when the number of downloaded
 * assets reaches the number of required ones.
 */
public class InfoDownload {

    private final Queue<DownloadAsset> assetsToDownload;
    /**
     * Taken as given and never checked against the queue size, so it can be smaller than the
     * number of queued assets.
     */
    private final int nbRequiredAssetsToDownload;
    private final long totalSizeToDownload;
    private int nbAssetsDownloaded;
    private long totalDownloadedBytes;
    private int totalProgress;

    public InfoDownload(List<DownloadAsset> assetsToDownload, int nbRequiredAssetsToDownload) {
        // Copies the list into a thread-safe queue, so later changes to the caller's list do not
        // reach it.
        this.assetsToDownload = new ConcurrentLinkedQueue<>(assetsToDownload);
        this.nbRequiredAssetsToDownload = nbRequiredAssetsToDownload;
        // Sums each asset's declared source sizes once. For example, assets of 300 and 700 bytes
        // give 1000, and an empty list gives 0.
        long size = 0;
        for (DownloadAsset downloadAsset : assetsToDownload) {
            size += downloadAsset.getTotalFileSize();
        }
        this.totalSizeToDownload = size;
    }

    public Queue<DownloadAsset> getAssetsToDownload() {
        return assetsToDownload;
    }

    public int getNbRequiredAssetsToDownload() {
        return nbRequiredAssetsToDownload;
    }

    public int getNbAssetsDownloaded() {
        return nbAssetsDownloaded;
    }

    public void setNbAssetsDownloaded(int nbAssetsDownloaded) {
        this.nbAssetsDownloaded = nbAssetsDownloaded;
    }

    public long getTotalDownloadedBytes() {
        return totalDownloadedBytes;
    }

    public void setTotalDownloadedBytes(long totalDownloadedBytes) {
        this.totalDownloadedBytes = totalDownloadedBytes;
    }

    public long getTotalSizeToDownload() {
        return totalSizeToDownload;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }
}
