package com.player.util;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Told of each image a PLImageLoaderQueue loads, in the order the images were queued.
 */
public interface QueueImageLoadingListener {

    /**
     * loadedImage is null for an empty imageUri.
     */
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    /**
     * This defaults to a no-op, so a listener may ignore failures. The queue moves on after a
     * failure either way.
     */
    default void onLoadingError(String imageUri, View view, FailReason failReason) {
    }
}
