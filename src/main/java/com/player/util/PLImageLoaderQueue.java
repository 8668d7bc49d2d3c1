package com.player.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.LinkedList;

/**
 * 图片加载队列: loads the queued images one after another, so a preview queued first arrives
 * before the full image, and tells the listener of each.
 */
public class PLImageLoaderQueue {

    /**
     * Kept on disk only: a panorama is too large for the memory cache.
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    /**
     * The decoder scales wider images down to this width.
     */
    private static final ImageSize MAX_IMAGE_SIZE = new ImageSize(4096, 4096);

    /**
     * Only one load is in flight at a time: each callback polls the next URI, so images arrive in
     * queue order.
     */
    private final QueueImageLoadingListener listener;
    private final LinkedList<String> queue = new LinkedList<String>();

    /**
     * Sets up the image loader; call once before any queue starts.
     */
    public static void init(Application application) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(application)
                .defaultDisplayImageOptions(options)
                .imageDecoder(new PLImageDecoder(false))
                .build();
        ImageLoader.getInstance().init(config);
    }

    public PLImageLoaderQueue(QueueImageLoadingListener listener) {
        this.listener = listener;
    }

    /**
     * A URI added while a load runs is picked up when that load ends; one added after the queue
     * has drained waits for the next start().
     */
    public void addqueue(String uri) {
        queue.add(uri);
    }

    /**
     * Each call starts its own chain of loads, and the chain ends when the queue is empty.
     */
    public void start() {
        loadNext();
    }

    private void loadNext() {
        if (queue.isEmpty()) {
            return;
        }
        // poll() removes the head, so a URI is loaded at most once per add.
        ImageLoader.getInstance().loadImage(queue.poll(), MAX_IMAGE_SIZE, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
                loadNext();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.onLoadingError(imageUri, view, failReason);
                loadNext();
            }

            // A cancelled load reaches neither listener method, but the next URI still starts.
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loadNext();
            }
        });
    }
}
