/*
 * Base view for one hotspot: it places itself over the panorama at the hotspot's ath/atv angles
 * and runs the hotspot's tap or trigger event. initEvent puts a click listener on the subclass's
 * click view and registers a VR trigger with the player; a tap ends in dispatchHotpotEvent, which
 * notifies the listener and then handles link events (load another pano) or img events (swap which
 * hotspot is hidden). HotRender picks the mono, left- or right-eye path. Each path posts to the
 * handler, asks the player for a window point, and placeOnScreen centres the view there using sw
 * and sh, which subclasses set to the view's size. The eye paths also narrow scrollview so the
 * view does not cross into the other eye's half.
 */
package com.player.panoplayer.hotpot;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.player.media.PanoRenderer;
import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.event.VrEventObject;
import com.player.panoplayer.ViewMode;

import org.json.JSONException;
import org.json.JSONObject;

public class HotspotView extends RelativeLayout {
    protected Context mcontext;
    protected PanoPlayer mpanoplayer;
    protected Hotspot hotspot;
    View view;
    public final int TIMER_COUNT = 3000;

    public HorizontalScrollView scrollview;
    protected View contentview1;
    /**
     * Size in pixels that placeOnScreen centres on and the eye paths clip with; 0 until a subclass
     * sets it.
     */
    protected int sw=0,sh=0;
    int mode =0;
    protected Handler handler = new Handler();
    int maskW=0,maskH=0;
    String basePath;
    /**
     * Viewing mode and gyro state saved before a link loads a new pano and put back afterwards.
     */
    protected ViewMode viewmodel_tmp;
    boolean gyro;

    /**
     * Extra vertical shift in pixels for the eye paths: it is added to sh before projection and to
     * the returned y after it.
     */
    public float yoffset=0;

    protected View getHotClickedView() {
        if(clickView==null) return null;
        return clickView;
    }
    protected View clickView;
    public HotspotView(Context context) {
        super(context);
        mcontext=context;
    }
    public HotspotView(Context context, PanoPlayer panoPlayer, Hotspot hotspot) {
        super(context);
        mcontext=context;
        mpanoplayer=panoPlayer;
        this.hotspot=hotspot;
    }
    public HotspotView(Context context, PanoPlayer panoPlayer, Hotspot hotspot,String basePath) {
        super(context);
        mcontext=context;
        mpanoplayer=panoPlayer;
        this.hotspot=hotspot;
        this.basePath =basePath;
    }
    protected void initViews(){
    }

    public Hotspot getHotspot() {
        return hotspot;
    }
    /**
     * A tap is wired only when getHotClickedView returns a view; an empty eventtype gives no
     * trigger.
     */
    public void initEvent(){
        View clickView = getHotClickedView();
        if(clickView!=null){
            clickView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchHotpotEvent();
                }
            });
        }
        // Hotspots with an event register a gaze trigger; yaw is ath+90 wrapped to 0..360, with a
        // further 90 for PanoRenderer. E.g. ath=300 gives 30 degrees, or 120 for that
        // renderer.
        if(!hotspot.eventtype.equals("")){
            float yaw=(float)Math.toRadians((hotspot.ath+90+360)%360);
            if(mpanoplayer.model instanceof com.player.render.PanoRenderer) yaw=(float)Math.toRadians((hotspot.ath+90+90+360)%360);
            float pitch=(float)Math.toRadians(hotspot.atv);
            VrEventObject mevent = new VrEventObject(this);
            mevent.yaw = yaw;
            mevent.pitch = pitch;
            mpanoplayer.getTriggerDetector().addVrEvent(mevent);
        }
    }

    /**
     * The listener hears about the tap before the pano or the hidden flags change. Both handlers
     * check eventtype, so at most one of them acts.
     */
    public void dispatchHotpotEvent(){
        if(mpanoplayer.getHotpotListener()!=null) {
            mpanoplayer.getHotpotListener().PanoPlayOnTapBeforeHotPot(hotspot);
        }
        handleLinkEvent();
        handleImageEvent();
    }

    /**
     * eventarg is JSON. Malformed JSON, or a missing or empty target, ends here with no load and
     * no after-tap callback. For example, {"target":"p2"} loads p2.
     */
    private void handleLinkEvent(){
        if(hotspot.eventtype.equals("link")){
            String pano=null;
            try {
                JSONObject tmpobj=new JSONObject(hotspot.eventarg);
                if(tmpobj.has("target")) pano=tmpobj.getString("target");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(pano==null||pano.equals("")) return;
            viewmodel_tmp = mpanoplayer.getPlayer_viewmodel();//记住用户切换的视角模式
            gyro = mpanoplayer.getGyroEnable();
            mpanoplayer.loadPano(pano);
            if(mpanoplayer.getHotpotListener()!=null) {
                mpanoplayer.getHotpotListener().PanoPlayOnTapAfterHotPot(hotspot,pano);
            }
            // Applied after loadPano, so the user's mode and gyro setting carry over to the new
            // pano.
            mpanoplayer.setViewMode(viewmodel_tmp);
            mpanoplayer.setGyroEnable(gyro);
        }
    }
    /**
     * Hides this hotspot and shows the one named by eventarg's target by setting copyhidden in the
     * current pano's list, which placeOnScreen checks. The listener gets a null pano. If target
     * cannot be read it stays null, and only the hiding happens.
     */
    private void handleImageEvent(){
        if(hotspot.eventtype.equals("img")) {
            hotspot.copyhidden=true;//当前点复位
            String target=null;
            try {
                JSONObject tmpobj=new JSONObject(hotspot.eventarg);
                if(tmpobj.has("target")) target=tmpobj.getString("target");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(mpanoplayer.getHotpotListener()!=null) {
                mpanoplayer.getHotpotListener().PanoPlayOnTapAfterHotPot(hotspot,null);
            }
            for(int i=0;i<mpanoplayer.getCurrentPanoramaData().hotspotList.size();i++){
                if(mpanoplayer.getCurrentPanoramaData().hotspotList.get(i).name.equals("null")) continue;
                // Every entry with this name is hidden. An entry that matches both this name and
                // target ends up visible, because the target check runs second.
                if(mpanoplayer.getCurrentPanoramaData().hotspotList.get(i).name.equals(hotspot.name)) mpanoplayer.getCurrentPanoramaData().hotspotList.get(i).copyhidden=true;
                if(mpanoplayer.getCurrentPanoramaData().hotspotList.get(i).name.equals(target)) mpanoplayer.getCurrentPanoramaData().hotspotList.get(i).copyhidden=false;
            }
        }
    }
    /**
     * Empty in this class; HotspotKeeper.ClearHot calls it on each view of the first set.
     */
    public void release(){

    }

    /**
     * Empty in this class; the link-point subclass overrides it to show a progress bar.
     */
    public void SetMaskProcess(int process) {

    }

    /**
     * Any other eye value does nothing.
     */
    public void HotRender(PanoRenderer.RenderModelType eye){
        if (eye== PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE) {
            Render();
        } else if (eye== PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
            RenderLeft();
        } else if (eye== PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_RIGHTEYE) {
            RenderRight();
        }
    }
    /**
     * The position and visibility changes run on the handler's thread, not on the caller's.
     */
    public void Render(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(mpanoplayer==null) return;
                PointF point=null;
                if(mpanoplayer.model instanceof com.player.render.PanoRenderer){
                    // PanoRenderer uses a yaw offset of 90 degrees, matching the offset in
                    // initEvent.
                    point=mpanoplayer.calWinPointByDeg(hotspot.ath+90, hotspot.atv, sw,sh);
                } else{
                    point=mpanoplayer.calWinPointByDeg(hotspot.ath, hotspot.atv, sw,sh);
                }
                placeOnScreen(point);
            }
        });

    }
    public void RenderLeft(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(mpanoplayer==null) return;
                PointF point=null;
                if(mpanoplayer.model instanceof com.player.render.PanoRenderer){
                    point=mpanoplayer.calWinPointByDegLeftEye(hotspot.ath+90, hotspot.atv, sw,sh+(int)yoffset);
                } else{
                    point=mpanoplayer.calWinPointByDegLeftEye(hotspot.ath, hotspot.atv, sw,sh+(int)yoffset);
                }
                point.y=point.y+yoffset;
                placeOnScreen(point);
                // The left eye owns the left half of the screen. Once the view's right side
                // reaches the middle, scrollview narrows to w = viewWidth/2 + sw/2 - x, with x the
                // view's centre. For example, with viewWidth 1000, sw 100 and x 480, w = 500 + 50
                // - 480 = 70. A negative w hides the view; otherwise the full sw×sh size is
                // restored.
                if(point.x!=Integer.MIN_VALUE&&(point.x+sw>=mpanoplayer.model.viewWidth/2)) {
                    int w= mpanoplayer.model.viewWidth/2+sw/2 - (int)point.x;
                    if(w>=0) {
                        RelativeLayout.LayoutParams tparam1 = new RelativeLayout.LayoutParams(w, sh);
                        scrollview.setLayoutParams(tparam1);
                    } else setVisibility(GONE);
                }else{
                    RelativeLayout.LayoutParams tparam1 = new RelativeLayout.LayoutParams(sw, sh);
                    scrollview.setLayoutParams(tparam1);
                }
            }
        });

    }
    public void RenderRight(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(mpanoplayer==null) return;
                PointF point=null;
                if(mpanoplayer.model instanceof com.player.render.PanoRenderer){
                    point=mpanoplayer.calWinPointByDegRightEye(hotspot.ath+90, hotspot.atv, sw,sh+(int)yoffset);
                } else{
                    point=mpanoplayer.calWinPointByDegRightEye(hotspot.ath, hotspot.atv, sw,sh+(int)yoffset);
                }
                point.y=point.y+yoffset;
                placeOnScreen(point);
                // The right eye shows only the part right of the middle: w = x + sw/2 -
                // viewWidth/2. If w >= sw the whole view shows. Otherwise scrollview narrows to w
                // and is scrolled and shifted by sw - w, so the right part stays in place. For
                // example, with viewWidth 1000, sw 100 and x 520, w = 70 and sx = 30. A view
                // wholly left of the middle, or with x at Integer.MIN_VALUE, is hidden.
                if(point.x!=Integer.MIN_VALUE&&(point.x+sw/2>=mpanoplayer.model.viewWidth/2)) {
                    int w=(int) (point.x+sw/2 -mpanoplayer.model.viewWidth/2);
                    if(w>=sw){
                        RelativeLayout.LayoutParams tparam1 = new RelativeLayout.LayoutParams(sw, sh);
                        scrollview.setLayoutParams(tparam1);
                        scrollview.scrollTo( 0, 0 );
                        scrollview.setX(0);
                    }else {
                        RelativeLayout.LayoutParams tparam1 = new RelativeLayout.LayoutParams(w, sh);
                        scrollview.setLayoutParams(tparam1);
                        int sx =sw -w;
                        scrollview.scrollTo( sx, 0 );
                        scrollview.setX(sx);
                    }
                }else{
                   setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Hidden in plane, flat, fisheye and little-planet modes, when copyhidden is set, and for
     * isvrtiles hotspots outside VR mode. A point with Integer.MIN_VALUE in both coordinates also
     * hides the view. Otherwise the top-left goes to (x - sw/2, y - sh/2).
     */
    private void placeOnScreen(PointF point){
        if(mpanoplayer.getPlayer_viewmodel() == ViewMode.VIEWMODE_PLANE||mpanoplayer.getPlayer_viewmodel() == ViewMode.VIEWMODEL_LINEFLAT ||mpanoplayer.getPlayer_viewmodel()==ViewMode.VIEWMODE_FISHEYE||mpanoplayer.getPlayer_viewmodel()==ViewMode.VIEWMODE_LITTLEPLANET||this.hotspot.copyhidden) {
            this.setVisibility(View.GONE);
            return;
        }
        if((hotspot.isvrtiles)&&mpanoplayer.getPlayer_viewmodel()!=ViewMode.VIEWMODE_VR){
            this.setVisibility(View.GONE);
            return;
        }
        if (point.x == Integer.MIN_VALUE && point.y == Integer.MIN_VALUE){
            this.setVisibility(View.GONE);
        }else{
            this.setY(point.y-sh/2);
            this.setX(point.x-sw/2);
            this.setVisibility(View.VISIBLE);
        }
    }

}
