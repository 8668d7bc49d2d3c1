/*
 * Draws a hotspot as a textured polygon inside the panorama's GL scene. initViews reads path and
 * type from the stylearg JSON and turns the '|'-separated angle pairs in locdata into 3D vertices,
 * which are stored in a direct FloatBuffer alongside fixed texture corners. For type "img" it
 * queues an image load, and the callback posts a PlayerEvent that puts the bitmap into the
 * texture; for type "video" it creates an IjkVideoPlugin instead. HotRender draws the strip each
 * frame, for images only.
 */
package com.player.panoplayer.hotpot;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.View;

import com.player.media.IjkVideoPlugin;
import com.player.media.GeometryUtil;
import com.player.media.PanoRenderer;
import com.player.media.PlayerEvent;
import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.PanoPlayer;
import com.player.util.PLImageLoaderQueue;
import com.player.util.QueueImageLoadingListener;
import com.player.util.TextureES;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONException;
import org.json.JSONObject;

// 通用图形图像显示风格，可视频播放
public class HotpotGraphicStyleView extends HotspotView implements
		QueueImageLoadingListener {
	/**
	 * Three floats (x, y, z) per parsed locdata point, so its length is vectorPointCount * 3.
	 */
	float vectorPoint[];
	String path, type;
	FloatBuffer planePoint, planeTexcoords;
	int vectorPointCount;
	TextureES texture;
	IjkVideoPlugin mediaPlayer;
	Bitmap mBitmap = null;
	
	/**
	 * Only records the context; initViews is not called, so planePoint stays null and drawPlane
	 * returns without drawing.
	 */
	public HotpotGraphicStyleView(Context context) {
		super(context);
		mcontext = context;
	}

	public HotpotGraphicStyleView(Context context, PanoPlayer panoplayer,
			Hotspot hotspot) {
		super(context, panoplayer, hotspot);
		initViews();
		super.initEvent();
	}

	public HotpotGraphicStyleView(Context context, PanoPlayer panoplayer,
			Hotspot hotspot, String backfolder) {
		super(context, panoplayer, hotspot, backfolder);
		initViews();
		super.initEvent();
	}

	@Override
	public void initViews() {
		texture = new TextureES();

		try {
			JSONObject jsonobj = new JSONObject(hotspot.stylearg);
			if (jsonobj.has("path")) {
				this.path = jsonobj.getString("path");
			}
			if (jsonobj.has("type")) {
				this.type = jsonobj.getString("type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String locdata = hotspot.locdata;

		// Each '|'-separated segment is "horizontal,vertical" in degrees; without any '|' the else
		// branch throws IllegalArgumentException.
		if (locdata.contains("|")) {
			String[] vpoints = locdata.split("\\|");
			vectorPointCount = vpoints.length;
			vectorPoint = new float[vectorPointCount * 3];
			for (int i = 0; i < vectorPointCount; i++) {
				String[] vpoint = vpoints[i].split(",");
				float oangle_h = Float.parseFloat(vpoint[0]);
				float oangle_v = Float.parseFloat(vpoint[1]);

				// The horizontal angle is shifted by a quarter turn before conversion: for "0,0"
				// anglesToVector receives (π/2, 0) radians.
				oangle_h = (float) (Math.toRadians(oangle_h) + Math.PI / 2);
				oangle_v = (float) Math.toRadians(oangle_v);

				float va[] = { oangle_h, oangle_v };
				va = GeometryUtil.anglesToVector(va);
				vectorPoint[i * 3 + 0] = va[0];
				vectorPoint[i * 3 + 1] = va[1];
				vectorPoint[i * 3 + 2] = va[2];
			}

			planePoint = bufferUtil(vectorPoint);

			initTexCoords();
			
			// type comes from stylearg; if it is missing nothing is loaded.
			if("video".equals(type)){
				mediaPlayer = new IjkVideoPlugin(mpanoplayer, mcontext, path);
			}else if("img".equals(type)){
				PLImageLoaderQueue loaderqueue = new PLImageLoaderQueue(this);
				loaderqueue.addqueue(path);
				loaderqueue.start();
			}
		} else {
			throw new IllegalArgumentException("String " + locdata
					+ " does not contain |");
		}
	}

	// 纹理坐标初始化
	private void initTexCoords() {
		// Corners in triangle-strip order, so the first four parsed points take (0,0), (1,0),
		// (0,1) and (1,1) of the image.
		float[] planeTex = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };
		planeTexcoords = bufferUtil(planeTex);
	}

	private void drawPlane() {
		if (planePoint == null)
			return;

		if ("img".equals(type) && texture != null) {

			texture.bind();
			GLES20.glVertexAttribPointer(mpanoplayer.model.getPositionHandle(), 3,
					GLES20.GL_FLOAT, false, 0, planePoint);
			GLES20.glVertexAttribPointer(mpanoplayer.model.getTexCoordHandle(), 2,
					GLES20.GL_FLOAT, false, 0, planeTexcoords);
			// Draws the parsed points, up to the four that have texture corners, as one triangle
			// strip with the current texture.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, Math.min(vectorPointCount, 4));
		}
	}

	/**
	 * Copies arr into a direct, native-order buffer as GL client-side vertex arrays need, and
	 * rewinds it to 0 so reads start at the first value; four xyz points give 12 floats, 48 bytes.
	 */
	public static FloatBuffer bufferUtil(float[] arr) {
		FloatBuffer mBuffer;
		// 初始化ByteBuffer，长度为arr数组的长度*4，因为一个float占4个字节
		ByteBuffer qbb = ByteBuffer.allocateDirect(arr.length * 4);
		// 数组排列用nativeOrder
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
	public void HotRender(PanoRenderer.RenderModelType renderstyle) {
		drawPlane();
	}

	@Override
	public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
		// Loads for other URIs are ignored; the texture is not set here but in a PlayerEvent added
		// to mpanoplayer.events, which the player runs later.
		if (imageUri != null && imageUri.equals(path)) {
			PlayerEvent eventitem = new PlayerEvent(){
				@Override
				public void run() {
					if (imageUri != null) {
						texture.setPhoto(loadedImage);
					}
				}
			};
			mpanoplayer.events.add(eventitem);
		}
	}
}
