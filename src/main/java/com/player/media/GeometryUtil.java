package com.player.media;

import com.player.ijkplane.MathUtil;

/**
 * {@link MathUtil} with the camera rotation taken in {yaw, pitch, roll} order, as the renderers
 * pass it; the renderers and image tools call MathUtil's other helpers through this class too.
 * Directions are {longitude, latitude} in radians, as in MathUtil.
 */
public class GeometryUtil extends MathUtil {

    /** Camera rotation for {yaw, pitch, roll} in radians, as {@link MathUtil#eulerToMatrix}. */
    public static float[] toRotationMatrix(float[] rotations) {
        // Only the order changes: {0.1, 0.2, 0.3} is passed on as {0.3, 0.2, 0.1}.
        return eulerToMatrix(new float[]{rotations[2], rotations[1], rotations[0]});
    }
}
