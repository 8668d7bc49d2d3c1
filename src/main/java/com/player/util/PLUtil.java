package com.player.util;

import android.graphics.Bitmap;

/**
 * Memory checks for decoding large panorama images.
 */
public class PLUtil {

	/**
	 * @return bytes a bitmap of this size and config takes; a null config counts as ARGB_8888
	 */
	public static long getSizeInBytes(int width, int height, Bitmap.Config config) {
		// The default of 4 covers ARGB_8888, null and any config not listed below.
		int bytesPerPixel = 4;
		if (config == Bitmap.Config.ALPHA_8) {
			bytesPerPixel = 1;
		} else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			bytesPerPixel = 2;
		} else if (config == Bitmap.Config.RGBA_F16) {
			bytesPerPixel = 8;
		}
		// The cast to long comes before the multiply. For example, 16384·16384·8 = 2^31 would
		// overflow an int.
		return (long) width * height * bytesPerPixel;
	}

	/**
	 * @return bytes the app can still allocate on its heap
	 */
	public static long getAppFreeMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Subtracting used memory (total − free) from maxMemory also counts heap the VM has not
		// yet claimed.
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	/**
	 * @param factor how many such bitmaps must fit at once
	 */
	public static boolean memoryEnough(int width, int height, Bitmap.Config config, int factor) {
		// The comparison is strict: equal sizes count as not enough.
		return getSizeInBytes(width, height, config) * factor < getAppFreeMemory();
	}

	/**
	 * Asks the VM to free the bitmaps no longer referenced before the next large allocation.
	 */
	public static void appMemoryRelease() {
		System.gc();
	}
}
