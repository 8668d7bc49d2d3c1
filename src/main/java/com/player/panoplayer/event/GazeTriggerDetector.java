/*
 * Runs once per rendered frame to drive gaze-triggered hotspots in VR mode. On the left-eye pass
 * it checks each registered VrEventObject for whether its yaw and pitch sit at the view centre. On
 * a hit it adds the time since the last frame to that object's progress, then updates the mask or
 * fires the hotspot; on a miss it resets the object.
 */
package com.player.panoplayer.event;

import android.graphics.PointF;

import com.player.media.PanoRenderer.RenderModelType;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.ViewMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Gaze trigger: fires a hotspot after the VR view centre stays on it for TIMER_COUNT milliseconds
 * (3000 = 3 s).
 */
public class GazeTriggerDetector {

	public final int TIMER_COUNT = 3000;
	
	public List<VrEventObject> vrEventObjectlist;
	PanoPlayer mpanoplayer;

	public GazeTriggerDetector(PanoPlayer panoPlayer) {
		vrEventObjectlist = new ArrayList<VrEventObject>();
		mpanoplayer = panoPlayer;
	}
	
	public void addVrEvent(VrEventObject evtobj) {
		vrEventObjectlist.add(evtobj);
	}
	
	/**
	 * Matches by reference and removes only the first match.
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
	
	public void clear() {
		if (vrEventObjectlist == null) {
			return;
		}
		if (vrEventObjectlist.size() != 0) {
			vrEventObjectlist.removeAll(vrEventObjectlist);
		}
	}
	
	private boolean isOnCenter(float yaw, float pitch, RenderModelType rendertype, int centerY) {
		if (mpanoplayer.model == null) {
			return false;
		}
		if (rendertype == RenderModelType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
			PointF pf = mpanoplayer.getCenterYawAndPitchPoint(rendertype, centerY);
			// Being within 0.1 on both axes counts as on centre; only the left-eye pass can match.
			if (Math.abs(pf.x - yaw) < 0.1F && Math.abs(pf.y - pitch) < 0.1F) {
				return true;
			}
		}
		return false;
	}
	
	public void render(RenderModelType modetype) {
		// Outside VR mode every object is cancelled, so any partial progress and its mask are
		// reset.
		if (mpanoplayer.getViewMode() != ViewMode.VIEWMODE_VR) {
			for (int i = 0; i < vrEventObjectlist.size(); i++) {
				vrEventObjectlist.get(i).vrEventTimerCancelHandler();
			}
			return;
		}
		if (modetype != RenderModelType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
			return;
		}
		for (int i = 0; i < vrEventObjectlist.size(); i++) {
			VrEventObject evo = vrEventObjectlist.get(i);
			if (evo == null) {
				continue;
			}
			int centerY = 0;
			if (evo.hsvView.yoffset != 0) {
				// Moves the probe row up by the hotspot's yoffset: a height of 1080 and a yoffset
				// of 40 give 540 - 40 = 500.
				centerY = (int) (mpanoplayer.getHeight()/2 - evo.hsvView.yoffset);
			} else {
				centerY = mpanoplayer.getHeight()/2;
			}
			if (isOnCenter(evo.yaw, evo.pitch, modetype, centerY)) {
				if (evo.currenttime == 0) {
					evo.currenttime = System.currentTimeMillis();
				}
				// currenttime holds the previous frame's timestamp, so this adds the gap between
				// frames; at 16 ms per frame the total reaches 3000 on about the 188th frame.
				evo.process += System.currentTimeMillis() - evo.currenttime;
				if (evo.hsvView.getHotspot().copyhidden) {
					evo.process = 0;
				}
				// Together with the check before it, this lets progress build only while both
				// copyhidden and checkrange are false.
				if (!evo.hsvView.getHotspot().copyhidden && evo.hsvView.getHotspot().checkrange) {
					evo.process = 0;
				}
				if (evo.process >= TIMER_COUNT) {
					evo.process = 0;
					evo.vrEventTimerCompleteHandler();
					// Returning here skips the remaining objects for this frame and leaves their
					// timestamps unchanged.
					return;
				} else {
					evo.vrEventTimerCallHandler();
				}
			} else {
				evo.vrEventTimerCancelHandler();
			}
			evo.currenttime = System.currentTimeMillis();
		}
	}
}
