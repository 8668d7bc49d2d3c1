/*
 * Decodes a video with IjkMediaPlayer into an OpenGL external texture for the panorama view and
 * reports progress and status to an IPanoPlayerVideoPluginListener. openVideo builds the player
 * and prepares it asynchronously. onPrepared then queues a PlayerEvent on panoPlayer.events that
 * creates the SurfaceTexture and Surface the player draws into, and updateFrame latches each new
 * frame into that texture. playState tracks the player's lifecycle to guard calls, while status is
 * the value reported to listeners; the player callbacks and the first shown frame move status.
 * Surface-holder callbacks start playback when the view's surface appears and pause it when the
 * surface goes away.
 */
package com.player.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.IPanoPlayerVideoPluginListener;
import com.player.panoplayer.PanoPlayer;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 基于 IjkMediaPlayer 的视频解码插件
 *
 */
public class IjkVideoPlugin implements IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnVideoSizeChangedListener{

    private static final String LOG_TAG = "IjkMediaPanoPalyer VideoPlugin";
    private IjkMediaPlayer mediaPlayer;
    /**
     * Internal lifecycle read by hasActivePlayer to guard player calls; it is kept apart from
     * status, which is what listeners see.
     */
    private int playState = STATE_IDLE;

    private Context context;
    private PanoramaData panoramaData;
    private PanoPlayer panoPlayer;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int textureId = -1;    // OpenGL texture name
    private boolean frameReady;    // surfaceTexture has a new frame
    /**
     * Set by the first frame-available callback after openVideo and reported by isVideoFrameReady.
     */
    private boolean hasVideoFrame = false;

    private IPanoPlayerVideoPluginListener pluginListener;
    /**
     * Last status sent to the listener; the comparisons against it keep each transition from being
     * reported twice in a row.
     */
    private PanoPlayer.PanoVideoPluginStatus status;
    /**
     * Holds the buffer argument of onBufferingUpdate, which getBufferedDuration reads as a
     * percentage.
     */
    private float bufferPercent = 0f;
    int reserved = 0;

    private boolean firstFrameShown = false;  // set once the first frame after opening has been shown


    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;
    private static final int STATE_SURFACE_WAIT = 6;

    private static final int STATE_RELEASED = 8;

    /**
     * True in any state other than error, idle or opening, as long as a player exists; calls that
     * need a prepared player check this first.
     */
    protected boolean hasActivePlayer() { return (mediaPlayer != null
            && playState != STATE_ERROR
            && playState != STATE_IDLE
            && playState != STATE_OPENING);
    }

    /**
     * Wraps a bare URL in a PanoramaData whose image carries only the url, so mediacodec keeps the
     * Image default.
     */
    public IjkVideoPlugin(PanoPlayer panoPlayer, Context context, String url) {
        PanoramaData panoramaData = new PanoramaData();
        panoramaData.image= new Image();
        panoramaData.image.url = url;
        configure(panoPlayer, context, panoramaData);
    }

    public IjkVideoPlugin(PanoPlayer panoPlayer, Context context, PanoramaData panoramaData) {
        configure(panoPlayer, context, panoramaData);
    }

    /**
     * Sets the objects that openVideo reads: panoramaData.image.url and mediacodec, and
     * panoPlayer's view and listener. An existing mediaPlayer is left as it is until openVideo
     * replaces it.
     */
    public void configure(PanoPlayer panoPlayer, Context context, PanoramaData panoramaData) {
        playState = STATE_IDLE;
        this.panoPlayer = panoPlayer;
        this.context = context;
        this.panoramaData = panoramaData;
    }

    /**
     * Counts latched frames up to 1; updateFrame keeps textureReady false while the count is 0.
     */
    private int frameSkipCount = 0;
    public static final int VIEW_MODE_NORMAL = 0;
    public static final int VIEW_MODE_GYRO = 1;
    public static final int VIEW_MODE_VR = 2;
    public static final int VIEW_MODE_FISHEYE = 3;



    /**
     * 打开视频并异步准备播放
     */
    public synchronized void openVideo() {

        // Drops any earlier player first, also one still preparing or failed, so two players never
        // decode into the same texture.
        if (mediaPlayer != null) {
            release(false);
        }

        // Clears the per-video frame flags so the new player's first frame is again hidden and
        // again switches status to playing.
        firstFrameShown = false;
        hasVideoFrame = false;
        frameReady = false;
        frameSkipCount = 0;

        // Surface creation and destruction start and pause playback through surfaceCallback.
        panoPlayer.getPanoView().getHolder().addCallback(surfaceCallback);
        Log.d(LOG_TAG, "openVideo start");

        try {
            // Listeners see UNPREPARED until updateFrame latches the first frame; onPrepared does
            // not change status.
            status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_UNPREPARED;
            mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", panoramaData.image.mediacodec); //判断是否开启硬解码
            mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_all_videos", 1L); //设置为1开启硬解
            mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_avc", 1L); //avc 使用硬解
            mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_hevc", 1L); //hevc 使用硬解
            mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32); // RV32 像素格式
            mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L); //准备完成后自动播放
            mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L); //断流后自动重连
            if (panoramaData.image.url.startsWith("rtsp")) {
                mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);  //rtsp 不做缓冲
                mediaPlayer.setOption(mediaPlayer.OPT_CATEGORY_PLAYER, "limit_packets", 25);
            }
            // The panoPlayer-level listener is told of init here; all later status events go to
            // the per-plugin pluginListener.
            if(panoPlayer.getVideoPluginListener() != null){
                panoPlayer.getVideoPluginListener().PluginVideoOnInit();
            }

            // Keeps the CPU awake during playback; this requires the WAKE_LOCK permission.
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            Uri uri = Uri.parse(panoramaData.image.url);

            //设置视频地址
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            // The state stays OPENING until onPrepared. hasActivePlayer is false meanwhile, so
            // start and seek are ignored and duration reads 0.
            playState = STATE_OPENING;
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
            Log.d(LOG_TAG, "openVideo end");
        } catch (RuntimeException ex) {
            playState = STATE_ERROR;
            ex.printStackTrace();
        } catch (IOException ex) {
            playState = STATE_ERROR;
            ex.printStackTrace();
        }
    }

    /**
     * Static, so it sets the level for the native library rather than for this instance.
     */
    public void setLogLevel(int level){
        IjkMediaPlayer.native_setLogLevel(level);
    }

    /**
     * Needs openVideo to have created mediaPlayer. openVideo creates a fresh player each time, so
     * options set here apply only to the current instance.
     */
    public void setOption(int category, String name, String value){
        mediaPlayer.setOption(category, name, value);
    }

    public void setOption(int category, String name, long value){
        mediaPlayer.setOption(category, name, value);
    }

    public void setPluginListener(IPanoPlayerVideoPluginListener pluginListener) {
        this.pluginListener = pluginListener;
    }

    /**
     * Starts only a prepared player; during opening the call is dropped, and onPrepared starts the
     * player itself.
     */
    public synchronized void startPlayback() {
        if (mediaPlayer == null)
            return;

        if (hasActivePlayer()) {
            playState = STATE_PLAYING;
            mediaPlayer.start();
            status =PanoPlayer. PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
            if (pluginListener != null) {
                pluginListener.PluginVideoOnStatusChanged(status);
            }
        }
    }

    public synchronized void pausePlayback() {
        if (mediaPlayer == null)
            return;
        // Pausing when nothing is playing leaves state and status unchanged, so no duplicate PAUSE
        // event is sent.
        if (hasActivePlayer() && mediaPlayer.isPlaying()) {
            playState = STATE_PAUSED;
            mediaPlayer.pause();
            status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PAUSE;
            if (pluginListener != null) {
                pluginListener.PluginVideoOnStatusChanged(status);
            }
        }
    }

    /**
     * Frees the decoder and marks the state RELEASED so that resumeIfReleased reopens. release
     * itself sets IDLE, which is why RELEASED is written after it.
     */
    public void releaseForBackground() {
        if (hasActivePlayer()) {
            release(false);
            playState = STATE_RELEASED;
        }
    }

    public void resumeIfReleased() {
        // Reopens from scratch once releaseForBackground has run; openVideo does not seek, so
        // playback starts again from the beginning.
        if ((surfaceHolder != null || playState != STATE_SURFACE_WAIT) && playState == STATE_RELEASED) {
            openVideo();
        }
    }

    public boolean isPlaying() {
        if (!hasActivePlayer())
            return false;
        return mediaPlayer.isPlaying();
    }


    /**
     * Returns null unless the player is prepared and reports metadata that includes a stream list.
     */
    public synchronized IjkMediaMeta getMediaMeta() {
        if (!hasActivePlayer())
            return null;

        Bundle bundle = mediaPlayer.getMediaMeta();
        if (bundle == null)
            return null;

        IjkMediaMeta meta = IjkMediaMeta.parse(bundle);
        if (meta == null || meta.mStreams == null)
            return null;

        return meta;
    }

    public synchronized void reopen() {
        // Same as openVideo: the current player is released and a new one is prepared.
        openVideo();
    }

    /**
     * Unlike release, this keeps the player object. State IDLE turns later guarded calls into
     * no-ops until openVideo runs again, and status STOP makes onInfo and onBufferingUpdate ignore
     * events.
     */
    public synchronized void stopPlayback() {
        if (mediaPlayer == null)
            return;

        mediaPlayer.stop();
        playState = STATE_IDLE;
        status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_STOP;
        if (pluginListener != null) {
            pluginListener.PluginVideoOnStatusChanged(status);
        }

    }

    public synchronized void seekTo(int msec) {
        if (hasActivePlayer()) {
            mediaPlayer.seekTo(msec);
        }
    }

    public synchronized int getDuration() {
        if (hasActivePlayer()) {
            // Duration in ms, narrowed to int; 0 until prepared.
            return (int) mediaPlayer.getDuration();
        }
        return 0;
    }

    public synchronized int getCurrentPosition() {
        // COMPLETED also passes hasActivePlayer, hence the explicit check. After completion the
        // full duration is reported as the position, so progress ends at 100 percent.
        if (hasActivePlayer() && playState != STATE_COMPLETED) {
            return (int) mediaPlayer.getCurrentPosition();
        } else if (playState == STATE_COMPLETED) {
            return (int) mediaPlayer.getDuration();
        }
        return 0;
    }

    public synchronized PanoPlayer.PanoVideoPluginStatus getStatus() {
        return status;
    }

    public static final int GL_TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    /**
     * Creates a GL texture, so it must run on the thread whose GL context is current; onPrepared
     * reaches it through a queued PlayerEvent.
     */
    private synchronized SurfaceTexture createSurfaceTexture() {

        final int[] textureNames = new int[1];
        GLES20.glGenTextures(1, textureNames, 0);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureNames[0]);
        // External OES textures accept only clamp-to-edge wrapping and non-mipmap filters such as
        // LINEAR.
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        textureId = textureNames[0];
        Log.d(LOG_TAG, "createSurfaceTexture textureName:" + textureId);
        SurfaceTexture st = new SurfaceTexture(textureNames[0]);
        // Only raises flags here; the texture update itself happens in updateFrame.
        st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

                frameReady = true;
                hasVideoFrame = true;
                if(pendingFrame) {
                    pendingFrame = false;
                }
            }
        });


        return(st);
    }


    /**
     * True once any frame has arrived since the last openVideo.
     */
    public boolean isVideoFrameReady() {
        return hasVideoFrame;
    }


    /**
     * Returns null when there is no player or no known video size. Otherwise returns an ARGB_8888
     * bitmap at video size filled by getCurrentFrame, or null if that call fails.
     */
    public Bitmap captureFrame(){
        if(mediaPlayer != null) {
            if(mediaPlayer.getVideoWidth() == 0) return null;
            Bitmap bitmap = Bitmap.createBitmap(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), Bitmap.Config.ARGB_8888);
            if(mediaPlayer.getCurrentFrame(bitmap)){
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Called on each render pass on the GL thread. It latches a pending frame with updateTexImage,
     * then binds the texture in either case so drawing uses the latest latched frame.
     */
    public void updateFrame() {
        synchronized (this) {

            if(frameReady){
                frameReady = false;
                if (surfaceTexture != null) {
                    // updateTexImage must run on the thread that holds the texture's GL context.
                    surfaceTexture.updateTexImage();

                    if (panoPlayer.model != null) {
                        // The very first updated frame is kept hidden (textureReady false);
                        // later frames show, skipping a possibly stale first image.
                        if (frameSkipCount != 0) {
                            panoPlayer.model.textureReady = true;
                        } else {
                            panoPlayer.model.textureReady = false;

                            frameSkipCount ++;
                        }

                    }
                }
                // The first latched frame switches status to PLAYING, because onPrepared leaves it
                // UNPREPARED.
                if (!firstFrameShown) {
                    if (pluginListener != null
                            && status != PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING) {
                        status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
                        pluginListener.PluginVideoOnStatusChanged(status);
                    }
                    firstFrameShown = true;
                }
                // Progress is pushed once per new frame, not on a timer.
                if (pluginListener != null && hasActivePlayer()) {
                    pluginListener.PluginVideoOnProgressChanged(getCurrentPosition(),
                            getBufferedDuration(),
                            getDuration());
                }

            }
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);

        }
    }

    public boolean pendingFrame = false;

    /**
     * The percentage is truncated before scaling; for example, 42.0 percent with a duration of
     * 120000 ms gives 42 * 120000 / 100 = 50400 ms.
     */
    public synchronized int getBufferedDuration() {
        return ((int) bufferPercent) * getDuration() / 100;
    }

    public synchronized int getBufferPercent() {
        return (int) bufferPercent;
    }

    /**
     * Full teardown: releases the player, then deletes the texture and SurfaceTexture. Because of
     * the GL deletion, it must run where the GL context is current.
     */
    public synchronized void destroy() {
        release(true);
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * Detaches this plugin's listeners before releasing, and ignores any exception the native
     * player throws. The texture and surfaces stay until destroy or the next onPrepared replaces
     * them.
     */
    public synchronized void release(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            Log.d(LOG_TAG, "release start");
            try {
                mediaPlayer.resetListeners();
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = null;
            playState = STATE_IDLE;
            Log.d(LOG_TAG, "release end");
        }
    }

    /**
     * Like release, but keeps the player object; state returns to IDLE, so guarded calls stop
     * working.
     */
    public synchronized void reset(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            Log.d(LOG_TAG, "reset start");
            try {
                mediaPlayer.resetListeners();
                mediaPlayer.reset();
            } catch (Exception e) {
            }
            playState = STATE_IDLE;
            Log.d(LOG_TAG, "reset end");
        }
    }


    /**
     * Subclass and override run to be told, with the player, when preparation finishes.
     */
    public static class PreparedCallback {
        public void run(IMediaPlayer mediaPlayer) {

        }
    }


    private PreparedCallback preparedCallback;

    public void setPreparedCallback(PreparedCallback preparedCallback) {
        this.preparedCallback = preparedCallback;
    }


    private PlayerEvent eventTask;


    /** Called when the media file is ready for playback */
    @Override
    public synchronized void onPrepared(IMediaPlayer mp) {
        Log.d(LOG_TAG, "onPrepared");
        // The texture and Surface are built by a queued event rather than here, because
        // createSurfaceTexture makes GL calls that need the thread with the GL context.
        eventTask = new PlayerEvent() {
            @Override
            public void run() {
                synchronized (this) {
                    frameReady = false;
                    // A reopened video replaces the texture and surfaces of the earlier player.
                    if (surfaceTexture != null) {
                        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                        surfaceTexture.release();
                    }
                    if (surface != null) {
                        surface.release();
                    }
                    // The new Surface is handed to the player so decoded frames land in the new
                    // texture; if the player has been released by then, only the texture is
                    // created.
                    surfaceTexture = createSurfaceTexture();
                    if (mediaPlayer != null) {
                        surface = new Surface(surfaceTexture);
                        mediaPlayer.setSurface(surface);
                    }
                }
            }
        };
        panoPlayer.events.add(eventTask);
        // PREPARED makes hasActivePlayer true, so seek, duration and position calls work from here
        // on.
        playState = STATE_PREPARED;
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }

        if (preparedCallback != null) {
            preparedCallback.run(mp);
        }
    }

    /** Called when the end of a media source has been reached during playback. */
    @Override
    public synchronized void onCompletion(IMediaPlayer mediaPlayer) {
        Log.d(LOG_TAG, "onCompletion");
        // COMPLETED keeps hasActivePlayer true, and getCurrentPosition then returns the duration.
        playState = STATE_COMPLETED;
        if (pluginListener != null
                && status != PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_FINISH) {
            status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_FINISH;
            pluginListener.PluginVideoOnStatusChanged(status);
        }
    }

    /** Report buffering status */
    @Override
    public synchronized void onBufferingUpdate(IMediaPlayer mp, int percent, int buffer) {
        // Updates are ignored until the first frame is shown and after stop, so start-up buffering
        // does not flip status.
        if (!firstFrameShown) return;
        if (status == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_STOP) return;
        // Stores the buffer argument, not percent; percent only decides the status switch below.
        bufferPercent = buffer;
        // percent 100 ends a BUFFER_EMPTY state; any lower value turns PLAYING into BUFFER_EMPTY.
        if(percent == 100){
            if(pluginListener != null
                    && status == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY){
                status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
                pluginListener.PluginVideoOnStatusChanged(status);
            }
        }else{
            if(pluginListener != null
                    && status == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING){
                status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY;
                pluginListener.PluginVideoOnStatusChanged(status);
            }
        }
    }

    /** Starts playback when the view's surface is created and pauses it when the surface is destroyed */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Starting is a no-op while the player is still opening; onPrepared starts it in that
            // case.
            surfaceHolder = holder;
            startPlayback();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(LOG_TAG, "surfaceDestroyed " );
            surfaceHolder = null;
            pausePlayback();
        }
    };

    private SurfaceHolder surfaceHolder = null;
    /**
     * Sets the error state so hasActivePlayer blocks further calls, and reports every player error
     * as a network error. Returns false, meaning the error is not marked handled.
     */
    public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
        Log.d(LOG_TAG, "mediaplayer error");
        playState = STATE_ERROR;
        if (pluginListener != null) {
            pluginListener.PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus.ERRORSTATUS_NERWORK, "视频格式错误，或者网络异常");
        }
        return false;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        Log.d(LOG_TAG, "onSeekComplete" + mp.getCurrentPosition());
    }


    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {

        // After stop, info events no longer change status or raise errors.
        if (status == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_STOP) return false;
        switch (what) {
            // BUFFERING_START and BUFFERING_END switch between PLAYING and BUFFER_EMPTY, like
            // onBufferingUpdate does with percent.
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (pluginListener != null
                        && status == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING) {
                    status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY;
                    pluginListener.PluginVideoOnStatusChanged(status);
                }
                break;
            // These codes are reported as network errors and the unsupported code below as a
            // format error; none of them changes playState.
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            case MediaPlayer.MEDIA_ERROR_IO:
                if (pluginListener != null) {
                    pluginListener.PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus.ERRORSTATUS_NERWORK, "网络异常");
                }
                break;
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.e(LOG_TAG, "video rendering start");
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (pluginListener != null
                        && status == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY) {
                    status = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
                    pluginListener.PluginVideoOnStatusChanged(status);
                }
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: //UNSUPPORTED   不支持的媒体格式
                if (pluginListener != null) {
                    pluginListener.PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus.ERRORSTATUS_FORMAT, "视频格式错误");
                }
                break;
            default:
                break;
        }
        return false;
    }



    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {

        Log.d(LOG_TAG, "onVideoSizeChanged");

    }
}
