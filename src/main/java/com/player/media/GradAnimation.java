package com.player.media;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.equations.Quart;

import com.player.panoplayer.ViewMode;

/**
 * Tweened view changes of a {@link PanoRenderer}, through {@link ViewTweenAccessor}; each tween
 * calls the renderer back when it ends. The renderer steps {@link #manager} every frame.
 */
public class GradAnimation {
    public TweenManager manager;
    public PanoRenderer renderer;
    public static final float DEF_DURATION = 2 * 1000.0f;

    protected float duration = DEF_DURATION;

    public GradAnimation(PanoRenderer renderer) {
        manager = new TweenManager();
        // SetAnimation tweens 5 values at once; the engine allows 3 unless raised.
        Tween.setCombinedAttributesLimit(5);
        Tween.registerAccessor(PanoRenderer.class, new ViewTweenAccessor());
        this.renderer = renderer;
    }

    /** To the view mode's fov, vertical and horizontal look-at (degrees), eye offset and near plane. */
    public void SetAnimation(ViewMode viewMode, float fov, float atv, float ath, float zoffset, float znear) {
        if (renderer.model == null)
            return;
        float yaw = (float) (GeometryUtil.toYawRadians(ath) % (Math.PI * 2));
        start(Tween.to(renderer, ViewTweenAccessor.TYPE_ORIENTATION_FOV, duration)
                .target(fov, (float) Math.toRadians(atv), yaw, zoffset, znear)
                .ease(Quart.INOUT));
    }

    public void SetfisheyeAnimation(float fov, float atv, float ath, float zoffset) {
        float yaw = (float) (GeometryUtil.toYawRadians(ath) % (Math.PI * 2));
        start(Tween.to(renderer, ViewTweenAccessor.TYPE_ORIENTATION, duration)
                .target(fov, (float) Math.toRadians(atv), yaw, zoffset)
                .ease(Quart.INOUT));
    }

    public void SetpitchAnimation(float target) {
        start(Tween.to(renderer, ViewTweenAccessor.TYPE_PITCH_FIELD, 1000.0f)
                .target(target)
                .ease(Linear.INOUT));
    }

    public void SetyawAnimation(float target) {
        start(Tween.to(renderer, ViewTweenAccessor.TYPE_YAW_FIELD, 1000.0f)
                .target(target)
                .ease(Linear.INOUT));
    }

    /** time is the tween duration, in the unit of DEF_DURATION. */
    public void SetxyAnimation(float xOffset, float yOffset, int time) {
        if (renderer.model == null)
            return;
        start(Tween.to(renderer, ViewTweenAccessor.TYPE_OFFSET, time)
                .target(xOffset, yOffset)
                .ease(Quart.INOUT));
    }

    private void start(Tween tween) {
        tween.setCallback(renderer);
        // The renderer unlocks its model when a tween reports END.
        tween.setCallbackTriggers(TweenCallback.END);
        tween.start(manager);
    }
}
