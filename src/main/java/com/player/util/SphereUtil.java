package com.player.util;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.Vector3;

/**
 * Points of a longitude/latitude grid on the unit sphere, laid out as the sphere meshes are:
 * column c is longitude c·2π/cols, row r is latitude π/2 - r·π/rows.
 */
public class SphereUtil {
    private int cols;
    private int rows;

    /** The grid point computed by the last cal_sphere_xyz call */
    public float dx, dy, dz;

    public SphereUtil(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
    }

    /** Sets the number of rows spanning the latitude range from π/2 to -π/2. */
    public void setHeight(int rows) {
        this.rows = rows;
    }

    /** Computes the unit vector of grid point (col, row) into dx, dy, dz. */
    public void cal_sphere_xyz(int col, int row) {
        // Row 0 is the north pole and row `rows` the south pole, so a mesh needs rows + 1 rows of
        // points. For example, cols 4 and rows 2 put (1, 1) at longitude π/2, latitude 0. cols and
        // rows must be non-zero.
        float[] p = MathUtil.anglesToVector(new float[]{
                (float) (col * 2 * Math.PI / cols),
                (float) (Math.PI / 2 - row * Math.PI / rows)});
        dx = p[0];
        dy = p[1];
        dz = p[2];
    }

    /** Rotates v in place by angle radians about axis (right-handed). */
    public void Rotation(Vector3 axis, float angle, Vector3 v) {
        // The axis need not be unit length, but a zero axis gives NaN.
        double len = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        double kx = axis.x / len, ky = axis.y / len, kz = axis.z / len;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double dot = kx * v.x + ky * v.y + kz * v.z;
        // Rodrigues: v cos + (k × v) sin + k (k·v)(1 - cos)
        double x = v.x * cos + (ky * v.z - kz * v.y) * sin + kx * dot * (1 - cos);
        double y = v.y * cos + (kz * v.x - kx * v.z) * sin + ky * dot * (1 - cos);
        double z = v.z * cos + (kx * v.y - ky * v.x) * sin + kz * dot * (1 - cos);
        // v is written only after all three are computed, because each formula reads the original
        // x, y and z.
        v.x = (float) x;
        v.y = (float) y;
        v.z = (float) z;
    }
}
