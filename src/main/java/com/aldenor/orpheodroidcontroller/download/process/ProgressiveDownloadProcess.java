package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour is usable at once: its download fetches nothing, each stop fetches its own assets when
 * it opens.
 */
public class ProgressiveDownloadProcess extends CompleteDownloadProcess {

    @Override
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> downloadAssets, Tour tour) {
        // An empty queue gives 0 required assets and 0 bytes, so 0 downloaded already reaches 0
        // required and the task is complete at once.
        return computeAssetsInfos(new ArrayList<>());
    }
}
