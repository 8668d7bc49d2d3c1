package com.player.media;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.Vector3;

/**
 * Rotation helpers over {@link MathUtil} in the forms the renderers and image tools use; they
 * reach MathUtil's angle helpers through this class too. Directions are {longitude, latitude} in
 * radians, as in MathUtil.
 */
public class GeometryUtil extends MathUtil {

    /** Camera rotation for {yaw, pitch, roll} in radians, as {@link MathUtil#eulerToMatrix}. */
    public static float[] toRotationMatrix(float[] rotations) {
        return eulerToMatrix(new float[]{rotations[2], rotations[1], rotations[0]});
    }

    /** Rotation by angle degrees about axis, as {@link MathUtil#AxisAngleToMatrix}. */
    public static Quaternion quaternionFromAxisAngle(Vector3 axis, float angle) {
        Quaternion rotation = new Quaternion();
        rotation.m = AxisAngleToMatrix(axis, angle).m;
        return rotation;
    }

    /** The point p turned by rotation, as {@link MathUtil#TransformPoint}. */
    public static Vector3 rotate(Quaternion rotation, Vector3 p) {
        return TransformPoint(rotation, p);
    }
}
