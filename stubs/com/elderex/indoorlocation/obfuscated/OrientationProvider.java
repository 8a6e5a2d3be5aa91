// Stand-in for the SDK's orientation source base: subclasses keep the device orientation (quaternion
// and rotation matrix) up to date from their sensors; readers take it under the lock.
package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public abstract class OrientationProvider implements SensorEventListener {
    protected final SensorManager sensorManager;
    public final List<Sensor> sensors = new ArrayList<>();
    protected final Object lock = new Object();
    protected final Quaternion orientation = new Quaternion();
    protected final RotationMatrix rotationMatrix = new RotationMatrix();

    public OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Azimuth, pitch and roll in radians. */
    public void readSensors(float[] angles) {
        synchronized (lock) {
            SensorManager.getOrientation(rotationMatrix.matrix, angles);
        }
    }

    public void fillRotationMatrix(RotationMatrix target) {
        synchronized (lock) {
            System.arraycopy(rotationMatrix.matrix, 0, target.matrix, 0, 16);
        }
    }
}
