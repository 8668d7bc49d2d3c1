package com.player.data.panoramas;

/**
 * 预览图: a small image shown while the full panorama loads (the scene's &lt;preview url&gt;).
 */
public class Preview {

	/**
	 * Null until the scene gives a preview.
	 */
	public String url;

}
