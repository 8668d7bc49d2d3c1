package com.player.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.player.data.panoramas.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLConvertImageTest {

    /** A red 440 x 326 image: its pixel (373, 299) maps onto (438.7, 326.0), the bottom edge. */
    private static Bitmap red() {
        Bitmap bitmap = Bitmap.createBitmap(440, 326, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void wideAngleCorrectionLeavesBlackWhatMapsOntoTheImageEdge() {
        // Both converters, GLConvertImage and GLProjectiveImage.
        for (Bitmap corrected : new Bitmap[] {
                new GLConvertImage().convertDistortBitmap(red(), "wangle", 0, 0, 0, 0),
                new GLProjectiveImage().convertDistortBitmap(red(), "wangle", 0, 0, 0, 0)}) {
            // A pixel that maps onto the edge at (438.7, 326.0) counts as outside and stays black.
            assertEquals(Color.BLACK, corrected.getPixel(373, 299));
            // Near the corner the mapping falls inside the image and samples the red.
            assertEquals(Color.RED, corrected.getPixel(10, 10));
        }
    }

    /** Two 200 degree lenses side by side, both looking up, laid out for an image of 200 x 100. */
    private static Image twoLenses(int dr2) {
        Image image = new Image();
        image.device = 2005;
        image.degree = 200;
        image.maskdegree = 180;
        image.originwidth = 200;
        image.originheight = 100;
        image.centerx = 50;
        image.centerx2 = 150;
        image.centery = image.centery2 = 50;
        image.dr = 48;
        image.dr2 = dr2;
        return image;
    }

    @Test
    public void stitchingABitmapOfAnotherSizeLeavesBlackOutsideTheLenses() {
        // 400 x 200 is twice the 200 x 100 the lens values describe.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        Bitmap pano = new GLConvertImage().StitchImage(bitmap, "fisheye", twoLenses(48));

        // Column 0 is the first lens's only: its top row looks along its axis, its bottom
        // beyond its field.
        assertEquals(Color.RED, pano.getPixel(0, 10));
        assertEquals(Color.BLACK, pano.getPixel(0, 500));
    }

    @Test
    public void stitchingTestsTheSecondLensByItsOwnRadius() {
        // This bitmap matches the 200 x 100 the lens values describe.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        // The second lens's radius is 40 against the first lens's 48.
        Bitmap pano = new GLConvertImage().StitchImage(bitmap, "fisheye", twoLenses(40));

        // In the overlap band, 15 degrees below the horizon lies beyond both lenses' fields (the
        // second's radius is the smaller), so nothing is sampled; at the horizon both blend.
        assertEquals(Color.BLACK, pano.getPixel(256, 299));
        assertEquals(Color.RED, pano.getPixel(256, 256));
    }

    /** Upper half blue, lower half red. */
    private static Bitmap halves() {
        Bitmap bitmap = Bitmap.createBitmap(360, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 90, 360, 180, red);
        return bitmap;
    }

    @Test
    public void rotationKeepsThePointsOnItsAxis() {
        // The rotation is about (1, 1, 1): longitude 315, latitude 35.3 degrees, so around column
        // 315, row 125 the image stays as it was, in both copies.
        assertEquals(Color.RED, new GLConvertImage().convertImgeToRolate(halves()).getPixel(315, 125));
        assertEquals(Color.RED, new GLProjectiveImage().convertImgeToRolate(halves()).getPixel(315, 125));
    }

    @Test
    public void twoUprightFisheyeImagesStitchWithTheLowerHalvesOfTheirCircles() {
        Bitmap first = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.BLUE);
        second.eraseColor(Color.RED);

        // The first image is blue and the second red.
        Bitmap pano = new GLConvertImage().convertFisheyeToPanoByRotaion(first, second);

        // 188 rows; column 0 on the horizon comes from about row 195 of the second image.
        assertEquals(188, pano.getHeight());
        // Red, so this pixel comes from the second image.
        assertEquals(Color.RED, pano.getPixel(0, 94));
    }
}
