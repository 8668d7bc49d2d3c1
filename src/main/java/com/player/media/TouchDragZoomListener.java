/*
 * Turns one-finger drags into a clamped 2D offset and two-finger pinches into a clamped zoom
 * factor, kept in the public fields zoom, offsetX and offsetY for other code to read. The listener
 * returned by getTouchListener must be attached to a view for any of this to update. It uses the
 * same idle, drag and zoom state machine as a pointer-count-driven reset, switching mode on the
 * first move event of a gesture.
 */
package com.player.media;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class TouchDragZoomListener{
	Context context;
	/**
	 * zoom stays in [0.5, 3] and both offsets in [-0.8, 0.8].
	 */
	public float zoom = 1.0f;
	public float offsetX = 0.0f, offsetY = 0.0f;

	private final int MODE_IDLE = 0;
	private final int MODE_DRAG = 1;
	private final int MODE_ZOOM = 2;

	private int mode = MODE_IDLE;	

	private float lastX;
	private float lastY;
	private float lastSpacing = 0;

	public TouchDragZoomListener(Context context){
		this.context = context;
		
	}

	public View.OnTouchListener getTouchListener(){
		return touchListener;
	}

	private void reset(){
		lastSpacing = 0;
		lastX = 0;
		lastY = 0;
		mode = MODE_IDLE;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int count = event.getPointerCount();
			if(count == 1 && mode != MODE_DRAG){
				reset();
				lastX = event.getX();
				lastY = event.getY();
			}else if(count > 1 && mode != MODE_ZOOM){
				reset();
			}

			switch(event.getAction()) {
			case MotionEvent.ACTION_UP:
				reset();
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

					// A 100 px horizontal drag moves offsetX by 0.25.
					double rate = 0.0025;
					offsetX += dx * rate;
					if(offsetX > 0.8f) offsetX = 0.8f;
					if(offsetX < -0.8f) offsetX = -0.8f;

					// Vertical panning is allowed only above zoom 1.3, otherwise offsetY snaps
					// back to 0; dy is subtracted, so dragging down lowers offsetY.
					if(zoom > 1.3f){
						offsetY -= dy * rate;
					}else{
						offsetY = 0;
					}

					if(offsetY > 0.8f) offsetY = 0.8f;
					if(offsetY < -0.8f) offsetY = -0.8f;

					break;
				}

				if(mode == MODE_IDLE){
					mode = MODE_ZOOM;
					lastSpacing = spacing(event);
					break;
				}

				float spacing = spacing(event);
				// Changes of 2 px or less are dropped rather than saved up, since lastSpacing is
				// updated either way.
				if(Math.abs(spacing - lastSpacing) > 2f){
					zoomBy(spacing, lastSpacing);
				}
				lastSpacing = spacing;

				break;
				
			default:			
			}

			// Updated after every event, so each drag delta is measured from the previous event.
			lastX = event.getX();
			lastY = event.getY();
			
			return true; 
		}};

		private float spacing(final MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		/**
		 * Scales the spread change by the screen diagonal: on 1080x1920 the diagonal is about 2203
		 * px, so spreading the fingers by 220 px adds 220 * 2.5 * 2 / 2203, about 0.5, to zoom.
		 */
		private void zoomBy(float newSpacing, float lastSpacing){
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float width = dm.widthPixels;
			float height = dm.heightPixels;
			float dist = width * width + height * height;
			zoom += (newSpacing - lastSpacing) * 2.5f / Math.sqrt(dist) * 2;
			if(zoom > 3){
				zoom = 3;
			}else if(zoom < 0.5f){
				zoom = 0.5f;
			}
		}
}
