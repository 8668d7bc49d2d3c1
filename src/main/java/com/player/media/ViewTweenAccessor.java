/*
 * Lets the tween engine animate a PanoRenderer by mapping each tween type id to a group of floats
 * taken from its gesture handler and model. The engine calls getValues for the start values, using
 * the returned count as the number of slots, then calls setValues with interpolated values on each
 * step. Types with no case read zero values and write nothing.
 */
package com.player.media;

import aurelienribon.tweenengine.TweenAccessor;

public class ViewTweenAccessor implements TweenAccessor<PanoRenderer> {
	/**
	 * Tween type ids; 5 has no case in either switch and falls to default.
	 */
	public static final int TYPE_FOV = 1;
	public static final int TYPE_FOV_EYE_OFFSET = 2;
	public static final int TYPE_PITCH_EYE_OFFSET = 3;
	public static final int TYPE_ORIENTATION = 4;
	public static final int TYPE_ORIENTATION_EXTRA = 5;
	public static final int TYPE_ORIENTATION_FOV = 6;
	public static final int TYPE_OFFSET = 7;
	public static final int TYPE_PITCH_FIELD = 8;
	public static final int TYPE_YAW_FIELD = 9;
	
	/**
	 * Returns how many slots of returnValues it filled, and 0 for a null target or an unknown
	 * type; the caller's array must hold at least that many.
	 */
	public int getViewValues(PanoRenderer target, int tweenType, float[] returnValues) {
		if(target == null)return 0;
		switch (tweenType) {
			case TYPE_FOV: {
				returnValues[0] = target.gesture.getFov();
				return 1;
			}
			case TYPE_FOV_EYE_OFFSET: {
				returnValues[0] = target.gesture.getFov();
				returnValues[1] = target.model.eyeOffsetZ;
				return 2;
				
			}
			// Slots are fov, gesture pitch (angles[1]), gesture yaw (angles[2]) and eye offset z.
			case TYPE_ORIENTATION: {
				returnValues[0] = target.gesture.getFov();
				returnValues[1] = target.gesture.getAngles()[1];
				returnValues[2] = target.gesture.getAngles()[2];
				returnValues[3] = target.model.eyeOffsetZ;
				return 4;
				
			}
			case TYPE_ORIENTATION_FOV: {
				returnValues[0] = target.gesture.getFov();
				returnValues[1] = target.gesture.getAngles()[1];
				returnValues[2] = target.gesture.getAngles()[2];
				returnValues[3] = target.model.eyeOffsetZ;
				returnValues[4] = target.model.nearPlane;
				return 5;
				
			}
			// This is the reverse of TYPE_FOV_EYE_OFFSET: it reads and writes pitch together with
			// eyeOffsetZ, and leaves fov alone.
			case TYPE_PITCH_EYE_OFFSET: {
				returnValues[0] = target.gesture.getAngles()[1];
				returnValues[1] = target.model.eyeOffsetZ;
				return 2;
			}
			case TYPE_OFFSET: {
				returnValues[0] = target.model.offsetX;
				returnValues[1] = target.model.offsetY;
				return 2;
			}
			// Reads the raw gesture field rather than getAngles(), and clampLookAngles bounds it
			// again on the next frame.
			case TYPE_PITCH_FIELD: {
				returnValues[0] = target.gesture.pitch;
				return 1;
			}
			case TYPE_YAW_FIELD: {
				returnValues[0] = target.gesture.yaw;
				return 1;
			}
			default: return 0;
		}
	}

	/**
	 * Writes each slot back in the same order getViewValues read it; nothing is written when the
	 * model is missing.
	 */
	public void setViewValues(PanoRenderer target, int tweenType, float[] newValues) {
		if(target == null)return;
		if(target.model == null)return;
		switch (tweenType) {
			case TYPE_FOV: {
				target.gesture.setFov(newValues[0]);
				break;
			}
			case TYPE_FOV_EYE_OFFSET: {
				target.gesture.setFov(newValues[0]);
				target.model.eyeOffsetZ = newValues[1];
				break;
				
			}
			// Pitch and yaw are written to the model as well as the gesture because a locked model
			// is not refreshed from the gesture during the animation.
			case TYPE_ORIENTATION: {
				target.gesture.setFov(newValues[0]);
				target.gesture.setPitch(newValues[1]);
				target.model.pitch = newValues[1];
				target.gesture.yaw = newValues[2];
				target.model.yaw = newValues[2];
				target.model.eyeOffsetZ = newValues[3];
				break;
				
			}
			case TYPE_ORIENTATION_FOV: {
				target.gesture.setFov(newValues[0]);
				target.gesture.setPitch(newValues[1]);
				target.model.pitch = newValues[1];
				target.gesture.yaw = newValues[2];
				target.model.yaw = newValues[2];
				target.model.eyeOffsetZ = newValues[3];
				target.model.nearPlane = newValues[4];
				break;
				
			}
			case TYPE_PITCH_EYE_OFFSET: {
				target.gesture.setPitch(newValues[0]);
				target.model.eyeOffsetZ = newValues[1];
				break;
			}
			// Only the gesture field changes; the model picks it up through clampLookAngles when
			// it is not locked.
			case TYPE_PITCH_FIELD: {
				target.gesture.pitch = newValues[0];
				break;
			}
			case TYPE_YAW_FIELD: {
				target.gesture.yaw = newValues[0];
				break;
			}
			case TYPE_OFFSET: {
				target.model.offsetX = newValues[0];
				target.model.offsetY = newValues[1];
				break;
			}
			default: break;
		}
	}
	/**
	 * Entry points the tween engine calls; both delegate to the view methods.
	 */
	@Override
	public int getValues(PanoRenderer target, int tweenType, float[] returnValues) {
		return getViewValues(target,tweenType,returnValues);
	}

	@Override
	public void setValues(PanoRenderer target, int tweenType, float[] newValues) {
		setViewValues(target,tweenType,newValues);
	}
}
