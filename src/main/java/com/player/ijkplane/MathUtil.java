package com.player.ijkplane;

import android.opengl.Matrix;

/**
 * Angle and rotation helpers shared by the models, the player and the image tools.
 * <p>
 * Directions are given as {longitude, latitude} in radians. The Y axis points up (latitude π/2)
 * and longitude turns from +Z towards -X, so {0, 0} is (0, 0, 1) and {π/2, 0} is (-1, 0, 0).
 */
public class MathUtil {

    /** Unit vector {x, y, z} of the direction {longitude, latitude}. */
    public static float[] anglesToVector(float[] angles) {
        // Example: {π/2, 0} gives (-1, 0, 0) and {0, π/2} gives (0, 1, 0). The result always has
        // unit length, since x² + z² = cos²(lat) and y² = sin²(lat).
        double lon = angles[0];
        double lat = angles[1];
        return new float[]{
                (float) (-Math.cos(lat) * Math.sin(lon)),
                (float) Math.sin(lat),
                (float) (Math.cos(lat) * Math.cos(lon))};
    }

    /**
     * {longitude, latitude} in radians of the vector {x, y, z} (a fourth element is ignored);
     * the inverse of {@link #anglesToVector}. Longitude lies in [0, 2π).
     */
    public static float[] toAngles(float[] vector) {
        double x = vector[0], y = vector[1], z = vector[2];
        // atan2 of (-x, z) undoes the sign used in anglesToVector. (1, 0, 0) gives -π/2 here,
        // which the next step turns into 3π/2.
        double lon = Math.atan2(-x, z);
        if (lon < 0) {
            lon += 2 * Math.PI;
        }
        // Using the horizontal length keeps latitude in [-π/2, π/2] and lets the vector be of any
        // length. The zero vector yields {0, 0}.
        double lat = Math.atan2(y, Math.sqrt(x * x + z * z));
        return new float[]{(float) lon, (float) lat};
    }

    /**
     * Camera rotation (column-major 4x4) for {roll, pitch, yaw} in radians: the world is turned by
     * -yaw about Y, then by -pitch about X, then by -roll about Z. With yaw
     * {@link #complementToRadians}(h) and pitch {@link #toRadians}(v) the camera looks along
     * {@link #anglesToVector} of {toRadians(h + 90), toRadians(v)}.
     */
    public static float[] eulerToMatrix(float[] euler) {
        float[] yawM = new float[16];
        float[] pitchM = new float[16];
        float[] rollM = new float[16];
        float[] temp = new float[16];
        float[] result = new float[16];
        // setRotateM takes degrees, hence the conversion. The minus signs turn the world against
        // the camera.
        Matrix.setRotateM(yawM, 0, (float) -Math.toDegrees(euler[2]), 0, 1, 0);
        Matrix.setRotateM(pitchM, 0, (float) -Math.toDegrees(euler[1]), 1, 0, 0);
        Matrix.setRotateM(rollM, 0, (float) -Math.toDegrees(euler[0]), 0, 0, 1);
        // result = roll · pitch · yaw, so a vector is turned by yaw first and by roll last.
        // Swapping the products changes the view.
        Matrix.multiplyMM(temp, 0, pitchM, 0, yawM, 0);
        Matrix.multiplyMM(result, 0, rollM, 0, temp, 0);
        return result;
    }

    /** Vertical look-at angle in degrees (positive up) to camera pitch in radians. */
    public static float toRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /** Same as {@link #toRadians}. */
    public static float toPitchRadians(float degrees) {
        return toRadians(degrees);
    }

    /**
     * Horizontal look-at angle in degrees (growing to the right) to camera yaw in radians: the
     * complement 90 - degrees, so the yaw falls as the angle grows.
     */
    public static float complementToRadians(float degrees) {
        // Example: 0° gives π/2, 90° gives 0 and 180° gives -π/2.
        return (float) Math.toRadians(90 - degrees);
    }

    /** Same as {@link #complementToRadians}. */
    public static float toYawRadians(float degrees) {
        return complementToRadians(degrees);
    }

    /** Rotation by angle degrees about axis (need not be of unit length). */
    public static Matrix4 AxisAngleToMatrix(Vector3 axis, float angle) {
        Matrix4 matrix = new Matrix4();
        // angle is in degrees, as setRotateM expects, and all 16 entries are overwritten.
        Matrix.setRotateM(matrix.m, 0, angle, axis.x, axis.y, axis.z);
        return matrix;
    }

    /** The point p transformed by matrix. */
    public static Vector3 TransformPoint(Matrix4 matrix, Vector3 p) {
        float[] m = matrix.m;
        // Treats p as a point (w = 1), so the translation in m[12..14] is added. The bottom row is
        // ignored and there is no perspective divide.
        return new Vector3(
                m[0] * p.x + m[4] * p.y + m[8] * p.z + m[12],
                m[1] * p.x + m[5] * p.y + m[9] * p.z + m[13],
                m[2] * p.x + m[6] * p.y + m[10] * p.z + m[14]);
    }
}
