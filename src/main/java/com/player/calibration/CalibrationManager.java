package com.player.calibration;

import android.app.Application;

/**
 * The device calibration's start, which PanoPlayer.init calls once. Nothing is kept here: each
 * image reads its own calibration (Image.Parser).
 */
public class CalibrationManager {

	private static CalibrationManager instance;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized CalibrationManager getInstance() {
		if (instance == null) {
			instance = new CalibrationManager();
		}
		return instance;
	}

	/**
	 * Does nothing, and the application is not kept.
	 */
	public void init(Application application) {
	}
}
