/*
 * Wraps a caller's float array, kept by reference rather than copied, together with the time the
 * sample was created.
 */
package com.elderex.indoorlocation.obfuscated;

import java.util.Date;

public class MotionSample {
    public float[] values;
    private Date createdAt;
    static {
        MotionSample.class.getCanonicalName();
    }

    public MotionSample(float[] values) {
        this.values = values;
        this.createdAt = new Date();
    }
}
