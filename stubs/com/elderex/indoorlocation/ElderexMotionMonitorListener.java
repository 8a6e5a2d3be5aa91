// Stand-in for the SDK's motion-monitor callback interface.
package com.elderex.indoorlocation;

public interface ElderexMotionMonitorListener {
    void onStepDetected(ElderexStep step);

    void onOrientationUpdated(double trueHeading, double roll, double pitch);

    void onHoldingModeChanged(String mode);

    void onSpeedChanged(float speed);

    void onCourseChanged(double azimuth);

    void onMovementChanged(boolean moving);

    void onVerticalAccelerationUpdate(float acc);
}
