// Stand-in for the SDK's BLE beacon monitor (radio scanning engine, not rebuilt): one instance per
// process; it ranges no beacons, so EventListener callbacks come only from callers.
package com.elderex.beacon.monitor;

import android.content.Context;

public class UBeaconMonitor {
    private static UBeaconMonitor instance;

    public static synchronized UBeaconMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new UBeaconMonitor();
        }
        return instance;
    }
}
