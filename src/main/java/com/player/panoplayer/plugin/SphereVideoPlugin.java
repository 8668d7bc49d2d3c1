/*
 * Plays a sphere video through an IjkVideoPlugin and draws its frames with the sphere renderer
 * from the image data. SetPanoData tears down any earlier player, resets the per-video flags,
 * installs the model and opens the video, and the prepared callback reads the video size and
 * metadata. The renderer calls startdraw before drawing and enddraw after, to enable and disable
 * the external texture. setStaticTexture captures a still frame that startdraw binds when no video
 * frame is drawn, and replayer reopens the stream.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.player.media.PlayerEvent;
import com.player.media.IjkVideoPlugin;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.TextureES;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaMeta;

public class SphereVideoPlugin extends Plugin {

	private static final String TAG = "PanoPalyer VideoPlugin";
	private IjkVideoPlugin mpPlane;
	private PanoRenderer model;
	/**
	 * First frame captured on the non-decoder path; once it is non-null, the size and aspect ratio
	 * have been taken.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Still frame and texture from setStaticTexture, kept for when no video frame is drawn.
	 */
	private Bitmap rebitmap = null;
	/**
	 * Whether the video shaders have been built on the non-decoder path.
	 */
	private boolean isInitProVideo = false;
	TextureES texture;
	PanoramaData mpanoData;
	/**
	 * Makes PanoPlayOnLoaded fire only once per SetPanoData.
	 */
	private boolean isfirst = false;
	
	public SphereVideoPlugin(PanoPlayer panoplayer) {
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
		mpanoData = panodata;
		release();
		mBitmap = null;
		isInitProVideo = false;
		isfirst = false;
		model = panodata.image.getGLSphereModel();
		mpPlane = new IjkVideoPlugin(panoplayer, context, panodata);
		mpPlane.setPluginListener(panoplayer.getVideoPluginListener());
		mpPlane.setPreparedCallback(new IjkVideoPlugin.PreparedCallback()
		{
			@Override
			public void run(IMediaPlayer mp) {		
				float width = mp.getVideoWidth();
				float height = mp.getVideoHeight();
				{
					// With mediacodec 1 the size comes from the player here; otherwise startdraw
					// takes it from the first captured frame. A 3840x1920 video gives an aspect
					// ratio of 2.0, and a zero width or height skips the division.
					if(mpanoData.image.mediacodec == 1){
						panoramaData.image.width = (int)width;
						panoramaData.image.height = (int)height;
						if(width > 0 && height > 0){
							model.setAspectRatio(width/height);
						}
					}
				}	
				parseMediaInfo();
			}
		});
		
		panoplayer.setMode(model);
		mpPlane.openVideo();
	}
	
	private void parseMediaInfo(){
        // Picks the metadata key by device code: "description" for 2004, and "original_format" for
        // 2002, 2005 and 11. Any other code above 2000 leaves infodata null, and Parser still
        // receives it.
        if(panoramaData.image.device>2000||panoramaData.image.device==11){
        	IjkMediaMeta mi = mpPlane.getMediaMeta();
        	String infodata = null;
            switch (panoramaData.image.device){
                  case 2002:
                          infodata = mi.getString("original_format");
                          Log.e(TAG, "detutwins infodata:" +infodata);
                          break;
				  case 11:
					      infodata = mi.getString("original_format");
						  Log.e(TAG, "detusphere800 infodata:" +infodata);
						  break;
                  case 2004:
                          infodata = mi.getString("description");
                          break;
                  case 2005:
                          infodata = mi.getString("original_format");
                          break;
            	} 
              panoramaData.image.Parser(infodata);
            }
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
	 * Synchronized with the draw methods, so it cannot run while startdraw or enddraw holds the
	 * lock. It also drops the still frame, leaving startdraw nothing to fall back to.
	 */
	public synchronized void release(){
		Log.d(TAG, "mpPlane release");
		if(mpPlane != null){
			mpPlane.destroy();
			mpPlane = null;
			texture = null;
			rebitmap = null;
		}
	}
	
	public void reset(){
		Log.d(TAG, "mpPlane reset");
		if(mpPlane != null){
			mpPlane.reset(true);
		}
	}
	
	public Bitmap getCurrentFrame(){
		if(mpPlane != null){
			return mpPlane.captureFrame();
		}
		return null;
	}
	
	public synchronized void startdraw() {
		boolean isdraw = false;
		// Nothing is drawn until the player reports a ready frame and SetPanoData has supplied a
		// model.
		if (mpPlane != null && mpPlane.isVideoFrameReady() && model != null) {
			boolean isdecoderplane = (mpanoData.image.mediacodec == 1);
			if(isdecoderplane){				
				// The decoder path needs no captured frame: the program is built whenever the
				// model is not ready, and each frame goes straight into the external texture.
				if(!model.isReady()){
					model.setImage(panoramaData.image);
					model.initProgramWithShaders(context);
				}
				GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
				mpPlane.updateFrame();
				isdraw = true;
			}else{
				if(mBitmap == null){
					mBitmap = mpPlane.captureFrame();
					if(mBitmap != null){
						panoramaData.image.width = mBitmap.getWidth();
						panoramaData.image.height = mBitmap.getHeight();
						panoramaData.image.isfixed = false;
						panoramaData.image.deviceFilterWithBitmap(mBitmap);
						model.setAspectRatio(mBitmap.getWidth()*1.0f/mBitmap.getHeight());
						model.setImage(panoramaData.image);
						Log.d(TAG, "width = " + mBitmap.getWidth() + ",height" + mBitmap.getHeight());	
					}
				}
			if(mBitmap != null){
				GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
				mpPlane.updateFrame();	
				// Built after the first captured frame, and again after binding the still frame
				// cleared the flag.
				if(!isInitProVideo)
				{
					model.initProgramWithShaders(context);
					isInitProVideo = true;
				}
				isdraw = true;
			}
			}
			
			// Fires as soon as a frame is ready, on either path.
			if(panoplayer.getListener() != null && !isfirst){
				isfirst = true;
				panoplayer.getListener().PanoPlayOnLoaded();
			}
		}
		// a reopen without a still frame hid the model until the video draws again
		if(isdraw) model.enabled = true;
		// fall back to the saved still frame when no video frame was drawn
		if(texture != null && rebitmap != null && !isdraw){
			texture.bind();
			// Clearing the flag makes the next video frame on the non-decoder path rebuild the
			// shaders.
			isInitProVideo = false;
		}
	}
	
	public synchronized void enddraw() {
		{
			GLES20.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		}
	}
	
	public synchronized void setStaticTexture(){
		if(texture != null){
			texture.free();
		}
		rebitmap = null;
    	texture = null;
    	// The old texture is freed first, and a new frame is captured only if one is ready; with
    	// no frame, both fields stay null and no event is queued.
    	if(mpPlane != null && mpPlane.isVideoFrameReady()){
			rebitmap = mpPlane.captureFrame();
		}
		
		if(rebitmap == null){
			return;
		}
		texture = new TextureES();
		PlayerEvent event = new PlayerEvent()
        {
            @Override
            public void run()
            {
            	// Checked again inside the event because release or a later call may clear these
            	// fields before the event runs.
            	if(rebitmap != null && texture != null){
                	texture.setPhoto(rebitmap);
                	if(panoplayer.model != null){
    					panoplayer.model.initProgram(context);
                	}
            	}
            }
        };
        panoplayer.events.add(event);
	}
	
	public void replayer(){
		if(mpPlane != null){
			if(texture == null || rebitmap == null){
				panoplayer.model.enabled = false;
			}
			mpPlane.reopen();
		}
	}
}
