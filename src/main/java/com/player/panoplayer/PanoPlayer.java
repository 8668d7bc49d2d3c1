/*
 * Drives a panorama player on top of GLPlayerView. play() resets the previous tour and asks a
 * PanoPlayerUrl to parse tour data; on success, setManagerData runs on the main looper, checks the
 * data and picks the start scene. preparePano adds codec options, then a posted task runs
 * playCurrentPano. That task picks a Plugin from plugindic by the scene image's type string, sets
 * it up, starts tour and scene background music, applies view settings and passes the scene to the
 * hotspot manager. loadPano switches scenes by name along the same preparePano path. Each notifier
 * sets playerstate at once, while the listener callbacks run later through the shared main-looper
 * handler.
 */
package com.player.panoplayer;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.YuvFrame;
import com.player.calibration.CalibrationManager;
import com.player.data.ManagerData;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.PanoramaData;
import com.player.media.PanoRenderer.RenderModelType;
import com.player.panoplayer.event.TriggerDetector;
import com.player.panoplayer.hotpot.HotspotManager;
import com.player.panoplayer.music.AbsMusicPlayer;
import com.player.panoplayer.music.MusicManager;
import com.player.panoplayer.plugin.CubePlugin;
import com.player.panoplayer.plugin.Sphere4Plugin;
import com.player.panoplayer.plugin.SpherePlugin;
import com.player.panoplayer.plugin.VideoPlugin;
import com.player.panoplayer.plugin.WVideoPlugin;
import com.player.panoplayer.plugin.WideAngleImgPlugin;
import com.player.renderer.PanoPlayerSurfaceView;
import com.player.util.DLog;
import com.player.util.PLImageLoaderQueue;
import com.player.util.ThreadConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.OpenCVLoader;

public class PanoPlayer extends GLPlayerView {
    private static final String TAG = "PanoPlayer";
    /**
     * Static, so every instance shares it. All listener callbacks, the post-parse setManagerData
     * and playCurrentPano run through it in the order they are posted, on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private Context mcontext;
    /**
     * Keyed by the same strings that playCurrentPano compares against the scene image's type. It
     * is filled once in initPlayer and its plugins are reused from scene to scene.
     */
    private HashMap<String, Plugin> plugindic;
    /**
     * The plugin of the scene now shown. It is null until the first playCurrentPano, and on a
     * scene change it is replaced rather than cleared.
     */
    private Plugin curPlugin;
    private TriggerDetector triggerDetector;
    private HotspotManager hotspotManager;


    private MusicManager musicManager;

    private ManagerData managerData;
    private PanoramaData currentPanoramaData;

    private String basePath;
    /**
     * Read only in playCurrentPano, so a change takes effect when the next scene is entered, not
     * on the current one; pointSizeY below works the same way.
     */
    private boolean scale3K = false;

    /**
     * Set once the tour-wide background music has been handled. checkSurfaceVisible clears it on
     * each play(), but loadPano keeps it, so the tour music is set up once per play() and survives
     * scene changes.
     */
    private boolean isScenesInit = false;
    private int pointSizeY = 0;

    private IPanoPlayerListener listener;
    private IPanoPlayerVideoPluginListener videopluginlistener;
    private IPanoPlayerHotpotListener hotpotlistener;

    /**
     * Each notifier writes this before its callback is posted, so getPlayerstate can be ahead of
     * what the listener has been told.
     */
    private PanoPlayerstate playerstate;


    public enum PanoPlayerErrorCode {
        PANO_PLAY_SUCCESS,      //成功
        PANO_PLAY_MANAGER_DATA_IS_EMPTY,   // managerData 为空
        PANO_SETTING_DATA_IS_EMPTY,    //setting 设置为空
        PANO_PANORAMALIST_IS_EMPTY,    //panoramalist个数为0
        PANO_PLAY_URL_IS_EMPTY,      //解析内容为空
        PANO_IMAGE_LOAD_ERROR,         //顶层数据中加载顶层图片出错
        PANO_LACK_CALIBRATION,       //少鱼眼矫正参数

    }

    public enum PanoPlayerstate {
        PANO_PLAY_OnLoading,
        PANO_PLAY_OnLoaded,
        PANO_PLAY_Enter,
        PANO_PLAY_Leave,
        PANO_PLAY_error
    }


    //视频播放状态
    public enum PanoVideoPluginStatus {
        VIDEO_STATUS_PLAYING,
        VIDEO_STATUS_PAUSE,
        VIDEO_STATUS_STOP,
        VIDEO_STATUS_FINISH,
        VIDEO_STATUS_BUFFER_EMPTY,
        VIDEO_STATUS_HW_TO_AVCODEC,
        VIDEO_STATUS_PREPARED,
        VIDEO_STATUS_UNPREPARED
    }

    //视频播放错误状态
    public enum PanoPlayerErrorStatus {
        ERRORSTATUS_NERWORK,   //视频断网错误
        ERRORSTATUS_FORMAT     //不支持该文件格式
    }

    public PanoPlayer(PanoPlayerSurfaceView surfaceView, Context context) {
        super(surfaceView, context);
    }

    @Override
    protected void initPlayer() {
        super.initPlayer();
        // These keys must match the type strings tested in playCurrentPano, or that scene type is
        // never mapped to a plugin.
        plugindic = new HashMap<String, Plugin>();
        plugindic.put("video", new VideoPlugin(this));
        plugindic.put("cube", new CubePlugin(this));
        plugindic.put("sphere", new SpherePlugin(this));
        plugindic.put("sphere4", new Sphere4Plugin(this));
        plugindic.put("wangle", new WideAngleImgPlugin(this));
        plugindic.put("wvideo", new WVideoPlugin(this));
        mcontext = context;
        triggerDetector = new TriggerDetector(this);
        hotspotManager = new HotspotManager(mcontext, this);

        musicManager = new MusicManager();
    }


    public MusicManager getMusicManager() {
        return musicManager;
    }

    /**
     * 暂停场景背景音乐和场景全局背景音乐
     */
    public void pauseAllBackgroundMusic() {
        if (getCurSceneMusicPlayer() != null) {
            getCurSceneMusicPlayer().pauseBackgroundMusic();
        }

        if (getScenesMusicPlayer() != null) {
            getScenesMusicPlayer().pauseBackgroundMusic();
        }
    }

    /**
     * 恢复场景背景音乐和场景全局背景音乐
     */
    public void resumeAllBackgroundMusic() {
        if (getCurSceneMusicPlayer() != null) {
            getCurSceneMusicPlayer().resumeBackgroundMusic();
        }

        if (getScenesMusicPlayer() != null) {
            getScenesMusicPlayer().resumeBackgroundMusic();
        }
    }

    /**
     * 暂停热点音乐
     */
    public void pauseAllHotMusic() {
        hotspotManager.pauseHotMusic();
    }

    /**
     * 恢复热点音乐
     */
    public void resumeAllHotMusic() {
        hotspotManager.resumeHotMusic();
    }

    public PanoPlayerstate getPlayerstate() {
        return playerstate;
    }

    /**
     * 热点布局
     */
    public RelativeLayout getHotLayout() {
        return panoView.getHotLayout();
    }

    public void setListener(IPanoPlayerListener l) {
        listener = l;
    }

    public IPanoPlayerListener getListener() {
        return listener;
    }

    public void setVideoPluginListener(IPanoPlayerVideoPluginListener l) {
        // The value stored is what ThreadConvert.convertVideo returns for l, so
        // getVideoPluginListener gives that result, which need not be l itself.
        videopluginlistener = ThreadConvert.convertVideo(getContext(), l);
    }

    public IPanoPlayerVideoPluginListener getVideoPluginListener() {
        return videopluginlistener;
    }

    public void setHotpotListener(IPanoPlayerHotpotListener l) {
        hotpotlistener = l;
    }


    public IPanoPlayerHotpotListener getHotpotListener() {
        return hotpotlistener;
    }

    public void SetScale3K(boolean b) {
        scale3K = b;
    }

    public void setModelPointcount(int Y) {
        pointSizeY = Y;
    }

    /**
     * 获得当前场景的背景音乐播放器
     */
    public AbsMusicPlayer getCurSceneMusicPlayer() {
        // The id is derived from currentPanoramaData, so once that field changes this looks up the
        // new scene's player.
        String id = musicManager.getMusicPlayerFactory().getSceneBgPlayerId(currentPanoramaData);
        return musicManager.getMusicPlayerById(id);
    }

    /**
     * 获得场景的全局背景音乐播放器
     */
    public AbsMusicPlayer getScenesMusicPlayer() {
        String id = musicManager.getMusicPlayerFactory().getScenesBgPlayerId();
        return musicManager.getMusicPlayerById(id);
    }


    /**
     * Static setup for the image loader queue, the calibration manager and OpenCV's native
     * library, done through the application context.
     */
    public static void init(Application application) {
        PLImageLoaderQueue.init(application);
        CalibrationManager.getInstance().init(application);
        //初始化openCV
        boolean result = OpenCVLoader.initDebug();
        if (!result) {
        }
    }

    /**
     * Clears all state from the previous play: releases the model if there is one, clears
     * isScenesInit so the tour music is rebuilt, drops the hotspots, and frees both the scene and
     * the tour music players.
     */
    private void checkSurfaceVisible() {
        if (model != null) {
            release();
        }

        isScenesInit = false;
        hotspotManager.ClearHot();
        musicManager.release(getCurSceneMusicPlayer());
        musicManager.release(getScenesMusicPlayer());

    }

    /**
     * Same as play with no extra player options.
     */
    public void Play(PanoPlayerUrl playerUrl) {
        play(playerUrl, null);
    }

    /**
     * 播放
     *
     * @param playerUrl 播放url
     * @param options   参数选项
     */
    public void play(PanoPlayerUrl playerUrl, List<OptionValue> options) {
        // A null url does nothing: nothing is reset and no error is reported.
        if (playerUrl == null) {
            return;
        }

        // The reset runs before parsing starts, so the old scene is torn down even if parsing
        // never calls back.
        checkSurfaceVisible();

        // Only Success is handled. setManagerData is posted to the main looper, so it and all
        // later scene setup run on the UI thread whatever thread Success arrives on.
        playerUrl.ParserManagerData(new PanoPlayerUrl.PanoPlayerParserCallBack() {

            @Override
            public void Success(final ManagerData managerData) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        setManagerData(managerData, options);

                    }
                });

            }

        });

    }

    @Override
    public void onGLSurfaceViewPause() {
        // Pausing the GL surface also pauses both background players and the hotspot music; resume
        // below mirrors this.
        super.onGLSurfaceViewPause();
        pauseAllBackgroundMusic();
        pauseAllHotMusic();
    }

    @Override
    public void onGLSurfaceViewResume() {
        super.onGLSurfaceViewResume();
        resumeAllBackgroundMusic();
        resumeAllHotMusic();
    }

    public void rePlay() {
        // Only a VideoPlugin replays; with any other plugin, or none, this does nothing.
        if (curPlugin != null) {
            if (curPlugin instanceof VideoPlugin) {
                ((VideoPlugin) curPlugin).replayer();
            }
        }
    }

    /**
     * 设置mamager文件
     *
     * @param mdata 解析的全局数据
     */
    public void setManagerData(ManagerData mdata, List<OptionValue> list) {

        //1.如果全局数据是空的，就直接return
        managerData = mdata;
        // Each check below reports one error code and stops before any plugin or music is touched.
        if (managerData == null) {
            notifyPanoPlayOnError(PanoPlayerErrorCode.PANO_PLAY_MANAGER_DATA_IS_EMPTY);
            return;
        }

        //2.如果全局文件设置是空的，直接return
        basePath = managerData.basePath;
        // The base path reaches the hotspot manager before the settings check, so it is updated
        // even when the checks then fail.
        hotspotManager.setBasepath(basePath);
        if (managerData.settings == null) {
            notifyPanoPlayOnError(PanoPlayerErrorCode.PANO_SETTING_DATA_IS_EMPTY);
            return;
        }

        // An empty scene list is an error; past this point, the fallback to scene 0 always has a
        // scene to use.
        if (managerData.scenes.panoramalist.size() == 0) {
            notifyPanoPlayOnError(PanoPlayerErrorCode.PANO_PANORAMALIST_IS_EMPTY);
            return;
        }

        //3.获得svp中Setting的初始场景进行初始化，如果失败，取第一个场景初始化
        PanoramaData pd = null;
        // Takes the first scene whose name equals settings.panoinit. For example, with panoinit
        // "hall" and scenes [lobby, hall], hall is picked; with no match, scene 0 (lobby) is used.
        for (int i = 0; i < managerData.scenes.panoramalist.size(); i++) {
            PanoramaData p = managerData.scenes.panoramalist.get(i);
            if (managerData.settings.panoinit.equals(p.name)) {
                pd = p;
                break;
            }
        }
        if (pd == null) {
            pd = managerData.scenes.panoramalist.get(0);
        }

        currentPanoramaData = pd;
        // The chosen scene must have an image url; without one, playback stops with
        // PANO_PLAY_URL_IS_EMPTY.
        if (currentPanoramaData.image.url == null) {
            notifyPanoPlayOnError(PanoPlayerErrorCode.PANO_PLAY_URL_IS_EMPTY);
            return;
        }

        //4.如果解析出来的url不为空，就会进行播放
        preparePano(list);
    }

    /**
     * 准备播放
     */
    private void preparePano(List<OptionValue> list) {
        Image _image = currentPanoramaData.image;
        if (_image != null) {
            // A nonzero device has its biaoding parsed into the image first; playCurrentPano later
            // checks lenParam for these same devices.
            if (_image.device != 0) {
                _image.Parser(_image.biaoding);
            }
        }
        //不支持硬解码，会赋备解码
        if (!_image.harddecompress) {
            OptionValue o = new OptionValue(OptionType.OPT_CATEGORY_CODEC, "hw_decoder", "false");
            // Adds to a copy rather than the caller's list, so the caller's list is left unchanged
            // and a null list becomes a one-item list. For example, [] becomes [hw_decoder=false].
            list = list == null ? new ArrayList<OptionValue>(1) : new ArrayList<>(list);
            list.add(o);
        }

        //设置监听，告诉当前是否解析
        notifyPanoOnLoading(list);
    }

    /**
     * 播放当前全景
     * //1. 没有解析过全局的数据，不能播放场景
     */
    private void playCurrentPano(List<OptionValue> options) {
        //0.拾取不到全局数据
        if (currentPanoramaData == null) {
            // Guards a call before any scene has been chosen.
            DLog.w(TAG, "playCurrentPanoInternal()-->currentPanoramaData==null ,return!!!");
            return;
        }
        //1.缺少鱼眼矫正参数也不播放（仅视频）
        Image _image = currentPanoramaData.image;
        // Calibration is required only for video. Worked cases: device 1, empty lenParam, viewmode
        // "sphere", type "video" is an error; the same with type "cube" plays; device 2005 always
        // plays; viewmode "flat" in any case plays.
        boolean lackdate = _image.device != 0
                && _image.lenParam.size() == 0
                && (currentPanoramaData.imageViewData.viewmode == null || !"flat".equalsIgnoreCase(currentPanoramaData.imageViewData.viewmode));

        lackdate = _image.type.equals("video") ? lackdate : false;

        lackdate = _image.device == 2005 ? false : lackdate;

        if (lackdate) {
            notifyPanoPlayOnError(PanoPlayerErrorCode.PANO_LACK_CALIBRATION);
            DLog.e(TAG, "标注问题退出播放，device:" + _image.device + ",lenparam size:" + _image.lenParam.size() + ",model:" + currentPanoramaData.imageViewData.viewmode);
            return;
        }

        //2.清空触发器，清空热点
        triggerDetector.clear();
        // ClearHot frees all music; the tour's own player is held out of it and kept.
        AbsMusicPlayer scenesMusicPlayer = getScenesMusicPlayer();
        musicManager.release(scenesMusicPlayer);
        hotspotManager.ClearHot();
        musicManager.add(scenesMusicPlayer);


        String type = currentPanoramaData.image.type;
        Log.d(TAG, "current paly " + type);
        // The old plugin is disabled before the choice, even when the new scene picks the same
        // instance again.
        if (curPlugin != null) {
            curPlugin.DisablePlugin();
        }
        // currentPanoramaData already points to the new scene, so this frees a player left over
        // under the new scene's id.
        if (getCurSceneMusicPlayer() != null)
            getCurSceneMusicPlayer().release();
        // Matching is exact and case-sensitive; a type that matches none of these leaves the
        // previous curPlugin reference in place.
        if (type.equals("cube")) {
            curPlugin = plugindic.get("cube");
        } else if (type.equals("sphere")) {
            curPlugin = plugindic.get("sphere");
        } else if (type.equals("sphere4")) {
            curPlugin = plugindic.get("sphere4");
        } else if (type.equals("video")) {
            curPlugin = plugindic.get("video");
        } else if (type.equals("wangle")) {
            curPlugin = plugindic.get("wangle");
        } else if (type.equals("wvideo")) {
            curPlugin = plugindic.get("wvideo");
        }
        // Options, scale and point count are all set before SetPanoData hands the plugin the
        // scene.
        curPlugin.setOptions(options);
        curPlugin.EnablePlugin();
        curPlugin.setScale3K(scale3K);
        curPlugin.setModelPointcount(pointSizeY);
        curPlugin.SetPanoData(currentPanoramaData);
        // Enter is posted only once the plugin has the scene; the callback runs later on the main
        // looper.
        notifyPanoOnEnter(currentPanoramaData);

        //3. 如果还未准备场景背景音乐，进行准备背景音乐
        //场景背景音乐
        if (!isScenesInit) {
            // The tour player is created here only when the tour's backmp3 has a non-empty url.
            // isScenesInit is set either way, so this is not checked again before the next play().
            if (managerData.backmp3 != null && !TextUtils.isEmpty(managerData.backmp3.url)) {
                AbsMusicPlayer musicPlayer = musicManager.getMusicPlayerFactory().createScenesBgPlayer(mcontext, managerData.backmp3);
                musicPlayer.setBackgroundVolume(managerData.backmp3.volume);
                // Without isautoplay, the player is created and its volume set, but it is not
                // started.
                if (managerData.backmp3.isautoplay) {
                    musicPlayer.startBackgroundMusic();
                }
            }
            isScenesInit = true;
        }

        //4. 准备当前场景音乐
        if (currentPanoramaData.backmp3 != null && !TextUtils.isEmpty(currentPanoramaData.backmp3.url)) {
            //创建对应场景音乐播放器
            AbsMusicPlayer musicPlayer = musicManager.getMusicPlayerFactory().createSceneMusicPlayer(mcontext, currentPanoramaData);
            // Each time a scene with music is entered, a player is made for it; isautoplay decides
            // whether it starts.
            musicPlayer.setBackgroundVolume(currentPanoramaData.backmp3.volume);
            if (currentPanoramaData.backmp3.isautoplay) {
                musicPlayer.startBackgroundMusic();
            }
        }

        //5.设置场景全局配置
        setImageViewData(currentPanoramaData.imageViewData);

        //6.添加热点代表，并解析
        hotspotManager.AddPanoData(currentPanoramaData);
    }

    /**
     * 获取全局数据
     */
    public ManagerData getManagerData() {
        return managerData;
    }

    /**
     * 通过场景名称进行加载场景
     *
     * @param panoname 场景名称
     */
    public void loadPano(String panoname, List<OptionValue> list) {
        // Unlike play(), this keeps the tour's music player and isScenesInit: release() frees only
        // the scene's own music and its hotspots' music. An unknown name leaves the model released
        // and nothing loaded, with no error reported.
        AbsMusicPlayer scenesMusicPlayer = getScenesMusicPlayer();
        musicManager.release(scenesMusicPlayer);
        if (model != null) {
            release();
        }
        musicManager.add(scenesMusicPlayer);
        PanoramaData pd = null;
        // Names are compared exactly and the first match wins.
        for (int i = 0; i < managerData.scenes.panoramalist.size(); i++) {
            PanoramaData p = managerData.scenes.panoramalist.get(i);
            if (p.name.equals(panoname)) {
                pd = p;
                break;
            }
        }
        if (pd != null) {
            // Leave is posted for the old scene before currentPanoramaData switches; Enter follows
            // later from playCurrentPano.
            notifyPanoOnLeave(currentPanoramaData);
            currentPanoramaData = pd;
            preparePano(list);
        }
    }


    /** Loads the scene of that name with no options, as {@link #loadPano(String, List)} does. */
    public void loadPano(String panoname) {
        loadPano(panoname, null);
    }

    public TriggerDetector getTriggerDetector() {
        return triggerDetector;
    }

    /** The view centre's yaw and pitch for the eye of that name, as for its {@link ViewModeType}. */
    public PointF getCenterYawAndPitchPoint(RenderModelType modeltype, int ty) {
        // Maps by constant name, so valueOf throws IllegalArgumentException for any
        // RenderModelType with no ViewModeType of the same name.
        return getCenterYawAndPitchPoint(ViewModeType.valueOf(modeltype.name()), ty);
    }


    public PanoramaData getCurrentPanoramaData() {
        return currentPanoramaData;
    }

    public void setShowImage(Bitmap bmp) {
        // Null frames are dropped, and with no current plugin the frame is ignored; the YuvFrame
        // overload below does the same.
        if (bmp == null)
            return;
        if (curPlugin != null) {
            curPlugin.setShowImage(bmp);
        }
    }

    public void setShowImage(YuvFrame buffer) {
        if (buffer == null)
            return;
        if (curPlugin != null) {
            curPlugin.setShowImage(buffer);
        }
    }

    public void setHLookAt(float ath) {
        // Needs both gesture and model. Yaw goes through MathUtil.complementToRadians, while pitch
        // in setVLookAt is a plain conversion, e.g. 30 degrees becomes about 0.5236 rad.
        if (gesture != null) {
            if (model != null) {
                gesture.yaw = MathUtil.complementToRadians(ath);
                model.yaw = MathUtil.complementToRadians(ath);
            }
        }
    }

    public void setVLookAt(float atv) {
        if (gesture != null) {
            if (model != null) {
                gesture.pitch = (float) Math.toRadians(atv);
                model.pitch = (float) Math.toRadians(atv);
            }
        }
    }

    public void setGHLookAt(float gath) {
        if (gesture != null) {
            // Relative: the degrees are added to gesture.yaw only, e.g. 90 adds about 1.5708 rad;
            // the model is not touched.
            gesture.yaw += (float) Math.toRadians(gath);
        }
    }

    public void setGVLookAt(float gatv) {
        if (gesture != null) {
            gesture.pitch += (float) Math.toRadians(gatv);
        }
    }

    public void setFov(float fov) {
        if (gesture != null) {
            if (model != null) {
                // The value is written as given to both gesture and model; fovmin and fovmax are
                // not applied here.
                gesture.setFovy(fov);
                model.fov = fov;
            }
        }
    }

    public void setFovMin(float min) {
        // Writes into the scene's own imageViewData, so the limit stays with that PanoramaData if
        // loadPano later shows it again.
        if (currentPanoramaData != null && currentPanoramaData.imageViewData != null) {
            currentPanoramaData.imageViewData.fovmin = min;
        }
    }

    public void setFovMax(float max) {
        if (currentPanoramaData != null && currentPanoramaData.imageViewData != null) {
            currentPanoramaData.imageViewData.fovmax = max;
        }
    }

    public void setPitch(float pitch) {
        if (gesture != null) {
            // Goes only through the gesture setter, unlike setVLookAt, which also writes
            // model.pitch.
            gesture.setPitch(pitch);
        }
    }

    public void setYaw(float yaw) {
        if (gesture != null) {
            gesture.setYaw(yaw);
        }
    }

    @Override
    public void release() {
        super.release();
        // Nulling model after the base release makes the model != null checks in
        // checkSurfaceVisible and loadPano skip a second release. Every music player is then
        // freed, and the video plugin is released whichever plugin is current.
        model = null;
        flatTouch = null;
        musicManager.releaseAll();
        VideoPlugin videoPlugin = (VideoPlugin) plugindic.get("video");
        videoPlugin.release();
    }

    public Plugin getCurPlugin() {
        return curPlugin;
    }


    public boolean GetVideoHardcodecs() {
        if (curPlugin != null) {
            // False for any plugin other than VideoPlugin, WVideoPlugin included, and when there
            // is no plugin.
            if (curPlugin instanceof VideoPlugin) {
                VideoPlugin videoPlugin = (VideoPlugin) curPlugin;
                return videoPlugin.GetVideoHardcodecs();
            }
        }
        return false;
    }

    /**
     * 判断是否需要同步纹理
     */
    @Override
    protected void draw() {
        // Both video plugins wrap the base draw in startdraw/enddraw; other plugins, or none, draw
        // directly.
        if (curPlugin != null && curPlugin instanceof VideoPlugin) {
            VideoPlugin vp = (VideoPlugin) curPlugin;
            vp.startdraw();
            super.draw();
            vp.enddraw();
        } else if (curPlugin != null && curPlugin instanceof WVideoPlugin) {
            WVideoPlugin vp = (WVideoPlugin) curPlugin;
            vp.startdraw();
            super.draw();
            vp.enddraw();
        } else {
            super.draw();

        }
    }

    @Override
    public void renderModeType(ViewModeType modeltype) {
        // Hotspots render only once managerData with settings is set and a model exists; triggers
        // need only a model.
        if (managerData != null && managerData.settings != null) {
            if (hotspotManager != null && model != null) {
                // Hotspots render in every view mode but plane, line-flat and wide-angle.
                if (model.viewMode != ViewMode.VIEWMODE_PLANE
                        && model.viewMode != ViewMode.VIEWMODEL_LINEFLAT
                        && model.viewMode != ViewMode.VIEWMODEL_WIDE_ANGLE) {
                    hotspotManager.Render(modeltype);
                }
            }
        }

        if (model != null) {
            triggerDetector.render(modeltype);
        }
    }

    private void notifyPanoOnLoading(final List<OptionValue> list) {
        // The state flips to loading now, but playCurrentPano runs inside the posted task, right
        // after the listener's PanoPlayOnLoading.
        playerstate = PanoPlayerstate.PANO_PLAY_OnLoading;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.PanoPlayOnLoading();
                }
                playCurrentPano(list);
            }
        });

    }

    public void notifyPanoOnLoaded() {
        // Unlike the other notifiers this one is public and takes no scene; it only sets the state
        // and posts PanoPlayOnLoaded.
        playerstate = PanoPlayerstate.PANO_PLAY_OnLoaded;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.PanoPlayOnLoaded();
                }
            }
        });
    }

    private void notifyPanoOnEnter(final PanoramaData curpanodata) {
        playerstate = PanoPlayerstate.PANO_PLAY_Enter;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.PanoPlayOnEnter(curpanodata);
                }
            }
        });
    }

    private void notifyPanoOnLeave(final PanoramaData prepanodata) {
        playerstate = PanoPlayerstate.PANO_PLAY_Leave;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.PanoPlayOnLeave(prepanodata);
                }
            }
        });
    }


    public void notifyPanoPlayOnError(final PanoPlayerErrorCode e) {
        // Only the state and the callback change here; nothing is cleaned up, so whatever was
        // released before the failing step stays released.
        playerstate = PanoPlayerstate.PANO_PLAY_error;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.PanoPlayOnError(e);
                }
            }
        });
    }
}
