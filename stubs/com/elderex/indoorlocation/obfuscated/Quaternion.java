// Stand-in for the SDK's quaternion (x, y, z, w with w the scalar): Hamilton products and spherical interpolation.
package com.elderex.indoorlocation.obfuscated;

public class Quaternion extends Vector4Base {
    public boolean valid;

    /** output = this * other; output may be this or other. */
    public void multiply(Quaternion other, Quaternion output) {
        float[] a = components, b = other.components;
        output.set(a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]);
    }

    /** output = this * other, as multiply. */
    public void setProduct(Quaternion other, Quaternion output) {
        multiply(other, output);
    }

    /** output = this turned toward other by the share t of the shorter arc between them. */
    public void slerp(Quaternion other, Quaternion output, float t) {
        float[] a = components, b = other.components;
        float cos = dot(other);
        float sign = cos < 0 ? -1 : 1;
        cos *= sign;
        double wa = 1 - t, wb = t;
        if (cos < 0.9995f) { // else too close for the sines: a straight line does
            double angle = Math.acos(cos);
            wa = Math.sin((1 - t) * angle) / Math.sin(angle);
            wb = Math.sin(t * angle) / Math.sin(angle);
        }
        wb *= sign;
        output.set((float) (wa * a[0] + wb * b[0]), (float) (wa * a[1] + wb * b[1]),
                (float) (wa * a[2] + wb * b[2]), (float) (wa * a[3] + wb * b[3]));
    }
}
