/*
 * Turns motion sensor events into carrying modes and orientation-corrected acceleration for a
 * MotionCallback. Gravity readings are classified into a mode string that is reported only when it
 * changes. Accelerometer and linear acceleration readings are throttled to one per sample
 * interval; the raw accelerometer ones are first split from gravity by a low-pass filter. Both are
 * then rotated through the rotation matrix of an orientation provider chosen at construction,
 * which is gyroscope-based when the device reports a gyroscope. Sensor registration goes to
 * SensorRegistry with a callback holding this listener.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class OrientationSensorListener implements SensorEventListener {

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor linearAccelerationSensor;
    public Sensor gravitySensor;
    /**
     * Minimum spacing of accepted acceleration samples in microseconds; the constructor sets
     * 100000, which the throttle checks as 100 ms.
     */
    public int sampleIntervalUs;
    
    double heading = 0.0;
    private String currentMode = MODE_UNKNOWN;
    public OrientationProvider orientationTracker;
    MotionCallback modeListener;

    private static final String MODE_UNKNOWN = "unknown";
    /**
     * Shared by both acceleration paths, so linear and raw accelerometer events draw on one
     * throttle; 0 means no sample has been accepted yet.
     */
    private long lastSampleTime;
    private float[] gravity = {0, 0, 0};
    private float[] linearAcceleration = {0, 0, 0};
    private static final String TAG = OrientationSensorListener.class.getCanonicalName();

    public OrientationSensorListener(Context context, MotionCallback listener) {
        super();
        modeListener = listener;
        if(modeListener != null)
        {
            // The listener hears the initial unknown mode before any sensor event arrives.
            modeListener.onModeChanged(currentMode);
        }

        sampleIntervalUs = 100000;
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        linearAccelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE))
        {
            orientationTracker = new GyroscopeOrientation(sensorManager);
        } else
        {
            orientationTracker = new AccelerometerOrientation(sensorManager);
        }

        SensorRegistry.register(context, new SensorRegistrationCallback(this));
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // unused
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // Drops events that arrive less than one interval after the last accepted one: with
            // the last at 5000 ms, one at 5050 gives 4950 < 5000 and is dropped, while one at 5100
            // gives 5000 and is kept.
            if(lastSampleTime != 0 && SystemClock.elapsedRealtime() - (long)((double)sampleIntervalUs / 1000.0D) < lastSampleTime)
                return;
            lastSampleTime = SystemClock.elapsedRealtime();
            MotionSample motionSample = new MotionSample(event.values);
            applyOrientation(event.values);
            return;
        }
        if(event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            float[] values = event.values;
            String newMode = MODE_UNKNOWN;
            // Branches are tried in order and the first match wins. A flat device (z above 9.7, x
            // and y under 0.3) is on the table. Any x magnitude strictly between 1.4 and 6 is
            // swing even when y exceeds 8, so the landscape branches only catch x of 6 or more in
            // magnitude.
            if(Math.abs(values[2]) > 9.7 && Math.abs(values[0]) < 0.3 && Math.abs(values[1]) < 0.3) {
                newMode = "MODE_ON_TABLE";
            } else if (Math.abs(values[0]) > 1.4 && Math.abs(values[0]) < 6.0) {
                newMode = "MODE_SWING";
            } else if (values[1] > 8.0) {
                newMode = "MODE_POCKET";
            } else if (values[1] > 6.0) {
                newMode = "MODE_HOLDING_PORTRAIT";
            } else if (values[0] >= 5.0) {
                newMode = "MODE_HOLDING_LANDSCAPE_X_UP";
            } else if (values[0] <= -5.0) {
                newMode = "MODE_HOLDING_LANDSCAPE_X_DOWN";
            } else {
                newMode = "MODE_HOLDING_PORTRAIT";
            }

            // Notifies only on a change, so a steady pose produces one callback.
            if(!newMode.equals(currentMode)) {
                currentMode = newMode;
                if(modeListener != null)
                {
                    modeListener.onModeChanged(currentMode);
                }
            }
            return;
        }

        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if(lastSampleTime != 0 && SystemClock.elapsedRealtime() - (long)((double)sampleIntervalUs / 1000.0D) < lastSampleTime) {
                return;
            }
            lastSampleTime = SystemClock.elapsedRealtime();
            float[] values = event.values;
            // low-pass filter isolating gravity from the raw accelerometer values
            float alpha = 0.9f;
            // With alpha 0.9 and gravity starting at zero, a steady z of 9.8 gives a gravity
            // estimate of 0.98 after the first sample and a linear part of 8.82, so early samples
            // overstate motion until the filter settles.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * values[2];
            linearAcceleration[0] = values[0] - gravity[0];
            linearAcceleration[1] = values[1] - gravity[1];
            linearAcceleration[2] = values[2] - gravity[2];
            MotionSample motionSample = new MotionSample(linearAcceleration);
            applyOrientation(linearAcceleration);
            return;
        }
    }

    /**
     * Rotates the acceleration with the upper-left 3x3 of a 4x4 row-major matrix, indices 0-2, 4-6
     * and 8-10; modeListener is checked for null here, as in the mode path.
     */
    private void applyOrientation(float[] linearAcceleration) {
        OrientationProvider orientationTracker = this.orientationTracker;
        // Without a provider, neither orientation nor motion is reported.
        if(orientationTracker != null) {
            float orientation[] = new float[3];
            orientationTracker.readSensors(orientation);
            Vector3 vector3 = new Vector3(orientation[0], orientation[1], orientation[2]);
            if(modeListener != null)
            {
                // Passes the heading field, not orientation[0], together with the y and z
                // components of the provider's reading.
                modeListener.onOrientation(heading, vector3.y, vector3.z);
            }
            RotationMatrix rotationMatrix = new RotationMatrix();
            this.orientationTracker.fillRotationMatrix(rotationMatrix);
            float[] matrix = rotationMatrix.matrix;

            float[] correctedAcceleration = new float[3];
            correctedAcceleration[0] = linearAcceleration[0] * matrix[0] + linearAcceleration[1] * matrix[1] + linearAcceleration[2] * matrix[2];
            correctedAcceleration[1] = linearAcceleration[0] * matrix[4] + linearAcceleration[1] * matrix[5] + linearAcceleration[2] * matrix[6];
            correctedAcceleration[2] = linearAcceleration[0] * matrix[8] + linearAcceleration[1] * matrix[9] + linearAcceleration[2] * matrix[10];
            if(modeListener != null)
            {
                modeListener.onMotion(new MotionSample(correctedAcceleration));
            }
        }
    }
}
