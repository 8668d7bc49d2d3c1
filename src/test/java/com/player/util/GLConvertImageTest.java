package com.player.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLConvertImageTest {

    @Test
    public void wideAngleCorrectionLeavesBlackWhatMapsOntoTheImageEdge() {
        // Pixel (58, 259) maps onto (223.5, 311.0), the bottom edge of a 224 x 311 image.
        Bitmap bitmap = Bitmap.createBitmap(224, 311, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        Bitmap corrected = new GLConvertImage().convertDistortBitmap(bitmap, "wangle", 0, 0, 0, 0);

        assertEquals(Color.BLACK, corrected.getPixel(58, 259));
        assertEquals(Color.RED, corrected.getPixel(10, 10));
    }
}
