package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;

/**
 * Decides, for each kind of download, which of the assets not yet saved are queued and how many of
 * them must be downloaded before the task counts as complete.
 */
public interface DownloadProcess {

    InfoDownload computeApplicationAssetsInfos(List<DownloadAsset> downloadAssets);

    /**
     * The implementations in this package do not read the tour.
     */
    InfoDownload computeTourAssetsInfos(List<DownloadAsset> downloadAssets, Tour tour);

    InfoDownload computeStopAssetsInfos(List<DownloadAsset> downloadAssets);

    /**
     * The shared last step that the three kinds of download end in.
     */
    InfoDownload computeAssetsInfos(List<DownloadAsset> downloadAssets);
}
