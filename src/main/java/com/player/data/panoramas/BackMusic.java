package com.player.data.panoramas;

/**
 * 背景音乐: music of the whole tour or of one scene (&lt;backmp3 url volume isautoplay&gt;).
 */
public class BackMusic {

	public String url;
	/**
	 * 0 to 1, set on both channels.
	 */
	public float volume = 1f;
	/**
	 * Defaults to false, and volume to full.
	 */
	public boolean isautoplay = false;

}
