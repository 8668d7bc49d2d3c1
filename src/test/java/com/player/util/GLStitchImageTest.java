package com.player.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLStitchImageTest {

    private static Bitmap fisheye(int color) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(color);
        // The lens circle fills the whole 400 px square, with black corners.
        canvas.drawCircle(200, 200, 200, paint);
        return bitmap;
    }

    @Test
    public void twoFisheyeImagesStitchToAPanoramaOfTheSizeTheirLensesGive() {
        // The first lens is red and the second blue.
        Bitmap pano = new GLStitchImage().stitchPanoImage(fisheye(Color.RED), fisheye(Color.BLUE));

        // A 400 px lens circle over 183 degrees unwraps to 2 * (int) (400 / 183deg * 90deg) = 392
        // rows, twice as many columns; the panorama keeps the 2:1 shape.
        assertEquals(784, pano.getWidth());
        assertEquals(392, pano.getHeight());
        // The first lens fills the middle half, the second the outer quarters.
        assertEquals(Color.RED, pano.getPixel(392, 196));
        // Columns 10 and 773 lie outside the middle half, which runs from column 196 to column
        // 588.
        assertEquals(Color.BLUE, pano.getPixel(10, 196));
        assertEquals(Color.BLUE, pano.getPixel(773, 196));
    }
}
