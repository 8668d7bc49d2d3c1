/*
 * Renders a panorama as a partial sphere split into vertical tiles, so a wide bitmap is uploaded
 * as several smaller textures. setTexture must run first: it derives tileCount from the bitmap's
 * aspect ratio, cuts the bitmap into that many strips and allocates tileBuffers. setImage then
 * reads the image's rectdata to place the image on the sphere, building one shared
 * texture-coordinate strip and a 3D position strip per tile. drawFrame draws either a flat plane
 * from the whole texture or each tile's strip with its own texture.
 */
package com.player.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.media.GeometryUtil;
import com.player.data.panoramas.Image;
import com.player.util.PLImage;
import com.player.util.TextureES;
import com.player.panoplayer.ViewMode;

import java.nio.FloatBuffer;

import org.opencv.core.Rect;

public class TiledSphereRenderer extends PanoramaMeshRenderer {

	final int gridSize = 20;
	/**
	 * Largest angular step of a mesh cell, about π/20 radians; segment counts are rounded up so no
	 * step exceeds it.
	 */
	final float angleStep2 = 0.15707964f;

	int tileCount = 0;

	/**
	 * One texture per vertical strip of the bitmap, indexed like tileBuffers.
	 */
	public TextureES[] tiles;

	/**
	 * Sphere positions for each tile, three floats per vertex; entries stay null until setImage
	 * builds them.
	 */
	FloatBuffer[] tileBuffers;

	/**
	 * Vertex count shared by every tile strip, 2 * bc * (lc + 1).
	 */
	int vertexCount2;

	private static float PI = 3.1415927f;



	@Override
	public void setImage(Image image) 
	{
		this.image = image;
		texCoords = null;
		// Without tileBuffers, that is before setTexture, nothing is built and texCoords stays
		// null, so drawFrame skips the sphere.
		if (tileBuffers==null) return;
		for (int i=0;i<tileBuffers.length;++i) {
			tileBuffers[i] = null;
		}
		vertices = null;

		Rect rg = new Rect();
		// rectdata is parsed as x,y,width,height; a non-numeric field throws NumberFormatException
		// and fewer than four fields throw ArrayIndexOutOfBoundsException.
		if (this.image.rectdata != null && !this.image.rectdata.equals("")) {
			String[] s = this.image.rectdata.split(",");
			rg = new Rect(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
		} else {
			// Utan utsnittsdata byggs ingen geometri
			return;
		}

		// rg.width and rg.height serve as the pixel size of a full 360 by 180 degree panorama, so
		// alpha1 and beta1 are the longitude and latitude spans the image covers, and alpha2 is
		// one tile's share of alpha1.
		final float alpha1 = (float) this.image.width * PI * 2.0f / (float) rg.width;
		final float beta1 = (float) this.image.height * PI / (float) rg.height;
		final float alpha2 = alpha1 / (float) tileCount;

		// Rounding up keeps each step at most angleStep2: an alpha2 of 1.0 radian gives lc =
		// ceil(6.37) = 7 and a2 of about 0.143.
		final int lc = (int) Math.ceil(alpha2 / angleStep2);
		final int bc = (int) Math.ceil(beta1 / angleStep2);

		final float a2 = alpha2 / (float) lc;
		final float b2 = beta1 / (float) bc;

		vertexCount2 = 2 * bc * (lc + 1);

		float[] tempCoords = new float[vertexCount2 * 2];
		for (int b = 0, f = 1; b < bc; ++b) 
		{
			for (int a = 0; a < lc + 1; ++a) 
			{
				int ir = (b * (lc + 1) + a) * 4;

				final float v = (float) b * 1.0f / (float) bc;
				final float u = f != 0 ? (float) a * 1.0f / (float) lc : 1.0f - (float) a * 1.0f / (float) lc;

				tempCoords[ir + 1] = v;
				tempCoords[ir + 3] = v + 1.0f / (float) bc;
				tempCoords[ir + 2] = u;
				tempCoords[ir] = u;
			}

			f = f != 0 ? 0 : 1;
		}

		// One texture-coordinate strip serves every tile, since each tile has its own texture
		// spanning u from 0 to 1.
		texCoords = toFloatBuffer(tempCoords);

		// Latitude of the image's top edge, rg.y pixels below the pole, so rg.y = 0 starts at π/2.
		float bStart = (float) (Math.PI / 2 - (rg.y * Math.PI) / rg.height);

		for (int img = 0; img < tileCount; img++) 
		{
			float[] temp = new float[vertexCount2 * 3];
			int ir = 0;
			// Longitude where this tile starts: the rect's x offset, plus img tile widths, plus a
			// quarter turn.
			float startAngle = (float) (rg.x * Math.PI * 2.0 / rg.width + img * alpha1 / tileCount + Math.PI / 2);

			for (int b = 0, f = 1; b < bc; ++b) 
			{
				for (int a = 0; a < lc + 1; ++a) 
				{
					float[][] pointeps = new float[][] { new float[2], new float[2] };

					final float beta = bStart - (float) b * b2;
					// Odd rows walk from the tile's right edge back to its left, matching the
					// reversed u in texCoords.
					final float alpha = f != 0 ? startAngle + (float) a * a2 : startAngle + alpha2 - (float) a * a2;

					pointeps[0][1] = beta;
					pointeps[1][1] = beta - b2;
					pointeps[0][0] = pointeps[1][0] = alpha;

					// Six floats per column: the top and bottom vertices, each turned from
					// (longitude, latitude) into a 3D point by anglesToVector.
					ir = (b * (lc + 1) + a) * 6;

					for (int i=0;i<pointeps.length;++i) 
					{
						float[] p = GeometryUtil.anglesToVector(pointeps[i]);
						temp[ir++] = p[0];
						temp[ir++] = p[1];
						temp[ir++] = p[2];
					}
				}

				f = f != 0 ? 0 : 1;
			}

			tileBuffers[img] = toFloatBuffer(temp);
		}
	}

	@Override
	public void setTexture(Bitmap bm)
	{
		// tileCount is ceil(width/height): a 4000 by 1000 bitmap gives 4 tiles of width 1000, and
		// integer division drops any leftover columns.
		this.tileCount = (int) Math.ceil(bm.getWidth() * 1.0f / bm.getHeight());
		this.tiles = new TextureES[tileCount];
		this.tileBuffers = new FloatBuffer[tileCount];

		final int width = bm.getWidth() / tileCount;

		// Hitta närmaste 2-potens
		int pot = 16;
		// Finds the smallest power of two from 16 up that reaches the width when multiplied by
		// tileCount and also reaches the height, capped at 2048; for 4000 by 1000 with 4 tiles it
		// stops at 1024.
		while (pot * tileCount < bm.getWidth() || pot < bm.getHeight()) 
		{
			if (pot < 2048) pot <<= 1;
			else break;
		}

		for (int i=0;i<tileCount;++i) 
		{
			this.tiles[i] = new TextureES();
			Bitmap pole = new PLImage(bm).crop(width * i, 0, width, bm.getHeight()).getBitmap();
			this.tiles[i].setPhoto(pole, pot);
		}

		// The whole bitmap is also kept as one texture for the plane and flat modes, and aspect is
		// taken from it.
		if (this.texture == null) {
			this.texture = new TextureES();
		}
		this.aspect = (float)bm.getWidth()/(float)bm.getHeight();
		this.texture.setPhoto(bm);
	}

	@Override
	protected void drawFrame(float[] devicesModelMatrix) 
	{
		// texture-enhet 0
		GLES20.glUniform1i(textureLocation, 0);

		// Konfigurera punktattribut
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);

		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, devicesModelMatrix, 0);

		// Tillämpa matriserna
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

		// Plane mode draws only when updatePlaneMesh returns true; flat mode binds the texture
		// only then but draws the plane buffers either way.
		if( viewMode.equals(ViewMode.VIEWMODE_PLANE) )
		{
			// Rita planet
			if( updatePlaneMesh() )
			{
				if (this.texture!=null) this.texture.bind();

				GLES20.glVertexAttribPointer(positionLocation,2, GLES20.GL_FLOAT,false,0, planeVertices);
				GLES20.glVertexAttribPointer(texCoordLocation,2, GLES20.GL_FLOAT,false,0, planeTexCoords);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}

		}
		else if( viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) )
		{
			if( updatePlaneMesh() )
			{
				if (this.texture!=null) this.texture.bind();
			}

			GLES20.glVertexAttribPointer(positionLocation,2, GLES20.GL_FLOAT,false,0, planeVertices);
			GLES20.glVertexAttribPointer(texCoordLocation,2, GLES20.GL_FLOAT,false,0, planeTexCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
		else
		{
			// texCoords is null until setImage has run with rectdata after setTexture.
			if (texCoords == null) return;

			// Rita kula
			GLES20.glVertexAttribPointer(texCoordLocation,2, GLES20.GL_FLOAT,false,0, texCoords);
			for (int i = 0; i < tileCount; i++) 
			{
				// A tile whose bind returns false is skipped, and the other tiles still draw.
				if (this.tiles[i].bind()) 
				{
					GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, tileBuffers[i]);
					// Rita triangelremsa
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount2);
				}
			}
		}
	}

	@Override
	protected void applyRotation(float[] rot) {
		// Vrid först 180 grader kring y-axeln
		android.opengl.Matrix.rotateM(rot, 0, 180.0f, 0.0f, 1.0f, 0.0f);

		// Lägg sedan till bildens rotation
		if (image != null) {
			// Because rotateM multiplies on the right, vertices get the image's z, y, then x
			// rotation before the fixed 180 degree turn.
			android.opengl.Matrix.rotateM(rot, 0, image.rx, 1.0f, 0.0f, 0.0f);
			android.opengl.Matrix.rotateM(rot, 0, image.ry, 0.0f, 1.0f, 0.0f);
			android.opengl.Matrix.rotateM(rot, 0, image.rz, 0.0f, 0.0f, 1.0f);
		}
	}
}
