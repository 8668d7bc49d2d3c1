/*
 * Holds the player, its context, the current panorama data and a Scale3K flag for subclasses; the
 * enable, disable and show-image hooks do nothing here, so a subclass overrides whichever it
 * needs.
 */
package com.player.panoplayer;

import android.content.Context;
import android.graphics.Bitmap;

import com.player.data.panoramas.PanoramaData;

//插件基类

public class BasePlugin {

	protected Context context;

	protected PanoramaData panoramaData;
	protected PanoPlayer panoplayer;

	protected boolean Scale3K = false;

	public BasePlugin(PanoPlayer panoplayer) {
		this.panoplayer = panoplayer;
		this.context = panoplayer.getContext();
	}

	public void SetPanoData(PanoramaData panodata) {
		this.panoramaData = panodata;
	}

	public void EnablePlugin() {
		
	}

	public void DisablePlugin() {

	}
	
	public void setScale3K(boolean enable) {
		this.Scale3K = enable;
	}

	public void setShowImage(Bitmap mbmp) {
		
	}

}
