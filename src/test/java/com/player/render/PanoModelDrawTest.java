/*
 * Checks how an Image picks its renderer and that each picked renderer draws. A table pairs a
 * device code and rect string with the expected class. Each image gets a 64 x 32 size and one or
 * four lenses, is set up inside a queued event on a fresh player view, and is drawn twice. Its
 * combined matrix and projection are then checked. The second test covers mesh sizing for an odd
 * segment count in front/back mode and a rect string that fails to parse.
 */
package com.player.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.data.panoramas.LenParam;
import com.player.ijkplane.PanoEvent;
import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.ViewMode;
import com.player.renderer.PanoPlayerSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanoModelDrawTest {

    @Test
    public void everyModelTheImageChoosesDrawsThroughItsOwnHook() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the device-0 case carries a rect string, and it is the one expected to give
        // GLSphereTexture.
        Object[][] cases = {
                {4001, "", FourLensDistortionRenderer.class},
                {2005, "", FisheyeModel.class},
                {2002, "", DistortionRenderer.class},
                {360, "", GLSphereDistortion.class},
                {0, "0,0,64,32", GLSphereTexture.class}};
        for (Object[] c : cases) {
            final Image image = new Image();
            image.device = (Integer) c[0];
            image.rectdata = (String) c[1];
            // Device 0 gets a 0 degree field; every other device gets 200.
            image.degree = image.device == 0 ? 0 : 200;
            image.width = image.originwidth = 64;
            image.height = image.originheight = 32;
            // Devices above 2000 (4001, 2005, 2002) get four lenses turned 90 degrees apart; 360
            // and 0 get one.
            for (int i = 0; i < (image.device > 2000 ? 4 : 1); i++) {
                LenParam lens = new LenParam();
                lens.centerx = 16;
                lens.centery = 16;
                lens.dr = 15;
                lens.yaw = 90 * i;
                image.lenParam.add(lens);
            }
            final PanoRenderer model = image.getGLSphereModel();
            assertEquals(c[2], model.getClass());
            drawTwice(context, model, image);
            float[] expected = new float[16];
            Matrix.multiplyMM(expected, 0, model.getProjectionMatrix(), 0, model.getViewMatrix(), 0);
            // The class name is the failure message, so a mismatch names the case that broke.
            assertArrayEquals(model.getClass().getSimpleName(), expected, model.mvpMatrix, 1e-5f);
            // the projection has the view's fov
            assertEquals(1 / Math.tan(Math.toRadians(new ImageViewData().fov / 2)),
                    model.getProjectionMatrix()[5], 1e-5);
        }
    }

    @Test
    public void aMeshFitsAnOddRowCountAndARectOfNoNumbersBuildsNone() {
        Context context = RuntimeEnvironment.getApplication();
        Image image = new Image();
        image.width = 64;
        image.height = 32;
        // front-back halves of an odd row count: 20 rows of 83 columns each, two vertices a column
        PanoRenderer model = image.getGLSphereModel();
        GLPlayerView player = new GLPlayerView(new PanoPlayerSurfaceView(context), context);
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        player.setViewMode(ViewMode.VIEWMODE_FRONTBACK);
        // The segment count must be set before initialize, which builds the mesh from it.
        model.setSegments(41);
        model.initialize(image);
        // Both halves must have the same capacity, 6640, even though 41 does not split evenly.
        assertEquals(2 * 83 * 20 * 2, model.vertices.capacity());
        assertEquals(2 * 83 * 20 * 2, model.verticesBack.capacity());

        // a rect that is not numbers gives no mesh
        image.rectdata = "0,0,x,32";
        model = image.getGLSphereModel();
        player.setMode(model);
        player.setViewMode(ViewMode.VIEWMODE_DEF);
        model.setBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        model.initialize(image);
        // A rect that fails to parse leaves texCoords null, and initialize does not throw.
        assertNull(model.texCoords);
    }

    private static void drawTwice(final Context context, final PanoRenderer model, final Image image) {
        GLPlayerView player = new GLPlayerView(new PanoPlayerSurfaceView(context), context);
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        final Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // Setup is queued on the view's event list instead of being called directly on the
        // renderer.
        player.events.add(new PanoEvent() {
            @Override
            public void run() {
                model.setBitmap(bitmap);
                // All four indexed slots are filled as well as the single bitmap, so one setup
                // serves both one-lens and four-lens renderers.
                for (int i = 0; i < 4; i++) {
                    model.setBitmapAt(bitmap, i);
                }
                model.initialize(image);
                model.initProgram(context);
            }
        });
        player.onSurfaceChanged(null, 800, 400);
        player.onDrawFrame(null);
        // A second frame exercises drawing after the first frame has already run.
        player.onDrawFrame(null);
    }
}
