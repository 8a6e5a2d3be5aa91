// Stand-in for the SDK's sensor registration step: registers the orientation listener and its
// orientation source for their sensors at the listener's sampling interval.
package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;

public class SensorRegistrationCallback implements Runnable {
    private final OrientationSensorListener listener;

    public SensorRegistrationCallback(OrientationSensorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        for (Sensor sensor : new Sensor[]{listener.accelerometer, listener.linearAccelerationSensor, listener.gravitySensor}) {
            if (sensor != null) {
                listener.sensorManager.registerListener(listener, sensor, listener.sampleIntervalUs);
            }
        }
        for (Sensor sensor : listener.orientationTracker.sensors) {
            if (sensor != null) {
                listener.sensorManager.registerListener(listener.orientationTracker, sensor, listener.sampleIntervalUs);
            }
        }
    }
}
