package com.aldenor.orpheodroidcontroller.download.bg;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;

/**
 * One asset to download within a task, with the ref it was matched to (null if none).
 */
public class DownloadAsset {

    private final Asset asset;
    private final AssetRef assetRef;
    private final String downloadTaskId;
    private DLState state;
    private int progress;
    private long downloadedBytes;

    public DownloadAsset(Asset asset, AssetRef assetRef, String downloadTaskId) {
        this.asset = asset;
        this.assetRef = assetRef;
        this.downloadTaskId = downloadTaskId;
    }

    public Asset getAsset() {
        return asset;
    }

    public AssetRef getAssetRef() {
        return assetRef;
    }

    public String getDownloadTaskId() {
        return downloadTaskId;
    }

    public void setState(DLState state) {
        this.state = state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /** Sum of the declared sizes of the asset's sources. */
    public long getTotalFileSize() {
        // A null source list counts as 0 bytes; sources of 2000 and 500 bytes give 2500.
        long total = 0;
        if (asset.getSourceList() != null) {
            for (Source source : asset.getSourceList()) {
                total += source.getFilesize();
            }
        }
        return total;
    }

    /** 0 for an asset its holder references (comes first), 1 for the others. */
    public int getPriority() {
        // CompleteDownloadProcess compares priorities by subtraction, which is only safe while the
        // values stay this small.
        return assetRef != null ? 0 : 1;
    }
}
