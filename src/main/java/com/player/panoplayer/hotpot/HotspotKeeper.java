/*
 * Keeps the on-screen views for a panorama's hotspots and moves them each frame. AddPanoData
 * builds two views per hotspot, one for the default and left-eye passes and one for the right-eye
 * pass, adds both hidden to the player's hot layout and records each with its ath/atv angles.
 * Render is called once per eye pass and sends each view in the matching set to
 * HotspotView.HotRender. ClearHot empties both maps, releases the first set's views and strips the
 * layout. setBasepath only reaches views built after it, since each view gets basepath when
 * created.
 */
package com.player.panoplayer.hotpot;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.player.media.PanoRenderer;
import com.player.data.panoramas.Hotspot;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.hotpot.view.Impl.HotpotDefaultStyleView;
import com.player.panoplayer.hotpot.view.Impl.HotpotLinkPointStyleView;

import java.util.concurrent.ConcurrentHashMap;

public class HotspotKeeper {
    PanoPlayer panoPlayer;
    Context mcontext;
    PanoramaData mdata;

    /**
     * Views for the default and left-eye passes, each mapped to its hotspot's (ath, atv). The map
     * is concurrent, so ClearHot can remove keys while it iterates over them.
     */
    ConcurrentHashMap<HotspotView, PointF> hashMap;
    /**
     * Second copy of each hotspot's view, positioned only in the right-eye pass.
     */
    ConcurrentHashMap<HotspotView, PointF> hashMapVR;
    RelativeLayout layout;
    /**
     * Bound to the looper of the thread that constructed the keeper; visibility changes are posted
     * there.
     */
    Handler handler= new Handler();
    String basepath;

    public void setBasepath(String basepath) {
        this.basepath = basepath;
    }

    public HotspotKeeper(Context context, PanoPlayer panoPlayer){
        mcontext=context;
        this.panoPlayer=panoPlayer;
        hashMap=new ConcurrentHashMap<>();
        hashMapVR =new ConcurrentHashMap<>();
    }

    public void AddPanoData(PanoramaData data){
        mdata=data;
        // With no hot layout nothing is added, though mdata still holds the data.
        if(panoPlayer.getHotLayout()==null) return;
        layout=panoPlayer.getHotLayout();
        for(int i=0;i<mdata.hotspotList.size();i++){
            // A hotspot whose name is the literal string "null" gets no views.
            if(mdata.hotspotList.get(i).name.equals("null")) continue;
            addHotspot(mdata.hotspotList.get(i));
        }
    }
    private void addHotspot(Hotspot hotspot){
        HotspotView hotspotview=createHotspotView(hotspot);
        // Both views of a hotspot share this one PointF.
        PointF temppoint = new PointF(hotspot.ath,hotspot.atv);
        hotspotview.setVisibility(View.GONE);
        layout.addView(hotspotview);
        hashMap.put(hotspotview, temppoint);

        HotspotView hotspotview2=createHotspotView(hotspot);
        hotspotview2.setVisibility(View.GONE);
        layout.addView(hotspotview2);
        hashMapVR.put(hotspotview2, temppoint);
    }
    private HotspotView createHotspotView(Hotspot hotspot){
        HotspotView hotspotview = null;
        // Any style other than graphic or linkpoint falls back to the default style view.
        if(hotspot.style.equals("graphic")) {
            hotspotview=new HotpotGraphicStyleView(mcontext,panoPlayer,hotspot,basepath);
        } else if(hotspot.style.equals("linkpoint")) {
            hotspotview=new HotpotLinkPointStyleView(panoPlayer,hotspot,basepath);
        } else{
            hotspotview = new HotpotDefaultStyleView(panoPlayer, hotspot,basepath);
        }
        return hotspotview;
    }
    public void Render(final PanoRenderer.RenderModelType eye){
        if(hashMap==null) return;
        if(hashMap.size()==0) return;
        // The default pass hides the right-eye copies, since only the right-eye pass moves them
        // and they would otherwise stay where that pass last placed them.
        if (eye== PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE) {
            if(hashMapVR!=null&&hashMapVR.size()!=0) {
                for (final HotspotView hotspots : hashMapVR.keySet()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hotspots.setVisibility(View.GONE);
                        }
                    });
                }
            }
            for (HotspotView hotspots : hashMap.keySet()) {
                hotspots.HotRender(eye);
            }
        } else {
            if (eye== PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
                for (HotspotView hotspots : hashMap.keySet()) {
                    hotspots.HotRender(eye);
                }
            }
            if (eye== PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_RIGHTEYE) {
                if(hashMapVR==null||hashMapVR.size()==0) return;
                for (HotspotView hotspots : hashMapVR.keySet()) {
                    hotspots.HotRender(eye);
                }
            }
        }

    }
    /**
     * Does nothing until AddPanoData has found a layout. Only the first set's views get release();
     * removeAllViews then detaches both sets.
     */
    public void ClearHot(){
        if(hashMap==null) return;
        if(layout==null) return;
        if(hashMapVR!=null&&hashMapVR.size()!=0) {
            for (HotspotView hotspots : hashMapVR.keySet()) {
                hashMapVR.remove(hotspots);
            }
        }
        for (HotspotView hotspots : hashMap.keySet()) {
            hashMap.remove(hotspots);
            hotspots.release();
        }
        mdata=null;
        if(layout.getChildCount()!=0) layout.removeAllViews();
    }
}
