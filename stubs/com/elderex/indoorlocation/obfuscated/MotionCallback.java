// Stand-in for the SDK's motion callback interface (holding mode, orientation, motion samples).
package com.elderex.indoorlocation.obfuscated;

public interface MotionCallback {
    void onModeChanged(String mode);

    void onOrientation(double heading, float roll, float pitch);

    void onMotion(MotionSample sample);
}
