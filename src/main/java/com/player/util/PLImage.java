package com.player.util;

import android.graphics.Bitmap;

/**
 * A bitmap that parts can be cut from.
 */
public class PLImage {
    private Bitmap bitmap;

    public PLImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The part of this image at (x, y) of size width x height. */
    public PLImage crop(int x, int y, int width, int height) {
        // Bitmap.createBitmap throws IllegalArgumentException if the rectangle reaches outside the
        // source bitmap.
        return new PLImage(Bitmap.createBitmap(bitmap, x, y, width, height));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
