/*
 * Plays one video through an IjkPlayerPlane onto a SphereRenderer that is created anew for each
 * panorama. SetPanoData builds the renderer and the plane, passes the plugin options and the
 * player's video listener, installs the renderer as the player mode and opens the video. The
 * loaded notification comes from the prepare callback rather than from the first draw. Control and
 * query methods forward to the plane, and queries return 0 once it is released. startdraw uploads
 * a frame only while playing, and enddraw disables the external-texture state after drawing.
 */
package com.player.panoplayer.plugin;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.player.ijkplane.IjkPlayerPlane;
import com.player.render.SphereRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class WVideoPlugin extends Plugin {
	private static final String TAG = "PanoPalyer WVideoPlugin";
	private IjkPlayerPlane mpPlane;
	private SphereRenderer model;

	public WVideoPlugin(PanoPlayer panoplayer) {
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
	synchronized public void SetPanoData(PanoramaData pData) {
		super.SetPanoData(pData);
		
		// The renderer and the plane are both replaced on every call.
		model = new SphereRenderer();
		mpPlane = new IjkPlayerPlane(panoplayer,context, pData);
		mpPlane.setOptions(getOptions());
		mpPlane.setPluginListener(panoplayer.getVideoPluginListener());
		mpPlane.setPrepareCallback(new IjkPlayerPlane.PrepareCallback() {		
			@Override
			public void run(IMediaPlayer mp) {
				// Fires when the player is prepared, which can be before any frame has been drawn.
				panoplayer.notifyPanoOnLoaded();
			}
		});
		panoplayer.setMode(model);
		mpPlane.openVideo();
	}
	


	public void setLogLevel(int level) {
		if(mpPlane != null)
			mpPlane.setLogLevel(level);
	}


	/**
	 * 设置播放器选项
	 */
	public void setOption(int cat, String name, String value) {
		if(mpPlane != null)
			mpPlane.setOption(cat, name, value);
	}


	public void setOption(int cat, String name, long value) {
		if(mpPlane != null)
			mpPlane.setOption(cat, name, value);
	}

	/**
	 * 获取当前播放位置
	 * @return
	 */
	public int getCurPosition() {
		if(mpPlane != null)
			return mpPlane.getCurrentPosition();
		return 0;
	}

	/**
	 * 获取视频长度
	 * @return
	 */
	public int getDuration() {
		if(mpPlane != null)
			return mpPlane.getDuration();
		return 0;
	}

	public int getBufferingTime() {
		if(mpPlane != null)
			return mpPlane.getBufferedTime();
		return 0;
	}

	public int getreadBufferingPercent() {
		if(mpPlane != null)
			return mpPlane.getBufferPercent();
		return 0;
	}

	/**
	 * 暂停视频播放
	 */
	public void pause() {
		if(mpPlane != null)
			mpPlane.pause();
		
	}

	/**停止播放*/
	public void stop() {
		if(mpPlane != null)
			mpPlane.stop();
	}

	public void start() {
		if(mpPlane != null)
			mpPlane.start();
	}

	/**
	 * 跳转
	 * @param msec 跳转位置
	 */
	public void seekTo(int msec) {
		if(mpPlane != null)
			mpPlane.seekTo(msec);
	}

	
	synchronized public void release(){
		Log.d(TAG, "mpPlane release");
		// After release, every forwarding method in this class does nothing until SetPanoData
		// makes a new plane.
		if(mpPlane != null){
			mpPlane.destroy();
			mpPlane = null;
		}
	}
	
	synchronized
	public void startdraw() {
		
		// There is no model null test here, because SetPanoData assigns the renderer together with
		// the plane.
		if (mpPlane != null && mpPlane.hasFrame()
				&& mpPlane.isPlaying() ) {

			// The image and shaders are set on every playing frame, while a paused plane uploads
			// nothing.
			model.setImage(panoramaData.image);
			model.initProgramWithShaders(context);
			GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

			mpPlane.updateFrame();
		}
		
	}

	synchronized
	public void enddraw() {
		GLES20.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
	}

}
