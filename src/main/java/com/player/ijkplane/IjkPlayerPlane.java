/*
 * Plays one video URL through IjkMediaPlayer into an OpenGL external texture for a PanoPlayer and
 * reports status and progress to plugin listeners. openVideo builds and configures a fresh player
 * and prepares it asynchronously. onPrepared then queues an event that creates the SurfaceTexture
 * and hands it to the player as its output Surface, and it starts playback if it was requested.
 * updateFrame is called repeatedly by the renderer: it latches the newest frame, measures the
 * texture scale once, reports status and progress, and binds the texture. playState, playRequested
 * and pluginStatus are shared between the control methods and the player callbacks; most methods
 * synchronize on this object, while start and pause lock the player itself.
 */
package com.player.ijkplane;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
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
import com.player.panoplayer.OptionType;
import com.player.panoplayer.OptionValue;
import com.player.panoplayer.PanoPlayer;
import com.player.util.DLog;
import com.player.util.PLMath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.OnCodecSelectListener;
import tv.danmaku.ijk.media.player.StatisticsData;

public class IjkPlayerPlane implements
        SurfaceTexture.OnFrameAvailableListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnDetuStatisticsListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnVideoSizeChangedListener {

    /**
     * The MODE_ and STATE_ constants are the values playState takes; -1 is also written to it when
     * opening fails or the player reports an error.
     */
    public static final int MODE_IDLE = 0x00;

    public static final int MODE_LOADING = 0x01;

    public static final int MODE_READY = 0x02;

    public static final int MODE_ACTIVE = 0x03;

    private static final int UNSET_VALUE = -1;

    private static final int FLAG_OFF = 0;

    private static final int FLAG_ON = 1;

    private static final int STATE_CLOSED = 2;

    private static final int STATE_ERROR = 3;

    private static final int STATE_PAUSED_SLOT = 4;

    private static final int STATE_COMPLETED = 5;

    private static final int STATE_SLOT_SIX = 6;

    private static final int STATE_SUSPENDED = 8;

    /**
     * One of the MODE_ or STATE_ values, or -1; hasPlayer treats -1, MODE_IDLE and MODE_LOADING as
     * having no usable player.
     */
    private int playState;

    /**
     * Set by openVideo and start, cleared by pause, stop and releasePlayer; onPrepared starts
     * playback only while it is true.
     */
    private boolean playRequested;

    private static final int UNSET_POSITION = -1;

    /**
     * Last accepted position in whole seconds, used by getCurrentPosition to reject values that go
     * backwards; seek, pause, stop and openVideo reset it so a backward jump is then accepted.
     */
    private long lastReportedPosition = UNSET_POSITION;

    /**
     * Caller-supplied player options; the "hw_decoder" entry is read by codecSelectListener and
     * skipped when the other options are applied.
     */
    private List<OptionValue> optionValues;

    private static final String LOG_TAG = "IjkMediaPlayerPlane";
    private IjkMediaPlayer mediaPlayer;

    private SurfaceTexture surfaceTexture;

    /**
     * Set when the SurfaceTexture reports a new image and consumed by updateFrame, which then
     * calls updateTexImage.
     */
    private boolean frameUpdated;

    private int textureId = -1;

    /**
     * Becomes true at the first available frame and stays true until openVideo clears it.
     */
    private boolean hasFrame = false;

    /**
     * Third argument of the last onBufferingUpdate, kept as a percentage of the duration.
     */
    private float bufferPercent = 0f;

    int seekOffset = 0;

    private IPanoPlayerVideoPluginListener pluginListener;
    private PanoPlayer.PanoVideoPluginStatus pluginStatus;

    /**
     * False until the first updateFrame after openVideo, which reports PLAYING once;
     * onBufferingUpdate ignores updates while it is false.
     */
    private boolean started = false;

    private PanoEvent preparedTask;

    /**
     * Only distinguishes the first texture update after opening (0) from later ones.
     */
    private int textureUpdateCount = 0;

    /**
     * Absolute diagonal scale of the SurfaceTexture transform, read once per open in updateFrame
     * and returned by getTextureScale.
     */
    private float scaleY = 1.0f;

    private float scaleX = 1.0f;

    private PanoPlayer panoPlayer;

    private Context context;

    private PanoramaData panoramaData;

    /**
     * SurfaceTexture output must be sampled through the external OES target, so every texture call
     * here uses it.
     */
    public static final int TEXTURE_TARGET_EXTERNAL = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    public boolean frameDirty = false;

    /**
     * Wraps a bare URL in a PanoramaData so both constructors share init; nothing is opened until
     * openVideo.
     */
    public IjkPlayerPlane(PanoPlayer panoPlayer, Context context, String url) {
        PanoramaData panoramaData = new PanoramaData();
        panoramaData.image = new Image();
        panoramaData.image.url = url;
        init(panoPlayer, context, panoramaData);
    }

    public IjkPlayerPlane(PanoPlayer panoPlayer, Context context, PanoramaData panoramaData) {
        init(panoPlayer, context, panoramaData);
    }

    public void setOptions(List<OptionValue> optionValues){
        this.optionValues = optionValues;
    }

    /**
     * Only resets state and stores references; a player already open is not released here.
     */
    public void init(PanoPlayer panoPlayer, Context context, PanoramaData panoramaData) {
        this.playState = MODE_IDLE;
        this.lastReportedPosition = UNSET_POSITION;
        this.panoPlayer = panoPlayer;
        this.context = context;
        this.panoramaData = panoramaData;
        playRequested = false;
    }

    /**
     * Holds the pano view's surface while it exists; null after surfaceDestroyed.
     */
    private SurfaceHolder surfaceHolder = null;

    /**
     * Registered on the pano view's holder by openVideo so the surface's lifecycle can pause
     * playback.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                                   int h) {
            Log.d(LOG_TAG, "surfaceChanged ");
            surfaceHolder = holder;
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(LOG_TAG, "surfaceCreated ");
            surfaceHolder = holder;
            if (isReadyToPlay()) {
            }
        }

        // When the view surface goes away, playback is paused and any pending frame flag is
        // dropped, so updateFrame does not latch a stale image.
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(LOG_TAG, "surfaceDestroyed ");
            surfaceHolder = null;
            pause();
            frameUpdated = false;
        }
    };

    /**
     * Decides per codec whether hardware decoding is used: the first valid CODEC option named
     * "hw_decoder" wins, and with no such option the answer is true.
     */
    private OnCodecSelectListener codecSelectListener = new OnCodecSelectListener() {
        @Override
        public boolean onCodecSelect(String mimeType, int profile, int level, String dataSource) {
            if(panoramaData != null
                    && optionValues != null){
                for (OptionValue optionValue : optionValues){
                    if(optionValue.isValidate() && optionValue.key.equalsIgnoreCase("hw_decoder")
                            && optionValue.optionType == OptionType.OPT_CATEGORY_CODEC){
                        // parseBoolean is true only for "true" in any case, so any other value,
                        // including a malformed one, turns hardware decoding off.
                        return Boolean.parseBoolean(optionValue.value);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Always starts from a new IjkMediaPlayer: an existing one is released first, and all frame,
     * progress and pause flags are reset so the next open behaves like the first.
     */
    public synchronized void openVideo() {
        if (mediaPlayer != null) {
            releasePlayer(false);
        }
        playRequested = true;
        started = false;
        paused = false;
        hasFrame = false;
        frameUpdated = false;
        textureUpdateCount = 0;
        lastReportedPosition = UNSET_POSITION;
        // Must run before prepareAsync so the surface lifecycle is tracked while the player loads.
        panoPlayer.getPanoView().getHolder().addCallback(surfaceCallback);
        Log.d(LOG_TAG, "openVideo start");

        try {
            // Reported state stays UNPREPARED until onPrepared; listener notifications for it are
            // not sent here.
            pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_UNPREPARED;

            mediaPlayer = new IjkMediaPlayer();
            // The codec decision is made through this listener, reading optionValues at
            // codec-selection time, so an option changed by onError affects the next open.
            IjkMediaPlayer.setOnCodecSelectListener(codecSelectListener);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_all_videos", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_avc", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_hevc", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
            // Auto-start on prepare is turned off; whether playback starts is decided in
            // onPrepared through playRequested.
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
            // Streaming URLs disable packet buffering and cap queued packets, 15 for RTSP and 90
            // for RTMP; other schemes keep the player defaults.
            if(panoramaData.image.url.startsWith("rtsp")){
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "limit_packets", 15);
            }else if(panoramaData.image.url.startsWith("rtmp")){
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "limit_packets", 90);
            }
            // A few fixed camera-style addresses get TCP transport for RTSP, and one HTTP address
            // gets packet buffering disabled.
            if(panoramaData.image.url.equalsIgnoreCase("rtsp://192.168.42.1/live") ||
                    panoramaData.image.url.startsWith("rtsp://192.168.42.1/tmp")){
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
            }
            if(panoramaData.image.url.startsWith("http://192.168.1.254:8192")){
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            }
            if (panoPlayer.getVideoPluginListener() != null) {
                panoPlayer.getVideoPluginListener().PluginVideoOnInit();
            }
            // Caller options are applied after the defaults above; each OptionType maps to the
            // matching IjkMediaPlayer category, and entries of any other type are skipped.
            if(optionValues != null){
                for(OptionValue optionValue : optionValues){
                    if(optionValue.isValidate() && !optionValue.key.equalsIgnoreCase("hw_decoder")){
                        int category = -1;
                        switch (optionValue.optionType){
                            case OPT_CATEGORY_FORMAT:{
                                category = IjkMediaPlayer.OPT_CATEGORY_FORMAT;
                            }break;
                            case OPT_CATEGORY_CODEC:{
                                category = IjkMediaPlayer.OPT_CATEGORY_CODEC;
                            }break;
                            case OPT_CATEGORY_SWS:{
                                category = IjkMediaPlayer.OPT_CATEGORY_SWS;
                            }break;
                            case OPT_CATEGORY_PLAYER:{
                                category = IjkMediaPlayer.OPT_CATEGORY_PLAYER;
                            }break;
                        }
                        if(category == -1){
                            continue;
                        }
                        // Long-typed values are parsed first; a value that fails to parse is
                        // printed and skipped, and value types other than Long and String are
                        // ignored.
                        if(Long.class.isAssignableFrom(optionValue.optionValueType)){
                            try{
                                long value = PLMath.string2Long(optionValue.value);
                                mediaPlayer.setOption(category, optionValue.key, value);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }else if(String.class.isAssignableFrom(optionValue.optionValueType)){
                            mediaPlayer.setOption(category, optionValue.key, optionValue.value);
                        }
                    }
                }
            }

            // A partial wake lock keeps the CPU running during playback while the screen may be
            // off.
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            Uri uri = Uri.parse(panoramaData.image.url);
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnDetuStatisticsListener(this);

            // LOADING is set before prepareAsync so hasPlayer stays false until onPrepared moves
            // the state to READY.
            playState = MODE_LOADING;

            mediaPlayer.prepareAsync();
            Log.d(LOG_TAG, "openVideo end");
        } catch (RuntimeException ex){
            // Any failure while building the player, including a null URL throwing
            // NullPointerException, leaves playState at -1 so hasPlayer is false; listeners are
            // not notified.
            playState = -1;
            ex.printStackTrace();
        }catch (IOException e) {
            playState = -1;
            e.printStackTrace();
        }
    }

    public void setLogLevel(int level){
        IjkMediaPlayer.native_setLogLevel(level);
    }

    /**
     * Passes straight to the current player, so it needs openVideo to have created one.
     */
    public void setOption(int category, String name, String value){
        mediaPlayer.setOption(category, name, value);
    }

    public void setOption(int category, String name, long value){
        mediaPlayer.setOption(category, name, value);
    }

    public void setPluginListener(IPanoPlayerVideoPluginListener listener) {
        pluginListener = listener;
    }

    /**
     * playRequested is set before the null and readiness checks, so a start during loading still
     * takes effect when onPrepared sees it.
     */
    public void start() {
        playRequested = true;
        if(mediaPlayer == null){
            return;
        }
        // Locks the player object rather than this instance, so it does not wait on synchronized
        // methods such as openVideo.
        synchronized (mediaPlayer) {
            if (hasPlayer()) {
                playState = MODE_ACTIVE;
                mediaPlayer.start();

                pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
                if (pluginListener != null) {
                    pluginListener.PluginVideoOnStatusChanged(pluginStatus);
                }

                paused = false;
            }
        }
    }

    /**
     * Guards against pausing the player twice; start and openVideo clear it.
     */
    private boolean paused = false;

    /**
     * Clearing playRequested also stops onPrepared from auto-starting a player that is still
     * loading.
     */
    public void pause() {
        lastReportedPosition = UNSET_POSITION;
        playRequested = false;
        if(mediaPlayer == null){
            return;
        }
        synchronized (mediaPlayer) {
            if (mediaPlayer.isPlaying()) {

            }
            if (!paused) {
                mediaPlayer.pause();
                paused = true;
            }

            // The PAUSE status is reported on every call, even when the player was already paused.
            pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PAUSE;
            if (pluginListener != null) {
                pluginListener.PluginVideoOnStatusChanged(pluginStatus);
            }
        }
    }

    /**
     * Frees the player but marks the state SUSPENDED after releasePlayer sets IDLE, so
     * resumeIfNeeded can tell a suspension from a plain release.
     */
    public void suspend() {
        if (hasPlayer()) {
            releasePlayer(false);
            playState = STATE_SUSPENDED;
        }
    }

    public void resumeIfNeeded() {
        // Raises the frame flags directly so the next updateFrame latches the texture again.
        onFrameAvailable(surfaceTexture);

        // Reopens only a player that suspend released, as marked by STATE_SUSPENDED; with that
        // state the first part of the condition always holds.
        if ((surfaceHolder != null || playState != STATE_SLOT_SIX) && playState == STATE_SUSPENDED) {
            openVideo();
        }
    }

    public boolean isPlaying() {
        return hasPlayer() && mediaPlayer.isPlaying();
    }

    /**
     * True for READY, ACTIVE and COMPLETED with a live player; false while idle, loading, after
     * stop or after an error.
     */
    protected boolean hasPlayer() {
        return mediaPlayer != null && playState != -1 && playState != MODE_IDLE && playState != MODE_LOADING;
    }

    /**
     * A ready player counts only while playback is still requested.
     */
    protected boolean isReadyToPlay() {
        return hasPlayer() && playRequested;
    }

    /**
     * Returns null when there is no ready player, no metadata bundle, or parsed metadata without
     * streams.
     */
    public synchronized IjkMediaMeta getMediaMeta() {
        if (!hasPlayer()) {
            return null;
        } else {
            Bundle data = mediaPlayer.getMediaMeta();
            if(data == null){
                return null;
            }
            IjkMediaMeta ijkMediaMeta = IjkMediaMeta.parse(data);
            if(ijkMediaMeta == null || ijkMediaMeta.mStreams == null){
                return null;
            }
            return ijkMediaMeta;
        }
    }

    // for other to restart the current image/video
    public synchronized void reopen() {
        openVideo();
    }

    /**
     * The player object is kept but playState returns to IDLE, so hasPlayer is false afterwards
     * and queries return their defaults until the next open.
     */
    public synchronized void stop() {
        playRequested = false;
        lastReportedPosition = UNSET_POSITION;
        if(mediaPlayer == null){
            return;
        }
        mediaPlayer.stop();
        playState = MODE_IDLE;

        pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_STOP;
        if (pluginListener != null) {
            pluginListener.PluginVideoOnStatusChanged(pluginStatus);
        }
    }

    /**
     * Clearing lastReportedPosition lets getCurrentPosition accept the earlier time after a
     * backward seek.
     */
    public synchronized void seekTo(int seekPosition) {
        lastReportedPosition = UNSET_POSITION;
        if (hasPlayer()) {
            mediaPlayer.seekTo(seekPosition);
        }
    }

    /**
     * Milliseconds cast to int; 0 without a ready player.
     */
    public synchronized int getDuration() {
        if (hasPlayer()) {
            return (int) mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }


    /**
     * Returns milliseconds, the duration once playback has completed, or -1 when there is no ready
     * player or the position moved back to an earlier whole second than last reported.
     */
    public synchronized int getCurrentPosition() {
        if (hasPlayer() && playState != STATE_COMPLETED) {
            long curPosition = mediaPlayer.getCurrentPosition();
            // The position is reduced to whole seconds for a monotonic check: 3,725,400 ms gives
            // min 62, sec 5, so 3725; a later value of 3,601,000 ms gives 3601 and is rejected.
            long min = curPosition / (60 * 1000);
            long sec = curPosition % (60 * 1000) / 1000;
            long positionSeconds = sec + min * 60;
            DLog.i(LOG_TAG, "getCurPosition: " + lastReportedPosition
                    + "\tpositon:" + positionSeconds);
            // Equal seconds pass, so repeated reads within the same second keep returning the raw
            // position.
            if (lastReportedPosition <= positionSeconds) {
                lastReportedPosition = positionSeconds;
                return (int) curPosition;
            }else{
                DLog.e(LOG_TAG, "curPosition > positon: ");
                DLog.e(LOG_TAG, "getCurPosition: " + lastReportedPosition
                        + "\tpositon:" + positionSeconds);
                DLog.e(LOG_TAG, "Diff: " + (lastReportedPosition - positionSeconds));
            }
        } else if (playState == STATE_COMPLETED) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    public synchronized PanoPlayer.PanoVideoPluginStatus getPluginStatus() {
        return pluginStatus;
    }

    /**
     * Needs a current GL context; creates one external texture with edge clamping and linear
     * filtering, stores its name in textureId and wraps it in a SurfaceTexture that reports frames
     * to this object.
     */
    private synchronized SurfaceTexture createSurfaceTexture() {
        int[] textures = new int[1];

        // Generate the actual texture.
        GLES20.glGenTextures(1,
                textures,
                0);
        GLES20.glBindTexture(TEXTURE_TARGET_EXTERNAL,
                textures[0]);
        GLES20.glTexParameteri(TEXTURE_TARGET_EXTERNAL,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(TEXTURE_TARGET_EXTERNAL,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(TEXTURE_TARGET_EXTERNAL,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(TEXTURE_TARGET_EXTERNAL,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        textureId = textures[0];
        Log.d(LOG_TAG, "createSurfaceTexture textureName:" + textureId);
        SurfaceTexture st = new SurfaceTexture(textures[0]);
        st.setOnFrameAvailableListener(this);
        return st;
    }

    /**
     * Only raises flags; the texture itself is updated later in updateFrame by updateTexImage.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameUpdated = true;
        hasFrame = true;
        if(frameDirty){
            frameDirty = false;
        }
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    /**
     * Copies the current frame into a new ARGB_8888 bitmap of the video size; returns null without
     * a player, before the video width is known, or when the copy fails.
     */
    public Bitmap captureFrame() {
        if(mediaPlayer != null){
            if(mediaPlayer.getVideoWidth() == 0){
                return null;
            }
            Bitmap bmp = Bitmap.createBitmap(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), Bitmap.Config.ARGB_8888);
            if(mediaPlayer.getCurrentFrame(bmp)){
                return bmp;
            }else{
                return null;
            }
        }
        return null;
    }

    /**
     * Must run where the texture's GL context is current, because it calls updateTexImage and
     * binds the texture.
     */
    public void updateFrame() {
        synchronized (this) {
            // While actively playing, once a first frame has arrived the texture is updated on
            // every call even without a new frame flag.
            if (playState == MODE_ACTIVE
                    && playRequested && hasFrame && !frameUpdated) {
                frameUpdated = true;
            }
            if (frameUpdated) {
                frameUpdated = false;
                if (surfaceTexture != null) {
                    surfaceTexture.updateTexImage();
                    if (panoPlayer.model != null) {
                        // The first update after opening leaves textureReady false and reads the
                        // transform; from the second update on textureReady is true, so the model
                        // waits one frame for a measured scale.
                        if (textureUpdateCount != 0) {
                            panoPlayer.model.textureReady = true;
                        } else {
                            panoPlayer.model.textureReady = false;
                            ++textureUpdateCount;
                            float[] mat = new float[16];
                            surfaceTexture.getTransformMatrix(mat);
                            // Only the diagonal entries are kept, and abs drops a flip: a
                            // transform with mat[5] = -1 gives scaleY 1.
                            scaleX = Math.abs(mat[0]);
                            scaleY = Math.abs(mat[5]);
                            Log.d(LOG_TAG, "update: tx=" + scaleX + " ;ty=" + scaleY);
                        }
                    }
                }
            }
            // Runs once per open, reporting PLAYING on the first rendered call unless that status
            // is already set.
            if (!started) {
                if (pluginListener != null) {
                    if(pluginStatus != PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING){
                        pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
                        pluginListener.PluginVideoOnStatusChanged(pluginStatus);
                    }
                }
                started = true;
            }
            // Progress is reported only when the position is valid; getBufferedTime derives the
            // buffered time from the duration.
            if (pluginListener != null && hasPlayer() && getCurrentPosition() != -1) {
                pluginListener.PluginVideoOnProgressChanged(
                        getCurrentPosition(), getBufferedTime(),
                        getDuration());
            }
            // Leaves the video texture bound for the caller's draw, even when no new frame was
            // latched.
            GLES20.glBindTexture(TEXTURE_TARGET_EXTERNAL,
                    textureId);
        }
    }

    public PointF getTextureScale() {
        return new PointF(scaleX, scaleY);
    }

    /**
     * The float percent is truncated before multiplying: 45.7 percent of a 120,000 ms duration
     * gives 45 * 120000 / 100 = 54,000 ms.
     */
    public synchronized int getBufferedTime() {
        return ((int) bufferPercent * getDuration()) / 100;
    }

    public synchronized int getBufferPercent() {
        return (int) bufferPercent;
    }

    /**
     * Releases the player and frees the GL texture and SurfaceTexture; the texture deletion needs
     * the GL context, and textureId above 0 marks a texture that was created.
     */
    public synchronized void destroy() {
        releasePlayer(true);
        if (textureId > 0) {
            GLES20.glDeleteTextures(
                    1,
                    new int[]{
                            textureId
                    },
                    0);
            textureId = -1;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * Listeners are detached before release so no callback reaches this object from the old
     * player; errors from the release are ignored and the field is cleared afterwards.
     */
    synchronized public void releasePlayer(boolean clearTexture) {
        playRequested = false;
        if (mediaPlayer != null) {
            Log.d(LOG_TAG, "release start");
            // Allow safe call
            try {
                mediaPlayer.resetListeners();
                mediaPlayer.release();
            } catch (Exception ex) {

            }
            mediaPlayer = null;
            playState = MODE_IDLE;
            Log.d(LOG_TAG, "release end");
        }
    }


    /**
     * Unlike releasePlayer, keeps the same player object and leaves playRequested unchanged; it
     * needs a new data source and prepare before it can play again.
     */
    synchronized public void resetPlayer(boolean clearTexture) {
        if (mediaPlayer != null) {
            Log.d(LOG_TAG, "reset start");
            // Allow safe call
            try {
                mediaPlayer.resetListeners();
                mediaPlayer.reset();
            } catch (Exception ex) {

            }
            playState = MODE_IDLE;
            Log.d(LOG_TAG, "reset end");
        }
    }

    /**
     * Statistics go to PanoPlayer's own video plugin listener, not to the listener set through
     * setPluginListener.
     */
    @Override
    public void onStatisticsDataChanged(IMediaPlayer mp, StatisticsData statistics) {
        IPanoPlayerVideoPluginListener videoPluginListener = panoPlayer.getVideoPluginListener();
        if(videoPluginListener != null){
            videoPluginListener.PluginVideoOnStatisticsChanged(statistics);
        }
    }

    /**
     * Empty hook; a subclass overrides run to act on the prepared player, which onPrepared passes
     * in after its own handling.
     */
    public static class PrepareCallback{
        public void run(IMediaPlayer mp){

        }
    }

    public void setPrepareCallback(PrepareCallback prepareCallback) {
        this.prepareCallback = prepareCallback;
    }

    private PrepareCallback prepareCallback;

    /**
     * Moves the state to READY, announces PREPARED, starts playback if still requested, then runs
     * the prepare callback.
     */
    @Override
    synchronized public void onPrepared(IMediaPlayer mp) {
        DLog.d(LOG_TAG, "onPrepared");
        // The GL work is queued on panoPlayer.events rather than done in this callback; until that
        // event runs, the player has no output Surface.
        preparedTask = new PanoEvent() {
            @Override
            public void run() {
                synchronized (this) {
                    frameUpdated = false;
                    // A reopened player gets a new texture: the previous one is released first.
                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                    }
                    surfaceTexture = createSurfaceTexture();
                    if (mediaPlayer != null) {
                        mediaPlayer.setSurface(new Surface(surfaceTexture));
                    }
                }
            }
        };
        // Queued before the status change below, so the texture is set up by the time a listener
        // reacts to PREPARED.
        panoPlayer.events.add(preparedTask);

        pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PREPARED;
        if (pluginListener != null) {
            pluginListener.PluginVideoOnStatusChanged(pluginStatus);
        }

        playState = MODE_READY;
        // playState stays READY after this start; only start() sets ACTIVE, which updateFrame
        // needs to refresh the texture without a new frame.
        if (isReadyToPlay()) {
            mediaPlayer.start();
        }

        if(prepareCallback != null){
            prepareCallback.run(mp);
        }

    }

    /**
     * Reads a static field of IjkMediaPlayer, so it is not specific to this player instance.
     */
    public boolean isHardwareDecoder() {
        return IjkMediaPlayer.videohardcodecs;
    }

    @Override
    synchronized public void onCompletion(IMediaPlayer mp) {
        Log.d(LOG_TAG, "onCompletion");
        // With COMPLETED, getCurrentPosition returns the duration instead of the live position.
        playState = STATE_COMPLETED;
        if (pluginListener != null) {
            if(pluginStatus != PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_FINISH){
                pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_FINISH;
                pluginListener.PluginVideoOnStatusChanged(pluginStatus);
            }
        }

    }

    /**
     * Toggles between PLAYING and BUFFER_EMPTY: percent 100 ends an empty-buffer state and any
     * other value starts one; ignored before the first frame and after stop.
     */
    @Override
    synchronized public void onBufferingUpdate(IMediaPlayer mp, int percent, int bufferpercent) {
        if (started && pluginStatus != PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_STOP) {
            bufferPercent = bufferpercent;
            if (percent == 100) {
                if (pluginListener != null) {
                    if(pluginStatus == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY) {
                        pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
                        pluginListener.PluginVideoOnStatusChanged(pluginStatus);
                    }
                }
            } else {
                if (pluginListener != null) {
                    if(pluginStatus == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING) {
                        pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY;
                        pluginListener.PluginVideoOnStatusChanged(pluginStatus);
                    }
                }
            }
        }
    }

    /**
     * Marks the player failed; an extra code of -1000 triggers a software-decoder reopen and
     * returns true, and any other error is reported as a network error and returns false.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.d(LOG_TAG, "mediaplayer error");
        playState = -1;
        Log.e("ceshi", "onError,arg1:" + what + ",arg2:" + extra);

        // hardware decoder failure: retry with the software decoder
        if(extra == -1000){
            if (pluginListener != null) {
                pluginListener.PluginVideoOnStatusChanged(PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_HW_TO_AVCODEC);
            }
            Log.e(LOG_TAG, "hw decoder failure, ready switch to avcodec!");
            // The player is released here but the field is not cleared; openVideo sees playState
            // -1, but as the field is set it releases the player again, which does nothing.
            mediaPlayer.stop();
            mediaPlayer.release();
            // Forces hw_decoder to "false" for the reopen: the last valid matching entry is
            // updated, or a new one is added, so codecSelectListener refuses hardware decoding.
            if(optionValues == null){
                optionValues = new ArrayList<>(1);
            }
            OptionValue item = null;
            for (OptionValue optionValue : optionValues){
                if(optionValue.isValidate() && optionValue.optionType == OptionType.OPT_CATEGORY_CODEC
                        && optionValue.key.equalsIgnoreCase("hw_decoder")){
                    item = optionValue;
                }
            }
            if(item == null){
                item = new OptionValue(OptionType.OPT_CATEGORY_CODEC, "hw_decoder", "false");
                optionValues.add(item);
            }else{
                item.value = "false";
            }
            // openVideo runs while this callback is still on the stack and replaces the
            // mediaPlayer field with a new player.
            openVideo();
            return true;
        }else{
            if (pluginListener != null) {
                pluginListener.PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus.ERRORSTATUS_NERWORK, "视频格式错误，或者网络异常");
            }
        }
        return false;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        Log.d(LOG_TAG, "onSeekComplete" + mp.getCurrentPosition());
    }

    /**
     * Needs a player to exist; there is no null check.
     */
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }


    /**
     * Ignored once stopped, and always returns false; the error-like codes are forwarded as player
     * errors, and buffering start and end toggle PLAYING and BUFFER_EMPTY just as
     * onBufferingUpdate does.
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if(pluginStatus == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_STOP){
            return false;
        }
        switch (what) {
            // These codes are reported to the listener as network errors, MEDIA_ERROR_UNSUPPORTED as a format error.
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            case MediaPlayer.MEDIA_ERROR_IO:{
                //网络异常
                if (pluginListener != null) {
                    pluginListener.PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus.ERRORSTATUS_NERWORK, "网络异常");
                }
            }break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:{
                if (pluginListener != null) {
                    pluginListener.PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus.ERRORSTATUS_FORMAT, "视频格式错误");
                }
            }break;
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                Log.e(LOG_TAG, "video rendering start");
            }break;
            case IjkMediaPlayer.MEDIA_INFO_BUFFERING_START:{
                if (pluginListener != null) {
                    if(pluginStatus == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING){
                        pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY;
                        pluginListener.PluginVideoOnStatusChanged(pluginStatus);
                    }
                }
            }break;
            case IjkMediaPlayer.MEDIA_INFO_BUFFERING_END:{
                if (pluginListener != null) {
                    if(pluginStatus == PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_BUFFER_EMPTY){
                        pluginStatus = PanoPlayer.PanoVideoPluginStatus.VIDEO_STATUS_PLAYING;
                        pluginListener.PluginVideoOnStatusChanged(pluginStatus);
                    }
                }
            }break;
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        Log.d(LOG_TAG, "onVideoSizeChanged");
    }


}
