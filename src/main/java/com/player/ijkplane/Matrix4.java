package com.player.ijkplane;

/**
 * A 4x4 transform, column-major as android.opengl.Matrix keeps it.
 */
public class Matrix4 {
    /**
     * Starts as all zeros, not the identity. Fill it before use.
     */
    public float[] m = new float[16];
}
