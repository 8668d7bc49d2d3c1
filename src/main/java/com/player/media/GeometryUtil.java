package com.player.media;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.Vector3;

/**
 * The angle and rotation helpers of {@link MathUtil} under the names the renderers, hotspot views
 * and image tools call them by. Directions are {longitude, latitude} in radians, as in MathUtil.
 */
public class GeometryUtil extends MathUtil {

    /** Same as {@link MathUtil#anglesToVector}. */
    public static float[] toCartesian(float[] angles) {
        return anglesToVector(angles);
    }

    /** Same as {@link MathUtil#anglesToVector}. */
    public static float[] sphericalToCartesian(float[] angles) {
        return anglesToVector(angles);
    }

    /** Same as {@link MathUtil#anglesToVector}. */
    public static float[] polarToCartesian(float[] angles) {
        return anglesToVector(angles);
    }

    /** Same as {@link MathUtil#toAngles}. */
    public static float[] cartesianToPolar(float[] vector) {
        return toAngles(vector);
    }

    /** Same as {@link MathUtil#toAngles}: {longitude, latitude} of the vector, in radians. */
    public static float[] vectorToDegrees(float[] vector) {
        return toAngles(vector);
    }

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
