/*
 * Gaze state for one hotspot: target yaw and pitch, progress in milliseconds and the last frame
 * time, with handlers that post a mask update, the hotspot event or a reset.
 */
package com.player.panoplayer.event;

import android.os.Handler;

import com.player.panoplayer.hotpot.HotspotView;

public class VrEventObject {
	
	public float yaw = 0;
	public float pitch = 0;
	public float process = 0;
	public long currenttime = 0;
	public HotspotView hsvView = null;
	public boolean checkrange = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so that
	 * thread must have one, and all posted work runs there.
	 */
	protected Handler handler = new Handler();

	public VrEventObject(HotspotView hView) {
		hsvView = hView;
		checkrange = hsvView.getHotspot().checkrange;
	}

	public void vrEventTimerCallHandler() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				hsvView.SetMaskProcess((int)process);
			}
		});
	}

	public void vrEventTimerCompleteHandler() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				hsvView.dispatchHotpotEvent();
			}
		});
	}

	public void vrEventTimerCancelHandler() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// This reset happens when the Handler runs the task, not when the cancel is
				// called.
				currenttime = 0;
				process = 0;
				hsvView.SetMaskProcess((int)process);
			}
		});
	}
}
