/*
 * Checks a fisheye renderer driven through a hook-enabled player view under Robolectric. The first
 * test attaches the renderer to the view and gives it view data before setting a two-lens image,
 * then changes the surface size and draws one frame. It then reads the front and back texture
 * buffers, the flat grid and the combined matrix. The second test shows that an image with one
 * lens entry never initializes the renderer.
 */
package com.player.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.opengl.Matrix;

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
public class FisheyeRendererTest {

    @Test
    public void eachLensMeshComesFromItsOwnCalibrationAndIsDrawnOnTheHookView() {
        Context context = RuntimeEnvironment.getApplication();
        HookGLPlayerView player = new HookGLPlayerView(new PanoPlayerSurfaceView(context), context);
        FisheyeRenderer model = new FisheyeRenderer();
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        Image image = new Image();
        image.degree = 200;
        image.width = image.originwidth = 400;
        image.height = image.originheight = 200;
        // First lens: centre (100, 100) with offsets 4 and -2, both added to the centre, so its
        // pole lands at (104, 98), that is u = 0.26 and v = 0.49.
        image.lenParam.add(lens(100, 4, -2));
        // Second lens at (300, 100) has no offsets, so the back buffer's pole is exactly (0.75,
        // 0.5).
        image.lenParam.add(lens(300, 0, 0));
        model.setImage(image);
        // A null GL handle is passed to both calls, so neither may use it on this path.
        player.onSurfaceChanged(null, 800, 400);
        player.onDrawFrame(null);

        // The first vertex is the pole, on the axis of both lenses: each lens centre, moved by
        // that lens's own offsets, in texture units.
        assertEquals(104 / 400f, model.texCoords.get(0), 1e-5f);
        assertEquals(98 / 200f, model.texCoords.get(1), 1e-5f);
        assertEquals(300 / 400f, model.texCoordsBack.get(0), 1e-5f);
        assertEquals(100 / 200f, model.texCoordsBack.get(1), 1e-5f);
        // The new view size rebuilt the line-flat grid, and the frame was drawn through the
        // renderer's own hook with projection x view.
        assertEquals(-1f, model.planeVertices.get(0), 1e-5f);
        float[] expected = new float[16];
        // The expected matrix multiplies projection by view in that order; swapping the operands
        // gives a different matrix.
        Matrix.multiplyMM(expected, 0, model.getProjectionMatrix(), 0, model.getViewMatrix(), 0);
        assertArrayEquals(expected, model.mvpMatrix, 1e-5f);
    }

    @Test
    public void anImageWithOneLensIsLeftUninitialized() {
        FisheyeRenderer model = new FisheyeRenderer();
        Image image = new Image();
        image.lenParam.add(lens(100, 0, 0));
        model.setImage(image);
        // With a single lens, setImage returns without building any mesh, so the texture buffer
        // stays null.
        assertFalse(model.initialized);
        assertNull(model.texCoords);
    }

    /**
     * Only the x centre and the two offsets vary between lenses; every lens shares y centre 100
     * and radius 100.
     */
    private static LenParam lens(int centerx, float hd, float ve) {
        LenParam lens = new LenParam();
        lens.centerx = centerx;
        lens.centery = 100;
        lens.dr = 100;
        lens.hd = hd;
        lens.ve = ve;
        return lens;
    }
}
