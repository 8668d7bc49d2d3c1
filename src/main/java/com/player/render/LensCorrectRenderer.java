/*
 * Renders a four-lens camera frame either as one stitched mesh or as four flat views side by side.
 * setImage builds a snaking grid of flat positions, then projects every grid point through each
 * lens's calibration (rotation, distortion polynomial, circle center and radius) into per-lens
 * texture coordinates, plus a quadrant of a fifth texture for each lens. initProgram must run
 * first to fill the shader locations that drawFrame uses. drawFrame binds the four lens textures
 * and draws either the mesh with modetype 1 or, in plane mode, the quads from buildFrameGeometry
 * with modetype 2.
 */
package com.player.render;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.gl.ShaderUtil;
import com.player.ijkplane.Vector3;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;
import com.player.util.SphereUtil;

import java.nio.FloatBuffer;

import org.opencv.core.Point;

public class LensCorrectRenderer extends PanoBaseRenderer {
	/**
	 * Turns a grid point (column, row) into a direction in dx, dy, dz; it is sized with the same
	 * cols and rows as the meshes, so grid points match mesh vertices.
	 */
	SphereUtil sphereUtil;
	private static final String TAG = LensCorrectRenderer.class.getSimpleName();

	/**
	 * Axes about which projectPoint turns each lens direction by its yaw, pitch and roll, in that
	 * order.
	 */
	Vector3	yawAxis;
	Vector3 pitchAxis;
	Vector3 rollAxis;

	public LensCorrectRenderer() {
		super();
		
		yawAxis = new Vector3(0.0f, 0.0f, -1.0f);
		pitchAxis = new Vector3(-1.0f, 0.0f, 0.0f);
		rollAxis = new Vector3(0.0f, -1.0f, 0.0f);
		
		sphereUtil = new SphereUtil(this.cols, this.rows);
	}

	@Override
	public void setImage(final Image img) {
		super.setImage(img);

		// Each grid column in a row adds two vertices (row top and row bottom) of two floats each,
		// at index (i * (cols + 1) + j) * 4, so every mesh array needs at least rows * (cols + 1)
		// * 4 floats.
		float[] sphereVertices = new float[this.vertexCount * 2];

		computeFov(viewWidth, viewHeight);
		// Worked example: fovY 1 and rows 4 give w_delta 0.5, so row 1 spans y from 0.5 down to 0.
		float w_delta = this.fovY * 2 / this.rows;
		float l_delta = this.fovX * 2 / this.cols;
		float tmp[] = new float[4];
		// flip alternates per row so even rows run left to right and odd rows right to left,
		// letting one triangle strip snake across the grid; the lens meshes below use the same
		// order so their entries line up with these positions.
		boolean flip = true;
		for (int i = 0; i < this.rows; ++i) {
			for (int j = 0; j <= this.cols; ++j) {
				tmp[1] = this.fovY - i * w_delta;
				tmp[3] = this.fovY - (i + 1) * w_delta;

				if (flip) {
					tmp[0] = tmp[2] = j * l_delta - this.fovX;
				} else {
					tmp[0] = tmp[2] = (this.cols - j) * l_delta - this.fovX;
				}
					

				int index = (i * (this.cols + 1) + j) * 4;

				for (int k = 0; k < 4; ++k) {
					sphereVertices[index + k] = tmp[k];
				}
			}
             flip = !flip;
		}
		this.planeVertices = toFloatBuffer(sphereVertices);

		// A call without four lenses of calibration keeps only the flat grid built above and leaves
		// the renderer uninitialized, as calls below read entries 0 to 3.
		if (this.image.lenParam.size() < 4) {
			DLog.w(TAG, "标注信息未获取到,初始化失败  !!!");
			this.initialized = false;
			return;
		}
        this.image = img;
		LenParam lenparam0 = this.image.lenParam.get(0);
		LenParam lenparam1 = this.image.lenParam.get(1);
		LenParam lenparam2 = this.image.lenParam.get(2);
		LenParam lenparam3 = this.image.lenParam.get(3);
		sphereVertices = new float[this.vertexCount * 2];
		float[] sphereVertices2 = new float[this.vertexCount * 2];
		float[] sphereVertices3 = new float[this.vertexCount * 2];
		float[] sphereVertices4 = new float[this.vertexCount * 2];
		flip = true;
		// For every lens, grid point (col, row) and the one below it are projected into image
		// pixels and divided by image width and height; on odd rows the column is mirrored as cols
		// - j to match planeVertices. Example: x 960 in a 1920-wide image becomes 0.5.
		for (int i = 0; i < this.rows; ++i) {
			for (int j = 0; j <= this.cols; ++j) {
				int index = (i * (this.cols + 1) + j) * 4;
				Point lens0 = new Point(0, 0);
				Point lens0_2 = new Point(0, 0);
				Point lens1 = new Point(0, 0);
				Point lens1_2 = new Point(0, 0);
				Point lens2 = new Point(0, 0);
				Point lens2_2 = new Point(0, 0);
				Point lens3 = new Point(0, 0);
				Point lens3_2 = new Point(0, 0);
                if (flip) {
					lens0 = projectPoint(j, i, lenparam0);
					lens0_2 = projectPoint(j, i + 1, lenparam0);
					lens1 = projectPoint(j, i, lenparam1);
					lens1_2 = projectPoint(j, i + 1, lenparam1);
					lens2 = projectPoint(j, i, lenparam2);
					lens2_2 = projectPoint(j, i + 1, lenparam2);
					lens3 = projectPoint(j, i, lenparam3);
					lens3_2 = projectPoint(j, i + 1, lenparam3);
				} else {
					lens0 = projectPoint(this.cols - j, i, lenparam0);
					lens0_2 = projectPoint(this.cols - j, i + 1, lenparam0);
					lens1 = projectPoint(this.cols - j, i, lenparam1);
					lens1_2 = projectPoint(this.cols - j, i + 1, lenparam1);
					lens2 = projectPoint(this.cols - j, i, lenparam2);
					lens2_2 = projectPoint(this.cols - j, i + 1, lenparam2);
					lens3 = projectPoint(this.cols - j, i, lenparam3);
					lens3_2 = projectPoint(this.cols - j, i + 1, lenparam3);
				}
			
				
				sphereVertices[index] = (float) (lens0.x / this.image.width);
				sphereVertices[index + 1] = (float) (lens0.y / this.image.height);
				sphereVertices[index + 2] = (float) (lens0_2.x / this.image.width);
				sphereVertices[index + 3] = (float) (lens0_2.y / this.image.height);

				sphereVertices2[index] = (float) (lens1.x / this.image.width);
				sphereVertices2[index + 1] = (float) (lens1.y / this.image.height);
				sphereVertices2[index + 2] = (float) (lens1_2.x / this.image.width);
				sphereVertices2[index + 3] = (float) (lens1_2.y / this.image.height);

				sphereVertices3[index] = (float) (lens2.x / this.image.width);
				sphereVertices3[index + 1] = (float) (lens2.y / this.image.height);
				sphereVertices3[index + 2] = (float) (lens2_2.x / this.image.width);
				sphereVertices3[index + 3] = (float) (lens2_2.y / this.image.height);

				sphereVertices4[index] = (float) (lens3.x / this.image.width);
				sphereVertices4[index + 1] = (float) (lens3.y / this.image.height);
				sphereVertices4[index + 2] = (float) (lens3_2.x / this.image.width);
				sphereVertices4[index + 3] = (float) (lens3_2.y / this.image.height);
			}
            flip = !flip;
		}

		this.lensMeshBuffers[0] = toFloatBuffer(sphereVertices);
		this.lensMeshBuffers[1] = toFloatBuffer(sphereVertices2);
		this.lensMeshBuffers[2] = toFloatBuffer(sphereVertices3);
		this.lensMeshBuffers[3] = toFloatBuffer(sphereVertices4);
		sphereVertices2 = null;
		sphereVertices = null;
		sphereVertices3 = null;
		sphereVertices4 = null;

		// 每个镜头取纹理的一个象限
		tmp = new float[this.vertexCount * 2];
		float[] tmp2 = new float[this.vertexCount * 2];
		float[] lens1 = new float[this.vertexCount * 2];
		float[] lens1_2 = new float[this.vertexCount * 2];
		// flip is not reset here, so it starts with the value the lens loop left, which is true
		// after an even row count.
		for (int i = 0; i < this.rows; ++i) {
			for (int j = 0; j <= this.cols; ++j) {
				int index = (i * (this.cols + 1) + j) * 4;
				float x0 = 0.5f * i / this.rows;
				float y0 = flip ? 0.5f * j / this.cols : 0.5f - 0.5f * j / this.cols;

				tmp2[index + 2] = y0;
				tmp2[index] = y0;
				tmp2[index + 3] = x0 + 0.5f / this.rows;
				tmp2[index + 1] = x0;

				tmp[index + 2] = y0 + 0.5f;
				tmp[index] = y0 + 0.5f;
				tmp[index + 3] = x0 + 0.5f / this.rows;
				tmp[index + 1] = x0;

				lens1[index + 2] = y0;
				lens1[index] = y0;
				lens1[index + 3] = 0.5f + x0 + 0.5f / this.rows;
				lens1[index + 1] = 0.5f + x0;

				lens1_2[index + 2] = y0 + 0.5f;
				lens1_2[index] = y0 + 0.5f;
				lens1_2[index + 3] = 0.5f + x0 + 0.5f / this.rows;
				lens1_2[index + 1] = 0.5f + x0;
			}
     		flip = !flip;
		}

		this.meshTexCoordBuffers[0] = toFloatBuffer(tmp2);
		this.meshTexCoordBuffers[1] = toFloatBuffer(tmp);
		this.meshTexCoordBuffers[2] = toFloatBuffer(lens1);
		this.meshTexCoordBuffers[3] = toFloatBuffer(lens1_2);
		DLog.w(TAG, "初始化完成！！！！");
		// initialized becomes true only once all eight mesh buffers exist.
		this.initialized = true;
	}

	/**
	 * Maps grid point (col, row) to pixel coordinates in the current image for one lens: rotate
	 * the grid direction by the lens angles (zero angles are skipped), take its angle from the +y
	 * axis and its azimuth in the x-z plane, bend the angle with distortRadius, place it on the
	 * calibrated circle, add hd and ve, then rescale from the original to the current image size.
	 */
	private Point projectPoint(final int col, final int row, LenParam lenparam) {
		this.sphereUtil.cal_sphere_xyz(col, row);
		Vector3 vector = new Vector3();
		vector.x = this.sphereUtil.dx;
		vector.y = this.sphereUtil.dy;
		vector.z = this.sphereUtil.dz;
		if (lenparam.yaw != 0) {
			this.sphereUtil.Rotation(this.yawAxis, (float) Math.toRadians(lenparam.yaw), vector);
		}
		if (lenparam.pitch != 0) {
			this.sphereUtil.Rotation(this.pitchAxis, (float) Math.toRadians(lenparam.pitch), vector);
		}
		if (lenparam.roll != 0) {
			this.sphereUtil.Rotation(this.rollAxis, (float) Math.toRadians(lenparam.roll), vector);
		}

		// theta is the angle from the +y axis, divided by half of lendegree so 1.0 means the lens
		// field edge: lendegree 200 and theta 100 degrees give 1.0, theta 50 degrees gives 0.5.
		final double r_xy = Math.sqrt(vector.x * vector.x + vector.z * vector.z);
		final float theta = (float) Math.atan2(r_xy, vector.y);
        final float theta_degrees = (float) (theta / Math.PI * 180) ;
		final float theta_degree_f = theta_degrees / (lenparam.lendegree / 2.0f);	
		final float phi = (float) Math.atan2(vector.z, vector.x);

		final float rr = distortRadius(theta_degree_f, lenparam);
		// This simplifies to centerx + dr * rr * cos(phi), so rr 1 lands on the circle of radius
		// dr: centerx 1000, dr 900, rr 0.5 and phi 0 give 1450.
		final float px = (float) (0.5 * (1 + rr * Math.cos(phi)) * lenparam.dr * 2 + (lenparam.centerx - lenparam.dr));
		final float py = (float) (0.5 * (1 + rr * Math.sin(phi)) * lenparam.dr * 2 + (lenparam.centery - lenparam.dr));

		final float px_offset = offsetX(px, lenparam.hd);
		final float py_offset = offsetY(py, lenparam.ve);

		// Calibration is in original-resolution pixels; originwidth 3840 and width 1920 halve px.
		final float imgx = px_offset * this.image.width * 1.0f / this.image.originwidth;
		final float imgy = py_offset * this.image.height * 1.0f / this.image.originheight;

		return new Point(imgx, imgy);
	}

    /**
     * Adds the lens's horizontal pixel shift hd; offsetY does the same with ve.
     */
    float offsetX(float f, float hd) {
        return f + hd;
    }

    float offsetY(float f, float ve) {
        return f + ve;
    }

    @Override
	public boolean buildFrameGeometry() {
		// aspect -1 means no frame size is known yet; drawFrame then draws nothing in plane mode.
		if (this.aspect == -1.0f)
			return false;

		float ratio0 = 1.0f;
		float ratio1 = 1.0f;
		// Fits the image aspect inside the view by shrinking one axis: view 1000x1000 with aspect
		// 2 takes this branch, giving ratio0 0.5 and ratio1 1.
		if (this.viewWidth / this.aspect < this.viewHeight) {
			ratio0 = 1.0f / this.aspect * this.viewWidth / this.viewHeight;
		} else {
			ratio1 = this.aspect * this.viewHeight / this.viewWidth;
		}

		this.xScale = ratio1;
		// Four quads split the width 2 * ratio1 into quarters from -ratio1 to ratio1, each at full
		// height plus or minus ratio0, with vertices top-left, top-right, bottom-left,
		// bottom-right for a four-vertex triangle strip.
		float tmp[] = new float[8];
		tmp[0] = tmp[4] = -ratio1;
		tmp[1] = tmp[3] = ratio0;
		tmp[5] = tmp[7] = -ratio0;
		tmp[6] = tmp[2] = -ratio1 * 0.5f;

		float tmp2[] = new float[8];
		tmp2[0] = tmp2[4] = -ratio1 * 0.5f;
		tmp2[1] = tmp2[3] = ratio0;
		tmp2[5] = tmp2[7] = -ratio0;
		tmp2[6] = tmp2[2] = 0.0f;

		float tmp3[] = new float[8];
		tmp3[0] = tmp3[4] = 0.0f;
		tmp3[1] = tmp3[3] = ratio0;
		tmp3[5] = tmp3[7] = -ratio0;
		tmp3[6] = tmp3[2] = ratio1 * 0.5f;

		float tmp4[] = new float[8];
		tmp4[0] = tmp4[4] = ratio1 * 0.5f;
		tmp4[1] = tmp4[3] = ratio0;
		tmp4[5] = tmp4[7] = -ratio0;
		tmp4[6] = tmp4[2] = ratio1;

		float[] scratchFrameTexCoords = new float[8];
		// Texture corners in the same order as the quad vertices, reaching only texturerange so
		// each lens's whole used texture fills its quarter.
		scratchFrameTexCoords[0] = scratchFrameTexCoords[1] = 0.0f;
		scratchFrameTexCoords[5] = scratchFrameTexCoords[7] = this.image.texturerange.y;
		scratchFrameTexCoords[2] = scratchFrameTexCoords[6] = this.image.texturerange.x;
		scratchFrameTexCoords[3] = scratchFrameTexCoords[4] = 0.0f;
		
		frameTexCoords = toFloatBuffer(scratchFrameTexCoords);

		this.lensQuadVertices[0] = toFloatBuffer(tmp);
		this.lensQuadVertices[1] = toFloatBuffer(tmp2);
		this.lensQuadVertices[2] = toFloatBuffer(tmp3);
		this.lensQuadVertices[3] = toFloatBuffer(tmp4);

		return true;
	}

	@Override
    public void drawFrame(float[] viewMatrix) {
		// applyRotation changes the caller's viewMatrix in place, and only in flat and plane
		// modes, before it is combined with the projection.
		GLES20.glUseProgram(this.program);
		if (this.viewMode == ViewMode.VIEWMODEL_LINEFLAT || this.viewMode == ViewMode.VIEWMODE_PLANE) {
			this.applyRotation(viewMatrix);
		}
		Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, viewMatrix, 0);
		GLES20.glUniformMatrix4fv(this.mvpMatrixHandle, 1, false, this.mvpMatrix, 0);
		GLES20.glEnableVertexAttribArray(this.positionHandle);

		if (this.viewMode == ViewMode.VIEWMODE_PLANE) {
			GLES20.glUniform1i(this.modeLocation, 2);
			GLES20.glUniform1f(this.xLimitLocation, this.xScale);

			// The quads are rebuilt every frame, so a change in view size or aspect shows on the
			// next draw; each lens is drawn as its own strip from its own texture unit.
			if (this.buildFrameGeometry()) {
				for (int i = 0; i < 4; ++i) {
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
					GLES20.glUniform1i(this.lensSamplerHandles[i], i);
					GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.lensTextureIds[i]);
					GLES20.glEnableVertexAttribArray(this.texCoordLocations[i]);
					GLES20.glVertexAttribPointer(this.texCoordLocations[i], 2, GLES20.GL_FLOAT, false, 0, this.frameTexCoords);
					GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.lensQuadVertices[i]);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				}
			}
		} else if (this.viewMode != ViewMode.VIEWMODE_PLANE) {
			// Mesh mode needs setImage to have completed; without its buffers nothing is drawn.
			if (this.meshTexCoordBuffers[0] == null || this.lensMeshBuffers[0] == null) {
				return;
			}
			GLES20.glUniform1i(this.modeLocation, 1);

			// Lens textures go on units 0 to 3, each with its projected mesh coordinates, so one
			// draw call feeds all four lenses to the shader.
			for (int i = 0; i < 4; ++i) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glUniform1i(lensSamplerHandles[i], i);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.lensTextureIds[i]);	
				GLES20.glEnableVertexAttribArray(this.texCoordLocations[i]);
				GLES20.glVertexAttribPointer(this.texCoordLocations[i], 2, GLES20.GL_FLOAT, false, 0, this.lensMeshBuffers[i]);
			}

			// The texture on unit 4 is bound once per pass with the same values; only the quadrant
			// coordinates differ per lens attribute.
			for (int i = 0; i < 4; ++i) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
				GLES20.glUniform1i(this.blendSamplerHandle, 4);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.blendTextureId);
				GLES20.glEnableVertexAttribArray(this.extraTexCoordLocations[i]);
				GLES20.glVertexAttribPointer(this.extraTexCoordLocations[i], 2, GLES20.GL_FLOAT, false, 0, this.meshTexCoordBuffers[i]);
			}

            // Flat mode draws the 2-component grid from setImage; other modes draw the inherited
            // 3-component sphere, both with vertexCount vertices in the snaking order the texture
            // meshes share.
            if (this.viewMode == ViewMode.VIEWMODEL_LINEFLAT) {
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.planeVertices);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexCount);
            } else {
                GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.sphereVertices);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexCount);
            }
		}
	}

	@Override
	protected void applyRotation(float[] viewMatrix) {
		if (this.image != null) {
			Matrix.rotateM(viewMatrix, 0, this.image.rx, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(viewMatrix, 0, this.image.ry, 0.0f, 1.0f, 0.0f);
			Matrix.rotateM(viewMatrix, 0, this.image.rz, 0.0f, 0.0f, 1.0f);
		}
	}

	@Override
    public void initProgram(Context context) {
		String vertexShader = ShaderUtil.getFourLensVertexShader(context);
		String fragShader = ShaderUtil.getFourLensFragmentShader(context);
		this.program = ShaderUtil.linkProgram(ShaderUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader),
				ShaderUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragShader), new String[] { "a_Position", "a_TexCoordinate0",
						"a_TexCoordinate1", "a_TexCoordinate2", "a_TexCoordinate3", "aw_TexCoordinate0",
						"aw_TexCoordinate1", "aw_TexCoordinate2", "aw_TexCoordinate3" });
		this.mvpMatrixHandle = GLES20.glGetUniformLocation(this.program, "u_MVPMatrix");

		this.modeLocation = GLES20.glGetUniformLocation(this.program, "modetype");
		this.xLimitLocation = GLES20.glGetUniformLocation(this.program, "xlimt");
		this.lensSamplerHandles[0] = GLES20.glGetUniformLocation(this.program, "u_Texture0");
		this.lensSamplerHandles[1] = GLES20.glGetUniformLocation(this.program, "u_Texture1");
		this.lensSamplerHandles[2] = GLES20.glGetUniformLocation(this.program, "u_Texture2");
		this.lensSamplerHandles[3] = GLES20.glGetUniformLocation(this.program, "u_Texture3");

		this.blendSamplerHandle = GLES20.glGetUniformLocation(this.program, "uw_Texture");

		this.positionHandle = GLES20.glGetAttribLocation(this.program, "a_Position");
		this.texCoordLocations[0] = GLES20.glGetAttribLocation(this.program, "a_TexCoordinate0");
		this.texCoordLocations[1] = GLES20.glGetAttribLocation(this.program, "a_TexCoordinate1");
		this.texCoordLocations[2] = GLES20.glGetAttribLocation(this.program, "a_TexCoordinate2");
		this.texCoordLocations[3] = GLES20.glGetAttribLocation(this.program, "a_TexCoordinate3");

		this.extraTexCoordLocations[0] = GLES20.glGetAttribLocation(this.program, "aw_TexCoordinate0");
		this.extraTexCoordLocations[1] = GLES20.glGetAttribLocation(this.program, "aw_TexCoordinate1");
		this.extraTexCoordLocations[2] = GLES20.glGetAttribLocation(this.program, "aw_TexCoordinate2");
		this.extraTexCoordLocations[3] = GLES20.glGetAttribLocation(this.program, "aw_TexCoordinate3");
	}
	
	/**
	 * Per-lens texture coordinates into the lens textures, filled by setImage and read in mesh
	 * mode.
	 */
	FloatBuffer[] lensMeshBuffers = new FloatBuffer[4];
	/**
	 * Per-lens quarter-screen quads built by buildFrameGeometry for plane mode.
	 */
	FloatBuffer[] lensQuadVertices = new FloatBuffer[4];

	protected int[] texCoordLocations = new int[4];
	protected int[] extraTexCoordLocations = new int[4];

	protected int modeLocation;
	protected int xLimitLocation;

	/**
	 * Half-width of the plane layout, passed to the shader as xlimt.
	 */
	protected float xScale = 0.0f;
	protected float[] scratchAngles = new float[4];
	private FloatBuffer[] meshTexCoordBuffers = new FloatBuffer[4];

	/**
	 * Polynomial a*d^4 + b*d^3 + c*d^2 + (1 - a - b - c)*d; its coefficients sum to 1, so d 0 maps
	 * to 0 and d 1 to 1, keeping the field edge on the calibrated circle.
	 */
	private float distortRadius(final float degree, LenParam lenparam) {
		return lenparam.a * degree * degree * degree * degree + lenparam.b * degree * degree * degree + lenparam.c
				* degree * degree + (1.0f - lenparam.a - lenparam.b - lenparam.c) * degree;
	}
}
