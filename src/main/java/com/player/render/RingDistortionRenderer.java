/*
 * Renders one fisheye lens by laying a ring mesh of texture coordinates around the lens center.
 * setImage rescales lens 0's calibration to the current image, finds the corrected lens radius by
 * stepping left from the center through DistortiondataStruct, then fills texCoords ring by ring
 * with points mapped through the same correction. drawFrame builds on the superclass draw and adds
 * a two-pass front and back draw.
 */
package com.player.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;
import com.player.util.DistortiondataStruct;
import com.player.util.SphereUtil;

import org.opencv.core.Point;

public class RingDistortionRenderer extends PanoBaseRenderer {
	private static final String TAG = DistortionRenderer.class.getSimpleName();
	SphereUtil sphereUtil;
	DistortiondataStruct distortionData;
	int frontIndex;
	int backIndex;
	
	Vector3 tmpVector = new Vector3();
	
	public RingDistortionRenderer() {
		super();
		sphereUtil = new SphereUtil(this.cols, this.rows);
	}

	@Override
	public void setImage(final Image img) {
		super.setImage(img);
		
		// Every later step reads entry 0, so an empty list leaves the renderer uninitialized.
		if (this.image.lenParam.isEmpty()) {
			DLog.w(TAG, "标注信息未获取到,初始化失败  !!!");
			this.initialized = false;
			return;
		}
		
		// The stored LenParam is changed in place to current-image pixels, truncated to int by the
		// compound assignment: width 1920 over originwidth 3840 turns dr 1500 into 750.
		if (img.originwidth != 0) {
			final double factor = img.width * 1.0 / img.originwidth;
			LenParam lenparam = img.lenParam.get(0);
			lenparam.dr *= factor;
			lenparam.centerx *= factor;
			lenparam.centery *= factor;
		}else{
			DLog.w(TAG, "img.originwidth ==0 ， not scale   !!!");
		}
        resetParam = 0;
		distortionData = new DistortiondataStruct(img);
		
		// One ring per row step within the lens field: degree 220 and rows 50 give ceil(30.56) =
		// 31 rings, and two vertices per column per ring give vertexCount.
		final int ringCount = (int) Math.ceil(img.degree * this.rows / 360.0f);
		this.vertexCount = (this.cols + 1) * ringCount * 2;
		int lensrs = 0;
		int offsetx = this.image.lenParam.get(0).centerx - this.image.lenParam.get(0).dr;
        int centerx = this.image.lenParam.get(0).centerx;
        // 从圆心向左查找，直到校正后的横坐标接近镜头左边缘
        PointF xy_tmp = this.toImageXY(centerx, this.image.lenParam.get(0).centery);

        // Steps left 2 pixels at a time until the corrected x is within 4 pixels of the lens left
        // edge or the start goes below 0; lensrs then holds the searched distance, dr if the
        // search ran out, or 0 if the corrected center is already at or left of the edge.
        if (xy_tmp.x > offsetx) {
            while (Math.abs(xy_tmp.x - offsetx) > 4 && centerx >= 0) {
                centerx -= 2;
                xy_tmp = this.toImageXY(centerx, this.image.lenParam.get(0).centery);
            }

            if (centerx < 0) {
                lensrs = img.lenParam.get(0).dr;
            } else {
                lensrs = this.image.lenParam.get(0).centerx - centerx;
            }
        }
        Log.d("PanoPlayer", "dstr " + lensrs + " : img.dr" + img.lenParam.get(0).dr);
        if (this.image.rz == -90.0f && this.image.device == Image.DEVICE_SPHERE360) {
            lensrs = img.lenParam.get(0).dr;
            extraParam = 1;
        }

		// The radial step is chosen so that ringCount rings of angleStep span the corrected
		// radius lensrs.
		final float step = (float)(lensrs * this.angleStep / (img.degree * Math.PI / 360));
		boolean flag = true;
		float tmp[] = new float[this.vertexCount * 2];
		for (int w_index = 0; w_index < ringCount; ++w_index) {//圆环个数
			float radius1 = step * w_index;
			float radius2 = step + radius1;
			for (int l_index = 0; l_index <= this.cols; ++l_index) {
				int vi = (w_index * (this.cols + 1) + l_index) * 4;
				float angle = 0;
                if (flag) {
					angle = l_index * this.angleStep;
				} else {
					angle = this.angleStep * (this.cols - l_index);
				}

				// sin for x and cos for y make angle 0 point along +y from the center.
				float offset_x = (float) Math.sin(angle);
				float offset_y = (float) Math.cos(angle);

				PointF xy1 = this.toImageXY(img.lenParam.get(0).centerx + offset_x * radius1, img.lenParam.get(0).centery + offset_y * radius1);
				PointF xy2 = this.toImageXY(img.lenParam.get(0).centerx + offset_x * radius2, img.lenParam.get(0).centery + offset_y * radius2);

				// In flat mode with rz -180 each point goes to the mirrored slot (ring ringCount -
				// 1 - w_index, column cols - l_index) with inner and outer swapped and no
				// texturerange scaling; with 31 rings, ring 0 column 0 lands in ring 30 column
				// cols.
				if (!this.viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) || this.image.rz != -180.0f) {
					tmp[vi] = xy1.x / img.width * this.image.texturerange.x;
					tmp[vi + 1] = xy1.y / img.height * this.image.texturerange.y;
					tmp[vi + 2] = xy2.x / img.width * this.image.texturerange.x;
					tmp[vi + 3] = xy2.y / img.height * this.image.texturerange.y;
				} else {
					final int tempw = (ringCount - 1 - w_index) * (this.cols + 1);
					final int templ = this.cols - l_index;
					vi = (tempw + templ) * 4;

					tmp[vi] = xy2.x / img.width;
					tmp[vi + 1] = xy2.y / img.height;
					tmp[vi + 2] = xy1.x / img.width;
					tmp[vi + 3] = xy1.y / img.height;
				}
			}
			flag = !flag;
		}
		this.texCoords = toFloatBuffer(tmp);
	}
	
	PointF toImageXY(final float x, final float y) {
		return distortionData.getRealXY(x, y);
	}

	/**
	 * Projects grid point (col, row) onto lens 0's circle as an angle-proportional fisheye without
	 * distortion terms: the angle from +y divided by half of degree sets the radius fraction of
	 * dr, then the result is rescaled to the current image when originwidth is not 0.
	 */
	private Point projectPoint(final int col, final int row, final Image img) {
		this.sphereUtil.cal_sphere_xyz(col, row);
		Vector3 vector = new Vector3();
		vector.x = this.sphereUtil.dx;
		vector.y = this.sphereUtil.dy;
		vector.z = this.sphereUtil.dz;

		final double r_xy = Math.sqrt(vector.x * vector.x + vector.z * vector.z);
		final float theta = (float) Math.atan2(r_xy, vector.y);
        final float theta_degrees = (float) (theta / Math.PI * 180) ;
		final float theta_degree_f = theta_degrees / (img.degree / 2.0f);
		final float phi = (float) Math.atan2(vector.z, vector.x);

		final float px = (float) (0.5 * (1 + theta_degree_f * Math.cos(phi)) * img.lenParam.get(0).dr * 2
				+ (this.image.lenParam.get(0).centerx - img.lenParam.get(0).dr));
		final float py = (float) (0.5 * (1 + theta_degree_f * Math.sin(phi)) * img.lenParam.get(0).dr * 2
				+ (this.image.lenParam.get(0).centery - img.lenParam.get(0).dr));

		float imgx = px;
		float imgy = py;
		if (this.image.originwidth != 0) {
			imgx = this.image.width * px / this.image.originwidth;
			imgy = this.image.height * py / this.image.originheight;
		} else {
			Log.w(TAG, "GetimgXY () --> imgdata.originwidth==0");
		}

		return new Point(imgx, imgy);
	}

	@Override
	protected void applyRotation(float[] viewMatrix) {
		// A fixed 90-degree turn about y comes before the image's rx, ry and rz.
		Matrix.rotateM(viewMatrix, 0, 90.0f, 0.0f, 1.0f, 0.0f);
		if (this.image != null) {
			Matrix.rotateM(viewMatrix, 0, this.image.rx, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(viewMatrix, 0, this.image.ry, 0.0f, 1.0f, 0.0f);
			Matrix.rotateM(viewMatrix, 0, this.image.rz, 0.0f, 0.0f, 1.0f);
		}
	}

    @Override
	protected void drawFrame(float[] viewMatrix) {
		super.drawFrame(viewMatrix);

		if (this.viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
			// Front and back passes need both coordinate sets; each draws halfVertexCount
			// vertices, the back one with 2-component positions from backTexCoords.
			if (this.texCoords == null) return;
			if (this.texCoordsAlt == null) return;
			GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoords);
			GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.sphereVertices);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.halfVertexCount);
			GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordsAlt);
			GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.backTexCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.halfVertexCount);
		}
	}
}
