package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Mapbox SDK's OfflineRegion: a saved region definition and metadata. There is no
 * tile server here, so an activated download reports the tiles it needs, none saved, and a
 * connection error to the observer set at that time.
 */
public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    OfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.definition = definition;
        this.metadata = metadata;
    }

    public OfflineTilePyramidRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        downloadState = state;
        if (state != STATE_ACTIVE) return;
        handler.post(() -> {
            if (observer == null || downloadState != STATE_ACTIVE) return;
            observer.onStatusChanged(new OfflineRegionStatus(0, definition.getTileCount()));
            observer.onError(new OfflineRegionError("CONNECTION", "No tile server to download from"));
        });
    }
}
