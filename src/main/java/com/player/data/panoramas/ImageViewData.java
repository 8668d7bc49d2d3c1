/*
 * Plain view state for a panorama: look angles and their limits, the current field of view with
 * its range, gyro and VR settings, and per-mode fov ranges. Every value is a public field with a
 * default.
 */
package com.player.data.panoramas;

public class ImageViewData {

	public float hlookat = 0;
	public float vlookat = 0;
	public float fov = 80;
	public float fovmin = 65;
	public float fovmax = 130;
	public float defovmax = 110;
	/**
	 * Default limits cover the whole sphere: -180 to 180 horizontally and -90 to 90 vertically.
	 */
	public float hlookatmin = -180;
	public float hlookatmax = 180;
	public float vlookatmin = -90;
	public float vlookatmax = 90;
	public float vrfov = 90;
	public String viewmode;
	public float righteye = 0f;
	public boolean gyroEnable = false;
	/**
	 * Per view mode fov limits; the defaults follow fov, fovmin, defovmax and fovmax. curfov is the
	 * fov of the current mode. The flat mode zooms by scale instead, from 1 (the whole image).
	 */
	public float curfov = 80;
	public float deffov = 80;
	public float deffovmin = 65;
	public float deffovmax = 110;
	public float fisheyefov = 80;
	public float fisheyefovmin = 65;
	public float fisheyefovmax = 130;
	public float littleplanetfov = 80;
	public float littleplanetfovmin = 65;
	public float littleplanetfovmax = 130;
	public float spherefov = 80;
	public float spherefovmin = 65;
	public float spherefovmax = 130;
	public float flatScalemin = 1;
	public float flatScalemax = 3;
	
	public ImageViewData() {
		super();
	}

	@Override
	public String toString() {
		// The per-mode fov fields and the flat scale limits are left out of this dump.
		String str = "\n view : \n";
		str += " hlookat = " +this.hlookat + "\n";
		str += " vlookat = " +this.vlookat + "\n";
		str += " fov = " +this.fov + "\n";
		str += " fovmin = " +this.fovmin + "\n";
		str += " fovmax = " +this.fovmax + "\n";
		str += " defovmax = " +this.defovmax + "\n";
		str += " hlookatmin = " +this.hlookatmin + "\n";
		str += " hlookatmax = " +this.hlookatmax + "\n";
		str += " vlookatmin = " +this.vlookatmin + "\n";
		str += " vlookatmax = " +this.vlookatmax + "\n";
		str += " vrfov = " +this.vrfov + "\n";
		str += " righteye = " +this.righteye + "\n";
		str += " viewmode = " +this.viewmode + "\n";
		str += " gyroEnable = " +this.gyroEnable;
		return str;
	}

	
}
