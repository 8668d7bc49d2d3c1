/*
 * Drives four video planes as one panorama source: pause, stop, start and seekTo go to each plane
 * that exists, while position, duration and buffering are read from the first plane only.
 * SetPanoData takes the sphere renderer from the panorama image, hands it to the player as its
 * mode and clears the first-load flag. On each frame, startdraw uploads the four planes only when
 * every plane exists and has a frame. enddraw then turns the external-texture state back off, so
 * the two calls bracket the drawing.
 */
package com.player.panoplayer.plugin;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.player.ijkplane.IjkPlayerPlane;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;

public class Video4Plugin extends Plugin {
	private static final String TAG = "PanoPalyer Video4Plugin";
	private IjkPlayerPlane mpPlane0;
	private IjkPlayerPlane mpPlane1;
	private IjkPlayerPlane mpPlane2;
	private IjkPlayerPlane mpPlane3;
	PanoramaData mpanoData;
	/**
	 * False until the first frame in which all four planes are drawn while a listener is attached.
	 * It gates the single loaded notification and is cleared again by SetPanoData.
	 */
	private boolean isfirst = false;
	private PanoRenderer model;
	public int[] textureNames = new int[4];

	public Video4Plugin(PanoPlayer panoplayer) {
		super(panoplayer);
	}

	@Override
	public void EnablePlugin() {
		super.EnablePlugin();
	}
	
	@Override
	public void DisablePlugin() {
		super.DisablePlugin();
		release();
	}
	
	public void release(){
		Log.d(TAG, "mpPlane release");
	}
	
	@Override
	synchronized public void SetPanoData(PanoramaData pData) {
		super.SetPanoData(pData);
		mpanoData = pData;
		model = pData.image.getGLSphereModel();
		panoplayer.setMode(model);
		isfirst=false;
		
	}
	

	public int getCurPosition() {
		// Timing and buffering come from plane 0 alone, and 0 is returned while that plane does
		// not exist.
		if(mpPlane0 != null)
			return mpPlane0.getCurrentPosition();
		return 0;
	}
	
	public int getDuration() {
		if(mpPlane0 != null)
			return mpPlane0.getDuration();
		return 0;
	}

	public int getBufferingTime() {
		if(mpPlane0 != null)
			return mpPlane0.getBufferedTime();
		return 0;
	}

	public int getreadBufferingPercent() {
		if(mpPlane0 != null)
			return mpPlane0.getBufferPercent();
		return 0;
	}

	public void pause() {
		if(mpPlane0 != null)
			mpPlane0.pause();
		if(mpPlane1 != null)
			mpPlane1.pause();
		if(mpPlane2 != null)
			mpPlane2.pause();
		if(mpPlane3 != null)
			mpPlane3.pause();
	}

	public void stop() {
		if(mpPlane0 != null)
			mpPlane0.stop();
		if(mpPlane1 != null)
			mpPlane1.stop();
		if(mpPlane2 != null)
			mpPlane2.stop();
		if(mpPlane3 != null)
			mpPlane3.stop();
	}

	public void start() {
		if(mpPlane0 != null)
			mpPlane0.start();
		if(mpPlane1 != null)
			mpPlane1.start();
		if(mpPlane2 != null)
			mpPlane2.start();
		if(mpPlane3 != null)
			mpPlane3.start();
	}

	public void seekTo(int posec) {
		if(mpPlane0 != null)
			mpPlane0.seekTo(posec);
		if(mpPlane1 != null)
			mpPlane1.seekTo(posec);
		if(mpPlane2 != null)
			mpPlane2.seekTo(posec);
		if(mpPlane3 != null)
			mpPlane3.seekTo(posec);
	}


	
	
	synchronized
	public void startdraw() {
		
		// Drawing is all-or-nothing: if any plane is missing or has no frame, or no renderer is
		// set, nothing is bound this frame.
		if (mpPlane0 != null && mpPlane1 != null&& mpPlane2 != null&& mpPlane3 != null&&
				mpPlane0.hasFrame() && mpPlane1.hasFrame()&&mpPlane2.hasFrame()&&mpPlane3.hasFrame()&&
				model != null) {
			

			// The image and shader program are set up again on every drawn frame, not just once.
			model.setImage(panoramaData.image);
			model.initProgramWithShaders(context);
			GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
			mpPlane0.updateFrame();
			mpPlane1.updateFrame();
			mpPlane2.updateFrame();
			mpPlane3.updateFrame();
			// The loaded notification fires at most once per SetPanoData, and only if a listener
			// is attached when the first complete frame is drawn.
			if(panoplayer.getListener() != null && !isfirst)
			{
				isfirst = true;
				panoplayer.notifyPanoOnLoaded();
			}
		}
		
	}

	synchronized
	public void enddraw() {
		GLES20.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
	}

}
