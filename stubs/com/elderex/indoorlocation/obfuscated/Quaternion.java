// Stand-in for the SDK's quaternion (x, y, z, w with w the scalar): Hamilton products.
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
}
