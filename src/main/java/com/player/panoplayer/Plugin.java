/*
 * Base class for player plugins that holds the owning player, its Context, play options, panorama
 * data and two rendering hints for subclasses. The enable, disable and show-image hooks are empty
 * and are left for subclasses to override.
 */
package com.player.panoplayer;

import android.content.Context;
import android.graphics.Bitmap;

import com.player.data.panoramas.PanoramaData;
import com.player.ijkplane.YuvFrame;

import java.util.List;

public class Plugin {

	protected PanoPlayer panoplayer;
	protected Context context;
	protected boolean Scale3K = false;
	protected int pointSizeY = 0;
	protected PanoramaData panoramaData;
	/**
	 * Reads the Context from the player at once, so the player passed in must not be null.
	 */
	public Plugin(PanoPlayer panoplayer){
		this.panoplayer = panoplayer;
		this.context = panoplayer.getContext();
	}
	/**
	 * play option
	 */
	private List<OptionValue> options;
	
	public void setOptions(List<OptionValue> options){
		this.options = options;
	}
	
	public List<OptionValue> getOptions(){
		return options;
	}
	
	public void SetPanoData(PanoramaData panodata){
		this.panoramaData = panodata;
	}
	
	public PanoramaData getPanoData(){
		return this.panoramaData;
	}
	
	public void EnablePlugin(){
		
	}
	public void DisablePlugin(){
		
	}
	
	/**
	 * The Scale3K and pointSizeY values are only stored here, for subclasses to read.
	 */
	public void setScale3K(boolean scale){
		this.Scale3K = scale;
	}
	
	public void setModelPointcount(int pointSize){
		pointSizeY = pointSize;
	}
	
	public void setShowImage(Bitmap bmp){
		
	}
	public void setShowImage(YuvFrame buffer){
		
	}
}
