/*
 * Robolectric tests that drive a PanoPlayer through its GL callbacks by hand. setUp builds it on a
 * surface view with a sphere model from a fresh Image and default view data, sizes the surface to
 * 800 x 400 and draws one frame, so each test starts from a drawn state. Tests then switch view
 * modes, dispatch touches through the view, send rotation-vector events, advance the clock or
 * queue events, and check the model's matrices, angles and fov, mostly after drawing further
 * frames.
 */
package com.player.panoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.ijkplane.MathUtil;
import com.player.ijkplane.PanoEvent;
import com.player.render.CubeMapRenderer;
import com.player.renderer.PanoPlayerSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GLPlayerViewTest {
    private Context context;
    private PanoPlayerSurfaceView view;
    private GLPlayerView player;
    private ImageViewData data;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        view = new PanoPlayerSurfaceView(context);
        // The field has the GLPlayerView type but holds a PanoPlayer, so both are exercised
        // through the base type.
        player = new PanoPlayer(view, context);
        player.setMode(new Image().getGLSphereModel());
        data = new ImageViewData();
        player.setImageViewData(data);
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 800, 400);
        // One frame is drawn so that every test starts after the first draw.
        player.onDrawFrame(null);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            player.onDrawFrame(null);
        }
    }

    /**
     * Takes x,y pairs, one per pointer, with pointer ids 0 to count - 1; the action is passed as
     * given, so a two-pair ACTION_MOVE adds a second pointer without a pointer-down event.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Precision is 1 on both axes and all flags and states are 0; the event goes through the
        // view, so it reaches the player through the view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void viewModeChangesTheProjection() {
        player.setViewMode(ViewMode.VIEWMODE_LITTLEPLANET);
        frames(1);
        // Element 14 of a column-major OpenGL matrix is the z translation; little-planet mode puts
        // it at -0.999.
        assertEquals(-0.999f, player.model.getViewMatrix()[14], 1e-6);

        player.setViewMode(ViewMode.VIEWMODE_PLANE);
        frames(1);
        float[] identity = new float[16];
        android.opengl.Matrix.setIdentityM(identity, 0);
        // Plane mode must give the identity projection exactly, with no tolerance.
        org.junit.Assert.assertArrayEquals(identity, player.model.getProjectionMatrix(), 0);
    }

    @Test
    public void animatedViewModeEndsAtItsTarget() {
        // The target is fov 120, pitch 30 degrees and yaw 45 degrees, as the asserts below check.
        player.setAnimationViewMode(ViewMode.VIEWMODE_FISHEYE, 120, 30, 45, -1.0f, 0.3f);
        frames(5);
        assertTrue(player.model.animating);
        // After 5 frames the fov is still more than 1 degree away from 120, so the change is
        // animated and not applied at once.
        assertNotEquals(120, player.model.fov, 1);

        // 115 frames in all are enough for the animation to finish and clear animating.
        frames(110);
        assertFalse(player.model.animating);
        assertEquals(ViewMode.VIEWMODE_FISHEYE, player.getViewMode());
        assertEquals(120, player.model.fov, 1e-3);
        assertEquals(Math.toRadians(30), player.model.pitch, 1e-4);
        assertEquals(MathUtil.complementToRadians(45), player.model.yaw, 1e-4);
    }

    @Test
    public void dragAndPinchMoveTheViewWithinTheLimits() {
        data.vlookatmax = 5;
        // The first move at the same point as the press gives the reference, so the second move
        // counts as 100 pixels right and 50 down.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 150);
        touch(MotionEvent.ACTION_UP, 200, 150);
        frames(1);
        // 100 pixels at 0.003 rad per pixel turn the yaw by 0.3 rad.
        assertEquals(MathUtil.complementToRadians(0) + 100 * 0.003, player.model.yaw, 1e-4);
        // 50 px down would lift the view by 0.1 rad; vlookatmax stops it at 5 degrees.
        assertEquals(Math.toRadians(5), player.model.pitch, 1e-4);

        // The first two-finger move sets a spread of 400; the next one, at 300 apart, narrows it
        // by 100, which widens the fov by 100 x 0.2 = 20 degrees.
        touch(MotionEvent.ACTION_MOVE, 0, 0, 400, 0);
        touch(MotionEvent.ACTION_MOVE, 50, 0, 350, 0);
        frames(1);
        assertEquals(data.fov + 100 * 0.2f, player.model.fov, 1e-3);
        // Narrowing to 20 apart would add 56 more degrees, but the fov stops at defovmax.
        touch(MotionEvent.ACTION_MOVE, 190, 0, 210, 0);
        frames(1);
        assertEquals(data.defovmax, player.model.fov, 1e-3);
    }

    @Test
    public void gyroTurnsTheView() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The rotation-vector sensor is added before the gyro is turned on so the player can find
        // it.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowSensors.addSensor(sensor);
        player.setGyroEnable(true);

        shadowSensors.sendSensorEventToListeners(upright(sensor, 0));
        frames(1);
        float yaw = player.model.yaw;
        assertEquals(0, player.model.pitch, 1e-3);
        // Turning the device 0.5 rad to the left turns the view with it.
        shadowSensors.sendSensorEventToListeners(upright(sensor, 0.5));
        frames(1);
        // IEEEremainder brings the yaw difference into the range -pi to pi, so a yaw that wraps
        // past plus or minus pi still compares as 0.5.
        assertEquals(0.5, Math.IEEEremainder(player.model.yaw - yaw, 2 * Math.PI), 1e-3);
        assertEquals(0, player.model.pitch, 1e-3);
        // The gyro is turned off again at the end of the test.
        player.setGyroEnable(false);
    }

    /**
     * Instrumenting the player package makes clock reads in its classes follow the shadow clock
     * advanced below.
     */
    @Test
    @Config(instrumentedPackages = "com.player.panoplayer")
    public void autoRotationTurnsTheViewAfterThreeIdleSecondsAndStopsUnderAFinger() {
        // At value 2 the view turns by 2 degrees a frame once rotation starts, as the assert after
        // 3100 ms checks.
        player.setautoPlayValue(2);
        player.setIsautoplay(true);
        float yaw = player.gesture.yaw;
        frames(1);
        // At 2900 ms idle, below three seconds, the yaw must not yet change.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        frames(1);
        assertEquals(yaw, player.gesture.yaw, 1e-6);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // At 3100 ms two frames each turn the yaw down by 2 degrees.
        frames(2);
        assertEquals(yaw - 2 * Math.toRadians(2), player.gesture.yaw, 1e-4);

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The finger stays down, so 5000 ms of idle time with two frames must not turn the view.
        touch(MotionEvent.ACTION_MOVE, 100, 100);
        yaw = player.gesture.yaw;
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        frames(2);
        assertEquals(yaw, player.gesture.yaw, 1e-6);
    }

    /** Rotation vector of a device held upright and turned left by angle about the vertical. */
    private static android.hardware.SensorEvent upright(Sensor sensor, double angle) {
        // The quaternion is a turn by angle about z applied after a quarter turn about x, which
        // stands the device upright; values are x, y, z, w with a fixed timestamp.
        double sx = Math.sin(Math.PI / 4), cx = Math.cos(Math.PI / 4);
        double sz = Math.sin(angle / 2), cz = Math.cos(angle / 2);
        return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1)
                .setValues(new float[]{(float) (cz * sx), (float) (sz * sx), (float) (sz * cx), (float) (cz * cx)})
                .build();
    }

    @Test
    public void screenShotHasTheSizeOfTheView() {
        final Bitmap[] shot = new Bitmap[1];
        // The callback fires only when a frame is drawn, which is why the size is checked after
        // frames(1).
        player.getScreenShot(new IScreenShot() {
            @Override
            public void onGetScreenShot(Bitmap bmp) {
                shot[0] = bmp;
            }
        });
        frames(1);
        assertEquals(800, shot[0].getWidth());
        assertEquals(400, shot[0].getHeight());
    }

    @Test
    public void eventsQueuedFromAnotherThreadWhileFramesDrawEachRunOnce() throws Exception {
        final int[] ran = new int[1];
        Thread queuer = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 50000; i++) {
                    player.events.add(new PanoEvent() {
                        @Override
                        public void run() {
                            ran[0]++;
                        }
                    });
                    Thread.yield();
                }
            }
        });
        queuer.start();
        while (queuer.isAlive()) {
            frames(1);
        }
        frames(1);
        assertEquals(50000, ran[0]);
    }

    @Test
    public void dataTurnsTheGyroOnAndRetainModeKeepsItsState() {
        // gyroEnable in the data turns the gyro on as soon as the data is set, with no frame
        // drawn.
        data.gyroEnable = true;
        player.setImageViewData(data);
        assertTrue(player.getGyroEnable());
        player.SetIsretain_mode(true);
        // In retain mode setting fresh view data leaves the gyro on.
        player.setImageViewData(new ImageViewData());
        assertTrue(player.getGyroEnable());
        player.setGyroEnable(false);
    }

    @Test
    public void rightEyePointIsTheLeftEyePointInTheRightHalf() {
        // Horizontal VR splits the 800-pixel width into two 400-pixel halves, one for each eye.
        player.setViewMode(ViewMode.VIEWMODE_VR_HORIZONTAL);
        frames(1);
        PointF left = player.calWinPointByDegLeftEye(120, 30, 0, 0);
        PointF right = player.calWinPointByDegRightEye(120, 30, 0, 0);
        assertEquals(left.x + 400, right.x, 1e-3);
        assertEquals(left.y, right.y, 1e-3);
    }

    @Test
    public void pointOfAnAngleGivesTheAngleBack() {
        // The view data is set again after the model is swapped to a cube map.
        player.setMode(new CubeMapRenderer());
        player.setImageViewData(data);
        player.gesture.yaw = MathUtil.complementToRadians(20);
        frames(1);
        // A point computed from yaw 40 and pitch -15 is mapped back to angles, which must match
        // within 0.2 degrees.
        PointF point = player.calWinPointByDeg(40, -15, 0, 0);
        PointF angles = player.getYawAndPitchPointF(point.x, point.y);
        assertEquals(40, angles.x, 0.2);
        assertEquals(-15, angles.y, 0.2);
    }
}
