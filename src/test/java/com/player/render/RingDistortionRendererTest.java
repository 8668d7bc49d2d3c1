/*
 * Checks that the ring mesh for one 180 degree lens, centred at (200, 200) with radius 100 in a
 * 400 x 400 image, puts the outermost ring's first texture point on the rim straight below the
 * centre.
 */
package com.player.render;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.HookGLPlayerView;
import com.player.renderer.PanoPlayerSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingDistortionRendererTest {

    @Test
    public void theOutermostRingReachesTheLensEdge() {
        Image image = new Image();
        image.degree = 180;
        image.width = image.height = 400;
        LenParam lens = new LenParam();
        lens.centerx = lens.centery = 200;
        lens.dr = 100;
        image.lenParam.add(lens);
        Context context = RuntimeEnvironment.getApplication();
        HookGLPlayerView player = new HookGLPlayerView(new PanoPlayerSurfaceView(context), context);
        RingDistortionRenderer model = new RingDistortionRenderer();
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        model.setImage(image);

        // 180 degrees over 80 rows give 40 rings; the search from the centre stops 96 pixels
        // left, within 4 of the rim. The last ring's first column runs straight down to it.
        int last = 39 * (model.cols + 1) * 4;
        // Floats 2 and 3 are that column's second texture point; u stays at 200/400 and keeps the
        // centre's x.
        assertEquals(200 / 400f, model.texCoords.get(last + 2), 1e-4f);
        // v = 296/400 = 0.74, which is 96 px below the centre.
        assertEquals(296 / 400f, model.texCoords.get(last + 3), 1e-4f);
    }
}
