/*
 * Builds and draws position meshes for a panorama in several view modes: a flat strip fitted to a
 * 2:1 frame, a front-back layout split into upper and lower buffers, a sphere mesh, or one quad
 * sized to the texture aspect. setImage fills the positions for the current viewMode and leaves
 * texture coordinates to subclasses, so drawFrame skips the strip and sphere modes until texCoords
 * is set. setTexture records the bitmap aspect that the quad needs. drawFrame binds the texture
 * under the lock that onRelease holds while freeing it.
 */
package com.player.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.media.GeometryUtil;
import com.player.data.panoramas.Image;
import com.player.util.TextureES;
import com.player.panoplayer.ViewMode;

import java.nio.FloatBuffer;

/**
 * 纯平面或360全景渲染
 * 
 */
public abstract class PanoramaMeshRenderer extends PanoramaRenderer {

	/**
	 * Each row emits lonSegments + 1 columns of two vertices (top and bottom edge), so the full
	 * mesh has 161 * 80 * 2 = 25760 vertices.
	 */
	int latSegments = 80;
	int lonSegments = 160;

	/**
	 * PI / 80 radians per step for both latitude and longitude, so 160 columns span 2 PI and 80
	 * rows span PI.
	 */
	final float angleStep = (float) Math.PI / latSegments;

	public TextureES texture;
	FloatBuffer vertices;
	FloatBuffer verticesBack;
	FloatBuffer texCoords;
	FloatBuffer texCoordsAlt;

	FloatBuffer planeVertices;
	FloatBuffer planeTexCoords;

	int vertexCount, halfVertexCount;
	float aspect = -1f;
	protected boolean isLoaded = false;
	/**
	 * Mode the positions were last built for; subclasses compare it with viewMode to decide on a
	 * rebuild.
	 */
	ViewMode builtViewMode = viewMode;
	boolean scale2 = false;

	// 纯平面尺寸
	private float scaleX = 1f;
	private float scaleY = 1f;

	@Override
	public void setImage(Image image) {
		this.image = image;
		vertexCount = (lonSegments + 1) * (latSegments) * 2;
		vertices = null;
		if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {
			float[] v = new float[vertexCount * 2];
			// For example, a 1080x1920 view gives scaleX 1 and scaleY 0.28125, so the strip spans
			// y 0.28125 to -0.28125.
			computeFitScale();
			float segH = (2.0f * scaleY) / latSegments;
			float segW = (2.0f * scaleX) / lonSegments;
			// Rows alternate direction so one triangle strip runs through the whole grid without
			// jumping back to the left edge.
			boolean left2Right = true;
			for (int y = 0; y < latSegments; y++) {
				for (int x = 0; x <= lonSegments; x++) {
					float[] pos = new float[] { 0, 0, 0, 0 };
					pos[1] = scaleY - (y * segH);
					pos[3] = scaleY - ((y + 1) * segH);
					if (left2Right) {
						pos[0] = pos[2] = (x * segW) - scaleX;
					} else {
						pos[0] = pos[2] = ((lonSegments - x) * segW) - scaleX;
					}
					int idx = ((y * (lonSegments + 1)) + x) * 4;
					v[idx + 0] = pos[0];
					v[idx + 1] = pos[1];
					v[idx + 2] = pos[2];
					v[idx + 3] = pos[3];
				}
				left2Right = !left2Right;
			}
			vertices = toFloatBuffer(v);
		} else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
			// Half the rows: 161 * 40 * 2 = 12880 two-dimensional vertices per half.
			halfVertexCount = (lonSegments + 1) * (latSegments);
			float[] v = new float[halfVertexCount * 2];
			float segH = 2.0f / (latSegments);
			float segW = 2.0f / (lonSegments);
			boolean left2Right = true;
			// Rows 40..79 span clip y 0 to -1 and fill verticesBack from its start, hence the
			// subtracted 40; rows 0..39 below span 1 to 0 and fill vertices.
			for (int y = (int) (latSegments * 0.5f); y < latSegments; y++) {
				for (int x = 0; x <= lonSegments; x++) {
					float[] pos = new float[] { 0, 0, 0, 0 };
					pos[1] = 1.0f - (y * segH);
					pos[3] = 1.0f - ((y + 1) * segH);
					if (left2Right) {
						pos[0] = pos[2] = (x * segW) - 1.0f;
					} else {
						pos[0] = pos[2] = ((lonSegments - x) * segW) - 1.0f;
					}
					int idx = (((y - (int) (latSegments * 0.5f))
							* (lonSegments + 1)) + x) * 4;
					v[idx + 0] = pos[0];
					v[idx + 1] = pos[1];
					v[idx + 2] = pos[2];
					v[idx + 3] = pos[3];
				}
				left2Right = !left2Right;
			}
			verticesBack = toFloatBuffer(v);

			float[] v2 = new float[halfVertexCount * 2];
			left2Right = true;
			for (int y = 0; y < latSegments * 0.5f; y++) {
				for (int x = 0; x <= lonSegments; x++) {
					float[] pos = new float[] { 0, 0, 0, 0 };
					pos[1] = 1.0f - (y * segH);
					pos[3] = 1.0f - ((y + 1) * segH);
					if (left2Right) {
						pos[0] = pos[2] = (x * segW) - 1.0f;
					} else {
						pos[0] = pos[2] = ((lonSegments - x) * segW) - 1.0f;
					}
					int idx = ((y * (lonSegments + 1)) + x) * 4;
					v2[idx + 0] = pos[0];
					v2[idx + 1] = pos[1];
					v2[idx + 2] = pos[2];
					v2[idx + 3] = pos[3];
				}
				left2Right = !left2Right;
			}
			vertices = toFloatBuffer(v2);
		} else {
			float[] v = new float[vertexCount * 3];
			boolean left2Right = true;
			for (int x = 0; x < latSegments; x++) {
				for (int y = 0; y <= lonSegments; y++) {
					// Top-edge latitude, from PI/2 at row 0 downward; the second point of each
					// pair is one step lower.
					float r = (float) Math.PI / 2.0f - x * angleStep; // 纬度
					float[][] sphereCoords = new float[][] { new float[] { 0, r },
							new float[] { 0, r - angleStep } };
					for (float[] sc : sphereCoords) {
						// 经度
						if (left2Right) {
							sc[0] = (float) (y * angleStep);
						} else {
							sc[0] = (float) (2 * Math.PI - y * angleStep);
						}
					}
					// The stride latSegments * 2 + 1 equals lonSegments + 1 only while lonSegments
					// is twice latSegments; six floats cover the top and bottom points.
					int idx = ((x * (latSegments * 2 + 1)) + y) * 6;
					for (float[] sc : sphereCoords) {
						float[] xyz = GeometryUtil.anglesToVector(sc);
						v[idx + 0] = xyz[0];
						v[idx + 1] = xyz[1];
						v[idx + 2] = xyz[2];
						idx += 3;
					}
				}
				left2Right = !left2Right;
			}
			vertices = toFloatBuffer(v);
		}
		ready = true;
	}

	public void setScale(boolean scale) {
		scale2 = scale;
	}

	public void setTexture(Bitmap bitmap) {
		if (texture == null) {
			texture = new TextureES();
		}
		// The flag is copied at upload time, so setScale affects only textures set afterwards.
		texture.scale = scale2;
		aspect = (bitmap.getWidth() * 1.0f) / bitmap.getHeight();
		texture.setPhoto(bitmap);
	}

	// 默认不处理，子类可重写
	public void setTextureWithIndex(Bitmap bit, int index) {}

	@Override
	public void setAspectRatio(float aspect) {
		this.aspect = aspect;
	}

	@Override
	public synchronized void onRelease() {
		if (texture != null) {
			texture.free();
		}
	}

	public boolean updatePlaneMesh() {
		eyeCount = 0;

		if (aspect == -1)
			return false;
		float wOfView = 1f;
		float hOfView = 1f;
		// Letterbox when the image at full width is shorter than the view, e.g. 1080x1920 with
		// aspect 2: 540 < 1920, so hOfView = 0.28125; otherwise the width shrinks instead.
		if ((viewWidth / aspect) < viewHeight) {
			hOfView = 1f / aspect * viewWidth / viewHeight;
		} else {
			wOfView = aspect * viewHeight / viewWidth;
		}
		final float vtx[] = { -wOfView, hOfView, wOfView, hOfView, -wOfView,
				-hOfView, wOfView, -hOfView, };
		final float tex[] = { 0, 0, 1, 0, 0, 1, 1, 1, };

		planeVertices = toFloatBuffer(vtx);
		planeTexCoords = toFloatBuffer(tex);
		return true;
	}

	private void computeFitScale() {
		// A 2:1 frame at full width is viewWidth / 2 tall; if that fits, keep full width, else
		// keep full height and narrow it, e.g. 2400x1000 gives scaleX 0.833.
		if (viewWidth / 2.0f < viewHeight) {
			// 左右布局
			scaleX = 1f;
			scaleY = 0.5f * viewWidth / viewHeight;
		} else {
			// 上下布局
			scaleY = 1f;
			scaleX = 2.0f * viewHeight / viewWidth;
		}
	}

	@Override
	protected void drawFrame(float[] viewMatrix) {
		if (texture != null) {
			// The lock keeps binding from overlapping onRelease freeing the texture.
			synchronized (this) {
				texture.bind();
			}
		}
		GLES20.glUniform1i(textureLocation, 0);
		GLES20.glUniform1f(forwardLocation, eyeIndex);
		GLES20.glUniform1f(frontLocation, eyeCount);

		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);

		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
		if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
			builtViewMode = viewMode;
			boolean init = updatePlaneMesh();
			if (init) {
				GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0,
						planeVertices);
				GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0,
						planeTexCoords);
				// Draw
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
		} else if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {
			if (texCoords == null) {
				return;
			}
			// Draw
			GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
			GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		} else if (!viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
			if (texCoords == null) {
				return;
			}
			GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices);
			GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		}
	}

}
