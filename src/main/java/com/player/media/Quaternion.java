package com.player.media;

import com.player.ijkplane.Matrix4;

/**
 * A rotation made by {@link GeometryUtil#quaternionFromAxisAngle}, kept as its matrix.
 */
public class Quaternion extends Matrix4 {
}
