// Stand-in for the SDK's 3-component vector.
package com.elderex.indoorlocation.obfuscated;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
