/*
 * Stand-in for OpenCV's Android loader, which no package registry serves. It loads the natives of
 * the served OpenCV build (org.openpnp:opencv) for this machine instead of an Android library.
 */
package org.opencv.android;

public class OpenCVLoader {

	/**
	 * @return true once the OpenCV natives are loaded
	 */
	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
