package com.player.gl;

import com.player.ijkplane.MathUtil;

/**
 * The 001 renderers' name for {@link MathUtil}.
 */
public class GeoMath extends MathUtil {

    /** Same as {@link MathUtil#anglesToVector(float[])}: {longitude, latitude} to {x, y, z}. */
    public static float[] lonLatToXyz(float[] lonLat) {
        return anglesToVector(lonLat);
    }
}
