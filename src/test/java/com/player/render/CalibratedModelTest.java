/*
 * Checks the texture coordinates PanoRenderer models build from an Image's calibration, device
 * number and size. firstLensCoords builds a model the same way each time: parse the calibration,
 * let the image choose its model, attach it to a GLPlayerView with default view data, filter a
 * blank bitmap of the shown size, initialize, then copy out the first lens's coordinate buffer.
 * The buffer holds (x, y) pairs as fractions of the image, so moving a lens centre by n pixels
 * shows up as n over the recorded width.
 */
package com.player.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.ViewMode;
import com.player.renderer.PanoPlayerSurfaceView;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalibratedModelTest {

    /**
     * Texture coordinates of the first lens, from the model the image chooses, built as the
     * player and a plugin do: calibration parsed, model chosen, bitmap filtered, model initialized.
     */
    private static float[] firstLensCoords(int device, String calibration, int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        Image image = new Image();
        image.device = device;
        image.biaoding = calibration;
        // Parsing comes first; the model is chosen afterwards from the image it filled in.
        image.Parser(image.biaoding);
        PanoRenderer model = image.getGLSphereModel();
        GLPlayerView player = new GLPlayerView(new PanoPlayerSurfaceView(context), context);
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        image.width = width;
        image.height = height;
        // The bitmap is blank; only its size, equal to the shown width and height, matters to the
        // filter.
        image.deviceFilterWithBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        model.initialize(image);
        // Four-lens distortion models keep the first lens's coordinates in texCoordBuffer0; every
        // other model uses texCoords.
        FloatBuffer coords = model instanceof FourLensDistortionRenderer
                ? ((FourLensDistortionRenderer) model).texCoordBuffer0 : model.texCoords;
        float[] values = new float[coords.capacity()];
        coords.get(values);
        return values;
    }

    /** Moving the first lens centre right by 40 pixels of the recorded image moves its coordinates. */
    private static void assertFollowsTheLensCentre(int device, String calibration, String moved,
            int width, int height, float shift) {
        float[] before = firstLensCoords(device, calibration, width, height);
        float[] after = firstLensCoords(device, moved, width, height);
        int compared = 0;
        // Steps over (x, y) pairs: each x must move by exactly shift and each y stay put, within
        // 1e-4.
        for (int i = 0; i < before.length; i += 2) {
            // (0, 0) marks a point outside the image.
            if (before[i] == 0 && before[i + 1] == 0 || after[i] == 0 && after[i + 1] == 0) {
                continue;
            }
            assertEquals("device " + device, shift, after[i] - before[i], 1e-4f);
            assertEquals("device " + device, before[i + 1], after[i + 1], 1e-4f);
            compared++;
        }
        // More than a quarter of the floats, that is more than half of the pairs, must have been
        // compared, so a model that puts most points outside the image fails.
        assertTrue(compared > before.length / 4);
    }

    @Test
    public void eachCalibratedModelBuildsItsGeometryFromTheCalibration() {
        // Recorded at 4032 wide, shown at 2016.
        assertFollowsTheLensCentre(11, "5_1400_2016_1512_4032_3024_200_0.1_0.2_0.3",
                "5_1400_2056_1512_4032_3024_200_0.1_0.2_0.3", 2016, 1512, 40f / 4032);
        // Each pair of strings differs only in the value formatted in, 40 higher in the second.
        String twins = "6_940_%d_960_0_0_0_940_2880_960_180_0_0_3840_1920"
                + "_0_0_960_1920_0.1_0.2_0.3_0.1_0.2_0.3_200_190";
        // Shown at 1920x960, yet the expected shift is 40 over 3840.
        assertFollowsTheLensCentre(2002, String.format(twins, 960), String.format(twins, 1000),
                1920, 960, 40f / 3840);
        String f4 = "F4_500_%d_700_0_0_0_500_1600_700_90_0_0_500_2600_700_180_0_0"
                + "_500_3600_700_270_0_0_200_0.1_0.2_0.3";
        // Shown at full width, so the shift is 40 over 4000.
        assertFollowsTheLensCentre(4001, String.format(f4, 600), String.format(f4, 640),
                4000, 1400, 40f / 4000);
    }

    @Test
    public void aTwoLensDeviceWithoutTwoLensesIsNotDrawn() {
        Context context = RuntimeEnvironment.getApplication();
        Image image = new Image();
        image.device = 2004;
        image.width = 64;
        image.height = 32;
        // no calibration string: nothing parsed, so no lens to adjust
        image.deviceFilterWithBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        assertTrue(image.lenParam.isEmpty());
        PanoRenderer model = image.getGLSphereModel();
        GLPlayerView player = new GLPlayerView(new PanoPlayerSurfaceView(context), context);
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        // one lens, as a scene's a, b and c attributes give, is not the two the model maps
        image.lenParam.add(new LenParam());
        model.initialize(image);
        // With a single lens the model is still initialized but reports itself not visible.
        assertFalse(model.isVisible());
    }

    @Test
    public void aLineFlatFisheyeTurnedBy90SamplesItsWholeCircleInAnImageLoadedSmaller() {
        Context context = RuntimeEnvironment.getApplication();
        Image image = new Image();
        image.degree = 360;
        image.rz = -90;
        // recorded at 64x32, loaded at 32x16
        image.originwidth = 64;
        image.originheight = 32;
        image.width = 32;
        image.height = 16;
        LenParam lens = new LenParam();
        lens.centerx = 32;
        lens.centery = 16;
        lens.dr = 16;
        // The centre and dr are in recorded pixels; in the 32x16 loaded image they become the
        // centre (16, 8) and radius 8 the assertions expect.
        image.lenParam.add(lens);
        PanoRenderer model = image.getGLSphereModel();
        GLPlayerView player = new GLPlayerView(new PanoPlayerSurfaceView(context), context);
        player.setMode(model);
        player.setImageViewData(new ImageViewData());
        // The LINEFLAT view mode is set before initialize, so the coordinates are built for that
        // mode.
        player.setViewMode(ViewMode.VIEWMODEL_LINEFLAT);
        model.initialize(image);
        float[] coords = new float[model.texCoords.capacity()];
        model.texCoords.get(coords);
        float maxX = 0, maxY = 0;
        for (int i = 0; i < coords.length; i += 2) {
            maxX = Math.max(maxX, coords[i]);
            maxY = Math.max(maxY, coords[i + 1]);
        }
        // the circle of radius 8 about (16, 8) in the loaded image
        assertEquals(0.75f, maxX, 1e-2f);
        assertEquals(1f, maxY, 1e-2f);
    }

    @Test
    public void device101ShowsTheMiddleOfItsImage() {
        // The sphere spans 320 rows of the 640 row image, centred: rows 160 to 480.
        float[] coords = firstLensCoords(101, null, 1280, 640);
        // coords[1] is the first y and the last element the last y: 160 / 640 = 0.25 and 480 / 640
        // = 0.75.
        assertEquals(0.25f, coords[1], 1e-4f);
        assertEquals(0.75f, coords[coords.length - 1], 1e-4f);

        Image image = new Image();
        image.device = 101;
        image.height = 640;
        // Given the image directly through setImage, with only device and height set,
        // FrontBackRenderer yields the same row range.
        FrontBackRenderer frontBack = new FrontBackRenderer();
        frontBack.setImage(image);
        assertEquals(0.25f, frontBack.texCoords.get(1), 1e-4f);
        assertEquals(0.75f, frontBack.texCoords.get(frontBack.texCoords.capacity() - 1), 1e-4f);
    }
}
