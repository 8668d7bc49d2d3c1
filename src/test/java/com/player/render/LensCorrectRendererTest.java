/*
 * Tests a lens-correcting renderer. In plane view mode, with a texture range of 0.5 x 0.25 and
 * aspect ratio 2, one drawn frame must leave frame texture coordinates spanning exactly that
 * range. An image with two lens entries must leave the renderer uninitialized.
 */
package com.player.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.HookGLPlayerView;
import com.player.panoplayer.ViewMode;
import com.player.renderer.PanoPlayerSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LensCorrectRendererTest {

    @Test
    public void eachPlaneQuadTakesItsLensImageUpright() {
        Context context = RuntimeEnvironment.getApplication();
        HookGLPlayerView player = new HookGLPlayerView(new PanoPlayerSurfaceView(context), context);
        LensCorrectRenderer model = new LensCorrectRenderer();
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        Image image = new Image();
        // The range sets the far texture corner, so u runs 0 to 0.5 and v runs 0 to 0.25.
        image.texturerange.set(0.5f, 0.25f);
        model.setImage(image);
        model.setAspectRatio(2);
        player.setViewMode(ViewMode.VIEWMODE_PLANE);
        player.onSurfaceChanged(null, 800, 400);
        player.onDrawFrame(null);

        // Corners top-left, top-right, bottom-left, bottom-right, as the quads lay them out.
        float[] coords = new float[8];
        model.frameTexCoords.get(coords);
        // The delta is 0, so the match is exact; v is 0 on the top corners, so the image is not
        // flipped.
        assertArrayEquals(new float[]{0, 0, 0.5f, 0, 0, 0.25f, 0.5f, 0.25f}, coords, 0);
    }

    @Test
    public void anImageWithTwoLensesIsLeftUninitialized() {
        LensCorrectRenderer model = new LensCorrectRenderer();
        Image image = new Image();
        // Two default lens entries are enough to refuse initialization; their values play no part.
        image.lenParam.add(new LenParam());
        image.lenParam.add(new LenParam());
        model.setImage(image);
        assertFalse(model.initialized);
    }
}
