/*
 * Base overlay view for one hotspot. The constructor wraps a RelativeLayout, which receives every
 * later addView, in a HorizontalScrollView; it then picks an AbsEventType from hotspot.eventtype
 * and binds click and VR gaze handling, in that order. Render, RenderLeft and RenderRight post
 * work to the handler. That work projects the hotspot's angles (ath, atv) to a screen point
 * through PanoPlayer, and placeView centres the sw by sh view on that point. In split-eye mode the
 * left copy is narrowed where it crosses the middle of the surface, and the right copy shows only
 * the part past the middle. Subclasses supply onStateChange and SetMaskProcess.
 */
package com.player.panoplayer.hotpot.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.player.ijkplane.HotspotListener;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.ViewMode;
import com.player.panoplayer.event.VrEventObject;
import com.player.panoplayer.hotpot.HotspotView;
import com.player.panoplayer.hotpot.event.AbsEventType;
import com.player.panoplayer.hotpot.event.Impl.ImgEventTargImpl;
import com.player.panoplayer.hotpot.event.Impl.LinkEventTargImpl;
import com.player.panoplayer.hotpot.event.Impl.Mp3EventTargImpl;
import com.player.panoplayer.hotpot.event.Impl.PopupEventTargImpl;
import com.player.panoplayer.hotpot.event.Impl.UrlEventTargImpl;
import com.player.util.DLog;

/**
 * 1：处理通用事件，如点击、热点在屏幕的位置的获取等
 * 2:配置热点事件
 */

public abstract class AbsHotspotView extends HotspotView {
    private static final String TAG = AbsHotspotView.class.getSimpleName();

    /**
     * Null when eventtype matches none of the five known values; every use checks for that.
     */
    protected AbsEventType eventType;
    protected UIState state;
    protected Context mcontext;
    protected PanoPlayer mpanoplayer;
    public Hotspot hotspot;

    /**
     * Size in pixels used to centre the view on its projected point and to size the scroll view;
     * it is zero until assigned.
     */
    protected int sw;
    protected int sh;

    int mode = 0;

    protected Handler handler = new Handler();
    int maskW = 0;
    int maskH = 0;
    public String basePath;

    protected ViewMode viewmodel_tmp;
    boolean gyro;
    private RelativeLayout hotContainer;
    HorizontalScrollView horizontalScrollView;

    /**
     * 进度条dp转换后的大小
     */
    public int ProgressBarSize_DEF;
    /**
     * 进度条文字大小
     */
    public int ProgressBarTextSize_DEF;
    /**
     * 进度条宽度（默认2dp）转换后的大小
     */
    protected int ProgressBarRoundWidth_DEF;

    public final static int TIMER_COUNT = 1500;

    public enum UIState {
        Stop,
        Start,
        Pause,
        Resume
    }

    /**
     * Children go into hotContainer, which is null until initViews runs; initViews itself uses
     * super.addView to put the scroll view into this view.
     */
    @Override
    public void addView(View child) {
        hotContainer.addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        hotContainer.addView(child, params);
    }

    public AbsHotspotView(PanoPlayer gppPlayer, Hotspot hotspot) {
        this(gppPlayer, hotspot, null);
    }

    /**
     * initViews and initHotData are protected and can be overridden. Since they run inside this
     * constructor, an override executes before the subclass's own field initializers.
     * setPlayerPlayListener only reaches an event created here, so callers use it after
     * construction.
     */
    public AbsHotspotView(PanoPlayer gppPlayer, Hotspot hotspot, String basePath) {
        super(gppPlayer.getContext());
        this.mcontext = gppPlayer.getContext();
        this.mpanoplayer = gppPlayer;
        this.hotspot = hotspot;
        this.basePath = basePath;
        state = UIState.Stop;
        // At a density of 2, 30dp gives 60px; at a scaledDensity of 2, 10sp gives (int)(20 + 0.5)
        // = 20px.
        ProgressBarSize_DEF = ((int) dpToPx(30f));
        ProgressBarTextSize_DEF = sp2px(10f);
        ProgressBarRoundWidth_DEF = ((int) dpToPx(2f));
        initViews();//1.初始化热点的布局
        initHotData();//2.初始化热点数据
        bindEvents();
    }

    /**
     * 默认使用水平控件来包裹 热点
     */
    protected void initViews() {
        hotContainer = new RelativeLayout(getContext());

        horizontalScrollView = new HorizontalScrollView(getContext());
        horizontalScrollView.setVerticalScrollBarEnabled(false);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.addView(hotContainer, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        super.addView(horizontalScrollView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

    }

    /**
     * 用来播放mp3音频文件的
     */
    public void setPlayerPlayListener(HotspotListener musicPlayerListener) {
        if (eventType != null)
            eventType.setPlayerPlayListener(musicPlayerListener);
    }

    /**
     * 绑定热点的点击事件,
     * 但是不是每个热点都会有点击事件，或者点击容器，或者点击子孩子
     */
    protected View getHotClickedView() {
        return hotContainer;
    }

    public Hotspot getHotspot() {
        return hotspot;
    }

    /**
     * A subclass returning null from getHotClickedView gets no click listener, but the gaze event
     * is still registered when eventtype is not empty.
     */
    private void bindEvents() {
        View v = getHotClickedView();
        if (v != null)
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHotView();
                }
            });

        //add vr event
        if (!hotspot.eventtype.equals("")) {
            // Converts the hotspot angle to the trigger detector's yaw: ath+90, plus another 90
            // for a PanoRenderer model, wrapped to 0..360 and turned to radians. For example, ath
            // 300 on another model gives 390, then (390+360)%360 = 30 degrees, about 0.524 rad.
            // Java % keeps the sign, so a sum below -360 stays negative.
            float pyaw = hotspot.ath + 90;
            if (mpanoplayer.model instanceof PanoRenderer)
                pyaw += 90;
            pyaw = (pyaw + 360) % 360;
            pyaw = (float) Math.toRadians(pyaw);
            float ppitch = (float) Math.toRadians(hotspot.atv);
            VrEventObject vrobj = new VrEventObject(this);
            vrobj.yaw = pyaw;
            vrobj.pitch = ppitch;
            mpanoplayer.getTriggerDetector().addVrEvent(vrobj);
        }
    }

    /**
     * 初始化热点事件
     * 默认
     */
    protected void initHotData(){
        // Any other eventtype leaves eventType null, so a click then only notifies the player's
        // hotspot listener.
        switch (hotspot.eventtype) {
            case "link":
                eventType = new LinkEventTargImpl();
                break;
            case "img":
                eventType = new ImgEventTargImpl();
                break;
            case "mp3":
                eventType = new Mp3EventTargImpl();
                break;
            case "popup":
                eventType = new PopupEventTargImpl();
                break;
            case "url":
                eventType = new UrlEventTargImpl();
                break;
        }
        if (eventType != null) {
            eventType.setPanoPlayerData(mpanoplayer, hotspot, this);
            eventType.parseEventTargJson(hotspot.eventarg);
        }
    }

    public void clickHotView() {
        DLog.i(TAG, "dispatchHotpotEvent()");
        if (mpanoplayer.getHotpotListener() != null)
            mpanoplayer.getHotpotListener().PanoPlayOnTapBeforeHotPot(hotspot);
        // The event then acts on the view's state, e.g. a click on a playing mp3 hotspot stops it.
        if (eventType != null)
            eventType.eventTargChange(state);
    }

    /** A completed VR gaze dispatches the hotspot's event: it clicks the view. */
    @Override
    public void dispatchHotpotEvent() {
        clickHotView();
    }

    public abstract void onStateChange(UIState state);

    public abstract void SetMaskProcess(int prog);

    /**
     * A mode other than the three known ones leaves the view where it was.
     */
    public void HotRender(GLPlayerView.ViewModeType type) {
        if (type == GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE) {
            Render();
        } else if (type == GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
            RenderLeft();
        } else if (type == GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_RIGHTEYE) {
            RenderRight();
        }
    }

    /**
     * The PanoRenderer case projects ath+90, the same offset bindEvents uses for the gaze yaw;
     * placement happens on the handler's thread.
     */
    public void Render() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mpanoplayer == null)
                    return;
                PointF vp = null;
                if (mpanoplayer.model instanceof PanoRenderer)
                    vp = mpanoplayer.calWinPointByDeg(hotspot.ath + 90, hotspot.atv, sw, sh);
                else
                    vp = mpanoplayer.calWinPointByDeg(hotspot.ath, hotspot.atv, sw, sh);
                placeView(vp);
            }
        });
    }

    /**
     * Integer.MIN_VALUE in vp marks a point not on screen. When the view would cross the middle of
     * the surface, the scroll view is narrowed so it does not spill into the right half. For
     * example, with viewWidth 1000, sw 100 and x 480, w is 500+50-480=70. A negative w hides
     * the view.
     */
    public void RenderLeft() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mpanoplayer == null)
                    return;
                PointF vp = null;
                if (mpanoplayer.model instanceof PanoRenderer)
                    vp = mpanoplayer.calWinPointByDegLeftEye(hotspot.ath + 90, hotspot.atv, sw, sh + ((int) yoffset));
                else
                    vp = mpanoplayer.calWinPointByDegLeftEye(hotspot.ath, hotspot.atv, sw, sh + ((int) yoffset));
                // The point is projected with height sh+yoffset and then moved down by yoffset.
                vp.y += yoffset;
                placeView(vp);

                if (vp.x != Integer.MIN_VALUE
                        && vp.x + sw >= mpanoplayer.model.viewWidth / 2) {
                    int w = mpanoplayer.model.viewWidth / 2 + sw / 2 - (int) vp.x;
                    if (w < 0) {
                        setVisibility(View.GONE);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, sh);
                        horizontalScrollView.setLayoutParams(params);
                    }
                } else {
                    // A view that stays left of the middle, or is off screen, gets back its full
                    // width.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sw, sh);
                    horizontalScrollView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Clips the right-eye copy from its left edge so nothing shows left of the middle of the
     * surface. When the view's centre is at or past the middle, w is how far it lies past. If w
     * reaches sw the whole view shows; otherwise the scroll view is w wide and is scrolled and
     * shifted by sw-w. For example, viewWidth 1000, sw 100 and x 530 give w = 580-500 = 80, so
     * 80px show with an offset of 20. A centre left of the middle, or off screen, hides the view.
     */
    public void RenderRight() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mpanoplayer == null)
                    return;
                PointF vp = null;
                if (mpanoplayer.model instanceof PanoRenderer)
                    vp = mpanoplayer.calWinPointByDegRightEye(hotspot.ath + 90, hotspot.atv, sw, sh + ((int) yoffset));
                else
                    vp = mpanoplayer.calWinPointByDegRightEye(hotspot.ath, hotspot.atv, sw, sh + ((int) yoffset));
                vp.y += yoffset;
                placeView(vp);
                if (vp.x != Integer.MIN_VALUE
                        && (vp.x + sw / 2) >= mpanoplayer.model.viewWidth / 2) {
                    int w = (int) ((vp.x + sw / 2) - mpanoplayer.model.viewWidth / 2);
                    if (w >= sw) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sw, sh);
                        horizontalScrollView.setLayoutParams(params);
                        horizontalScrollView.scrollTo(0, 0);
                        horizontalScrollView.setX(0);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, sh);
                        horizontalScrollView.setLayoutParams(params);
                        horizontalScrollView.scrollTo(sw - w, 0);
                        horizontalScrollView.setX(sw - w);
                    }
                } else {
                    setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Checks in order: copyhidden makes the view INVISIBLE, a VR-tiles hotspot outside the two VR
     * view modes is GONE, and a point with both coordinates at Integer.MIN_VALUE is INVISIBLE.
     * Otherwise the view is centred on vp; for example, vp (400,300) with sw 100 and sh 60 gives X
     * 350 and Y 270. The scroll view is reset to full width here, so any split-eye narrowing has
     * to come after this call.
     */
    private void placeView(PointF vp) {
        ViewMode viewmode = mpanoplayer.getViewMode();
        if (hotspot.copyhidden) {
            setVisibility(INVISIBLE);
        } else if (hotspot.isvrtiles
                && (viewmode != ViewMode.VIEWMODE_VR_HORIZONTAL && viewmode != ViewMode.VIEWMODE_VR_VERTICAL)) {
            setVisibility(GONE);
        } else if (vp.x == Integer.MIN_VALUE && vp.y == Integer.MIN_VALUE) {
            setVisibility(INVISIBLE);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sw, sh);
            horizontalScrollView.setLayoutParams(params);
            this.setY(vp.y - sh / 2);
            this.setX(vp.x - sw / 2);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Frees only the event object; removing the view from its parent is left to the caller.
     */
    public void release() {
        if (eventType != null)
            eventType.release();
    }

    /**
     * dp转成px
     */
    protected float dpToPx(float dp) {
        float r = getResources().getDisplayMetrics().density;
        return r * dp;
    }

    /**
     * 将sp值转换为px值，保证文字大小不变
     */
    protected int sp2px(float spValue) {
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
        return (int) (spValue * fontScale + 0.5f);
    }

}
