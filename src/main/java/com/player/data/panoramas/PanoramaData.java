package com.player.data.panoramas;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景: one panorama of a tour (&lt;scene&gt;) with its image, view limits, preview, music and
 * hotspots.
 */
public class PanoramaData {

	public String name;
	/**
	 * Not created by default, unlike the fields below, so it stays null until the scene sets it.
	 */
	public Image image;
	public ImageViewData imageViewData = new ImageViewData();
	public Preview preview = new Preview();
	/**
	 * Null when the scene has no music of its own.
	 */
	public BackMusic backmp3;
	public List<Hotspot> hotspotList = new ArrayList<Hotspot>();

}
