/*
 * Shows a cube panorama built from a preview and six face images on a FlatModel. SetPanoData
 * derives each face URL from the image URL template and queues all seven downloads.
 * onLoadingComplete wraps each result in a PlayerEvent added to panoplayer.events, so the model
 * changes later, when the player runs its events. It also counts completions and reports loading
 * when the seventh arrives.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.player.media.PlayerEvent;
import com.player.render.FlatModel;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;

public class CubeFacesPlugin extends Plugin implements QueueImageLoadingListener
{

	private FlatModel model;
	private String fronturl;
	private String backurl;
	private String lefturl;
	private String righturl;
	private String upurl;
	private String downurl;
	private String previewpath;
	/**
	 * Number of completions seen since the last SetPanoData; the value 7 matches the seven URLs
	 * queued there.
	 */
	private int loaded;

	public CubeFacesPlugin(PanoPlayer panoplayer) {
		super(panoplayer);
	}

	@Override
	public void EnablePlugin() {
		super.EnablePlugin();
		// Reuses the player's current FlatModel if it has one, else creates a new one; either way
		// setMode installs it.
		if(panoplayer.model instanceof FlatModel){
			model = (FlatModel)panoplayer.model;
		}
		if(!(panoplayer.model instanceof FlatModel)){
			model = new FlatModel();
		}
		panoplayer.setMode(model);
		
	}

	@Override
	public void DisablePlugin() {
		super.DisablePlugin();
	}

	@Override
	public void SetPanoData(PanoramaData panodata) {
		super.SetPanoData(panodata);
		this.loaded = 0;
		String url0;
		url0 = panoramaData.image.url;
		previewpath = panoramaData.preview.url;
		// Each "%s" in the template is replaced by a face letter, so "pano_%s.jpg" gives
		// "pano_f.jpg". A template without "%s" makes all six URLs equal, and every face
		// completion then takes the front branch below.
		fronturl = url0.replaceAll("%s", "f");
		backurl = url0.replaceAll("%s", "b");
		lefturl = url0.replaceAll("%s", "l");
		righturl = url0.replaceAll("%s", "r");
		upurl = url0.replaceAll("%s", "u");
		downurl = url0.replaceAll("%s", "d");
		
		PLImageLoaderQueue lister = new PLImageLoaderQueue(this);
		lister.addqueue(previewpath);
		lister.addqueue(fronturl);
		lister.addqueue(backurl);
		lister.addqueue(lefturl);
		lister.addqueue(righturl);
		lister.addqueue(upurl);
		lister.addqueue(downurl);
		lister.start();
	}
	
	
	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		Log.d("","imageUri loaded" + imageUri);
		PlayerEvent event = new PlayerEvent() {
			public void run() {
				if (imageUri == null || imageUri.isEmpty()) return;
				// Only the preview and the front face call initProgram; the other faces just store
				// their bitmap.
				if(imageUri.equals(previewpath))
				{
					model.setPreview(loadedImage);
					model.initProgram(context);
				}else if(imageUri.equals(fronturl)){
					model.setFront(loadedImage);
					model.initProgram(context);
				}else if(imageUri.equals(backurl)){
					model.setBack(loadedImage);
				}else if(imageUri.equals(lefturl)){
					model.setLeft(loadedImage);
				}else if(imageUri.equals(righturl)){
					model.setRight(loadedImage);
				}else if(imageUri.equals(upurl)){
					model.setUp(loadedImage);
				}else if(imageUri.equals(downurl)){
					model.setDown(loadedImage);
				}
			}

		};
		// The count is kept in the callback, not inside the event, so the loaded signal can fire
		// before the queued events have run.
		this.loaded++;

		panoplayer.events.add(event);

		if (this.loaded == 7)
		{
			if (panoplayer.getListener() != null)
			{
				panoplayer.getListener().PanoPlayOnLoaded();
			}
		}
	}
}
