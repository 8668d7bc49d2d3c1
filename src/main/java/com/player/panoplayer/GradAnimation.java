/*
 * Animates GLPlayerView's view state with the Universal Tween Engine. Each Set…Animation method
 * starts a tween on the shared manager that moves a group of view values, chosen by a
 * ViewTweenAccessor type, toward the given targets. It also registers glPlayerView to be called
 * back when the tween completes. The tweens advance only when the public manager is updated with
 * elapsed time; this class never calls update itself.
 */
package com.player.panoplayer;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.equations.Quart;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.ViewTweenAccessor;

/**
 * GradAnimation类实现动画效果，通过对通用类动画插值器实现
 */
public class GradAnimation {
    public TweenManager manager;
    public GLPlayerView glPlayerView;
    /**
     * Default length of the SetAnimation and SetfisheyeAnimation tweens, in the same time unit as
     * the manager's updates; setDuration replaces it.
     */
    public static final float  DEF_DURATION = 2 * 1000.0f;

    protected float duration = DEF_DURATION;

    // 构造方法
    public GradAnimation(GLPlayerView glPlayerView) {
        manager = new TweenManager();
        // SetAnimation tweens 5 values at once; the engine allows 3 unless raised.
        Tween.setCombinedAttributesLimit(5);
        // Registration is global to Tween, so every GLPlayerView tweened anywhere uses this
        // accessor, and each new instance registers again.
        Tween.registerAccessor(GLPlayerView.class, new ViewTweenAccessor());
        this.glPlayerView = glPlayerView;
    }
    
    public void setDuration(float duration) {

        this.duration = duration;
    }
    // 达到动画效果的函数，atv 和 ath 为角度
    public void SetAnimation(ViewMode viewMode, float fov, float atv, float ath,float alpha,float Offset) {

        // 判断模型资源是否为空
        if (this.glPlayerView.model == null)
            return;
        // 动画槽的定义，以及对ath的取余
        Tween mMoveTimeline = null;
        // Java's % keeps the dividend's sign, so the yaw target lands in (-2π, 2π); 7.0 becomes
        // about 0.717. atv is converted from degrees by Math.toRadians, while fov, alpha and
        // Offset pass through unchanged.
        float comput = (float) (MathUtil.complementToRadians(ath) % (Math.PI * 2));
        // 从glPlayerView取到目前的状态开始，直到用户输入的状态
        mMoveTimeline = Tween.to(glPlayerView, ViewTweenAccessor.TYPE_FULL_ORIENTATION, duration)
                .target(fov, (float) Math.toRadians(atv), comput,alpha,Offset)
                .ease(Quart.INOUT)
                .start(manager);
        if (null != mMoveTimeline) {
            // glPlayerView is notified only on COMPLETE, not on start or on each step.
            mMoveTimeline.setCallback(glPlayerView);
            mMoveTimeline.setCallbackTriggers(TweenCallback.COMPLETE);
        }
    }
    /**
     * Same flow as SetAnimation, but with four targets and without the model check.
     */
    public void SetfisheyeAnimation(float fov, float atv, float ath,float alpha) {

        Tween mMoveTimeline = null;
        float comput = (float) (MathUtil.complementToRadians(ath) % (Math.PI * 2));

            mMoveTimeline = Tween.to(glPlayerView, ViewTweenAccessor.TYPE_FOVY_PITCH_YAW_EYE_OFFSET, duration)
                    .target(fov,(float) Math.toRadians(atv), comput,alpha)
                    .ease(Quart.INOUT)
                    .start(manager);
        if (null != mMoveTimeline) {
            mMoveTimeline.setCallback(glPlayerView);
            mMoveTimeline.setCallbackTriggers(TweenCallback.COMPLETE);
        }
    }
    /**
     * Moves pitch alone to target over a fixed 1000 time units with linear easing; target is used
     * as given, with no degree conversion.
     */
    public void SetpitchAnimation(float target){
        Tween mMoveTimeline = null;
        mMoveTimeline = Tween.to(glPlayerView, ViewTweenAccessor.TYPE_PITCH, 1000.0f)
                .target(target)
                 .ease(Linear.INOUT)
                .start(manager);
        if (null != mMoveTimeline) {
            mMoveTimeline.setCallback(glPlayerView);
            mMoveTimeline.setCallbackTriggers(TweenCallback.COMPLETE);
            
        }
        
    }
    /**
     * The yaw counterpart, also fixed at 1000 time units, with no conversion.
     */
    public void SetyawAnimation(float target){
        Tween mMoveTimeline = null;
            mMoveTimeline = Tween.to(glPlayerView, ViewTweenAccessor.TYPE_YAW, 1000)
                .target(target)
                 .ease(Linear.INOUT)
                .start(manager);
            if (null != mMoveTimeline) {
            	 mMoveTimeline.setCallback(glPlayerView);
                mMoveTimeline.setCallbackTriggers(TweenCallback.COMPLETE);
                
            }
    }
    /**
     * Moves the two position values over a caller-given time, and does nothing while no model is
     * loaded.
     */
    public void SetxyAnimation(float alpha,float off,int time){
        
        if (this.glPlayerView.model == null)return;
        Tween mMoveTimeline = null;
            mMoveTimeline = Tween.to(glPlayerView, ViewTweenAccessor.TYPE_POSITION, time)
                    .target(alpha,off)
                    .ease(Quart.INOUT)
                    .start(manager);
        if (null != mMoveTimeline) {
        	 mMoveTimeline.setCallback(glPlayerView);
            mMoveTimeline.setCallbackTriggers(TweenCallback.COMPLETE);
        }
    }
    
}
