package com.player.panoplayer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch gestures of HookGLPlayerView. A drag turns yaw and pitch and a pinch changes the fov; the
 * fov may pass its limits while a finger is down, and the view brings it back once isGestureUP is
 * set again. In line-flat mode (isflat) a drag pans by xOffset and yOffset and a pinch zooms by
 * xyScale instead.
 */
public class HookGLGesture extends GLGesture {

    /**
     * Both timeouts are in milliseconds and are compared with System.currentTimeMillis()
     * differences.
     */
    private static final int CLICK_INTERVAL = ViewConfiguration.getTapTimeout();
    private static final int LONGCLICK_INTERVAL = ViewConfiguration.getLongPressTimeout();

    public boolean isflat = false;
    public float xyScale = 1.0f;
    public float xOffset = 0;
    public float yOffset = 0;

    HookGLPlayerView hookGLPlayerView;

    private float lastX;
    private float lastY;
    private float lastDist;
    private float downRawX;
    private float downRawY;
    private long downTime;

    public HookGLGesture(Context context, HookGLPlayerView hookGLPlayerView) {
        super(context, null);
        this.hookGLPlayerView = hookGLPlayerView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While this is false the view leaves an out-of-range fov alone until the fingers
                // lift.
                hookGLPlayerView.isGestureUP = false;
                downTime = System.currentTimeMillis();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                hookGLPlayerView.isGestureUP = true;
                // Resetting the mode makes the next gesture record fresh lastX, lastY or lastDist
                // before it moves anything.
                touchMode = TOUCHMODE_INIT;
                // A tap is released within the tap timeout and moved under 50 px, a long click is
                // held at least the long-press timeout and moved under 10 px.
                long held = System.currentTimeMillis() - downTime;
                float moved = Math.max(Math.abs(event.getRawX() - downRawX), Math.abs(event.getRawY() - downRawY));
                // Movement is measured in raw screen pixels; a release held between the two
                // timeouts fires neither listener.
                if (held < CLICK_INTERVAL && moved < 50 && mClickListener != null)
                    mClickListener.onClickPanoView(event.getRawX(), event.getRawY());
                else if (held >= LONGCLICK_INTERVAL && moved < 10 && mLongClickListener != null)
                    mLongClickListener.onLongClickPanoView(event.getRawX(), event.getRawY());
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!gestureEnable)
                    break;
                if (event.getPointerCount() == 1) {
                    // The first move of a drag only records where it starts.
                    if (touchMode != TOUCHMODE_MOVE) {
                        touchMode = TOUCHMODE_MOVE;
                    } else if (isflat) {
                        // The flat image spans 2 units across the view.
                        xOffset += (event.getX() - lastX) * 2 / view.getWidth();
                        yOffset -= (event.getY() - lastY) * 2 / view.getHeight();
                    } else {
                        // A 100 px drag turns yaw by 0.3 and pitch by 0.2.
                        yaw += (event.getX() - lastX) * 0.003f;
                        pitch += (event.getY() - lastY) * 0.002f;
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                } else {
                    // Only the first two pointers count toward the pinch distance.
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    float dist = (float) Math.sqrt(x * x + y * y);
                    // The first two-finger move only records lastDist, so a switch from a drag
                    // does not jump the zoom.
                    if (touchMode != TOUCHMODE_SCALE) {
                        touchMode = TOUCHMODE_SCALE;
                    } else if (zoomEnable && isflat) {
                        // Zoom follows the distance ratio, e.g. 200 to 300 px multiplies xyScale
                        // by 1.5.
                        xyScale *= dist / lastDist;
                    } else if (zoomEnable) {
                        // Fingers coming closer widen the view, 0.2 degrees a pixel.
                        setFovy(getFovy() + (lastDist - dist) * 0.2f);
                    }
                    lastDist = dist;
                }
                break;
        }
        // Every event is consumed, so other touch listeners on the view never see it.
        return true;
    }
}
