/*
 * Adapts a GLPlayerView to the Universal Tween Engine: getValues copies the values picked by a
 * tween type into an array and returns how many it wrote, and setValues writes interpolated values
 * back in the same slot order. Values come from the view's gesture and model fields, and both
 * directions do nothing when the view or its model is null.
 */
package com.player.ijkplane;

import aurelienribon.tweenengine.TweenAccessor;

import com.player.panoplayer.GLPlayerView;

public class ViewTweenAccessor implements TweenAccessor<GLPlayerView> {
  public static final int TYPE_FOVY = 1;
  //zoom and eye offset
  public static final int TYPE_FOVY_EYE_OFFSET = 2;
  //pitch and eye offset
    public static final int TYPE_PITCH_EYE_OFFSET = 3;
    public static final int TYPE_FOVY_PITCH_YAW_EYE_OFFSET = 4;
    /**
     * Has no case in either switch, so reads return 0 and writes change nothing.
     */
    public static final int TYPE_RESERVED = 5;
    public static final int TYPE_FULL_ORIENTATION = 6;
    public static final int TYPE_POSITION = 7;
    public static final int TYPE_PITCH = 8;
    public static final int TYPE_YAW = 9;
    @Override
    public int getValues(GLPlayerView target, int tweenType, float[] returnValues) {
      return readValues(target,tweenType,returnValues);
    }
    /**
     * The count says how many slots are filled; 0 for a null view or model or an unknown type.
     * Types 4 and 6 fill four and five slots, above the Tween Engine's default combined-attribute
     * limit of three, which must be raised for them.
     */
    public int readValues(GLPlayerView target, int tweenType, float[] returnValues){
      if(target == null){
        return 0;
      }
      if (target.model == null) {
        return 0;
      }
      switch (tweenType) {
        case TYPE_FOVY:
          returnValues[0] = target.gesture.getFovy();
          return 1;
        case TYPE_FOVY_EYE_OFFSET:
          returnValues[0] = target.gesture.getFovy();
          returnValues[1] = target.model.eyeOffsetZ;
          return 2;
        case TYPE_PITCH_EYE_OFFSET:
          // Euler index 1 is read as pitch here and index 2 as yaw in the combined types.
          returnValues[0] = target.gesture.getEuler()[1];
          returnValues[1] = target.model.eyeOffsetZ;
          return 2;
        // Order is fovy, pitch (euler[1]), yaw (euler[2]), eyeOffsetZ; writeValues expects the same order.
        case TYPE_FOVY_PITCH_YAW_EYE_OFFSET:
          returnValues[0] = target.gesture.getFovy();
          returnValues[1] = target.gesture.getEuler()[1];
          returnValues[2] = target.gesture.getEuler()[2];
          returnValues[3] = target.model.eyeOffsetZ;
          return 4;
        case TYPE_FULL_ORIENTATION:
          returnValues[0] = target.gesture.getFovy();
          returnValues[1] = target.gesture.getEuler()[1];
          returnValues[2] = target.gesture.getEuler()[2];
          returnValues[3] = target.model.eyeOffsetZ;
          returnValues[4] = target.model.nearPlane;
          return 5;
        // Uses only the model's offsets; the gesture is not read.
        case TYPE_POSITION:
          returnValues[0] = target.model.offsetX;
          returnValues[1] = target.model.offsetY;
          return 2;
        case TYPE_PITCH:
          // Reads the gesture's pitch field directly rather than getEuler(), unlike the combined
          // types.
          returnValues[0] = target.gesture.pitch;
          return 1;
        case TYPE_YAW:
          returnValues[0] = target.gesture.yaw;
          return 1;
      }
      return 0;
    }

    @Override
    public void setValues(GLPlayerView target, int tweenType, float[] newValues) {
      writeValues(target, tweenType, newValues);
    }

    public void writeValues(GLPlayerView target, int tweenType, float[] newValues) {
      if(target == null){
        return;
      }
      if (target.model == null) {
        return;
      }
      switch (tweenType) {
        case TYPE_FOVY:
          target.gesture.setFovy(newValues[0]);
          break;
        case TYPE_FOVY_EYE_OFFSET:
          target.gesture.setFovy(newValues[0]);
          target.model.eyeOffsetZ = newValues[1];
          break;
        case TYPE_PITCH_EYE_OFFSET:
          // Only the gesture's pitch changes here; model.pitch is left as is, unlike types 4 and
          // 6.
          target.gesture.setPitch(newValues[0]);
          target.model.eyeOffsetZ = newValues[1];
          break;
        // Pitch and yaw go to both the gesture and the model's pitch and yaw fields, keeping the two in
        // step.
        case TYPE_FOVY_PITCH_YAW_EYE_OFFSET:
          target.gesture.setFovy(newValues[0]);
          target.gesture.setPitch(newValues[1]);
          target.model.pitch = newValues[1];
          target.gesture.yaw = newValues[2];
          target.model.yaw = newValues[2];
          target.model.eyeOffsetZ = newValues[3];
          break;
        case TYPE_FULL_ORIENTATION:
          target.gesture.setFovy(newValues[0]);
          target.gesture.setPitch(newValues[1]);
          target.model.pitch = newValues[1];
          target.gesture.yaw = newValues[2];
          target.model.yaw = newValues[2];
          target.model.eyeOffsetZ = newValues[3];
          target.model.nearPlane = newValues[4];
          break;
        case TYPE_POSITION:
          // Moves the model only; orientation and zoom are untouched.
          target.model.offsetX = newValues[0];
          target.model.offsetY = newValues[1];
          break;
        case TYPE_PITCH:
          // Direct field write that bypasses setPitch and leaves the model untouched, as the yaw
          // case below also does.
          target.gesture.pitch = newValues[0];
          break;
        case TYPE_YAW:
          target.gesture.yaw = newValues[0];
          break;
      }
    }
}
