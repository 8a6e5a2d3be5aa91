package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour download fetches only the assets its metadata references; the stops fetch the rest when
 * they open.
 */
public class SpecificRequiredAssetsDownloadProcess extends CompleteDownloadProcess {

    @Override
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> downloadAssets, Tour tour) {
        List<DownloadAsset> required = new ArrayList<>();
        for (DownloadAsset downloadAsset : downloadAssets) {
            // Only the referenced assets (priority 0) are kept. With none, the task is empty and
            // complete at once.
            if (downloadAsset.getAssetRef() != null) {
                required.add(downloadAsset);
            }
        }
        return computeAssetsInfos(required);
    }
}
