/*
 * Maps each vertex of the inherited mesh to pixels in one or two fisheye circles of the source
 * image, and draws with a shader that takes two coordinate sets. setImage lets the base class
 * build positions, then walks the same serpentine grid, calling projectPixel per vertex for the
 * left lens into texCoords and for the right lens into fisheyeTexCoords. projectPixel rotates a
 * sphere direction by the lens angles, corrects its off-axis angle with the distortion table and
 * places it on the lens circle. drawFrame selects a modetype per view mode and rebuilds positions
 * when entering or leaving the flat layout.
 */
package com.player.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.media.ShaderLoader;
import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.util.DistortiondataStruct;
import com.player.util.SphereUtil;
import com.player.panoplayer.ViewMode;

import java.nio.FloatBuffer;

import org.opencv.core.Point;

/**
 * 显示普通球形全景
 * 
 */
public class SpherePanoRenderer extends PanoramaMeshRenderer {

	SphereUtil sphere;
	// 绕任意轴旋转
	Vector3 axisX, axisY, axisZ;
	// 临时向量
	Vector3 tempVector;

	float texScale;
	FloatBuffer fisheyeTexCoords;
	float offsetX, offsetY2;
	DistortiondataStruct distortion;
	public float maskSize = 0f;
	protected int texCoordALoc;
	protected int texCoordBLoc;
	protected int modeTypeLoc;// 显示类型
	int modeType = 1;
	protected int isRightLoc;// 是否是右视图
	float isRight = 0f; // 默认为0

	public SpherePanoRenderer() {
		axisX = new Vector3(0, 0, -1);
		axisY = new Vector3(-1, 0, 0);
		axisZ = new Vector3(0, -1, 0);

		tempVector = new Vector3();

		// Superclass field initializers have already run, so the grid uses 160 columns and 80
		// rows, the same sizes as the base mesh.
		sphere = new SphereUtil(lonSegments, latSegments);
	}

	@Override
	public void setImage(Image image) {
		// Positions come first; in front-back mode the base class also sets halfVertexCount, which
		// sizes the arrays below.
		super.setImage(image);
		this.image = image;
		distortion = new DistortiondataStruct(this.image);

		float[] v2;
		float[] v2b;
		int rows;
		if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
			this.texCoords = null;
			this.fisheyeTexCoords = null;
			// 只显示视角前半部分
			sphere.setHeight((int) (latSegments * 0.5f));
			v2 = new float[halfVertexCount * 2];
			v2b = new float[halfVertexCount * 2];
			rows = (int) (latSegments * 0.5f);
		} else {
			this.texCoords = null;
			this.fisheyeTexCoords = null;
			sphere.setHeight(latSegments);
			v2 = new float[vertexCount * 2];
			v2b = new float[vertexCount * 2];
			rows = latSegments;
		}

		boolean left2Right = true;
		for (int x = 0; x < rows; x++) {
			for (int y = 0; y <= lonSegments; y++) {
				// Same four-floats-per-column layout and serpentine order as the base mesh, so
				// texture coordinate i pairs with position vertex i.
				int idx = ((x * (lonSegments + 1)) + y) * 4;
				Point topfrontPoint = new Point();
				Point bottomfrontPoint = new Point();
				Point topbackPoint = new Point();
				Point bottombackPoint = new Point();
				if (left2Right) {
					// 从左到右取
					topfrontPoint = projectPixel(y, x, this.image, false);
					bottomfrontPoint = projectPixel(y, x + 1, this.image, false);
					topbackPoint = projectPixel(y, x, this.image, true);
					bottombackPoint = projectPixel(y, x + 1, this.image, true);
				} else {
					// 从右到左取
					topfrontPoint = projectPixel(lonSegments - y, x, this.image, false);
					bottomfrontPoint = projectPixel(lonSegments - y, x + 1, this.image, false);
					topbackPoint = projectPixel(lonSegments - y, x, this.image, true);
					bottombackPoint = projectPixel(lonSegments - y, x + 1, this.image, true);
				}

				// 左视图纹理坐标
				v2[idx + 0] = (float) (topfrontPoint.x / this.image.width);
				v2[idx + 1] = (float) (topfrontPoint.y / this.image.height);
				v2[idx + 2] = (float) (bottomfrontPoint.x / this.image.width);
				v2[idx + 3] = (float) (bottomfrontPoint.y / this.image.height);
				// 右视图纹理坐标
				v2b[idx + 0] = (float) (topbackPoint.x / this.image.width);
				v2b[idx + 1] = (float) (topbackPoint.y / this.image.height);
				v2b[idx + 2] = (float) (bottombackPoint.x / this.image.width);
				v2b[idx + 3] = (float) (bottombackPoint.y / this.image.height);
			}
			left2Right = !left2Right;
		}
		texCoords = toFloatBuffer(v2);
		fisheyeTexCoords = toFloatBuffer(v2b);
	}

	/**
	 * Maps grid point (x = column, y = row) to a pixel in the left lens circle, or in the right
	 * one when isr is true, scaled to the loaded image size.
	 */
	private Point projectPixel(int x, int y, Image image, boolean isr) // x,y为球面网格坐标
	{
		Point destination = new Point();
		// The direction SphereUtil computes for this grid point is copied into the scratch vector
		// that the rotations below are handed.
		sphere.cal_sphere_xyz(x, y);
		float du;
		float dv;
		tempVector.x = sphere.dx;
		tempVector.y = sphere.dy;
		tempVector.z = sphere.dz;
		// Angles are in degrees, each applied only when non-zero, in the order yaw, pitch, roll
		// about the constructor's axes.
		if (isr) {
			// 右图
			if (image.yaw2 != 0f) {
				sphere.Rotation(axisX, (float) Math.toRadians(image.yaw2), tempVector);
			}

			if (image.pitch2 != 0f) {
				sphere.Rotation(axisY, (float) Math.toRadians(image.pitch2), tempVector);
			}

			if (image.roll2 != 0f) {
				sphere.Rotation(axisZ, (float) Math.toRadians(image.roll2), tempVector);
			}
		} else {
			// 左图
			if (image.yaw != 0f || viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
				if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
					sphere.Rotation(axisX, (float) Math.toRadians(image.yaw + 180), tempVector);
				} else {
					sphere.Rotation(new Vector3(0, 0, -1), (float) Math.toRadians(image.yaw),
							tempVector);
				}
			}
			if (image.pitch != 0f) {
				sphere.Rotation(axisY, (float) Math.toRadians(image.pitch), tempVector);
			}
			if (image.roll != 0f) {
				sphere.Rotation(axisZ, (float) Math.toRadians(image.roll), tempVector);
			}
		}

		// R is the angle between the direction and +y in radians; rr is that angle in degrees,
		// e.g. 90 for a direction in the x-z plane.
		float R = (float) Math.atan2(Math.sqrt(tempVector.x * tempVector.x
				+ tempVector.z * tempVector.z), tempVector.y);
		float rr = (float) (R / (Math.PI) * 180);

		// 畸变矫正
		float value = (float) (distortion.GetDistortValue(rr, image.device) / distortion
				.GetDistortValue(image.degree * 0.5f, image.device));
		float RtSin = (float) Math.atan2(tempVector.z, tempVector.x);

		// Both branches reduce to centre + value * radius * cos or sin of RtSin, e.g. value 1 at
		// angle 0 gives centerx + dr.
		if (isr) {
			// 右图 单位为像素值
			du = (float) (0.5 * (1.0 + value * Math.cos(RtSin)) * image.dr2 * 2.0
					+ (this.image.centerx2 - image.dr2));
			dv = (float) (0.5 * (1.0 + value * Math.sin(RtSin)) * image.dr2 * 2.0
					+ (this.image.centery2 - image.dr2));
		} else {
			// 左图
			du = (float) (0.5 * (1.0 + value * Math.cos(RtSin)) * image.dr * 2.0
					+ (this.image.centerx - image.dr));
			dv = (float) (0.5 * (1.0 + value * Math.sin(RtSin)) * image.dr * 2.0
					+ (this.image.centery - image.dr));
		}
		// 鱼眼图坐标转换
		destination.x = (float) (image.width * du / image.originwidth);
		destination.y = (float) (image.height * dv / image.originheight);
		return destination;
	}

	@Override
	protected void drawFrame(float[] viewMatrix) {
		if (texture != null) {
			synchronized (this) {
				texture.bind();
			}
		}
		// image must be set before the first frame, as it is read here unchecked. The mask uniform
		// is written only for a non-zero maskdegree, so otherwise the program keeps the last value
		// sent; 200 gives (200 - 180) / 180, about 0.111.
		if (image.maskdegree != 0) {
			maskSize = ((image.maskdegree - 180) * 1.0f / 180.0f);
			GLES20.glUniform1f(alphaLocation, maskSize);
		}

		GLES20.glUniform1i(textureLocation, 0);

		GLES20.glEnableVertexAttribArray(positionLocation);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

		// Flat and sphere positions differ in layout but share vertexCount and ordering, and this
		// class computes their texture coordinates the same way, so switching to or from the flat
		// mode needs only the base positions rebuilt.
		if (!viewMode.equals(builtViewMode)
				&& !viewMode.equals(ViewMode.VIEWMODE_PLANE)
				&& image.url != null
				&& (builtViewMode.equals(ViewMode.VIEWMODEL_LINEFLAT) || viewMode
						.equals(ViewMode.VIEWMODEL_LINEFLAT))) {
			super.setImage(image);
			builtViewMode = viewMode;
		}

		if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
			modeType = 1;
			GLES20.glUniform1i(modeTypeLoc, modeType);

			boolean initMesh = updatePlaneMesh();
			if (initMesh) {
				GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0,
						planeVertices);
				GLES20.glEnableVertexAttribArray(texCoordALoc);
				GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0,
						planeTexCoords);
				GLES20.glEnableVertexAttribArray(texCoordBLoc);
				GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0,
						planeTexCoords);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
		} else if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {
			if (texCoords == null) {
				return;
			}
			if (fisheyeTexCoords == null) {
				return;
			}
			modeType = 2;
			GLES20.glUniform1i(modeTypeLoc, modeType);
			GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
			GLES20.glEnableVertexAttribArray(texCoordALoc);
			GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
			GLES20.glEnableVertexAttribArray(texCoordBLoc);
			GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0,
					fisheyeTexCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		} else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
			if (texCoords == null) {
				return;
			}
			if (fisheyeTexCoords == null) {
				return;
			}
			// 前后视图显示
			modeType = 3;
			GLES20.glUniform1i(modeTypeLoc, modeType);
			// 左视图
			isRight = 0f;
			GLES20.glUniform1f(isRightLoc, isRight);
			GLES20.glEnableVertexAttribArray(texCoordALoc);
			GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
			GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);
			// 右视图
			isRight = 1.0f; // 设置为右视图
			GLES20.glUniform1f(isRightLoc, isRight);
			GLES20.glEnableVertexAttribArray(texCoordBLoc);
			GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0,
					fisheyeTexCoords);
			GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0,
					verticesBack);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, halfVertexCount);
		} else {
			// 2D世界坐标系纹理坐标 3D坐标系渲染
			if (texCoords == null) {
				return;
			}
			if (fisheyeTexCoords == null) {
				return;
			}
			modeType = 1;
			GLES20.glUniform1i(modeTypeLoc, modeType);

			GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices);
			GLES20.glEnableVertexAttribArray(texCoordALoc);
			GLES20.glVertexAttribPointer(texCoordALoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
			GLES20.glEnableVertexAttribArray(texCoordBLoc);
			GLES20.glVertexAttribPointer(texCoordBLoc, 2, GLES20.GL_FLOAT, false, 0,
					fisheyeTexCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		}
	}

	@Override
	protected void applyRotation(float[] matrix) {
		// Rotations are in degrees about x, then y, then z, each post-multiplied onto matrix;
		// nothing is applied until an image is set.
		if (image != null) {
			Matrix.rotateM(matrix, 0, image.rx, 1f, 0, 0);
			Matrix.rotateM(matrix, 0, image.ry, 0, 1f, 0);
			Matrix.rotateM(matrix, 0, image.rz, 0, 0, 1f);
		}
	}

	@Override
	public void initDefaultShader(Context context) {
		// Both init methods use the same vertex shader and differ only in the fragment source;
		// either one overwrites program and every location that drawFrame uses, so one must run
		// with a current GL context before the first draw.
		final String vertexShaderSource = ShaderLoader.getVertexShaderStitch(context);
		final String fragmentShaderSource = ShaderLoader.getFragmentShaderStitch(context);

		final int vertexShader = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER,
				vertexShaderSource);
		final int fragmentShader = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER,
				fragmentShaderSource);

		program = ShaderLoader.linkProgram(vertexShader, fragmentShader, new String[] {
				"a_Position", "a_TexCoordinateA", "a_TexCoordinateB" });

		mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		modeTypeLoc = GLES20.glGetUniformLocation(program, "modetype");
		isRightLoc = GLES20.glGetUniformLocation(program, "isright");

		alphaLocation = GLES20.glGetUniformLocation(program, "v_masksize");
		textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
		positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
		// 两个纹理坐标
		texCoordALoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
		texCoordBLoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");
	}

	@Override
	public void initAltShader(Context context) {
		final String vertexShaderSource = ShaderLoader.getVertexShaderStitch(context);
		final String fragmentShaderSource = ShaderLoader.getFragmentShaderStitchVideo(context);
		final int vertexShader = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER,
				vertexShaderSource);
		final int fragmentShader = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER,
				fragmentShaderSource);

		program = ShaderLoader.linkProgram(vertexShader, fragmentShader, new String[] {
				"a_Position", "a_TexCoordinateA", "a_TexCoordinateB" });

		mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		modeTypeLoc = GLES20.glGetUniformLocation(program, "modetype");
		isRightLoc = GLES20.glGetUniformLocation(program, "isright");

		alphaLocation = GLES20.glGetUniformLocation(program, "v_masksize");
		textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
		positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
		// 两个纹理坐标
		texCoordALoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
		texCoordBLoc = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");
	}

}
