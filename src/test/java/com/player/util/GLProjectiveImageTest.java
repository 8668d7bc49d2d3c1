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
public class GLProjectiveImageTest {

    @Test
    public void wideAngleCorrectionLeavesBlackWhatMapsOntoTheImageEdge() {
        // Pixel (373, 299) maps onto (438.7, 326.0), the bottom edge of a 440 x 326 image.
        Bitmap bitmap = Bitmap.createBitmap(440, 326, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        Bitmap corrected = new GLProjectiveImage().convertDistortBitmap(bitmap, "wangle", 0, 0, 0, 0);

        assertEquals(Color.BLACK, corrected.getPixel(373, 299));
        assertEquals(Color.RED, corrected.getPixel(10, 10));
    }

    @Test
    public void rotationKeepsThePointsOnItsAxis() {
        // Upper half blue, lower half red.
        Bitmap bitmap = Bitmap.createBitmap(360, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 90, 360, 180, red);

        Bitmap rotated = new GLProjectiveImage().convertImgeToRolate(bitmap);

        // The rotation is about (1, 1, 1), so around its axis the image stays as it was.
        assertEquals(Color.RED, rotated.getPixel(315, 125));
    }
}
