/*
 * Shows a still panorama image on a SphereRenderer. The image is loaded by URL through a
 * PLImageLoaderQueue, and bitmaps are applied through the player's event queue rather than on the
 * calling thread. SetPanoData creates the renderer, installs it as the player mode and queues the
 * image URL. onLoadingComplete then queues an event that applies the bitmap only if its URI still
 * matches the current image URL. setShowImage queues a supplied bitmap, doing full program setup
 * the first time and later only swapping the bitmap.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.player.ijkplane.PanoEvent;
import com.player.render.SphereRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;

public class WideAngleImgPlugin extends Plugin  implements QueueImageLoadingListener {
	private boolean isinit = false;
	private SphereRenderer model;
	
	public WideAngleImgPlugin(PanoPlayer panoplayer) {
		super(panoplayer);
	}

	@Override
	public void EnablePlugin() {
		super.EnablePlugin();
	}

	@Override
	public void setShowImage(final Bitmap bmp) {
		if(bmp != null && model != null){
			PanoEvent event = new PanoEvent() {			
				@Override
				public void run() {
					if(!isinit){
						isinit = true;
						model.setBitmap(bmp);
						model.setImage(panoramaData.image);
						model.initProgram(context);
					}else
					{
						model.setBitmap(bmp);
					}	
					// The bitmap is recycled right after it is handed to the renderer, so callers
					// must not reuse it.
					bmp.recycle();
				}
			};
			panoplayer.events.add(event);
		}
	}

	@Override
	public void DisablePlugin() {
		super.DisablePlugin();
	}

	@Override
	public void SetPanoData(PanoramaData panoData) {
		super.SetPanoData(panoData);
		panoramaData = panoData;
		isinit = false;
		model = new SphereRenderer();
		panoplayer.setMode(model);
		PLImageLoaderQueue loadQueue = new PLImageLoaderQueue(this); 
		loadQueue.addqueue(panoramaData.image.url);
		loadQueue.start();
	}

	//图片加载完后
	@Override
	public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
		Log.d("", "imageUri loaded"+ imageUri);
		PanoEvent event = new PanoEvent() {			
			@Override
			public void run() {
				if(imageUri == null || imageUri.isEmpty()){
					return;
				}
				// A late result for an earlier URL, or an empty URI, is dropped.
				if(imageUri.equals(panoramaData.image.url)){
					model.setBitmap(loadedImage);
					model.setImage(panoramaData.image);
					model.initProgram(context);
				}
			}
		};
		panoplayer.events.add(event);
		// The loaded notification is sent at once, before the queued event has applied the bitmap.
		panoplayer.notifyPanoOnLoaded();
	}

	@Override
	public void onLoadingError(String imageUri, View view, FailReason failReason) {
		
	}
}
