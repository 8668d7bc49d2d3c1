/*
 * Loads a sphere panorama split into four images. SetPanoData takes the sphere renderer from the
 * image data, builds four URLs from the template using the digits 0 to 3, and queues them after
 * the preview. Each completed load is queued as a PanoEvent that sums the pixel values of its part
 * into that part's own total and gives the bitmap to the model at the matching index. When part 3
 * arrives, the four totals are averaged, each part's ratio to the average goes into a model offset
 * field, and the model is initialised and the player notified. Those ratios use only the totals of
 * parts whose events ran before part 3's.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.player.ijkplane.PanoEvent;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class Sphere4Plugin extends Plugin implements QueueImageLoadingListener {

	private PanoRenderer model;
	
	private String Sphereurl0;
	private String Sphereurl1;
	private String Sphereurl2;
	private String Sphereurl3;

	/**
	 * Running brightness sum for each part; RGBvalue holds their average once part 3 is processed.
	 */
	private double RGBvalue0 = 0;
	private double RGBvalue1 = 0;
	private double RGBvalue2 = 0;
	private double RGBvalue3 = 0;
	private double RGBvalue = 0;
	


	public Sphere4Plugin(PanoPlayer player) {
		super(player);
	} 

	@Override
	public void SetPanoData(PanoramaData pandata) {
		super.SetPanoData(pandata);
		// Each panorama sums the brightness of its own four parts.
		RGBvalue0 = RGBvalue1 = RGBvalue2 = RGBvalue3 = 0;
		model = pandata.image.getGLSphereModel();
		panoplayer.setMode(model);
		

		
		PLImageLoaderQueue imageLoaderQueue = new PLImageLoaderQueue(this);
		
		final String imageurl = panoramaData.image.url;
		// Each "%s" in the template is replaced, so "s_%s.jpg" gives "s_0.jpg" through "s_3.jpg".
		Sphereurl0 = imageurl.replaceAll("%s", "0");
		Sphereurl1 = imageurl.replaceAll("%s", "1");
		Sphereurl2 = imageurl.replaceAll("%s", "2");
		Sphereurl3 = imageurl.replaceAll("%s", "3");

		imageLoaderQueue.addqueue(pandata.preview.url);
		imageLoaderQueue.addqueue(Sphereurl0);
		imageLoaderQueue.addqueue(Sphereurl1);
		imageLoaderQueue.addqueue(Sphereurl2);
		imageLoaderQueue.addqueue(Sphereurl3);

		
		imageLoaderQueue.start();
	}

	@Override
	public void onLoadingError(String imageUri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(final String imageUri, View view,
			final Bitmap loadedImage) {

		Log.d("sphere", "imageUri loaded" + imageUri);

		PanoEvent loadevent = new PanoEvent() {
			@Override
			public void run() {

					if (imageUri != null && !imageUri.isEmpty()) {

						// The preview only sets the image size; it is not passed to the model, and
						// part 0 overwrites that size later.
						if (imageUri.equals(panoramaData.preview.url)) {
							panoramaData.image.width = loadedImage.getWidth();
							panoramaData.image.height = loadedImage.getHeight();
						}else
						if (imageUri.equals(Sphereurl0)) {
							
							panoramaData.image.width = loadedImage.getWidth();
							panoramaData.image.height = loadedImage.getHeight();

							// Sum the pixel brightness of each image to balance them later
							Mat topface = new Mat();
							Utils.bitmapToMat(loadedImage, topface);
							
							for (int T0y = 0; T0y < topface.height(); T0y++) {
								for (int T0x = 0; T0x < topface.width(); T0x++) {
									double[] rgb0 = topface.get(T0y, T0x);
									// This adds the first three channels of each pixel, scaled by
									// 1/65536. A white pixel adds 765/65536, about 0.0117, so a
									// white 1000×1000 part totals about 11673.
									RGBvalue0 = RGBvalue0+ (rgb0[0] + rgb0[1] + rgb0[2]) /65536.0;
									
								}
							}
							// The Mat holds native memory, so it is released as soon as the sum is
							// done.
							topface.release();
							
							model.setBitmapAt(loadedImage,0);
							
						} else if(imageUri.equals(Sphereurl1)) {
							
							Mat leftface = new Mat();
							Utils.bitmapToMat(loadedImage, leftface);
							
							for (int T1y = 0; T1y < leftface.height(); T1y++) {
								for (int T1x = 0; T1x < leftface.width(); T1x++) {
									double[] rgb1 = leftface.get(T1y, T1x);
									RGBvalue1 = RGBvalue1+ (rgb1[0] + rgb1[1] + rgb1[2]) /65536.0;
									
								}
							}
							
							leftface.release();
							
							model.setBitmapAt(loadedImage,1);
							
						} else if(imageUri.equals(Sphereurl2)) {
							
							Mat rightface = new Mat();
							Utils.bitmapToMat(loadedImage, rightface);
							
							for (int T2y = 0; T2y < rightface.height(); T2y++) {
								for (int T2x = 0; T2x < rightface.width(); T2x++) {
									double[] rgb2 = rightface.get(T2y, T2x);
									RGBvalue2 = RGBvalue2+ (rgb2[0] + rgb2[1] + rgb2[2]) /65536.0;
									
								}
							}
							
							rightface.release();
							model.setBitmapAt(loadedImage,2);
							
						} else if(imageUri.equals(Sphereurl3)) {
							
							Mat bottomface = new Mat();
							Utils.bitmapToMat(loadedImage, bottomface);
							
							for (int T3y = 0; T3y < bottomface.height(); T3y++) {
								for (int T3x = 0; T3x < bottomface.width(); T3x++) {
									double[] rgb3 = bottomface.get(T3y, T3x);
									RGBvalue3 = RGBvalue3+ (rgb3[0] + rgb3[1] + rgb3[2]) /65536.0;
									
								}
							}
							
							bottomface.release();
							model.setBitmapAt(loadedImage,3);
						}
						
						
						if (!imageUri.isEmpty() && imageUri.equals(Sphereurl3)) {
							

							// The device filter is derived from the part 3 bitmap alone.
							panoramaData.image.deviceFilterWithBitmap(loadedImage);
							// For totals of 100, 100, 100 and 200, the average is 125 and the
							// offsets are 1.25, 1.25, 1.25 and 0.625. A part whose total is still
							// 0 gives an infinite ratio.
							RGBvalue = (RGBvalue0 + RGBvalue1 + RGBvalue2 + RGBvalue3) / 4.0;

							model.yawOffset = (float) (RGBvalue/RGBvalue0);
							model.pitchOffset = (float) (RGBvalue/RGBvalue1);
							model.rollOffset = (float) (RGBvalue/RGBvalue2);
							model.zoomOffset = (float) (RGBvalue/RGBvalue3);

							model.initialize(panoramaData.image);
							model.initProgram(context);
						}
						
						// The notification fires only after part 3 has initialised the model and
						// its program.
						if (!imageUri.isEmpty() && imageUri.equals(Sphereurl3))
							panoplayer.notifyPanoOnLoaded();
					}
						
					
			}
		};

		panoplayer.events.add(loadevent);

	}
}
