/*
 * Checks that PanoRenderer draws its FrontBackRenderer model with the view set by the image view
 * data, so the centre of the 800 x 400 surface maps back to the look-at angles, and that a change
 * to the gesture yaw shows in the next drawn frame.
 */
package com.player.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.render.FrontBackRenderer;
import com.player.renderer.PanoPlayerSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanoRendererTest {

    @Test
    public void controllerDrawsItsModelEachFrameWithTheCurrentView() {
        final Context context = RuntimeEnvironment.getApplication();
        PanoRenderer player = new PanoRenderer(new PanoPlayerSurfaceView(context), context);
        final FrontBackRenderer model = new FrontBackRenderer();
        player.setMode(model);
        ImageViewData data = new ImageViewData();
        data.viewmode = "default";
        data.hlookat = 30;
        data.vlookat = 20;
        player.setImageViewData(data);
        final Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // Texture, image and shader setup is queued as an event instead of being called here, so
        // the renderer runs it itself during the surface calls below.
        player.events.add(new PlayerEvent() {
            @Override
            public void run() {
                model.setTexture(bitmap);
                model.setImage(new Image());
                model.initDefaultShader(context);
            }
        });
        player.onSurfaceCreated(null, null);
        // With an 800 x 400 surface the point 400,200 used below is the centre of the view.
        player.onSurfaceChanged(null, 800, 400);
        player.onDrawFrame(null);

        // The view the model drew with looks at the look-at angles (the sphere's longitude is
        // turned by 180 degrees against hlookat).
        PointF centre = player.getYawAndPitchPointF(400, 200);
        // 30 + 180 degrees is about 3.665 rad; pitch 20 degrees is about 0.349 rad.
        assertEquals(Math.toRadians(30 + 180), centre.x, 0.01);
        assertEquals(Math.toRadians(20), centre.y, 0.01);

        // The next frame draws with the view turned by the gesture.
        player.gesture.yaw += 0.5f;
        player.onDrawFrame(null);
        assertEquals(Math.toRadians(30 + 180) - 0.5, player.getYawAndPitchPointF(400, 200).x, 0.01);
    }
}
