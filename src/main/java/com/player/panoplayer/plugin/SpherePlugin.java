/*
 * Shows a sphere panorama from a single image. SetPanoData takes the renderer from the image data,
 * resets the first-frame flag, and queues the preview and the full image; only the full image's
 * load is acted on. That load queues a PanoEvent that sets the image size, the bitmap and the
 * model program, then notifies the player. The setShowImage methods accept frames as a Bitmap or a
 * YuvFrame: the first frame after SetPanoData initialises the model, and later frames only replace
 * its content.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.player.ijkplane.PanoEvent;
import com.player.ijkplane.YuvFrame;
import com.player.render.PanoRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.panoplayer.ViewMode;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;

public class SpherePlugin extends Plugin implements QueueImageLoadingListener {

	private String getSimpleClassName() {
		return this.getClass().getSimpleName();
	}

	protected Handler handler = new Handler();

	private PanoRenderer model;

	/**
	 * Shared by both setShowImage paths and set inside their queued events, so it reflects only
	 * events that have already run.
	 */
	boolean isfirstinit = false;

	public SpherePlugin(PanoPlayer player) {
		super(player);
	}

	@Override
	public void SetPanoData(PanoramaData pandata) {
		super.SetPanoData(pandata);

		isfirstinit = false;

		model = pandata.image.getGLSphereModel();
		panoplayer.setMode(model);
		model.setSegments(pointSizeY);

		// Bitmap mode is the default; the first YuvFrame switches the model to YUV.
		model.useYuv = false;

		PLImageLoaderQueue imageLoaderQueue = new PLImageLoaderQueue(this);
		imageLoaderQueue.addqueue(pandata.preview.url);
		imageLoaderQueue.addqueue(pandata.image.url);

		imageLoaderQueue.start();
	}


	public ViewMode getViewMode() {
		return model.viewMode;
	}

	@Override
	public void setShowImage(final Bitmap bmp) {

		Log.d(getSimpleClassName(), "setShowImage()");

		// model is null until SetPanoData has run, so frames that arrive earlier are dropped.
		if (bmp == null || model == null) {
			return;
		}

		PanoEvent loadevent = new PanoEvent() {
			@Override
			public void run() {
				if (!isfirstinit) {
					panoramaData.image.width = bmp.getWidth();
					panoramaData.image.height = bmp.getHeight();
					isfirstinit = true;

					panoramaData.image.deviceFilterWithBitmap(bmp);

					model.setScaleToFit(Scale3K);
					model.setBitmap(bmp);
					model.initialize(panoramaData.image);
					model.initProgram(context);
				} else {
					model.setBitmap(bmp);
				}

				// The bitmap is recycled once the event has run, so the caller cannot use it
				// afterwards.
				bmp.recycle();
			}
		};

		panoplayer.events.add(loadevent);
	}

	@Override
	public void setShowImage(final YuvFrame buffer) {

		Log.d(getSimpleClassName(), "setShowImage()");

		if (buffer == null || model == null) {
			return;
		}

		PanoEvent loadevent = new PanoEvent() {
			@Override
			public void run() {
				if (!isfirstinit) {
					panoramaData.image.width = buffer.width;
					panoramaData.image.height = buffer.height;
					isfirstinit = true;

					model.useYuv = true;
					model.setYuvFrame(buffer);

					model.initialize(panoramaData.image);
					model.initProgram(context);
				} else {
					model.setYuvFrame(buffer);
				}
			}
		};

		panoplayer.events.add(loadevent);

	}

	@Override
	public void onLoadingError(String imageUri, View view, FailReason failReason) {

		// A failed preview load is ignored; only a failure of the full image is reported.
		if (!imageUri.isEmpty() && imageUri.equals(panoramaData.image.url)) {
			panoplayer
					.notifyPanoPlayOnError(PanoPlayer.PanoPlayerErrorCode.PANO_IMAGE_LOAD_ERROR);
		}
	}

	@Override
	public void onLoadingComplete(final String imageUri, View view,
			final Bitmap loadedImage) {

		Log.d(getSimpleClassName(), "imageUri loaded" + imageUri);

		// The preview's completion is ignored, so only the full image sets up the model.
		if (TextUtils.isEmpty(imageUri)
				|| !imageUri.equals(panoramaData.image.url)) {
			return;
		}

		PanoEvent loadevent = new PanoEvent() {
			@Override
			public void run() {

				panoramaData.image.width = loadedImage.getWidth();
				panoramaData.image.height = loadedImage.getHeight();

				panoramaData.image.deviceFilterWithBitmap(loadedImage);

				model.setScaleToFit(Scale3K);
				boolean load = model.setBitmap(loadedImage);
				model.initialize(panoramaData.image);
				model.initProgram(context);

				if (!imageUri.isEmpty()
						&& imageUri.equals(panoramaData.image.url)) {
					panoplayer.notifyPanoOnLoaded();
				}

				// When setBitmap returns false, the player has already been notified of the load
				// and then also receives the error.
				if (!load && imageUri.equals(panoramaData.image.url)) {
					panoplayer
							.notifyPanoPlayOnError(PanoPlayer.PanoPlayerErrorCode.PANO_IMAGE_LOAD_ERROR);
				}
			}
		};

		panoplayer.events.add(loadevent);


	}

}
