package com.player.media;

import com.player.ijkplane.SensorHelper;

/**
 * The device orientation of {@link SensorHelper} as {@link PanoramaTouchHandler} reads it: for
 * the display's rotation, and zero angles until the first reading.
 */
public class GyroscopeSensor extends SensorHelper {

    /**
     * A new array {roll, pitch, yaw} in radians, the roll measured against the display turned by
     * displayRotation (Surface.ROTATION_0..270); {0, 0, 0} while no reading has arrived.
     */
    public static float[] getOrientation(int displayRotation) {
        float[] orientation = getOrientation();
        if (orientation == null) {
            return new float[3];
        }
        // Each quarter turn of the display subtracts pi/2 from roll, so ROTATION_270 (3) subtracts
        // 3pi/2; the result is not wrapped.
        orientation[0] -= (float) (displayRotation * Math.PI / 2);
        return orientation;
    }
}
