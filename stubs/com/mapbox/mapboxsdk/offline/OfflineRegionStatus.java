package com.mapbox.mapboxsdk.offline;

/**
 * Stand-in for the Mapbox SDK's OfflineRegionStatus: how many of a region's resources are saved.
 */
public class OfflineRegionStatus {

    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }
}
