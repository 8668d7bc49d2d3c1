/*
 * Turns touches on the panorama view into view angles and a field of view. One-finger drags add to
 * yaw and pitch. Two-finger pinches change fov, except in the fisheye mode with a sphere360 image
 * and rz of -90 or -180, where the pinch delta goes to the renderer's fisheye animation. A small
 * state machine (idle, drag, zoom) decides whether a move starts a gesture or applies a delta. A
 * GestureDetector reports long presses to an optional listener. getAngles returns {0, pitch, yaw},
 * adding gyroscope orientation when gyro is enabled.
 */
package com.player.media;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;

@SuppressWarnings("deprecation")
public class PanoramaTouchHandler implements View.OnLongClickListener , View.OnTouchListener{

	public interface OnPanoramaLongPressListener{
		void onLongPress(float x, float y);
	}	

	Context context;
	PanoRenderer view;

	/**
	 * Pinch-zoom limits for the normal path; setFov itself does not clamp to them.
	 */
	private float maxFov = 150f;
	private float minFov = 30f;

	private final int MODE_IDLE = 0;
	private final int MODE_DRAG = 1;
	private final int MODE_ZOOM = 2;

	/**
	 * Leaves IDLE on the first move event, becoming DRAG for one pointer and ZOOM for more, and
	 * returns to IDLE on lift or a change in pointer count.
	 */
	private int mode = MODE_IDLE;
	private float lastX;
	private float lastY;
	private float lastSpacing = 0;
	private float fov = 90;

	protected float[] angles;
	/**
	 * Accumulated view angles in radians, as the pitch checks against plus or minus PI/2 show.
	 */
	public float pitch, yaw;

	OnPanoramaLongPressListener longPressListener;
	GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

		@Override
		public void onLongPress(MotionEvent e) {
			// Counts only if the finger sits within 80 px, summing x and y distance, of the last
			// tracked point: a drift of 50 px in x and 20 px in y gives 70 and fires.
			if (Math.abs(e.getX() - PanoramaTouchHandler.this.lastX) + Math.abs(e.getY() - PanoramaTouchHandler.this.lastY) < 80)
			{
				longPressListener.onLongPress(e.getX(), e.getY());
			}

			Log.e("", "onLongPress");
		}

		@Override
		public boolean onDown(MotionEvent e) {
			Log.e("", "onDown");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			Log.e("", "onFling");
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	});

	boolean zoomEnabled = true;
	boolean gyroEnabled = false;

	public void setGyroEnabled(boolean gyroEnabled){
		this.gyroEnabled = gyroEnabled;
		if(this.gyroEnabled){
			GyroscopeSensor.start(context);
		}else{
			GyroscopeSensor.stop();
		}
	}

	/**
	 * With gyro on and a reading available, returns sensor angles offset by the touch angles.
	 * Otherwise any values left in angles are folded into pitch and yaw and zeroed, so each is
	 * added only once.
	 */
	public float[] getAngles(){
		if(gyroEnabled){
			int rot = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();
			angles = GyroscopeSensor.getOrientation(rot);
			if(angles != null){
				return new float[]{ angles[0] , angles[1] + pitch, angles[2] + yaw };
			}
		}
		pitch += angles[1];
		yaw += angles[2];
		angles[0] = 0;
		angles[1] = 0;
		angles[2] = 0;
		return new float[]{ 0, pitch, yaw };
	}

	public PanoramaTouchHandler(Context context, PanoRenderer view) {
		super();
		this.context = context;
		this.view = view;
		this.angles = new float[3];
	}

	long lastEventTime;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector is fed only while a listener is set, because onLongPress calls the listener
		// without a null check.
		if(longPressListener != null) gestureDetector.onTouchEvent(event);

		// A single pointer outside drag mode restarts tracking at the current point. A second
		// pointer outside zoom mode resets, so the next move enters zoom.
		int count = event.getPointerCount();
		if(count == 1 && mode != MODE_DRAG){
			resetTouch();
			lastX = event.getX();
			lastY = event.getY();
		}else if(count > 1 && mode != MODE_ZOOM){
			resetTouch();
		}

		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			resetTouch();
			break;
		case MotionEvent.ACTION_MOVE:
			if(count == 1){
				if(mode == MODE_IDLE){
					mode = MODE_DRAG;
					lastX = event.getX();
					lastY = event.getY();
					break;
				}

				float x = event.getX();
				float y = event.getY();

				float dx = x - lastX;
				float dy = y - lastY;

				// Moves under 5 px in total keep the old anchor, so small moves add up until they
				// pass the threshold.
				if(Math.abs(dx) + Math.abs(dy) > 5){
					lastX = x;
					lastY = y;
					// With angle fixed at 0, sin is 0 and cos is 1, so yaw follows dx alone and
					// pitch follows dy alone.
					float angle = 0;
					float sin = (float)Math.sin(angle);
					float cos = (float)Math.cos(angle);
									
					// In this fisheye case yaw turns at half the usual rate and dx is not clamped.
					if(view.player_viewmodel==ViewMode.VIEWMODE_FISHEYE&&view.model.image.device==Image.DEVICE_SPHERE360&&(view.model.image.rz==-90||view.model.image.rz==-180)){
						float newyaw = (dx * cos + dy * sin);
						yaw += (newyaw * 0.0015);
						
					}else{
						// With dx clamped to plus or minus 200, one step adds at most 0.6 rad of
						// yaw.
						if(dx > 200)
						dx = 200;
					if(dx < -200){
					dx = -200;
					}
						
						yaw += (dx * cos + dy * sin) * 0.0030;
						
					}

						// Pitch grows only while below PI/2 and shrinks only while above -PI/2, so
						// it stops near the poles; a dy of 100 adds 0.2 rad, so one step can pass
						// the limit.
						if(pitch < Math.PI/2 && dy>0 || pitch > -Math.PI/2 && dy<0)
						pitch += (-dx * sin + dy * cos) * 0.0020;
					
				
				}
				

				break;
			}

			// The first two-finger move only records the spacing, and later moves zoom against it.
			if(mode == MODE_IDLE){
				mode = MODE_ZOOM;
				lastSpacing = spacing(event);
				break;
			}

			if(zoomEnabled) {
				float spacing = spacing(event);
				// Positive when the fingers close, so pinching in widens the view: closing by 50
				// px adds 10 to fov.
				float spacingDelta = lastSpacing - spacing;
				lastSpacing = spacing;
				if(view.player_viewmodel==ViewMode.VIEWMODE_FISHEYE&&view.model.image.device==Image.DEVICE_SPHERE360&&(view.model.image.rz==-90||view.model.image.rz==-180)){
					view.setfisheyeAnimationViewMode(spacingDelta);
				}else{				
				fov = fov + spacingDelta * 0.2f;
				if (fov > maxFov) {
					fov = maxFov;
					break;
				}
				if (fov < minFov) {
					fov = minFov;
					
				}
				}
			}

			break;
			
		default:			
		}
			
		
		return true;
	}

	private void resetTouch(){
		lastSpacing = 0;
		lastX = 0;
		lastY = 0;
		mode = MODE_IDLE;
	}

	private float spacing(final MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onLongClick(View v) {
		longPressListener.onLongPress(lastX, lastY);
		return false;
	}

	public void setLongPressListener(OnPanoramaLongPressListener listener){
		this.longPressListener = listener;
	}

	public void setZoomEnabled(boolean enabled){
		this.zoomEnabled = enabled;
	}

	public float getFov(){
		return fov;
	}

	public void setFov(float fov){
		this.fov = fov;
	}

	public void setMinFov(float minFov){
		this.minFov = minFov;
	}

	public void setMaxFov(float maxFov){
		this.maxFov = maxFov;
	}

	public void setPitch(float angle){
		pitch = angle;
	}

	public void setYaw(float angle){
		yaw = angle;
	}

	public boolean isGyroEnabled(){
		return gyroEnabled;
	}
}
