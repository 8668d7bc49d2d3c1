/*
 * Shows a sphere panorama by loading a preview and then the full image into the sphere renderer
 * that the image data supplies. SetPanoData installs that model and queues both URLs. Each
 * completion is deferred as a PlayerEvent that copies the bitmap size into panoramaData.image, may
 * parse the camera model from EXIF, applies the device filter, and then reloads the texture and
 * program. setShowImage feeds outside bitmaps the same way, but does the full setup only once per
 * SetPanoData.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.player.media.PlayerEvent;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;
import com.player.panoplayer.ViewMode;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.IOException;

public class PreviewSpherePlugin extends Plugin implements QueueImageLoadingListener{


	private PanoRenderer model;
    protected Handler handler = new Handler();
    /**
     * Set once setShowImage has done the full image setup; SetPanoData clears it so a new panorama
     * is set up again.
     */
    boolean isthetasinit = false;
    
	public PreviewSpherePlugin(PanoPlayer panoplayer) {
		super(panoplayer);
	}

	@Override
	public void SetPanoData(PanoramaData panodata) {
		super.SetPanoData(panodata);
		isthetasinit = false;
		model = panodata.image.getGLSphereModel();
        panoplayer.setMode(model);
		PLImageLoaderQueue lister = new PLImageLoaderQueue(this);
		lister.addqueue(panodata.preview.url);
		lister.addqueue(panodata.image.url);
		lister.start();
	}
	
	public ViewMode getViewMode(){
		return model.viewMode;
	}
	
	@Override
	public void setShowImage(final Bitmap bmp) {
		// Needs both a bitmap and a model from SetPanoData; otherwise nothing is queued.
		if(bmp == null || model == null){
			return;
		}
		PlayerEvent event = new PlayerEvent() {
			public void run() {
				if (!isthetasinit) {
					panoramaData.image.width = bmp.getWidth();
		        	panoramaData.image.height = bmp.getHeight();
					panoramaData.image.isfixed = false;
					isthetasinit = true;
					panoramaData.image.deviceFilterWithBitmap(bmp);
					model.setScale(Scale3K);
					model.setTexture(bmp);
					model.setImage(panoramaData.image);
					model.initProgram(context);
				}else{					
					model.setTexture(bmp);
				}
				// The bitmap is recycled after upload, so callers must not draw it afterwards.
				bmp.recycle();
			}
		};
		panoplayer.events.add(event);
	}
	
	public String  GetBmpExif(String filepath){
		File file = null;
		if(filepath.startsWith("file://")){
			String path = filepath.replace("file://", "");
			file = new File(path);
		}else{
			file = ImageLoader.getInstance().getDiskCache().get(filepath);
		}
		String exifinfo = null;
		try {
			ExifInterface exifInterface = new ExifInterface();
			exifInterface.readExif(file.getAbsolutePath(), ExifInterface.Options.OPTION_ALL);
			exifinfo = exifInterface.getTagStringValue(ExifInterface.TAG_MODEL);
		} catch (IOException e) {
			e.printStackTrace();
		}
        return exifinfo;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		Log.d("sphere","imageUri loaded" + imageUri);
		PlayerEvent event = new PlayerEvent() {
			public void run() {
				if (imageUri == null || imageUri.isEmpty()) return;
				if(imageUri.equals(panoramaData.preview.url)){
					panoramaData.image.width = loadedImage.getWidth();
					panoramaData.image.height = loadedImage.getHeight();
				    // EXIF parsing runs only for device codes above 2000 or equal to 11; other
				    // devices rely on the bitmap filter alone.
				    if(panoramaData.image.device>2000||panoramaData.image.device==11){
				        panoramaData.image.Parser(GetBmpExif(imageUri));
				    }
					panoramaData.image.deviceFilterWithBitmap(loadedImage);
				}else if(imageUri.equals(panoramaData.image.url)){
					panoramaData.image.width = loadedImage.getWidth();
					panoramaData.image.height = loadedImage.getHeight();	
								        
			        if(panoramaData.image.device>2000||panoramaData.image.device==11){
			            panoramaData.image.Parser(GetBmpExif(imageUri));
			        }
				    panoramaData.image.deviceFilterWithBitmap(loadedImage);	
				}	
				panoramaData.image.isfixed = false;
				model.setScale(Scale3K);
				model.setTexture(loadedImage);
				model.setImage(panoramaData.image);
				model.initProgram(context);
				
			}
		};

		panoplayer.events.add(event);
        // Loading is reported when the full image completes, right after its event is queued, not
        // after the event has applied it.
        if(!imageUri.isEmpty() && (imageUri.equals(panoramaData.image.url))){
        	 if (panoplayer.getListener() != null)
 	        {
 	            panoplayer.getListener().PanoPlayOnLoaded();
 	        }
        }
	}
}
