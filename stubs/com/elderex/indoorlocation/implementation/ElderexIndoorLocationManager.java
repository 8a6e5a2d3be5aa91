// Stand-in for the SDK's location manager (not rebuilt): the state the position provider reads, and
// boolean flags kept in the SDK preferences.
package com.elderex.indoorlocation.implementation;

import android.content.Context;
import android.content.SharedPreferences;

import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.map.ElderexMap;

import java.util.List;
import java.util.Map;

public class ElderexIndoorLocationManager {
    private static SharedPreferences preferences;

    Context context;
    Map<String, List<BeaconLookUpTableEntry>> beaconLookUpTable;
    boolean rectifiedMode;
    ElderexIndoorLocationDelegate delegate;
    List<ElderexMap> maps;

    public ElderexIndoorLocationManager(Context context, ElderexIndoorLocationDelegate delegate) {
        this.context = context.getApplicationContext();
        this.delegate = delegate;
        preferences = ElderexIndoorLocationSDK.getInstance(context).preferences;
    }

    static boolean getPreferenceFlag(String key) {
        return preferences != null && preferences.getBoolean(key, false);
    }

    static void setPreferenceFlag(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The map reload task the position provider starts. Map content comes from the SDK core's
     * content download, which is not rebuilt, so there is nothing to reload and the map list stays
     * as it is.
     */
    static final class MapReloadTask implements Runnable {
        MapReloadTask(ElderexIndoorLocationManager manager) {
        }

        @Override
        public void run() {
        }
    }
}
