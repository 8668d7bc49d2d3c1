/*
 * Loads a cube-map panorama made of a preview image and six face images. EnablePlugin makes the
 * player's model a CubeMapRenderer, and it must run before SetPanoData, which queues the preview
 * and the six face URLs derived from the image URL template. Each completed load is queued as a
 * PanoEvent that gives the bitmap to the matching face and counts it. After seven counted loads,
 * the player is notified that the panorama has loaded.
 */
package com.player.panoplayer.plugin;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.player.ijkplane.PanoEvent;
import com.player.render.CubeMapRenderer;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.Plugin;
import com.player.util.DLog;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;

public class CubePlugin extends Plugin implements QueueImageLoadingListener {

	private static final String TAG = CubePlugin.class.getSimpleName();

	private CubeMapRenderer model;

	private String previewpath;
	private String fronturl;
	private String backurl;
	private String lefturl;
	private String righturl;
	private String upurl;
	private String downurl;

	/**
	 * Number of load events that have run since the last SetPanoData; it is reset to 0 there.
	 */
	private int loaded;

	public CubePlugin(PanoPlayer player) {
		super(player);
	}

	@Override
	public void EnablePlugin() {
		super.EnablePlugin();

		// The existing renderer is reused when it is already a cube renderer; otherwise a new one
		// is created.
		if (panoplayer.model instanceof CubeMapRenderer) {
			model = (CubeMapRenderer) panoplayer.model;
		}

		if (!(panoplayer.model instanceof CubeMapRenderer)) {
			model = new CubeMapRenderer();
		}
		panoplayer.setMode(model);
	}

	@Override
	public void DisablePlugin() {
		super.DisablePlugin();
	}

	@Override
	public void SetPanoData(PanoramaData pandata) {
		super.SetPanoData(pandata);


		loaded = 0;
		String imageurl = panoramaData.image.url;

		previewpath = panoramaData.preview.url;
		// Each face URL replaces every "%s" in the template, so "pano_%s.jpg" gives "pano_f.jpg",
		// "pano_b.jpg" and so on.
		fronturl = imageurl.replaceAll("%s", "f");
		backurl = imageurl.replaceAll("%s", "b");

		lefturl = imageurl.replaceAll("%s", "l");
		righturl = imageurl.replaceAll("%s", "r");

		upurl = imageurl.replaceAll("%s", "u");
		downurl = imageurl.replaceAll("%s", "d");

		PLImageLoaderQueue imageLoaderQueue = new PLImageLoaderQueue(this);
		imageLoaderQueue.addqueue(previewpath);
		imageLoaderQueue.addqueue(fronturl);
		imageLoaderQueue.addqueue(backurl);
		imageLoaderQueue.addqueue(lefturl);
		imageLoaderQueue.addqueue(righturl);
		imageLoaderQueue.addqueue(upurl);
		imageLoaderQueue.addqueue(downurl);

		imageLoaderQueue.start();
	}

	@Override
	public void onLoadingError(String imageUri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(final String imageUri, View view,
			final Bitmap loadedImage) {

		// The index logged is the count before this image's event has run.
		DLog.d(TAG, "imageUri loaded" + imageUri + "\n loaded index:" + loaded);

		PanoEvent loadevent = new PanoEvent() {
			@Override
			public void run() {

				if (imageUri != null && !imageUri.isEmpty()) {
					// Only the preview and the front face call initProgram; the other faces only
					// set their bitmap.
					if (imageUri.equals(previewpath)) {
						model.setCubePhoto(loadedImage);
						model.initProgram(context);
					} else if (imageUri.equals(fronturl)) {
						model.setFace0Photo(loadedImage);
						model.initProgram(context);
					} else if (imageUri.equals(backurl)) {
						model.setFace1Photo(loadedImage);
					} else if (imageUri.equals(lefturl)) {
						model.setFace2Photo(loadedImage);
					} else if (imageUri.equals(righturl)) {
						model.setFace3Photo(loadedImage);
					} else if (imageUri.equals(upurl)) {
						model.setFace4Photo(loadedImage);
					} else if (imageUri.equals(downurl)) {
						model.setFace5Photo(loadedImage);
					}

					// Any non-empty URI is counted, including one that matches none of the seven.
					// A load that fails goes to onLoadingError instead, so it never adds to this
					// count.
					loaded++;

					// Preview plus six faces
					if (loaded == 7) {
						panoplayer.notifyPanoOnLoaded();
					}
				}
			}
		};

		panoplayer.events.add(loadevent);
	}

}
