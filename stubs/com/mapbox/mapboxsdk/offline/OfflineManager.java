package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mapbox SDK's OfflineManager: creates offline regions, kept for the process,
 * and reports each on the next main-loop turn.
 */
public class OfflineManager {

    private static OfflineManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Regions live only in memory here; the SDK stores them in its offline database, kept across
     * restarts.
     */
    private final List<OfflineRegion> regions = new ArrayList<>();

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata,
                                    CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(definition, metadata);
        regions.add(region);
        handler.post(() -> callback.onCreate(region));
    }

    public List<OfflineRegion> getOfflineRegions() {
        return new ArrayList<>(regions);
    }
}
