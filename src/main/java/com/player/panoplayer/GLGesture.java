/*
 * Turns touches on the panorama view into camera changes. One-finger drags change yaw and pitch,
 * two-finger pinches change fovy (or, in one fisheye case, drive the player's fisheye view mode),
 * and a release is reported as a tap or long press to the listeners. touchMode tracks the gesture:
 * it is reset whenever the pointer count no longer fits the current mode, and the first move after
 * a reset only records a baseline, so the view does not jump. Callers read the result through
 * getEuler, which adds gyroscope angles when enabled, and through getFovy.
 */
package com.player.panoplayer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.ijkplane.SensorHelper;
import com.player.render.PanoModel;

/**
 * 此类处理全景视图的触摸手势
 *
 */
public class GLGesture implements View.OnTouchListener {

    /**
     * The mode goes from INIT to MOVE on a one-finger move and from INIT to SCALE on a
     * multi-finger move; resetTouchState returns it to INIT.
     */
    protected final int TOUCHMODE_INIT = 0;
    protected final int TOUCHMODE_MOVE = 1;
    protected final int TOUCHMODE_SCALE = 2;

    protected int touchMode = TOUCHMODE_INIT;
    /**
     * Angles in radians, changed by drags and setters; getEuler adds the last gyro angles into
     * them when it falls back.
     */
    public float pitch;
    public float yaw;
    GLPlayerView glPlayerView;

    private float lastX;
    private float lastY;
    private float lastDist = 0;
    boolean  zoomEnable = true;//使能缩放
    /**
     * Vertical field of view, which pinches keep between ViewData.fovmin and fovmax; setFovy sets
     * it without limits.
     */
    private float fovy = 90;

    Context context;
    /**
     * The gyro euler.
     */
    protected float[] gyroEuler;
    boolean gyroEnable = false;
    boolean gestureEnable = true;
    long lastTouchTime;

    public GLGesture(Context context, GLPlayerView glPlayerView) {
        this.context = context;
        this.glPlayerView = glPlayerView;
        gyroEuler = new float[3];
    }

    public void setGestureEnable(boolean enable) {
        this.gestureEnable = enable;

    }

    public void setGyroEnable(boolean enable) {
        this.gyroEnable = enable;
        if (gyroEnable)
            SensorHelper.start(this.context);
        else
            SensorHelper.stop();
    }

    /**
     * With the gyro on and a reading available, returns the reading plus the touch pitch and yaw,
     * leaving both unchanged. Otherwise the held angles are added into pitch and yaw and then
     * zeroed, so the view stays put when the gyro stops. For example, a held pitch angle of 0.2
     * with pitch 0.5 gives 0.7, and later calls add nothing.
     */
    public float[] getEuler() {
        if (gyroEnable) {
            float[] out = SensorHelper.getOrientation();
            if (out != null) {
                gyroEuler = out;
                return new float[]{gyroEuler[0],
                        gyroEuler[1] + pitch, gyroEuler[2] + yaw,};
            }
        }
        pitch += gyroEuler[1];
        yaw += gyroEuler[2];
        gyroEuler[0] = 0;
        gyroEuler[1] = 0;
        gyroEuler[2] = 0;
        return new float[]{gyroEuler[0], pitch, yaw,};
    }

    /**
     * Tap and long-press thresholds in milliseconds from the system view configuration, compared
     * against System.currentTimeMillis differences below.
     */
    private static final int CLICK_INTERVAL
            = android.view.ViewConfiguration.getTapTimeout();
    private static final int LONGCLICK_INTERVAL
            = android.view.ViewConfiguration.getLongPressTimeout();
    private int downRawX;
    private int downRawY;
    private long downTime;

    /**
     * Always returns true so the view keeps receiving the rest of the gesture. Down and up events
     * of extra fingers match no case and only pass through the pointer-count reset above.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        ViewMode player_viewmodel = glPlayerView.player_viewmodel;
        PanoModel model = glPlayerView.model;
        ImageViewData ViewData = glPlayerView.ViewData;
        Image mImage = null;
        if (model != null)
            mImage = model.image;
        int cnt = event.getPointerCount();

        // A change in pointer count resets the mode, so lifting one finger of a pinch does not
        // turn the remaining finger's position into a jump, and pinch distances never mix with
        // drag positions.
        if (cnt == 1 && touchMode != TOUCHMODE_MOVE) {
            resetTouchState();
            lastX = event.getX();
            lastY = event.getY();

        } else if (cnt > 1 && touchMode != TOUCHMODE_SCALE) {
            resetTouchState();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downTime = System.currentTimeMillis();
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                int upRawX = (int) event.getRawX();
                int upRawY = (int) event.getRawY();
                long upTime = System.currentTimeMillis();
                // A release within the tap timeout that moved under 50 px on both axes is a click.
                // One held at least the long-press timeout and moved under 10 px is a long click.
                // A release between the two timeouts is neither. Cancel is handled like up.
                if (upTime - downTime < CLICK_INTERVAL) {//不大于点击阈值
                    if ((Math.abs(upRawX - downRawX) < 50 && Math.abs
                            (upRawY - downRawY) < 50)) { //普通点击
                        if (mClickListener != null) {
                            mClickListener.onClickPanoView(event.getRawX(), event.getRawY
                                    ());
                        }
                    }
                } else if (upTime - downTime >= LONGCLICK_INTERVAL) {//长点击
                    if ((Math.abs(upRawX - downRawX) < 10 && Math.abs
                            (upRawY - downRawY) < 10)) { //长点击
                        if (mLongClickListener != null) {
                            mLongClickListener.onLongClickPanoView(event.getRawX
                                    (), event.getRawY());
                        }
                    }
                }

                if (this.gestureEnable)
                    resetTouchState();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (this.gestureEnable == false)
                    break;
                // single touch
                if (cnt == 1) {

                    if (touchMode == TOUCHMODE_INIT) {
                        touchMode = TOUCHMODE_MOVE;
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                    float x = event.getX();
                    float y = event.getY();
                    float tx = x - lastX;
                    float ty = y - lastY;
                    // Moves of 5 px or less in total are ignored without updating the baseline, so
                    // slow drags add up until they pass the threshold.
                    if (Math.abs(tx) + Math.abs(ty) > 5 && mImage != null) {
                        lastX = x;
                        lastY = y;
                        // The drag vector is rotated by gyroEuler[0]. With that at 0, a 100 px
                        // horizontal drag adds 0.3 rad of yaw in the normal case.
                        float rx = gyroEuler[0];
                        float cosr = (float) Math.cos(rx);
                        float sinr = (float) Math.sin(rx);
                        //move horizontally
                        if (ViewMode.VIEWMODE_FISHEYE == player_viewmodel
                                && mImage.device == Image.DEVICE_SPHERE360
                                && (mImage.rz == -90.0f || mImage.rz == -180.0f)) {

                            // In fisheye view mode on a DEVICE_SPHERE360 image with rz of -90 or
                            // -180, yaw moves at half the normal rate with no cap.
                            yaw += (ty * sinr + tx * cosr) * 0.0015 * 1;
                        }
                        else {
                            // The cap limits one event's horizontal step to 200 px, which is 0.6
                            // rad.
                            if(tx>200) tx = 200;
                            if(tx<-200) tx = -200;
                            yaw += (ty * sinr + tx * cosr) * 0.003 * 1;
                        }
                        //move vertically
                        if ((pitch < Math.PI / 2 && ty > 0) || (pitch > -Math.PI / 2 && ty < 0))
                            pitch += (ty * cosr - tx * sinr) * 0.002 * 1;
                    }


                } else {//double touch
                    if (touchMode == TOUCHMODE_INIT) {
                        touchMode = TOUCHMODE_SCALE;
                        lastDist = pinchDistance(event);
                        break;
                    }
                    if(!zoomEnable)break;
                    if (model == null)
                        return true;
                    if (mImage == null)
                        return true;
                    //Calculate the distance between each moving.
                    float dist = pinchDistance(event);
                    // Positive when the fingers move closer, which widens the field of view.
                    float scale = lastDist - dist;
                    lastDist = dist;

                    if (ViewMode.VIEWMODE_FISHEYE == player_viewmodel
                            && mImage.device == Image.DEVICE_SPHERE360
                            && (mImage.rz == -90.0f || mImage.rz == -180.0f)) {
                        // In this fisheye case the raw distance change goes to the player view and
                        // fovy is untouched.
                        glPlayerView.setfisheyeAnimationViewMode(scale);
                    } else {
                        if (ViewData != null) {
                            // Each pixel of pinch changes fovy by 0.2, so fingers moving 50 px
                            // closer add 10.
                            fovy += (scale * 0.2f);

                            if (fovy > ViewData.fovmax) {
                                fovy = ViewData.fovmax;
                                return true;
                            }
                            if (fovy < ViewData.fovmin) {
                                fovy = ViewData.fovmin;
                            }
                        }
                    }

                }
                break;
        }

        return true;
    }

    private void resetTouchState() {
        lastDist = 0;
        lastX = 0;
        lastY = 0;
        touchMode = TOUCHMODE_INIT;
    }


    // Calculate the distance between two points on the screen.
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    ClickPanoViewListener mClickListener;

    public interface ClickPanoViewListener {
        public void onClickPanoView(float x, float y);
    }

    public void setOnClickPanoViewListener(ClickPanoViewListener
                                                   listener) {
        this.mClickListener = listener;
    }

    LongClickPanoViewListener mLongClickListener;

    public interface LongClickPanoViewListener {
        public void onLongClickPanoView(float x, float y);
    }

    public void setOnLongClickPanoViewListener(LongClickPanoViewListener listener) {
        this.mLongClickListener = listener;
    }


    public void setZoomEnable(boolean enable) {
        this.zoomEnable = enable;
    }


    public float getFovy() {
        return fovy;
    }

    public void setFovy(float fovy) {
        this.fovy = fovy;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public boolean getGyroEnable() {
        return this.gyroEnable;
    }
}
