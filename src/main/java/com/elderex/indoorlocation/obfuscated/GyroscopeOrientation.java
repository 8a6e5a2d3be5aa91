/*
 * Estimates device orientation by integrating gyroscope rates and pulling the result toward the
 * rotation-vector sensor's reading. Rotation-vector events only refresh the reference, seeding the
 * estimate the first time. Gyroscope events advance the estimate, then either blend it toward the
 * reference or, after enough strong disagreement, snap it to the reference. Each accepted estimate
 * is published through applyRotation, which updates the shared orientation and rotation matrix
 * under the lock.
 */
package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public final class GyroscopeOrientation extends OrientationProvider {
    /** Share of the way to the reference taken per rad/s of rotation, while the two agree. */
    private static final float INTERPOLATION_WEIGHT = 0.01f;

    private final Quaternion deltaRotation = new Quaternion();
    private Quaternion estimate = new Quaternion();

    private long lastTimestamp;

    private Quaternion reference = new Quaternion();

    private int stillCount;

    private double angularSpeed = 0;

    private boolean initialized = false;

    private final float[] rotationVector = new float[4];
    private final Quaternion tempRotation = new Quaternion();
    private final Quaternion tempQuat = new Quaternion();

    public GyroscopeOrientation(final SensorManager sensorManager) {
        super(sensorManager);
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getQuaternionFromVector(rotationVector, event.values);
            // getQuaternionFromVector yields w,x,y,z; this stores x,y,z first and the scalar last,
            // negated.
            reference.set(rotationVector[1], rotationVector[2], rotationVector[3], -rotationVector[0]);
            if (!initialized) {
                estimate.valid = true;
                estimate.copyFrom(reference);
                initialized = true;
            }
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            if (lastTimestamp != 0) {
                // Event timestamps are in nanoseconds; for example a 5,000,000 ns gap gives dT of
                // 0.005 s.
                final float dT = (event.timestamp - lastTimestamp) * 1.0E-9f;
                float axisX = event.values[0];
                float axisY = event.values[1];
                float axisZ = event.values[2];
                angularSpeed = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
                // At or below 0.1 rad/s the raw rates stand in for the axis without normalising.
                if (angularSpeed > 0.1f) {
                    axisX /= angularSpeed;
                    axisY /= angularSpeed;
                    axisZ /= angularSpeed;
                }

                final double thetaOverTwo = angularSpeed * dT / 2.0f;
                final double sinThetaOverTwo = Math.sin(thetaOverTwo);
                final double cosThetaOverTwo = Math.cos(thetaOverTwo);
                deltaRotation.setX((float) (sinThetaOverTwo * axisX));
                deltaRotation.setY((float) (sinThetaOverTwo * axisY));
                deltaRotation.setZ((float) (sinThetaOverTwo * axisZ));
                deltaRotation.setW(-(float) cosThetaOverTwo);
                deltaRotation.setProduct(estimate, estimate);
                final float deltaMagnitude = estimate.dot(reference);
                // The absolute dot product ignores quaternion sign; 1 means the estimate matches
                // the reference.
                if (Math.abs(deltaMagnitude) < 0.85f) {
                    if (Math.abs(deltaMagnitude) < 0.65f) {
                        stillCount++;
                    }
                    applyRotation(estimate);
                } else {
                    // At 2 rad/s the weight is 0.02, moving 2% of the way; when the device is
                    // still, nothing is blended in.
                    estimate.slerp(reference, tempQuat, (float) (INTERPOLATION_WEIGHT * angularSpeed));
                    applyRotation(tempQuat);
                    estimate.copyFrom(tempQuat);
                    stillCount = 0;
                }

                // Samples between 0.65 and 0.85 neither add to nor reset the count, so the 61
                // strongly disagreeing samples need not be in a row.
                if (stillCount > 60) {
                    // Above 3 rad/s the count stays above 60, so the first slower sample snaps.
                    if (angularSpeed < 3.0) {
                        applyRotation(reference);
                        estimate.copyFrom(reference);
                        stillCount = 0;
                    }
                    else {
                        // reset is postponed while the device is still rotating fast; the message is not logged
                        String.format("Panic reset delayed due to ongoing motion (user is still shaking the device). Gyroscope Velocity: %.2f > 3", angularSpeed);
                    }
                }
            }
            lastTimestamp = event.timestamp;
        }
    }

    private void applyRotation(Quaternion quaternion) {
        tempRotation.valid = true;
        tempRotation.copyFrom(quaternion);
        // Flips the scalar back before building the matrix, while orientation keeps the stored
        // sign.
        tempRotation.setScalar(-tempRotation.getScalar());
        synchronized (lock) {
            orientation.copyFrom(quaternion);
            SensorManager.getRotationMatrixFromVector(rotationMatrix.matrix, tempRotation.getValues());
        }
    }
}
