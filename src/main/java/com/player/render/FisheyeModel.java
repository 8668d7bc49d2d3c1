/*
 * Builds texture coordinates for a sphere mesh from an Image and draws the mesh with a
 * two-attribute shader that takes one eye's coordinates per draw. initialize sizes the mesh and
 * calls initTexCoords, which picks a top/bottom, side-by-side or monoscopic layout. The stereo
 * layouts fill leftTexCoords and rightTexCoords; the monoscopic layout fills only texCoords.
 * PanoModel.draw calls drawWithMatrix once per eye, and drawWithMatrix reads viewModeType to
 * choose the buffer and attribute and sets the modetype uniform to 1 or 2. The handles come from
 * initProgram or initProgramWithShaders, so one of them must run before drawing.
 */
package com.player.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.ijkplane.ShaderLoader;
import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;

import java.nio.FloatBuffer;

/**
 * Sphere model that draws monoscopic content or stereo content split
 * top/bottom or side by side.
 */
public class FisheyeModel extends PanoRenderer {

	/** Texture coordinate attribute for the first eye */
	private int texCoordAHandle;

    /** Texture coordinate attribute for the second eye */
	private int texCoordBHandle;

    /** Handle of the "modetype" uniform */
	private int modeTypeHandle;

    /** Value written to the "modetype" uniform */
	private int modeTypeValue;


	@Override
	public void initialize(Image image) {

		super.initialize(image);
		this.image = image;
		
		// Each of heightSegments rows is a strip of two vertices per column, so widthSegments 4
		// and heightSegments 2 give 5 * 2 * 2 = 20 vertices; the builders size their arrays as
		// vertexCount * 2 floats, two per vertex.
		vertexCount = (widthSegments + 1) * heightSegments * 2;
		

		// All three buffers are cleared first because drawWithMatrix tells mono from stereo by
		// which are null; stereo buffers left from an earlier image would otherwise block the mono
		// draw of a new one.
		texCoords = null; //monocular mode
		leftTexCoords = null;
		rightTexCoords = null;

		initTexCoords(this.image);
	}



	ViewMode viewModeSetting;

	/** Texture coordinates of the left and right eye */
	FloatBuffer leftTexCoords, rightTexCoords;

	/**
	 Builds texture coordinates for the image layout
	 */
	private void initTexCoords(Image image) {

		//ismanual_cut_3d selects the layout manually
		if (image.ismanual_cut_3d) {

			//0 for top and bottom split
			if (image.manual_cutline_3d == 0) {
				buildHalfTexCoords(image);//top and bottom split
			}
			else if (image.manual_cutline_3d == 1)//1 for side by side split
			{
				buildStereoTexCoords(image);
			}
			else {//otherwise monoscopic
				buildMonoTexCoords(image);
			}
		}

		//Without a manual layout, choose from the image proportions
		if (!image.ismanual_cut_3d) {

			// A square frame is treated as two stacked eyes.
			if (image.height == image.width) {
				buildHalfTexCoords(image);//top and bottom split
			}
			else if (Math.abs(4*image.height - image.width) <= 10) {//Allow ±10 edge fluctuation range
				buildStereoTexCoords(image);//side by side split
			}
			else {
				buildMonoTexCoords(image);//monoscopic
			}
		}

		DLog.w("GLSphereStandard", "初始化完成...");
	}

	@Override
	protected void drawWithMatrix(float[] modelMatrix) {

		if (texture != null) {
			texture.bind();
		}

		// Points the u_Texture sampler at texture unit 0.
		GLES20.glUniform1i(textureHandle, 0);

		GLES20.glEnableVertexAttribArray(positionHandle);

		//Combine projection and view matrix
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

		// Reset to 1 on every call because the right-eye branch sets 2, and uniform values persist
		// in the program between draws.
		modeTypeValue = 1;
		GLES20.glUniform1i(modeTypeHandle, modeTypeValue);

		// The matrix and mode uniforms are already set when this returns early, but nothing is
		// drawn until isVisible reports the model initialized.
		if (!isVisible()) {
			return;
		}


		//Single view
		if (viewModeType == "viewmodetype_defaulteye") {

			// The == tests on viewModeType compare references and match because PanoModel.draw
			// assigns these same interned literals. A string built at run time would match none of
			// them. Only the stereo layouts fill leftTexCoords.
			if (leftTexCoords != null) {

				// Plane mode draws a flat four-vertex quad with two-component positions, and only
				// when updatePlaneVertices returns true.
				if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {

					//update new vertices
					if (updatePlaneVertices()) {

						GLES20.glVertexAttribPointer(positionHandle, 2,
								GLES20.GL_FLOAT, false, 0, planeVertices);

						GLES20.glEnableVertexAttribArray(texCoordAHandle);

						GLES20.glVertexAttribPointer(texCoordAHandle, 2,
								GLES20.GL_FLOAT, false, 0, planeTexCoords);

						GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
					}
				}
				else {
					GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);

					GLES20.glEnableVertexAttribArray(texCoordAHandle);
					GLES20.glVertexAttribPointer(texCoordAHandle, 2,
							GLES20.GL_FLOAT, false, 0, leftTexCoords);

					// The texture buffers hold exactly vertexCount coordinate pairs, so
					// vertexCount and the buffers from initialize must agree.
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
				}
			}
		}
		else if (viewModeType == "viewmodetype_leftteye") {

			if (leftTexCoords != null) {

				GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);

				GLES20.glEnableVertexAttribArray(texCoordAHandle);
				GLES20.glVertexAttribPointer(texCoordAHandle, 2, GLES20.GL_FLOAT, false, 0, leftTexCoords);

				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
			}
		}
		else if (viewModeType == "viewmodetype_righteye"){

			if (rightTexCoords != null) {

				// The right eye is the only branch that sets modetype 2 and feeds attribute B
				// instead of A.
				modeTypeValue = 2;
				GLES20.glUniform1i(modeTypeHandle, modeTypeValue);

				GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);

				GLES20.glEnableVertexAttribArray(texCoordBHandle);
				GLES20.glVertexAttribPointer(texCoordBHandle, 2, GLES20.GL_FLOAT, false, 0, rightTexCoords);

				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
			}
		}


		// Mono content reaches only this draw, for whichever eye is current, because every branch
		// above needs leftTexCoords or rightTexCoords and buildMonoTexCoords sets neither.
		if (texCoords != null && (leftTexCoords == null || rightTexCoords == null)) {

			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);

			GLES20.glEnableVertexAttribArray(texCoordAHandle);
			GLES20.glVertexAttribPointer(texCoordAHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);

			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		}
	}


	@Override
	protected void transformModel(float[] modelMatrix) {
		// rotateM multiplies on the right, so a vertex is turned by rz first, then ry, then rx,
		// and the fixed 90-degree Y turn comes last. Because this override does not call super,
		// PanoModel's applyRotation and applyModelRotation hooks never run here.
		Matrix.rotateM(modelMatrix, 0, 90.00f, 0.0f, 1.0f, 0.0f);

		//Image rotation
		if (image != null) {

			Matrix.rotateM(modelMatrix, 0, image.rx, 1.0f, 0.0f, 0.0f);

			Matrix.rotateM(modelMatrix, 0, image.ry, 0.0f, 1.0f, 0.0f);

			Matrix.rotateM(modelMatrix, 0, image.rz, 0.0f, 0.0f, 1.0f);
		}
	}

	/**
	 * Unlike PanoModel.initProgram, this ignores custom shader sources, never calls the
	 * DrawListener and looks up no YUV sampler, forward or front handles.
	 */
	@Override
	public void initProgram(Context context) {
		String vertexShaderSource = ShaderLoader.getVertexShaderReal3d(context);
		String fragmentShaderSource;

		fragmentShaderSource = ShaderLoader.getFragmentShaderReal3d(context);

		int vs = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER,
				vertexShaderSource);
		int fs = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER,
				fragmentShaderSource);

		String[] colorProgramAttributes = new String[]{"a_Position", "a_TexCoordinateA", "a_TexCoordinateB"};

		program = ShaderLoader.linkProgram(vs, fs, colorProgramAttributes);

		// Get locations of attributes and uniforms
		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		//The left and right eyes are distinguished by coordinates
		texCoordAHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
		texCoordBHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");

		//Display mode judgement
		modeTypeHandle = GLES20.glGetUniformLocation(program, "modetype");
	}



	/**
	 * Looks up the same handles as initProgram; only the fragment shader differs, taken from the
	 * video variant.
	 */
	@Override
	public void initProgramWithShaders(Context context) {
		String vertexShaderSource = ShaderLoader.getVertexShaderReal3d(context);
		String fragmentShaderSource;

		fragmentShaderSource = ShaderLoader.getFragmentShaderVideoReal3d(context);

		int vs = ShaderLoader.compileShader(
				GLES20.GL_VERTEX_SHADER, vertexShaderSource);
		int fs = ShaderLoader.compileShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

		String[] colorProgramAttributes = new String[]{"a_Position", "a_TexCoordinateA", "a_TexCoordinateB"};
		program = ShaderLoader.linkProgram(vs, fs, colorProgramAttributes);

		// Get locations of attributes and uniforms
		mvpMatrixHandle = GLES20.glGetUniformLocation(program,
				"u_MVPMatrix");
		textureHandle = GLES20.glGetUniformLocation(program,
				"u_Texture");
		positionHandle = GLES20.glGetAttribLocation(program, "a_Position");


		//The left and right eyes are distinguished by coordinates
		texCoordAHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateA");
		texCoordBHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinateB");

		//Display mode judgement
		modeTypeHandle = GLES20.glGetUniformLocation(program, "modetype");
	}


	/**
	 * Side-by-side layout: the left eye gets horizontal range [0, x/2] and the right eye the same
	 * range shifted by x/2, both over the full vertical range y.
	 */
	private void buildStereoTexCoords(Image image) {

		float[] templeftTexCoords = new float[vertexCount * 2];
		float[] temprightTexCoords = new float[vertexCount * 2];

		int offset = 0;
		boolean even = true;

		for (int p = 0; p < heightSegments; ++p) {
			for (int i = 0; i <= widthSegments; ++i) {

				// Each column entry holds two vertices of two floats: the upper one at offset and
				// the one a row step lower at offset + 2, hence the factor 4. textureT fills the
				// first float of each vertex and textureS the second.
				offset = (p * (widthSegments + 1) + i) * 4;

				//Left half for the left eye, right half for the right eye
				float textureS = p * image.texturerange.y / heightSegments;
				// Odd rows run the horizontal coordinate backwards so the strip snakes: with x = 1
				// and widthSegments 4, even rows give 0, 0.125, 0.25, 0.375, 0.5 and odd rows run
				// from 0.5 down to 0.
				float textureT = (even) ? i *image.texturerange.x * 0.5f / widthSegments : image.texturerange.x * 0.5f - i * image.texturerange.x * 0.5f / widthSegments;

				templeftTexCoords[offset + 1] = textureS;
				templeftTexCoords[offset + 3] = textureS + image.texturerange.y / heightSegments;

				templeftTexCoords[offset + 2] = textureT;
				templeftTexCoords[offset] = textureT;

				temprightTexCoords[offset + 1] = textureS;
				temprightTexCoords[offset + 3] = textureS + image.texturerange.y / heightSegments;

				temprightTexCoords[offset + 2] = textureT + image.texturerange.x * 0.5f;
				temprightTexCoords[offset] = textureT + image.texturerange.x * 0.5f;
			}
			// Flips once per row, so row 0 runs forward, row 1 backward, and so on.
			even = !even;
		}

		leftTexCoords = toFloatBuffer(templeftTexCoords);
		rightTexCoords = toFloatBuffer(temprightTexCoords);

	}


	/**
	 * Top/bottom layout: both eyes span the full horizontal range; the left eye takes vertical [0,
	 * y/2] and the right eye [y/2, y].
	 */
	private void buildHalfTexCoords(Image image) {

		float[] templeftTexCoords = new float[vertexCount * 2];
		float[] temprightTexCoords = new float[vertexCount * 2];

		int offset = 0;
		boolean even = true;
		for (int p = 0; p < heightSegments; ++p) {
			for (int i = 0; i <= widthSegments; ++i) {

				offset = (p * (widthSegments + 1) + i) * 4;
				float textureS = 0.0f;
				float textureT = 0.0f;

				textureS = p * image.texturerange.y * 0.5f / heightSegments;
				// Same zigzag as the side-by-side builder, but over the full width.
				textureT =  even ? i * image.texturerange.x / widthSegments : image.texturerange.x - i * image.texturerange.x / widthSegments;

				templeftTexCoords[offset + 1] = textureS;
				templeftTexCoords[offset + 3] = textureS + image.texturerange.y * 0.5f / heightSegments;
				templeftTexCoords[offset + 2] = textureT;
				templeftTexCoords[offset] = textureT;

				// Adding y/2 places the right eye on the second half: with y = 1 and
				// heightSegments 2, row 1 spans 0.75 to 1.0.
				temprightTexCoords[offset + 1] = image.texturerange.y * 0.5f + textureS;
				temprightTexCoords[offset + 3] = image.texturerange.y * 0.5f + textureS + image.texturerange.y * 0.5f / heightSegments;
				temprightTexCoords[offset + 2] = textureT;
				temprightTexCoords[offset] = textureT;
			}
			even = !even;
		}


		leftTexCoords = toFloatBuffer(templeftTexCoords);
		rightTexCoords = toFloatBuffer(temprightTexCoords);

	}


	/**
	 * Fills only texCoords, over the full range, and leaves the eye buffers null so drawWithMatrix
	 * takes its mono path.
	 */
	private void buildMonoTexCoords(Image image) {

		float[] tempTexCoords = new float[vertexCount * 2];

		int offset = 0;
		boolean even = true;
		for (int p = 0; p < heightSegments; p ++)
		{
			for (int i = 0; i <= widthSegments; i++)
			{
				offset = (p * (widthSegments + 1) + i) * 4;
				float textureS = 0.0f;
				float textureT = 0.0f;


				textureS = p * image.texturerange.y * 1.0f / heightSegments;
				textureT =  even ? i * image.texturerange.x / widthSegments : image.texturerange.x - i * image.texturerange.x / widthSegments;

				tempTexCoords[offset + 1] = textureS;
				tempTexCoords[offset + 3] = textureS + image.texturerange.y / heightSegments;
				tempTexCoords[offset + 2] = textureT;
				tempTexCoords[offset] = textureT;

			}
			even = !even;
		}

		texCoords = toFloatBuffer(tempTexCoords);
	}
}
