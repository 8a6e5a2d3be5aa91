// Stand-in for the SDK's compass callback interface.
package com.elderex.indoorlocation;

public interface ElderexCompassListener {
    void onAzimuthUpdated(float azimuth);
}
