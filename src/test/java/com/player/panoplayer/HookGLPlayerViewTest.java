/*
 * Tests HookGLPlayerView with a FisheyeRenderer model. A fov pinched past data.deffovmax stays
 * there while a finger is down and eases back to that limit over several frames after the finger
 * lifts, ending with the model and the gesture agreeing. First view data naming the mode
 * "cylinder" leaves the model in the default mode at data.deffov, both with and without retain
 * mode.
 */
package com.player.panoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import com.player.data.panoramas.ImageViewData;
import com.player.render.FisheyeRenderer;
import com.player.render.PanoModel;
import com.player.renderer.PanoPlayerSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HookGLPlayerViewTest {

    @Test
    public void fovPinchedPastItsLimitIsAnimatedBackOnceTheFingerLifts() {
        Context context = RuntimeEnvironment.getApplication();
        PanoPlayerSurfaceView surface = new PanoPlayerSurfaceView(context);
        HookGLPlayerView player = new HookGLPlayerView(surface, context);
        PanoModel model = new FisheyeRenderer();
        player.setMode(model);
        ImageViewData data = new ImageViewData();
        player.setImageViewData(data);
        player.onSurfaceChanged(null, 800, 400);

        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The fov is set straight on the gesture, past the limit, while the finger is down.
        player.gesture.setFovy(150);
        drawFrames(player, 3);
        // While the finger is down the fov may stay past the limit.
        assertEquals(150, model.fov, 0);

        surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        drawFrames(player, 5);
        // After 5 frames the fov lies strictly between the limit and 150, so it is eased back and
        // not snapped.
        assertTrue(model.fov > data.deffovmax && model.fov < 150);
        drawFrames(player, 40);
        // 45 frames after the lift the model has reached the limit, and the gesture below holds
        // the same value.
        assertEquals(data.deffovmax, model.fov, 1e-4);
        assertEquals(data.deffovmax, player.gesture.getFovy(), 1e-4);
    }

    @Test
    public void firstDataWithAnUnknownModeOrInRetainModeStartsInTheDefaultMode() {
        Context context = RuntimeEnvironment.getApplication();
        for (boolean retain : new boolean[] {false, true}) {
            HookGLPlayerView player = new HookGLPlayerView(new PanoPlayerSurfaceView(context), context);
            player.SetIsretain_mode(retain);
            PanoModel model = new FisheyeRenderer();
            player.setMode(model);
            ImageViewData data = new ImageViewData();
            data.viewmode = "cylinder";
            player.setImageViewData(data);
            // The mode and fov are checked right after the data is set, without drawing a frame.
            assertEquals(ViewMode.VIEWMODE_DEF, model.viewMode);
            assertEquals(data.deffov, player.gesture.getFovy(), 0);
        }
    }

    private static void drawFrames(HookGLPlayerView player, int count) {
        for (int i = 0; i < count; i++) {
            player.onDrawFrame(null);
            // The main looper is run idle after each frame so that work posted to the main thread
            // during the frame is done before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
