package com.player.gl;

/**
 * The 001 renderers' name for {@link com.player.ijkplane.Vector3}.
 */
public class Vector3 extends com.player.ijkplane.Vector3 {

    public Vector3() {
        super();
    }

    public Vector3(float x, float y, float z) {
        super(x, y, z);
    }
}
