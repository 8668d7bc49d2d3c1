/*
 * Each Set method builds a Tween on the view with one of the accessor's type constants and hands
 * it to start, which attaches the view as callback and adds the tween to manager. While the
 * manager is stepped, the engine reads the starting values once through getValues and then writes
 * interpolated values through setValues. Every tween changes the view's HookGLGesture, and a
 * TYPE_FULL tween changes its model as well.
 */
package com.player.panoplayer;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quart;

import com.player.ijkplane.MathUtil;

/**
 * Tweened animations of HookGLPlayerView: fov, yaw and pitch, the line-flat scale and offsets,
 * and whole view mode changes. The manager is advanced by HookGLPlayerView in milliseconds;
 * a time or duration given to a method here is in seconds. Each tween calls the view back on
 * completion.
 */
public class HookGradAnimation {
    public TweenManager manager;
    public HookGLPlayerView hookGLPlayerView;

    /**
     * SetAnimation(ViewMode, ...) passes this value unscaled, so it is in the manager's unit like
     * DEF_DURATION (2000), not in seconds like the time arguments of the other methods;
     * setDuration takes the same unit.
     */
    protected float duration = GradAnimation.DEF_DURATION;

    public HookGradAnimation(HookGLPlayerView hookGLPlayerView) {
        manager = new TweenManager();
        // SetAnimation tweens 5 values at once; the engine allows 3 unless raised.
        Tween.setCombinedAttributesLimit(5);
        // Both calls change engine-wide state. The accessor is registered per class, so each
        // HookGradAnimation built replaces the same registration with an equal, stateless
        // accessor, and the attribute limit stays 5 for every tween.
        Tween.registerAccessor(HookGLPlayerView.class, new ViewTweenAccessor());
        this.hookGLPlayerView = hookGLPlayerView;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    /** As GradAnimation.SetAnimation: atv and ath in degrees, over the duration set. */
    public void SetAnimation(ViewMode viewMode, float fov, float atv, float ath, float zoffset, float znear) {
        if (hookGLPlayerView.model == null)
            return;
        // Worked example: ath 0 gives 90 degrees, about 1.571 rad; ath 180 gives -1.571; ath -360
        // gives 450 degrees, 7.854 rad, which % 2π brings to 1.571. Java's % keeps the dividend's
        // sign, so the result lies in (-2π, 2π).
        float yaw = (float) (MathUtil.complementToRadians(ath) % (Math.PI * 2));
        // Target order is fov, pitch, yaw, eye offset, near plane, and it must match TYPE_FULL's
        // indexes in getValues and setValues. atv is turned to radians here, while fov stays in
        // degrees.
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_FULL, duration)
                .target(fov, (float) Math.toRadians(atv), yaw, zoffset, znear).ease(Quart.INOUT));
    }

    /** fov in degrees, pitch and yaw in radians. */
    public void SetAnimation(float fov, float pitch, float yaw, float zoffset, float znear, int time, TweenEquation ease) {
        // time is whole seconds, scaled to the manager's milliseconds: time 2 gives 2000. Pitch
        // and yaw go in as given, with no conversion, unlike the overload above.
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_FULL, time * 1000.0f)
                .target(fov, pitch, yaw, zoffset, znear).ease(ease));
    }

    public void SetfovAnimation(float fov, float time, TweenEquation ease) {
        // time is a float here, so fractions work: 0.5 gives 500.
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_FOV, time * 1000.0f).target(fov).ease(ease));
    }

    public void Setyaw_pitchAnimation(float yaw, float pitch, int time, TweenEquation ease) {
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_YAW_PITCH, time * 1000.0f).target(yaw, pitch).ease(ease));
    }

    public void SetscaleAnimation(float scale, int time, TweenEquation ease) {
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_SCALE, time * 1000.0f).target(scale).ease(ease));
    }

    /** Scales the line-flat image in from the scale the gesture holds now. */
    public void SetscaleinitAnimation(float scale, int time, TweenEquation ease) {
        SetscaleAnimation(scale, time, ease);
    }

    public void SetxyAnimation(float xOffset, float yOffset, int time, TweenEquation ease) {
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_XY, time * 1000.0f).target(xOffset, yOffset).ease(ease));
    }

    public void SetXoffsetAnimation(float xOffset, int time, TweenEquation ease) {
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_XOFFSET, time * 1000.0f).target(xOffset).ease(ease));
    }

    public void SetYoffsetAnimation(float yOffset, int time, TweenEquation ease) {
        start(Tween.to(hookGLPlayerView, ViewTweenAccessor.TYPE_YOFFSET, time * 1000.0f).target(yOffset).ease(ease));
    }

    private void start(Tween tween) {
        tween.setCallback(hookGLPlayerView);
        // COMPLETE is the only trigger, so the view is called back when a tween completes, not at
        // its start or on each step.
        tween.setCallbackTriggers(TweenCallback.COMPLETE);
        tween.start(manager);
    }

    /**
     * The values the tweens move: the gesture's fov, angles, line-flat scale and offsets, and the
     * model's eye offset and near plane.
     */
    static class ViewTweenAccessor implements TweenAccessor<HookGLPlayerView> {
        static final int TYPE_FOV = 1;
        static final int TYPE_YAW_PITCH = 2;
        static final int TYPE_SCALE = 3;
        static final int TYPE_XY = 4;
        static final int TYPE_XOFFSET = 5;
        static final int TYPE_YOFFSET = 6;
        static final int TYPE_FULL = 7;

        /**
         * Returns how many values it filled. The engine calls this when the tween starts, and the
         * count must equal the number of target values given to Tween.to for that type.
         */
        @Override
        public int getValues(HookGLPlayerView target, int tweenType, float[] returnValues) {
            HookGLGesture gesture = target.gesture;
            switch (tweenType) {
                case TYPE_FOV:
                    returnValues[0] = gesture.getFovy();
                    return 1;
                case TYPE_YAW_PITCH:
                    returnValues[0] = gesture.yaw;
                    returnValues[1] = gesture.pitch;
                    return 2;
                case TYPE_SCALE:
                    returnValues[0] = gesture.xyScale;
                    return 1;
                case TYPE_XY:
                    returnValues[0] = gesture.xOffset;
                    returnValues[1] = gesture.yOffset;
                    return 2;
                case TYPE_XOFFSET:
                    returnValues[0] = gesture.xOffset;
                    return 1;
                case TYPE_YOFFSET:
                    returnValues[0] = gesture.yOffset;
                    return 1;
                case TYPE_FULL:
                    returnValues[0] = gesture.getFovy();
                    returnValues[1] = gesture.pitch;
                    returnValues[2] = gesture.yaw;
                    // target.model is read here at the start and written in setValues on every
                    // step, so a TYPE_FULL tween needs a model for its whole run.
                    returnValues[3] = target.model.eyeOffsetZ;
                    returnValues[4] = target.model.nearPlane;
                    return 5;
            }
            // Unknown types fill nothing and report zero values.
            return 0;
        }

        @Override
        public void setValues(HookGLPlayerView target, int tweenType, float[] newValues) {
            HookGLGesture gesture = target.gesture;
            switch (tweenType) {
                case TYPE_FOV:
                    gesture.setFovy(newValues[0]);
                    break;
                case TYPE_YAW_PITCH:
                    gesture.yaw = newValues[0];
                    gesture.pitch = newValues[1];
                    break;
                case TYPE_SCALE:
                    gesture.xyScale = newValues[0];
                    break;
                case TYPE_XY:
                    gesture.xOffset = newValues[0];
                    gesture.yOffset = newValues[1];
                    break;
                case TYPE_XOFFSET:
                    gesture.xOffset = newValues[0];
                    break;
                case TYPE_YOFFSET:
                    gesture.yOffset = newValues[0];
                    break;
                case TYPE_FULL:
                    // The model is turned too: the view does not copy the gesture's angles to it
                    // while it animates.
                    gesture.setFovy(newValues[0]);
                    gesture.pitch = newValues[1];
                    target.model.pitch = newValues[1];
                    gesture.yaw = newValues[2];
                    target.model.yaw = newValues[2];
                    target.model.eyeOffsetZ = newValues[3];
                    target.model.nearPlane = newValues[4];
                    break;
            }
        }
    }
}
