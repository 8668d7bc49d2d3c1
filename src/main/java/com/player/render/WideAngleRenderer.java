/*
 * Draws a photo through a wide-angle distortion by fixing a dense grid over the square from -1 to
 * 1 and moving its texture coordinates instead of its vertices. setImage builds the 80 by 160 grid
 * as one serpentine triangle strip and asks DistortiondataStruct, for each grid point, where in
 * the texture to sample. setPhoto uploads the bitmap, and drawFrame binds it and draws the strip;
 * drawFrame draws nothing until setImage has built distortedBuffer.
 */
package com.player.render;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.data.panoramas.Image;
import com.player.util.DistortiondataStruct;
import com.player.util.TextureES;
import com.player.panoplayer.ViewMode;

import java.nio.FloatBuffer;

public class WideAngleRenderer extends PanoramaRenderer
{
	final int ROWS = 80;
	final int COLUMNS = 160;

	public TextureES photoTexture;
	FloatBuffer distortedBuffer;
	FloatBuffer baseBuffer;
	/**
	 * Vertices in the strip: 80 * 2 * 161 = 25760.
	 */
	int vertexCount;

	DistortiondataStruct distortion;


	/**
	 * Bygger ett rutnät över hela ytan och dess förvrängda texturkoordinater.
	 */
	@Override
	public void setImage(Image image)
	{
		this.image = image;
		distortion = new DistortiondataStruct(this.image);

		vertexCount = ROWS * 2 * (COLUMNS + 1);
		float[] baseCoords = new float[vertexCount * 2];

		// Steps of 2/ROWS and 2/COLUMNS span -1 to 1, so dv = 0.025 and du = 0.0125.
		final float dv = 2f / (float) ROWS;
		final float du = 2f / (float) COLUMNS;

		for (int b = 0, f = 1; b < ROWS; ++b) 
		{
			for (int a = 0; a < COLUMNS + 1; ++a) 
			{
				float point[][] = new float[][] { new float[2], new float[2] };

				// Rows go top-down from y = 1, so row 0 spans y from 1 to 0.975.
				point[0][1] = 1.0f - (b * dv);
				point[1][1] = 1.0f - ((b + 1) * dv);
				// Odd rows run right to left so the strip turns back without restarting.
				point[0][0] = point[1][0] = f != 0 ? a * du - 1 : (COLUMNS - a) * du - 1;

				int ir = (b * (COLUMNS + 1) + a) * 4;
				baseCoords[ir] = point[0][0];
				baseCoords[ir + 1] = point[0][1];
				baseCoords[ir + 2] = point[1][0];
				baseCoords[ir + 3] = point[1][1];
			}

			f = f != 0 ? 0 : 1;
		}

		baseBuffer = toFloatBuffer(baseCoords);

		// Texturkoordinater genom vidvinkelförvrängningen
		vertexCount = ROWS * 2 * (COLUMNS + 1);
		float[] texCoords = new float[vertexCount * 2];

		final float dxy = 2f / (float) ROWS;
		final float du2 = 2f / (float) COLUMNS;

		int ir = 0;
		for (int b = 0, f = 1; b < ROWS; ++b) 
		{
			for (int a = 0; a < COLUMNS + 1; ++a) 
			{
				ir = (b * (COLUMNS + 1) + a) * 4;

				// The lookup y runs from -1 upward while the position y runs from +1 downward, so
				// each vertex samples the distortion at its vertically mirrored point.
				float y = b * dxy - 1;
				float x = f != 0 ? a * du2 - 1 : (COLUMNS - a) * du2 - 1;

				PointF c = distortion.WidegetUV(x, y);
				texCoords[ir] = c.x;
				texCoords[ir + 1] = c.y;
				c = distortion.WidegetUV(x, (b + 1) * dxy - 1);
				texCoords[ir + 2] = c.x;
				texCoords[ir + 3] = c.y;
			}

			f = f != 0 ? 0 : 1;
		}

		distortedBuffer = toFloatBuffer(texCoords);

		// ready is set last, after both buffers exist.
		this.ready = true;

	}

	public void setPhoto(Bitmap bm) 
	{
		if (photoTexture == null) photoTexture = new TextureES();
		photoTexture.setPhoto(bm);
	}

	@Override
	public synchronized void onRelease()
	{
		if (photoTexture!=null) photoTexture.free();
	}

	@Override
	protected void drawFrame(float[] rotMatrix)
	{
		if (photoTexture!=null) 
		{
			// Binding holds the renderer's lock, the same one onRelease holds, so the texture
			// cannot be freed while it is being bound.
			synchronized(this) 
			{
				photoTexture.bind();
			}
		}

		if (distortedBuffer == null) return;

		// Any other mode set on this renderer is reset to wide angle.
		if (viewMode != ViewMode.VIEWMODEL_WIDE_ANGLE) 
		{
			viewMode = ViewMode.VIEWMODEL_WIDE_ANGLE;
		}

		// texture-enhet 0
		{
			GLES20.glUniform1i(textureLocation, 0);
		}

		{
			// eyeIndex goes to the forward uniform as a float.
			GLES20.glUniform1f(forwardLocation, eyeIndex );
		}

		// Konfigurera punktattribut
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);

		// Tillämpa rotationsmatrisen
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, rotMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, baseBuffer);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, distortedBuffer);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
	}
}
