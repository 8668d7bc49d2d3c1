/*
 * Turns touch events on a view into three public values that other code reads: yaw and pitch from
 * a one-finger drag, and zoom from a two-finger pinch. The listener from getTouchListener runs a
 * small idle, drag and pinch state machine, resetting whenever the finger count changes kind or
 * the gesture ends, and each move adds a scaled delta to a value and clamps it.
 */
package com.player.ijkplane;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class GestureHandler {
    Context context;
    /**
     * Kept within 0.5 to 3 by applyZoom.
     */
    public float zoom = 1f;
    /**
     * Clamped to -0.8..0.8 on every drag move.
     */
    public float yaw = 0f;
    /**
     * Clamped to -0.8..0.8, and held at 0 while zoom is 1.3 or less.
     */
    public float pitch = 0f;
    private final int STATE_IDLE = 0;
    private final int STATE_DRAG = 1;
    private final int STATE_PINCH = 2;
    private int state = STATE_IDLE;
    private float lastX, lastY, lastSpan = 0;

    public GestureHandler(Context context) {
        this.context = context;
    }

    public View.OnTouchListener getTouchListener() {
        return mTouchListener;
    }

    private void resetState() {
        lastSpan = 0;
        lastX = lastY = 0;
        state = STATE_IDLE;
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent evt) {
            final int pointerCount = evt.getPointerCount();
            // A switch between one and several fingers resets the state; a fresh one-finger touch
            // also seeds the last position so the first drag step starts from here.
            if (pointerCount == 1 && state != STATE_DRAG) {
                resetState();
                lastX = evt.getX();
                lastY = evt.getY();
            } else if (pointerCount > 1 && state != STATE_PINCH) {
                resetState();
            }

            // getAction() is not masked, so pointer up and down events carry index bits and fall
            // to default; only the last finger's ACTION_UP resets.
            switch (evt.getAction()) {
                case MotionEvent.ACTION_UP:
                    resetState();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount == 1) {
                        // The first move only enters the drag state; rotation starts from the next
                        // move.
                        if (state == STATE_IDLE) {
                            state = STATE_DRAG;
                            lastX = evt.getX();
                            lastY = evt.getY();
                        } else {
                            float x = evt.getX(), y = evt.getY();
                            float dx = x - lastX, dy = y - lastY;
                            // A 100 px move to the right adds 0.25 to yaw; a downward move lowers
                            // pitch.
                            yaw += dx * 0.0025;
                            if (yaw > 0.8f) {
                                yaw = 0.8f;
                            }
                            if (yaw < -0.8f) {
                                yaw = -0.8f;
                            }
                            if (zoom > 1.3f) {
                                pitch -= dy * 0.0025;
                            } else {
                                //不让屏幕能够上下移动
                                pitch = 0f;
                            }
                            if (pitch > 0.8f) {
                                pitch = 0.8f;
                            }
                            if (pitch < -0.8f) {
                                pitch = -0.8f;
                            }
                        }
                    } else {
                        if (state == STATE_IDLE) {
                            state = STATE_PINCH;
                            lastSpan = pinchDistance(evt);
                        } else {
                            float span = pinchDistance(evt);
                            // Span changes of 2 px or less are ignored as jitter, but lastSpan
                            // stays until they add up past that.
                            if (Math.abs(span - lastSpan) > 2) {
                                applyZoom(span, lastSpan);
                                lastSpan = span;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Stored after every event, so each drag step uses the delta since the previous event.
            lastX = evt.getX();
            lastY = evt.getY();
            // Consuming every event keeps later move and up events coming to this listener.
            return true;
        }
    };

    /**
     * Only called with two or more pointers, since it reads pointer indexes 0 and 1.
     */
    private float pinchDistance(MotionEvent evt) {
        float dx = evt.getX(0) - evt.getX(1);
        float dy = evt.getY(0) - evt.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void applyZoom(float span2, float span1) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        // Span change is scaled by the screen diagonal: on 1080x1920 the diagonal is about 2202.9,
        // so a 100 px spread adds 100 * 2.5 / 2202.9 * 2, about 0.227.
        zoom += (span2 - span1) * 2.5f / Math.sqrt(width * width + height * height) * 2;
        if (zoom > 3) {
            zoom = 3;
        } else if (zoom < 0.5) {
            zoom = 0.5f;
        }
    }
}
