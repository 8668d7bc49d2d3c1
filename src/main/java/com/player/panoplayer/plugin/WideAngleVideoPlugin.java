/*
 * Plays a wide-angle video through an IjkVideoPlugin on a new SphereRenderer for each video.
 * SetPanoData releases any earlier player, opens the new one and reports loading from the prepared
 * callback. The renderer calls startdraw before drawing and enddraw after. The first ready frame
 * is captured once to size the image and build the shaders, and later calls only enable the
 * external texture and pull the newest frame. The other methods forward to the player, returning 0
 * or null when there is none.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.player.media.IjkVideoPlugin;
import com.player.render.SphereRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class WideAngleVideoPlugin extends Plugin {

	private static final String TAG = "PanoPalyer WVideoPlugin";
	private IjkVideoPlugin mpPlane;
	private SphereRenderer model;
	/**
	 * First captured frame; once it is non-null the model has been set up, and SetPanoData clears
	 * it so the next video is set up again.
	 */
	private Bitmap mBitmap = null;
	
	public WideAngleVideoPlugin(PanoPlayer panoplayer) {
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
	
	@Override
	public synchronized void SetPanoData(PanoramaData panodata) {
		super.SetPanoData(panodata);
		release();
		mBitmap = null;
		// A new renderer for each video, so nothing set on the earlier model carries over.
		model = new SphereRenderer();
		mpPlane = new IjkVideoPlugin(panoplayer, context, panodata);
		mpPlane.setPluginListener(panoplayer.getVideoPluginListener());
		mpPlane.setPreparedCallback(new IjkVideoPlugin.PreparedCallback()
		{
			@Override
			public void run(IMediaPlayer mp) {		
				// Loading is reported at prepare time, before any frame has been drawn.
				if(panoplayer.getListener() != null){
					panoplayer.getListener().PanoPlayOnLoaded();
				}	
			}
		});
		
		panoplayer.setMode(model);
		mpPlane.openVideo();
	}
	
	/* 
	 * 设置日志等级
	 */
	public void setLogLevel(int level){
		if(mpPlane != null){
	         mpPlane.setLogLevel(level);
		}
	}
	
	public void setOption(int category, String name, String value){
		if(mpPlane != null){
	         mpPlane.setOption(category, name,value);
		}
	}
	
	public void setOption(int category, String name, long value){
		if(mpPlane != null){
	         mpPlane.setOption(category, name,value);
		}
	}
	public int getCurPosition(){
		if(mpPlane != null){
			return mpPlane.getCurrentPosition();
		}
		return 0;
	}
	
	public int getDuration(){
		if(mpPlane != null){
			return mpPlane.getDuration();
		}
		return 0;
	}
	
	public int getBufferingTime(){
		if(mpPlane != null){
			return mpPlane.getBufferedDuration();
		}
		return 0;
	}
	public int getreadBufferingPercent(){
		if(mpPlane != null){
			return mpPlane.getBufferPercent();
		}
		return 0;
	}
	
	public void pause(){
		if(mpPlane != null){
			mpPlane.pausePlayback();
		}
	}
	
	public void stop(){
		if(mpPlane != null){
			mpPlane.stopPlayback();
		}
	}
	
	public void start(){
		if(mpPlane != null){
			mpPlane.startPlayback();
		}
	}
	
	public void seekTo(int lMsec){
		if(mpPlane != null){
			mpPlane.seekTo(lMsec);
		}
	}
	
	/**
	 * Synchronized with the draw methods, so the player cannot be destroyed while startdraw or
	 * enddraw holds the lock.
	 */
	public synchronized void release(){
		Log.d(TAG, "mpPlane release");
		if(mpPlane != null){
			mpPlane.destroy();
			mpPlane = null;
		}
	}
	
	public Bitmap getCurrentFrame(){
		if(mpPlane != null){
			return mpPlane.captureFrame();
		}
		return null;
	}
	
	public synchronized void startdraw() {	
		if (mpPlane != null && mpPlane.isVideoFrameReady()) {
			if(mBitmap == null){
				mBitmap = mpPlane.captureFrame();
				if(mBitmap != null){
					panoramaData.image.width = mBitmap.getWidth();
	            	panoramaData.image.height = mBitmap.getHeight();
					// The image size is set before the shaders are built; a 1920x1080 frame gives
					// an aspect ratio of about 1.78.
					model.setImage(panoramaData.image);
					model.initProgramWithShaders(context);
					model.setAspectRatio(mBitmap.getWidth()*1.0f/mBitmap.getHeight());
					Log.d(TAG, "width = " + mBitmap.getWidth() + ",height" + mBitmap.getHeight());	
				}
			}
			// If the capture returned null, no frame is drawn and the capture is tried again on
			// the next call.
			if(mBitmap != null){
				GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
				mpPlane.updateFrame();	
			}
		}
	}
	
	public synchronized void enddraw() {
		GLES20.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
	}
}
