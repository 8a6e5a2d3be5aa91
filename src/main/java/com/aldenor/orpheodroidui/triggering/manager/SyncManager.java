package com.aldenor.orpheodroidui.triggering.manager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Latest media synchronisation point of each stop (time code received at a given time). Filled
 * from the synchro thread, read by the players; the listeners are called on the thread of put.
 */
public class SyncManager {

    /**
     * Built eagerly, so getInstance needs no locking.
     */
    private static final SyncManager instance = new SyncManager();

    /**
     * ConcurrentHashMap rejects null keys and values, so put needs a non-null stop id and data.
     * get checks for a null id itself.
     */
    private final Map<String, SyncData> syncs = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets a listener add or remove listeners during a callback without breaking the
     * loop in put.
     */
    private final List<SyncListener> listeners = new CopyOnWriteArrayList<>();

    public static SyncManager getInstance() {
        return instance;
    }

    public void put(String stopId, SyncData data) {
        syncs.put(stopId, data);
        for (SyncListener listener : listeners)
            listener.onSyncUpdated(stopId, data);
    }

    public SyncData get(String stopId) {
        return stopId == null ? null : syncs.get(stopId);
    }

    public void addListener(SyncListener listener) {
        // The same listener added twice is kept once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    public interface SyncListener {
        void onSyncUpdated(String key, SyncData data);
    }

    public static class SyncData {

        /** Media position (ms) at timestamp. */
        public final int timeCode;
        /** System time (ms) the time code was received. */
        public final long timestamp;

        public SyncData(int timeCode, long timestamp) {
            this.timeCode = timeCode;
            this.timestamp = timestamp;
        }
    }
}
