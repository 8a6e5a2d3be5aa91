/*
 * Keeps a 16-float matrix handed to BeaconMapMatcher.setIdentity on creation, a dirty flag that
 * starts true, and index tables for addressing nine elements inside that 16-slot layout.
 */
package com.elderex.indoorlocation.obfuscated;

public final class RotationMatrix {
    public static final int[] PACKED_ROW_INDICES = new int[] {0, 1, 2, 4, 5, 6, 8, 9, 10};    // 3x3 matrices extended to 4x4
    public static final int[] COLUMN_INDICES = new int[] {0, 3, 6, 1, 4, 7, 2, 5, 8};
    public static final int[] DIAGONAL_INDICES = new int[] {0, 4, 8, 1, 5, 9, 2, 6, 10};
    public static final int[] IDENTITY_INDICES = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};

    public float[] matrix = new float[16];
    public boolean dirty = true;

    public RotationMatrix() {
        BeaconMapMatcher.setIdentity(matrix);
    }
}
