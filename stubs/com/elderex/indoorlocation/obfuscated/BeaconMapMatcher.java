// Stand-in for the SDK's map-matching engine (not rebuilt): the map is the one the strongest
// look-up-table beacon belongs to; no hysteresis, fallback or transition handling. Maps are SDK
// content files in the vendor's format, which is not rebuilt, so loadMap finds none.
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.map.ElderexMap;

import java.util.Collections;
import java.util.List;

public class BeaconMapMatcher {
    public int switchCounter;
    public int matchCounter;

    /** Sorts in place, strongest first, and returns the same list. */
    public static List<ILBeacon> sortByRssi(List<ILBeacon> beacons) {
        Collections.sort(beacons, (a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
        return beacons;
    }

    /** Beacons sorted strongest first; null when none belongs to a map. */
    public String findMapUuid(List<ILBeacon> beacons, ElderexMap currentMap, String currentMapUuid, boolean fallback, boolean transition) {
        for (ILBeacon beacon : beacons) {
            if (beacon.getMapUuid() != null) {
                return beacon.getMapUuid();
            }
        }
        return null;
    }

    public static ElderexMap loadMap(Context context, String mapUuid) {
        return null;
    }

    /** A 4x4 identity matrix. */
    public static void setIdentity(float[] matrix) {
        for (int i = 0; i < 16; i++) {
            matrix[i] = i % 5 == 0 ? 1 : 0;
        }
    }
}
