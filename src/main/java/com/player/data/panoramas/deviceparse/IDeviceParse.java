package com.player.data.panoramas.deviceparse;

import com.player.data.panoramas.Image;

import java.text.ParseException;

/**
 * Reads one camera's calibration string into the image's lens parameters.
 */
public interface IDeviceParse {
	/**
	 * @return true when the string had this device's form and filled imgdata
	 */
	boolean parse(Image imgdata, String desc) throws ParseException;
}
