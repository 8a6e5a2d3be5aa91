/*
 * One Robolectric test feeds GyroscopeOrientation a rotation-vector reading and then two zero-rate
 * gyroscope readings. It checks that the published matrix equals the one SensorManager derives
 * from the same rotation vector.
 */
package com.elderex.indoorlocation.obfuscated;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GyroscopeOrientationTest {

    /**
     * Attaching a shadow sensor of the given type lets onSensorChanged tell the event kinds apart.
     * Timestamps are in nanoseconds.
     */
    private static SensorEvent event(int type, long timestamp, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setTimestamp(timestamp).setValues(values).build();
    }

    @Test
    public void aGyroscopeAtRestKeepsTheOrientationItAgreesWith() {
        GyroscopeOrientation provider = new GyroscopeOrientation((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // A quarter turn about the vertical axis
        float[] quarterTurn = {0, 0, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4)};
        provider.onSensorChanged(event(Sensor.TYPE_ROTATION_VECTOR, 0, quarterTurn));
        // The two gyroscope samples are 1_020_000_000 − 1_000_000_000 = 20,000,000 ns, or 0.02 s,
        // apart. Their rates are all zero, so the interval adds no turn.
        provider.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, 1_000_000_000L, 0, 0, 0));
        provider.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, 1_020_000_000L, 0, 0, 0));

        float[] expected = new float[16];
        // A 16-element array makes getRotationMatrixFromVector fill a 4×4 matrix.
        SensorManager.getRotationMatrixFromVector(expected, quarterTurn);
        RotationMatrix published = new RotationMatrix();
        provider.fillRotationMatrix(published);
        // The tolerance absorbs float rounding.
        assertArrayEquals(expected, published.matrix, 1e-5f);
    }
}
