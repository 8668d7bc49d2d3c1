package com.player.calibration;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the device calibration; PanoPlayer.init gives it once at
 * start.
 */
public class CalibrationManager {

	private static CalibrationManager instance;

	private Context context;

	public static synchronized CalibrationManager getInstance() {
		if (instance == null) {
			instance = new CalibrationManager();
		}
		return instance;
	}

	public void init(Application application) {
		context = application.getApplicationContext();
	}
}
