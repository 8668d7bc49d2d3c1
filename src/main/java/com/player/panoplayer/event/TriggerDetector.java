/*
 * Tracks gaze dwell on VR hotspots. render is called with a view-mode type and compares each
 * registered VrEventObject's yaw and pitch with the view centre. It adds elapsed milliseconds to
 * the object's process field and calls its call, complete or cancel handler. Each object's
 * currenttime and process fields carry state from one frame to the next. Outside the three VR view
 * modes, every object is cancelled instead.
 */
package com.player.panoplayer.event;

import android.graphics.PointF;

import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.ViewMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects gaze selection in VR modes. A hotspot completes after the view stays centred on it for
 * TIMER_COUNT milliseconds of accumulated time.
 */
public class TriggerDetector{

    PanoPlayer mpanoplayer;
    public final int TIMER_COUNT = 3000;

    public List<VrEventObject> vrEventObjectlist = new ArrayList<VrEventObject>();


    public TriggerDetector(PanoPlayer panoPlayer) {
        this.mpanoplayer = panoPlayer;
    }

    public void addVrEvent(VrEventObject evtobj) {
        vrEventObjectlist.add(evtobj);
    }

    /**
     * Matches by identity and removes only the first match; setting evtobj to null affects only
     * the local parameter.
     */
    public void removeVrEventListener(VrEventObject evtobj) {
        for (int i = 0; i < vrEventObjectlist.size(); i++) {
            if (vrEventObjectlist.get(i) == evtobj) {
                vrEventObjectlist.remove(vrEventObjectlist.get(i));
                evtobj = null;
                break;
            }
        }
    }

    /**
     * Passing the list to its own removeAll empties it.
     */
    public void clear(){
        if(vrEventObjectlist==null){
            return;
        }

        if(vrEventObjectlist.size()!=0){
            vrEventObjectlist.removeAll(vrEventObjectlist);
        }

    }

    /**
     * Only the left-eye pass can report a hit, and only when both the yaw and pitch differences
     * are under 0.1 in the units of getCenterYawAndPitchPoint.
     */
    private boolean isGazeAtCenter(float yaw, float pitch, GLPlayerView.ViewModeType modetype,int centerY) {
        if(mpanoplayer.model == null){
            return false;
        }
        if (modetype == GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
            PointF point = mpanoplayer.getCenterYawAndPitchPoint(modetype,centerY);
            if (Math.abs(point.x - yaw) < 0.1f && Math.abs(point.y - pitch) < 0.1f) {
                return true;
            } else {
                return false;
            }
        }else {
            return false;
        }
    }



    public void render(GLPlayerView.ViewModeType modetype) {

        // In any non-VR mode, every entry gets a cancel call on each render and no time
        // accumulates.
        if(ViewMode.VIEWMODE_VR_HORIZONTAL != mpanoplayer
                .getViewMode() && ViewMode.VIEWMODE_VR_VERTICAL != mpanoplayer
                .getViewMode() && ViewMode.VIEWMODE_VR != mpanoplayer
                .getViewMode()){
            for (int i = 0; i < vrEventObjectlist.size(); i++) {
                vrEventObjectlist.get(i).vrEventTimerCancelHandler();
            }
            return;
        }

        // Dwell time is counted on the left-eye pass only, so time is added once per render call
        // with that type.
        if(modetype !=GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_LEFTEYE){
            return;
        }

        for (int i = 0; i < vrEventObjectlist.size(); i++) {
            VrEventObject eventobj = vrEventObjectlist.get(i);
            if(eventobj==null){
                continue;
            }
            // The centre row is half the view height, moved by the hotspot's yoffset: a height of
            // 1080 with yoffset 40 gives 500, and a yoffset of 0 gives 540.
            int yOffset = 0;
            if(eventobj.hsvView.yoffset!=0){
                yOffset =(int)(mpanoplayer
                        .getHeight()/2-eventobj.hsvView.yoffset);
            }else {
                yOffset =mpanoplayer
                        .getHeight()/2;
            }
            if (isGazeAtCenter(eventobj.yaw, eventobj.pitch,modetype,yOffset)) {
                // A zero currenttime marks the first gaze, so the first added delta is 0.
                if (eventobj.currenttime == 0) {
                    eventobj.currenttime = System.currentTimeMillis();
                }
                eventobj.process += (float) (System.currentTimeMillis() - eventobj.currenttime);
                // process is cleared when copyhidden is set, or when checkrange is set without
                // copyhidden, so time builds up only when both flags are false.
                if(eventobj.hsvView.getHotspot().copyhidden){
                    eventobj.process = 0;
                }

                if(!eventobj.hsvView.getHotspot().copyhidden&&eventobj.hsvView.getHotspot().checkrange){
                    eventobj.process = 0;
                }
              
                // With frames about 16 ms apart, a hotspot completes after roughly 188 gazed
                // frames. The break skips the remaining entries, and this entry's timestamp
                // update, for this render.
                if (eventobj.process >= TIMER_COUNT) {
                    eventobj.process = 0;
                    eventobj.vrEventTimerCompleteHandler();
                    break;
                } else {
                    eventobj.vrEventTimerCallHandler();
                }
            } else {
                // process is not reset in this method when the gaze leaves.
                eventobj.vrEventTimerCancelHandler();
            }

            // Refreshed on every visit, so the delta at the next render measures only the time
            // since this one.
            eventobj.currenttime = System.currentTimeMillis();
        }
    }

}
