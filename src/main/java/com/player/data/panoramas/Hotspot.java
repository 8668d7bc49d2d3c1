package com.player.data.panoramas;

/**
 * 热点: a marker placed on the panorama at ath/atv degrees (&lt;hotspot&gt; in a scene).
 */
public class Hotspot {

	/**
	 * Also the id of the hotspot's music player. The text "null" marks a hotspot that is not shown.
	 */
	public String name;
	/**
	 * Both angles default to 0. locdata, when present, holds more points in the same degree units.
	 */
	public float ath = 0f; // 水平角度
	public float atv = 0f; // 垂直角度

	/**
	 * "graphic", "linkpoint", or anything else for the default view.
	 */
	public String style = "";
	public String stylearg = ""; // JSON
	/**
	 * "link", "img", "mp3", "popup", "url", or "" for none.
	 */
	public String eventtype = "";
	public String eventarg = ""; // JSON
	/**
	 * "yaw,pitch|yaw,pitch|..." in degrees.
	 */
	public String locdata;

	public boolean hidden = false;
	/**
	 * Runtime visibility, starting as hidden.
	 */
	public boolean copyhidden = false;
	/**
	 * When true, gazing at the hotspot in VR never triggers it.
	 */
	public boolean checkrange = false;
	/**
	 * Shown only in the VR view modes.
	 */
	public boolean isvrtiles = false;
	/**
	 * Scale and alpha default to 1 and yoffset to 0, so unset attributes leave the marker
	 * unchanged.
	 */
	public float scale = 1f;
	public float alpha = 1f;
	public float yoffset = 0f; // dp

}
