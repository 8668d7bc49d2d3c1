/*
 * Shows a hotspot as a textured quad placed on the panorama. initHotData reads "path" and "type"
 * from the hotspot's style JSON and turns each "|"-separated "yaw,pitch" pair in its location into
 * a 3D vertex. For "video" it creates a plane video player, and for "img" it starts an image load.
 * A finished load is queued as a PanoEvent on the player's event list, and that event hands the
 * bitmap to textureES. HotRender calls drawPlane, which draws only for "img" type and only once
 * planePoint exists; release destroys the video player if one was made.
 */
package com.player.panoplayer.hotpot.view.Impl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.player.ijkplane.IjkPlayerPlane;
import com.player.ijkplane.MathUtil;
import com.player.ijkplane.PanoEvent;
import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.hotpot.view.AbsHotspotView;
import com.player.util.PLImageLoaderQueue;
import com.player.util.PLMath;
import com.player.util.QueueImageLoadingListener;
import com.player.util.TextureES;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class HotpotGraphicStyleView extends AbsHotspotView implements
		QueueImageLoadingListener {

	private static final String TAG = HotpotGraphicStyleView.class
			.getSimpleName();

	Bitmap mBitmap = null;

	IjkPlayerPlane mediaPlayer;
	boolean videohandlerinit;

	/**
	 * Flattened x,y,z triples, one per location point, in the order they appear in locdata.
	 */
	float vectorPoint[];
	int vectorPointCount;
	FloatBuffer planePoint;
	FloatBuffer planeTexcoords;

	String path;
	String type;

	TextureES textureES;

	public HotpotGraphicStyleView(PanoPlayer panoplayer, Hotspot hotspot) {
		this(panoplayer, hotspot, null);
	}

	public HotpotGraphicStyleView(PanoPlayer panoplayer, Hotspot hotspot,
			String hotPath) {
		super(panoplayer, hotspot, hotPath);
	}

	@Override
	protected void initHotData() {
		super.initHotData();

		textureES = new TextureES();

		try {
			// If stylearg is not valid JSON, path and type stay null, so neither the video branch
			// nor the image branch below runs.
			JSONObject jsonObject = new JSONObject(hotspot.stylearg);
			if (jsonObject.has("path")) {
				path = jsonObject.getString("path");
			}

			if (jsonObject.has("type")) {
				type = jsonObject.getString("type");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strLocation = hotspot.locdata;
		// Returning here leaves planePoint null, which makes drawPlane skip this hotspot on every
		// frame.
		if (TextUtils.isEmpty(strLocation) || !strLocation.contains("|")) {
			Log.e(TAG, "String " + strLocation + " does not contain |");
			return;
		}

		String[] ss;
		ss = strLocation.split("\\|");
		vectorPointCount = ss.length;
		// Three floats per point, so "10,20|30,40" gives two points and six floats.
		vectorPoint = new float[vectorPointCount * 3];
		for (int i = 0; i < vectorPointCount; i++) {
			String l_point = ss[i];

			String[] angles;
			angles = l_point.split(",");

			float yaw = 0, pitch = 0;

			// If the pair has no comma, yaw is parsed and pitch keeps its default of 0, because
			// the exception is caught after the first assignment.
			try {
				yaw = PLMath.string2Float(angles[0].toString());
				pitch = PLMath.string2Float(angles[1].toString());
			} catch (ParseException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			// Degrees to radians; yaw is shifted by a quarter turn
			yaw = (float) (Math.toRadians(yaw) + Math.PI * 0.5);
			pitch = (float) Math.toRadians(pitch);

			float position[] = MathUtil.anglesToVector(new float[] { yaw, pitch });

			vectorPoint[i * 3 + 0] = position[0];
			vectorPoint[i * 3 + 1] = position[1];
			vectorPoint[i * 3 + 2] = position[2];

		}

		// Texture coordinates are built after the vertices, and both must exist before drawPlane
		// can bind them.
		planePoint = bufferUtil(vectorPoint);
		bindEvents();

		// type is only set when the style JSON has a "type" key; without one nothing is loaded.
		if ("video".equals(type)) {

			mediaPlayer = new IjkPlayerPlane(mpanoplayer, mcontext, path);
			videohandlerinit = false;
		} else if ("img".equals(type)) {
			PLImageLoaderQueue imageLoaderQueue = new PLImageLoaderQueue(this);
			imageLoaderQueue.addqueue(path);
			imageLoaderQueue.start();
		}
	}

	/**
	 * Sets fixed texture corners (0,0), (1,0), (0,1), (1,1) in triangle-strip order. The first
	 * four location points map to those corners in that order, so locdata must list them in strip
	 * order.
	 */
	private void bindEvents() {

		float textureCoordinates[] = new float[4 * 2];

		textureCoordinates[0] = 0f;
		textureCoordinates[1] = 0f;
		textureCoordinates[2] = 1.0f;
		textureCoordinates[3] = 0f;
		textureCoordinates[4] = 0f;
		textureCoordinates[5] = 1.0f;
		textureCoordinates[6] = 1.0f;
		textureCoordinates[7] = 1.0f;

		this.planeTexcoords = bufferUtil(textureCoordinates);

	}

	private void drawPlane() {

		if (planePoint == null) {
			return;
		}

		// The texture is bound before the attribute pointers are set, so the draw samples this
		// hotspot's image.
		if ("img".equals(type) && textureES != null) {
			textureES.bind();

			GLES20.glVertexAttribPointer(mpanoplayer.model.getPositionHandle(), 3,
					GLES20.GL_FLOAT, false, 0, planePoint);

			GLES20.glVertexAttribPointer(mpanoplayer.model.getTexCoordHandle(), 2,
					GLES20.GL_FLOAT, false, 0, planeTexcoords);

			// Draws at most four vertices, as only four texture coordinates exist.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, Math.min(vectorPointCount, 4));
		}

		if ("video".equals(type) && mediaPlayer != null) {
		}
	}

	/**
	 * Allocates 4 bytes per float in native byte order, which OpenGL needs. The position is reset
	 * to 0 so that readers start at the first value.
	 */
	public static FloatBuffer bufferUtil(float[] arr) {
		FloatBuffer mBuffer;
		ByteBuffer qbb = ByteBuffer.allocateDirect(arr.length * 4);
		qbb.order(ByteOrder.nativeOrder());

		mBuffer = qbb.asFloatBuffer();
		mBuffer.put(arr);
		mBuffer.position(0);
		return mBuffer;
	}

	@Override
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.destroy();
		}
	}

	@Override
	public void HotRender(GLPlayerView.ViewModeType type) {
		drawPlane();
	}

	@Override
	public void SetMaskProcess(int mask) {

	}

	@Override
	public void onLoadingError(String imageUri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(final String imageUri, View view,
			final Bitmap loadedImage) {
		// A loader may report other URIs, so only the configured path is accepted.
		if (imageUri == null || !imageUri.equals(path)) {
			return;
		}

		// The texture update runs later as a queued PanoEvent rather than inside this loader
		// callback.
		PanoEvent loadevent = new PanoEvent() {
			@Override
			public void run() {

				if (imageUri != null) {
					textureES.setPhoto(loadedImage);
				}
			}
		};

		mpanoplayer.events.add(loadevent);
	}

	@Override
	public void onStateChange(UIState newState) {
		state = newState;
	}

}
