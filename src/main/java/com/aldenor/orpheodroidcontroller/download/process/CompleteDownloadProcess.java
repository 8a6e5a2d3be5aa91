/*
 * Application, tour and stop requests all go through computeAssetsInfos, and the tour argument is
 * unused. Subclasses override single entry points and reuse it.
 */
package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every asset is queued and required, referenced assets first.
 */
public class CompleteDownloadProcess implements DownloadProcess {

    @Override
    public InfoDownload computeApplicationAssetsInfos(List<DownloadAsset> downloadAssets) {
        return computeAssetsInfos(downloadAssets);
    }

    @Override
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> downloadAssets, Tour tour) {
        return computeAssetsInfos(downloadAssets);
    }

    @Override
    public InfoDownload computeStopAssetsInfos(List<DownloadAsset> downloadAssets) {
        return computeAssetsInfos(downloadAssets);
    }

    @Override
    public InfoDownload computeAssetsInfos(List<DownloadAsset> downloadAssets) {
        // Sorts a copy so that the caller's list keeps its order.
        List<DownloadAsset> queue = new ArrayList<>(downloadAssets);
        // Priorities are only 0 or 1, so the subtraction cannot overflow. The sort is stable, so
        // [unreferenced A, referenced B, referenced C] becomes [B, C, A].
        Collections.sort(queue, (a, b) -> a.getPriority() - b.getPriority());
        return new InfoDownload(queue, queue.size());
    }
}
