package com.player.panoplayer;

import android.opengl.GLSurfaceView;

/**
 * 二次开发入口: hooks into the player's drawing, called on the GL thread.
 */
public interface IProcessHookListener {

    void onSurfaceCreated(GLSurfaceView view);

    void onSurfaceChanged(GLSurfaceView view, int width, int height);

    /**
     * Runs before the player draws the frame; onDrawFrameAfter runs after it.
     */
    void onDrawFrameBefore(GLSurfaceView view);

    void onDrawFrameAfter(GLSurfaceView view);
}
