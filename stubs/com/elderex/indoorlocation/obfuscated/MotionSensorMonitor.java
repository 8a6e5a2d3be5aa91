// Stand-in for the SDK's motion monitor (step detector and motion engine, not rebuilt): it detects no
// steps and reports no motion sensors, so the provider skips smoothing and particle filtering.
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import com.elderex.indoorlocation.ElderexStep;

import java.util.ArrayList;
import java.util.Collection;

public class MotionSensorMonitor {
    public boolean userMoving = false;
    public boolean sensorsAvailable = false;

    public MotionSensorMonitor(Context context) {
    }

    public Collection<ElderexStep> getSteps() {
        return new ArrayList<>();
    }
}
