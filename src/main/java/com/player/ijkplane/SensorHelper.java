package com.player.ijkplane;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the device orientation from the rotation vector sensor, for the gyro view.
 */
public class SensorHelper {
    private static SensorManager sensorManager;
    private static float[] orientation;

    private static final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // New arrays are made for each event, so every published reading is its own array.
            float[] rotation = new float[9];
            float[] remapped = new float[9];
            float[] values = new float[3];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            // Upright device: the screen's normal becomes the axis the angles are measured on.
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
            SensorManager.getOrientation(remapped, values);
            // {roll, pitch, yaw}; yaw grows when the device turns left.
            orientation = new float[]{values[2], values[1], -values[0]};
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static synchronized void start(Context context) {
        // Prevents double registration. stop() must run before a new start() takes effect.
        if (sensorManager != null) {
            return;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without a rotation vector sensor nothing registers, yet sensorManager stays set, so
        // getOrientation keeps returning null.
        if (sensor != null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public static synchronized void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
            sensorManager = null;
        }
        // Cleared so that a later start() does not hand out a reading from the previous session.
        orientation = null;
    }

    /** A new array {roll, pitch, yaw} in radians, or null while no reading has arrived. */
    public static float[] getOrientation() {
        // Read once, so the null check and the copy see the same array.
        float[] last = orientation;
        return last == null ? null : last.clone();
    }
}
