/*
 * Holds four floats, with x, y and z in slots 0 to 2 and the scalar w in slot 3, plus getters,
 * setters and quaternion-style copy and dot operations.
 */
package com.elderex.indoorlocation.obfuscated;

public class Vector4Base {
    protected float[] components;

    public Vector4Base() {
        this.components = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
        this.components[0] = 0.0F;
        this.components[1] = 0.0F;
        this.components[2] = 0.0F;
        this.components[3] = 0.0F;
    }
    /**
     * Returns the live array, so writes through it change this vector.
     */
    public final float[] getValues() {
        return this.components;
    }

    /**
     * Copies all four slots from the other quaternion's array; the two arrays stay separate.
     */
    public final void copyFrom(Quaternion other) {
        this.components[0] = other.components[0];
        this.components[1] = other.components[1];
        this.components[2] = other.components[2];
        this.components[3] = other.components[3];
    }

    /**
     * Four-term dot product; for unit quaternions its absolute value is 1 when they describe the
     * same rotation.
     */
    public final float dot(Quaternion other) {
        return this.components[0] * other.components[0] + this.components[1] * other.components[1] + this.components[2] * other.components[2] + this.components[3] * other.components[3];
    }

    public final float getX() {
        return this.components[0];
    }
    public final float getY() {
        return this.components[1];
    }

    @Override
    public String toString() {
        return "X:" + this.components[0] + " Y:" + this.components[1] + " Z:" + this.components[2] + " W:" + this.components[3];
    }

    public final float getZ() {
        return this.components[2];
    }
    public final float getW() {
        return this.components[3];
    }


    public final void setX(float value) {
        this.components[0] = value;
    }
    public final void setY(float value) {
        this.components[1] = value;
    }
    public final void setZ(float value) {
        this.components[2] = value;
    }
    public final void setW(float value) {
        this.components[3] = value;
    }

    /**
     * Same slot as getW; the scalar and w are one value.
     */
    public final float getScalar() {
        return this.components[3];
    }
    public final void setScalar(float value) {
        this.components[3] = value;
    }

    /**
     * Sets all four slots at once, scalar last.
     */
    public final void set(float x, float y, float z, float w) {
        this.components[0] = x;
        this.components[1] = y;
        this.components[2] = z;
        this.components[3] = w;
    }
}
