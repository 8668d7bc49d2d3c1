/*
 * Stand-in for OpenCV's Android bridge, which no package registry serves: copies a Bitmap's pixels
 * into a Mat of the served OpenCV build (org.openpnp:opencv), as 8-bit RGBA.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		// Colours come unpremultiplied, unlike OpenCV's default premultiplied copy.
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			rgba[i * 4] = (byte) (argb >> 16);
			rgba[i * 4 + 1] = (byte) (argb >> 8);
			rgba[i * 4 + 2] = (byte) argb;
			rgba[i * 4 + 3] = (byte) (argb >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}
}
