// Stand-in for the SDK's orientation source for devices without a gyroscope: accelerometer plus
// magnetometer.
package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public final class AccelerometerOrientation extends OrientationProvider {
    private float[] gravity;
    private float[] geomagnetic;

    public AccelerometerOrientation(SensorManager sensorManager) {
        super(sensorManager);
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        if (gravity != null && geomagnetic != null) {
            synchronized (lock) {
                SensorManager.getRotationMatrix(rotationMatrix.matrix, null, gravity, geomagnetic);
            }
        }
    }
}
