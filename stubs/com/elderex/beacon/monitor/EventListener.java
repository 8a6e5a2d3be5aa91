// Stand-in for the SDK's beacon-monitor callback interface.
package com.elderex.beacon.monitor;

import com.elderex.beacon.Region;
import com.elderex.beacon.UBeacon;

import java.util.List;

public interface EventListener {
    void rangedBeacons(Region region, List<UBeacon> beacons);

    void enteredRegion(Region region);

    void exitedRegion(Region region);

    void onMonitorReady();
}
