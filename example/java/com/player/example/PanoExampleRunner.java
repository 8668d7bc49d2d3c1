package com.player.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.player.panoplayer.PanoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches PanoExampleActivity under Robolectric with the scene file given as -Dscene=path, draws
 * frames until the scene has loaded or failed (at most 5 s), then ten more, and prints what the
 * player reports.
 * GLSurfaceView's own thread has no EGL context here, so this runner is the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoExampleRunner {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoExampleActivity.class)
                .putExtra(PanoExampleActivity.EXTRA_SCENE, System.getProperty("scene"));
        // setup() runs create, start and resume, so Play has already been called before any
        // surface exists.
        ActivityController<PanoExampleActivity> controller =
                Robolectric.buildActivity(PanoExampleActivity.class, intent).setup();
        PanoPlayer player = controller.get().getPlayer();
        // The GL callbacks are called directly with null GL objects on this thread. The 800x400
        // size matches the centre point queried at the end.
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 800, 400);
        int frames = 0;
        // 500 passes with a 10 ms sleep each bounds the wait at about 5 s.
        for (; frames < 500 && player.getPlayerstate() != PanoPlayer.PanoPlayerstate.PANO_PLAY_OnLoaded
                && player.getPlayerstate() != PanoPlayer.PanoPlayerstate.PANO_PLAY_error; frames++) {
            // Runs what was posted to the main looper, such as listener callbacks, before each
            // frame.
            shadowOf(Looper.getMainLooper()).idle();
            player.onDrawFrame(null);
            Thread.sleep(10);
        }
        // Ten more frames without sleeping, counted into the same total.
        for (int i = 0; i < 10; i++, frames++) {
            shadowOf(Looper.getMainLooper()).idle();
            player.onDrawFrame(null);
        }
        // (400, 200) is the centre of the 800x400 surface set above.
        System.out.println("after " + frames + " frames: state " + player.getPlayerstate()
                + ", scene " + (player.getCurrentPanoramaData() == null ? null : player.getCurrentPanoramaData().name)
                + ", model " + (player.model == null ? null : player.model.getClass().getSimpleName())
                + ", view centre (yaw, pitch) " + player.getYawAndPitchPointF(400, 200));
        // Drives onPause and onDestroy, so the view is paused and the player released.
        controller.pause().stop().destroy();
    }
}
