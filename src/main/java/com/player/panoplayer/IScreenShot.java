package com.player.panoplayer;

import android.graphics.Bitmap;

/**
 * Receives the screenshot asked for with GLPlayerView.getScreenShot. Called on the GL thread.
 */
public interface IScreenShot {
    /**
     * Runs on the GL thread, so view changes must be posted to the main thread.
     */
    void onGetScreenShot(Bitmap bmp);
}
