/*
 * Plays one panoramic video through a single IjkPlayerPlane and feeds its frames to the sphere
 * renderer taken from the panorama image. SetPanoData builds and opens a fresh plane with the
 * plugin options and the player's video listener. Its prepare callback writes the decoded size
 * back into the image data and sets the renderer's aspect ratio. Playback and query methods
 * forward to the plane, and do nothing or return 0 once it is gone. startdraw sets up shaders
 * once, uploads frames while playing and raises the loaded notification once; release destroys the
 * plane.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.player.ijkplane.IjkPlayerPlane;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.TextureES;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaMeta;

public class VideoPlugin extends Plugin {
	private static final String TAG = VideoPlugin.class.getSimpleName();
	private IjkPlayerPlane mpPlane;
	private PanoRenderer model;
	TextureES texture;
	/**
	 * Whether shaders are set up for the current source. SetPanoData clears it, so the next drawn
	 * frame builds them again.
	 */
	private boolean isInitProVideo = false;
	private Bitmap rebitmap = null;
	/**
	 * Reset by SetPanoData so that each new panorama raises the loaded notification once.
	 */
	private boolean isfirst=false;

	public VideoPlugin(PanoPlayer panoplayer) {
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
		isInitProVideo = false;
		isfirst=false;
		model = pData.image.getGLSphereModel();
		mpPlane = new IjkPlayerPlane(panoplayer,context, pData);
		mpPlane.setOptions(getOptions());
		mpPlane.setPluginListener(panoplayer.getVideoPluginListener());
		mpPlane.setPrepareCallback(new IjkPlayerPlane.PrepareCallback() {		
			@Override
			public void run(IMediaPlayer mp) {
				float width = mp.getVideoWidth();
		        float height = mp.getVideoHeight();
		        // The decoded size is stored even when it is zero. The aspect ratio changes only
		        // when both sides are positive, which avoids dividing by zero, so 1920 by 960
		        // gives 2.0.
		        panoramaData.image.width = (int)width;
		        panoramaData.image.height = (int)height;
		        if (width> 0 && height > 0) {
		        	
		            model.setAspectRatio( width / height);
		        }
			}
		});
		panoplayer.setMode(model);
		mpPlane.openVideo();
	}
	//从视频元数据中解析设备信息
	private void parseMediaInfo(){
		// Only device code 11 or codes above 2000 read metadata, and the tag read depends on the
		// code. For example, 2004 parses the description tag and 2002 the original_format tag,
		// while other codes above 2000 pass null to Parser.
		if(panoramaData.image.device > 2000 || panoramaData.image.device == 11){
			IjkMediaMeta meta = mpPlane.getMediaMeta();
			String infodata = null;
			switch (panoramaData.image.device) {
			case 11:
				 infodata = meta.getString("original_format");
				 Log.e(TAG, "detusphere800 infodata:"+ infodata);
				break;
			case 2002:
				 infodata = meta.getString("original_format");
				 Log.e(TAG, "detutwins infodata:"+ infodata);
				break;
			case 2004:
				infodata = meta.getString("description");
				break;
			case 2005:
				infodata = meta.getString("original_format");
				break;
			default:
				break;
			}
			panoramaData.image.Parser(infodata);
		}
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

	public void resume(){
		if(mpPlane != null){
			mpPlane.resumeIfNeeded();
		}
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
	 * @param posec 跳转位置
	 */
	public void seekTo(int posec) {
		if(mpPlane != null)
			mpPlane.seekTo(posec);
	}

	public void releasePlayer(){
	}
	
	/**释放播放器和纹理*/
	synchronized public void release(){
		Log.d(TAG, "mpPlane release");
		// The texture and bitmap are cleared only when a plane existed; a second call only logs,
		// because the plane is then null.
		if(mpPlane != null){
			mpPlane.destroy();
			mpPlane = null;
			texture = null;
			rebitmap = null;
		}
	}
	/**重置播放器*/
	public void reset(){
		Log.d(TAG, "mpPlane reset");
		if(mpPlane != null){
			mpPlane.resetPlayer(true);
		}
	}
	
	
	/**
	 * Video init runs once per setup, guarded by isInitProVideo; the frame is uploaded only while
	 * playing.
	 */
	synchronized
	public void startdraw() {
		boolean isUpdate = false;
		// Nothing is drawn until the plane has a frame and a renderer is set.
		if (mpPlane != null&& mpPlane.hasFrame()&&
				model != null&&mpPlane != null) {
			if(!isInitProVideo)
			{
				model.initProgramWithShaders(context);
				isInitProVideo = true;
			}
			// A frame is uploaded only while the plane is playing; while it is paused, no new
			// frame is uploaded.
			if(mpPlane != null &&mpPlane.isPlaying()){
				isUpdate = true;
				GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
				mpPlane.updateFrame();
			// Until the renderer reports itself visible, each playing frame copies the plane's
			// texture scale into the image and hands the image to the renderer.
			if(!model.isVisible())
			{
				panoramaData.image.texturerange = mpPlane.getTextureScale();
				model.setImage(panoramaData.image);
			}
			}
		}
		// This sits outside the frame test, so the notification waits only for a listener and a
		// visible renderer.
		if(panoplayer.getListener() != null && !isfirst && model != null && model.isVisible())
		{
			isfirst = true;
			panoplayer.notifyPanoOnLoaded();
		}

		// When no frame was uploaded and a texture and bitmap are both held, that texture is bound
		// instead. Shader setup is cleared so that it runs again once video frames return.
		if (texture != null && rebitmap != null && !isUpdate) {
			texture.bind();
			isInitProVideo = false;

		}
		
	}

	synchronized
	public void enddraw() {
		GLES20.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
	}
	
	public boolean GetVideoHardcodecs(){
		// Requires a live plane: unlike the other forwards there is no null test, so it must be
		// called between SetPanoData and release.
		return mpPlane.isHardwareDecoder();
	}

	synchronized
	public void setStaticTexture() {
	}
	
	public void replayer() {
		if(mpPlane != null)
			mpPlane.reopen();
		
	}
}
