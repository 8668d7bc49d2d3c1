/*
 * Shows a sphere panorama split into four texture tiles plus a preview. SetPanoData builds the
 * tile URLs by replacing "%s" with 0 to 3, so "s_%s.jpg" gives "s_2.jpg", and queues the preview
 * and then the tiles. Each completion becomes a PlayerEvent that stores the bitmap in the matching
 * texture slot.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.player.media.PlayerEvent;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;

public class Sphere4TexturePlugin extends Plugin implements QueueImageLoadingListener{


	private PanoRenderer model;
	private String Sphereurl0;
	private String Sphereurl1;
	private String Sphereurl2;
	private String Sphereurl3;
	
	public Sphere4TexturePlugin(PanoPlayer panoplayer) {
		super(panoplayer);
	}
	@Override
	public void SetPanoData(PanoramaData panodata) {
		super.SetPanoData(panodata);
		model = panodata.image.getGLSphereModel();
		panoplayer.setMode(model);
		String url0;
		PLImageLoaderQueue lister = new PLImageLoaderQueue(this);
		url0 = panoramaData.image.url;
		Sphereurl0 = url0.replaceAll("%s", "0");
		Sphereurl1 = url0.replaceAll("%s", "1");
		Sphereurl2 = url0.replaceAll("%s", "2");
		Sphereurl3 = url0.replaceAll("%s", "3");
		lister.addqueue(panodata.preview.url);
		lister.addqueue(Sphereurl0);
        lister.addqueue(Sphereurl1);
		lister.addqueue(Sphereurl2);
		lister.addqueue(Sphereurl3);
		lister.start();
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		Log.d("sphere","imageUri loaded" + imageUri);
		PlayerEvent event = new PlayerEvent() {
			public void run() {
				if (imageUri == null || imageUri.isEmpty()) return;
				// The preview only records its size; it is never handed to the model.
				if(imageUri.equals(panoramaData.preview.url)){
					panoramaData.image.width = loadedImage.getWidth();
		        	panoramaData.image.height = loadedImage.getHeight();
				}else if(imageUri.equals(Sphereurl0)){
					// Tile 0 does the setup: its size replaces the preview's, and setImage and
					// initProgram run only here, while the other tiles just fill their slot.
					panoramaData.image.width = loadedImage.getWidth();
					panoramaData.image.height = loadedImage.getHeight();
					model.setTextureWithIndex(loadedImage, 0);
					model.setImage(panoramaData.image);
					model.initProgram(context);
				}else if(imageUri.equals(Sphereurl1)){
					model.setTextureWithIndex(loadedImage, 1);
				}else if(imageUri.equals(Sphereurl2)){
					model.setTextureWithIndex(loadedImage, 2);
				}else if(imageUri.equals(Sphereurl3)){
					model.setTextureWithIndex(loadedImage, 3);
				}	
			}
		};

		panoplayer.events.add(event);
        // Loading is reported on the tile-3 completion alone; no count of the other tiles is kept.
        if(!imageUri.isEmpty() && imageUri.equals(Sphereurl3)){
        	 if (panoplayer.getListener() != null)
 	        {
 	            panoplayer.getListener().PanoPlayOnLoaded();
 	        }
        }
	}

}
