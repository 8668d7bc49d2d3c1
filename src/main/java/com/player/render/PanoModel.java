package com.player.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.ShaderLoader;
import com.player.ijkplane.ViewModeListener;
import com.player.data.panoramas.Image;
import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.ViewMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Base class for panoramic models.
 * <p>
 * A model owns a shader program, its uniform and attribute handles and
 * the projection and view matrixes. {@link #draw()} sets up the viewport
 * and matrixes for the current view mode and calls
 * {@link #drawWithMatrix} once per eye.
 */
public abstract class PanoModel {

	/* ---------------------------------------------------------------------
	 * OpenGL shader program.
	 * ---------------------------------------------------------------------
	 */

	/** OpenGL program handler */
	protected int program;

	/** Model View Projection Matrix handler */
	protected int mvpMatrixHandle;

	/** Position attribute handle */
	protected int positionHandle;

	protected int auxHandle;

	/** Texture handle */
	protected int textureHandle;

	/** Texture coordinate attribute handle */
	protected int texCoordHandle;

	/** Handle of the "forward" uniform */
	protected int forwardHandle;

	/** Handle of the "front" uniform */
	protected int frontHandle;

	/** YUV420P Y/U/V sampler handles */
	protected int[] samplerHandles = new int[3];

	/** Color conversion matrix handle */
	protected int colorMatrixHandle;

	/** Handle of the YUV420P format flag */
	protected int yuvFlagHandle;

	protected int extraParam = 0;

	protected int resetParam = 0;

	/** Projection matrix */
	protected float[] projectionMatrix = new float[16];

	/** View matrix for single-eye modes */
	protected float[] viewMatrix = new float[16];

	/** View matrix for the left eye */
	protected float[] leftEyeMatrix = new float[16];

	/** View matrix for the right eye */
	protected float[] rightEyeMatrix = new float[16];

	/** MVP matrix to transform vertices that form the drawn surface */
	protected float[] mvpMatrix = new float[16];


	/* ---------------------------------------------------------------------
	 * view data
	 * ---------------------------------------------------------------------
	 */

	/** Eye currently being drawn */
	protected String viewModeType = "viewmodetype_defaulteye";

	/** Textured data */
	public Image image = new Image();

    /** Rotation angle around the Z axis */
	public float yaw = 0;

    /** Rotation angle around the Y axis */
	public float pitch = 0;

    /** Rotation angle around the X axis */
	public float roll = 0;

	/** Field of view in degrees */
	public float fov = 90;

	/** Near clipping plane */
	public float nearPlane = 0.1f;

	/** Field of view actually used for the projection */
	public float currentFov = 0;

	/** Z translation of the eye */
	public float eyeOffsetZ = 0;

	/** FOV for VR mode */
	public float vrFov = 90;

	/** Angle subtracted from the Z rotation for the right eye */
	public float eyeSeparation = 0.2f;

	/** Display Mode */
	public ViewMode viewMode;

	/** Viewport width */
	public int viewWidth;

	/** Viewport height */
	public int viewHeight;

	protected float screenRatio;

	/** FOV at which 360 fisheye content uses the closer eye offset */
	public float fovRoundValue = 0;

	/** Keeps the current eye offset and near plane when set */
	public boolean animating = false;

	/** Notified which eye was drawn */
	private ViewModeListener renderModeListener;

	/** Callbacks for program initialization and extra drawing */
	public interface DrawListener {

		/**
		 * Initialize the handle callback
		 */
		void onInitProgramHandle(int program, int positionHandle, int vertextHandle, int fragmentHandle);


		/**
		 * Draw content callback
		 */
		void drawModel();
	}

	/**
	 * Called once per draw pass after every eye has been drawn, and at the end of initProgram with
	 * the program and shader handles.
	 */
	DrawListener renderCallback;


	/* ---------------------------------------------------------------------
	 * Flags.
	 * ---------------------------------------------------------------------
	 */

	/** Is the model initialized and everything ready? */
	public boolean initialized = false;

	/** Don't render any thing unless enabled is true */
	public boolean enabled = true;

	/** Set by the video plane once decoded frames reach the texture */
	public boolean textureReady = false;


	/* ---------------------------------------------------------------------
	 * Data for touch control.
	 * ---------------------------------------------------------------------
	 */

	public float scaleFactor = 1.0f;

	public float translateX = 0;

	public float translateY = 0;

	/** X-axis shift in wide-angle mode */
	public float offsetX = 0.0f;

	/** Y-axis shift in wide-angle mode */
	public float offsetY = 0.0f;

	/** Scale in wide-angle mode */
	private float zoom = 1.0f;



	/* ---------------------------------------------------------
	 *  Rendering.
	 * ---------------------------------------------------------
	 */

	/** Render. */
	public void draw() {
		// A disabled model, or one with no view mode, draws nothing and leaves the viewport and
		// matrixes from the previous frame as they were.
		if (!enabled || viewMode == null) return;
		// Reset every frame so drawWithMatrix sees the default eye unless the VR branch switches
		// it per eye.
		viewModeType = "viewmodetype_defaulteye";

			if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
				GLES20.glViewport(0, 0, viewWidth, viewHeight);

				// Identity projection and view mean the vertices are used directly as clip-space
				// coordinates.
				Matrix.setIdentityM(projectionMatrix, 0);

				Matrix.setIdentityM(viewMatrix, 0);

				drawWithMatrix(viewMatrix);
				if (renderCallback != null)
					renderCallback.drawModel();
			}
			else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)){

				GLES20.glViewport(0, 0, viewWidth, viewHeight);

				// Same identity setup as plane mode.
				Matrix.setIdentityM(projectionMatrix, 0);

				Matrix.setIdentityM(viewMatrix, 0);

				drawWithMatrix(viewMatrix);
				if (renderCallback != null)
					renderCallback.drawModel();
			}
			else if (viewMode.equals(ViewMode.VIEWMODE_VR_VERTICAL) ||
					viewMode.equals(ViewMode.VIEWMODE_VR_HORIZONTAL)) {

				// These overwrite the shared fields. fov keeps the VR value after leaving VR mode,
				// because the other modes only reset the eye offset and near plane.
				fov = vrFov;
				eyeOffsetZ = -0.4f;
				nearPlane = 0.1f;

				//Each eye gets half of the viewport
				float ratio = (viewMode.equals(ViewMode.VIEWMODE_VR_VERTICAL) ? (float) viewWidth
						/ ((float) viewHeight * 0.5f) : (float) viewWidth * 0.5f
						/ ((float) viewHeight));

				// Viewport 1920x1080 in horizontal mode gives 960/1080 ≈ 0.89. Viewport 1080x1920
				// in vertical mode gives 1080/960 = 1.125.
				Matrix.perspectiveM(projectionMatrix, 0, fov, ratio,
						nearPlane, 100.0f);

				float[] eulerAngles = new float[3];

				eulerAngles[0] = roll;
				eulerAngles[1] = pitch;
				eulerAngles[2] = yaw;

				//To draw left eye
				if (viewMode.equals(ViewMode.VIEWMODE_VR_VERTICAL)) {

					// The GL viewport origin is the lower-left corner, so the left eye takes the
					// bottom half and the right eye the top half.
					GLES20.glViewport(0, 0, viewWidth, viewHeight/2);
				}
				else if (viewMode.equals(ViewMode.VIEWMODE_VR_HORIZONTAL)) {

					// The left eye takes the left half of the viewport.
					GLES20.glViewport(0, 0, viewWidth/2, viewHeight);
				}
				leftEyeMatrix = MathUtil.eulerToMatrix(eulerAngles);
				// Index 14 of the column-major 4x4 matrix is the Z translation. It is set before
				// transformModel, so the subclass rotations are applied to the vertices first and
				// the eye offset last.
				leftEyeMatrix[14] = eyeOffsetZ;


				transformModel(leftEyeMatrix);
				// Must be set before drawWithMatrix, because subclasses pick per-eye data from
				// this value.
				viewModeType = "viewmodetype_leftteye";//distinguish left & right eye

				drawWithMatrix(leftEyeMatrix);
				if (renderModeListener != null) {
					renderModeListener.renderModeType(GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_LEFTEYE);
				}

				//To draw right eye
				if (viewMode.equals(ViewMode.VIEWMODE_VR_VERTICAL)) {

					// Integer halves: with an odd height such as 1081, each eye gets 540 rows and
					// the top row stays uncovered.
					GLES20.glViewport(0, viewHeight/2, viewWidth, viewHeight/2);
				}
				else if(viewMode.equals(ViewMode.VIEWMODE_VR_HORIZONTAL)) {

					GLES20.glViewport(viewWidth/2, 0, viewWidth/2, viewHeight);
				}

				// Only the Z angle differs between the eyes; the eye offset and projection are
				// shared.
				eulerAngles[2] -= eyeSeparation;

				rightEyeMatrix = MathUtil.eulerToMatrix(eulerAngles);
				rightEyeMatrix[14] = eyeOffsetZ;

				transformModel(rightEyeMatrix);

				viewModeType = "viewmodetype_righteye";
				drawWithMatrix(rightEyeMatrix);
				if (renderModeListener != null) {
					renderModeListener.renderModeType(GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_RIGHTEYE);
				}

				if (renderCallback != null)
					renderCallback.drawModel();
			}
			else if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {//Linear Mode

				GLES20.glViewport(0, 0, viewWidth, viewHeight);

				Matrix.setIdentityM(projectionMatrix, 0);
				Matrix.setIdentityM(viewMatrix, 0);
				// Zoom and shift from the flat touch handler.
				Matrix.scaleM(viewMatrix, 0, scaleFactor, scaleFactor, 1.0f);
				Matrix.translateM(viewMatrix, 0, translateX, translateY, 0);

				drawWithMatrix(viewMatrix);
				if (renderCallback != null)
					renderCallback.drawModel();
			}
			else if(viewMode.equals(ViewMode.VIEWMODEL_WIDE_ANGLE)) {

				GLES20.glViewport(0, 0, viewWidth, viewHeight);

				Matrix.setIdentityM(projectionMatrix, 0);
				Matrix.setIdentityM(viewMatrix, 0);

                // A Z scale of 0 flattens all depth.
                Matrix.scaleM(viewMatrix, 0, zoom, zoom, 0.0f);

                // translateM multiplies on the right, so the shift is applied before the scale and
                // ends up multiplied by zoom. With zoom 2 and offsetX 0.1 the image moves 0.2 in
                // clip space.
                Matrix.translateM(viewMatrix, 0, offsetX, 0, 0);
                Matrix.translateM(viewMatrix, 0, 0, offsetY, 0);


				drawWithMatrix(viewMatrix);
				if (renderCallback != null)
					renderCallback.drawModel();
			}
			else {
				if (viewMode.equals(ViewMode.VIEWMODE_FISHEYE)) {//Fisheye mode

					// With animating the eye offset and near plane keep whatever values they
					// already had.
					if (animating) {
						currentFov = fov;
					}
					else {
						currentFov = fov;
						// For 360-device images the offset changes only when the rounded fov
						// equals fovRoundValue; otherwise the previous offset and near plane are
						// kept.
						if (image != null && image.device == 360) {
							if (Math.round(currentFov) == fovRoundValue) {
								eyeOffsetZ = -1.0f;
								nearPlane = 0.1f;
							}
						}
						else {
							// Also taken when image is null.
							eyeOffsetZ = -1.2f;
							nearPlane = 0.34f;
						}
					}
				}
				else if (viewMode.equals(ViewMode.VIEWMODE_LITTLEPLANET)) {//Little planet mode

					if (animating) {
						currentFov = fov;
					}
					else {
						currentFov = fov;
						// The eye sits almost at -1 with a very small near plane, so geometry
						// close to the eye is not clipped.
						eyeOffsetZ = -0.999f;
						nearPlane = 0.001f;
					}
				}
				else if (viewMode.equals(ViewMode.VIEWMODEL_SPHERE)) {//spherical mode 

					if (animating) {
						currentFov = fov;
					}
					else {
						currentFov = fov;
						eyeOffsetZ = -1.2f;
						nearPlane = 0.34f;
					}
				}
				else {//Other modes
					currentFov = fov;
					if (!animating) {
						// The eye stays at the origin, with no Z translation.
						eyeOffsetZ = 0.0f;
						nearPlane = 0.1f;
					}
				}

				GLES20.glViewport(0, 0, viewWidth, viewHeight);

				// Float division: a zero viewHeight gives an infinite or NaN ratio rather than
				// an exception.
				float ratio = viewWidth * 1.0f / viewHeight;

				if (ratio < 1) {

					//Convert the horizontal field of view to a vertical one for portrait viewports
					double angle = 2 * Math.atan2(Math.tan(currentFov
							* Math.PI / 360), ratio);
					// Example: fov 90 at 1080x1920 (ratio 0.5625) gives 2·atan(1/0.5625) ≈ 121.3
					// degrees vertical.
					currentFov = (float) (angle * 180 / Math.PI);

					//360 device content rotated by -90 degrees gets a wider view
					if (image != null
							&& image.device == 360 && image.rz == -90) {
						currentFov += 25;
					}
				}

				// For square or landscape viewports, currentFov is passed unchanged as the
				// vertical field of view.
				Matrix.perspectiveM(projectionMatrix, 0, currentFov,
						ratio, nearPlane, 100.0f);

				//transform rotation point
				float[] eulerAngles = new float[3];
				eulerAngles[0] = roll;
				eulerAngles[1] = pitch;
				eulerAngles[2] = yaw;

				// Rebuilt every frame from the three rotation fields, then pulled back along Z by
				// eyeOffsetZ.
				viewMatrix = MathUtil.eulerToMatrix(eulerAngles);
				viewMatrix[14] = eyeOffsetZ;

				transformModel(viewMatrix);

				drawWithMatrix(viewMatrix);
				if (renderModeListener != null) {
					renderModeListener.renderModeType(GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE);
				}

				if (renderCallback != null)
					renderCallback.drawModel();
			}
	}

	/**
	 Draws the model with the given view matrix; implemented in subclasses.
	 The eye being drawn is given by {@code viewModeType}.
	 */
	protected void drawWithMatrix(float[] modelViewMatrix) { draw(modelViewMatrix); }

	/** Draws the model for one eye with the given view matrix; the renderers implement it. */
	protected void draw(float[] modelViewMatrix) {
	}

	/** The per-eye draw of the renderers that draw in drawFrame (PanoBaseRenderer hands draw on to it). */
	protected void drawFrame(float[] modelViewMatrix) {
	}

	/** Adapts the model to a new view size: rebuilds the line-flat grid. */
	public void resize(int width, int height) {
		initPlane(width, height);
	}

	/** Builds the line-flat grid for the view size; does nothing in the base class. */
	public void initPlane(int viewWidth, int viewHeight) {
	}


	/**
	 * Transform the model. Does nothing in the base class.
	 */
	protected void transformModel(float[] modelMatrix) {
		applyRotation(modelMatrix);
		applyModelRotation(modelMatrix);
	}

	/** Rotates the model by its image's orientation; does nothing in the base class. */
	protected void applyRotation(float[] modelMatrix) {
	}

	/** Rotates the model into place; does nothing in the base class. */
	protected void applyModelRotation(float[] modelMatrix) {
	}


	/* -------------------------------------------------------------------
	 *  Accessor methods.
	 * -------------------------------------------------------------------
	 */

	/** Sets the image to display. */
	public void setImage(Image newImage) {
		// Only stores the image; nothing else is rebuilt here.
		image = newImage;
		if (viewMode == null)
			return;
	}

	/** Sets the image to display; the meshes build their geometry from it. */
	public void initialize(Image newImage) {
		image = newImage;
	}

	/** Sets the aspect ratio of the displayed image; does nothing in the base class. */
	public void setAspectRatio(float aspectRatio) {
	}

	/** Returns whether the model is ready to draw. */
	public Boolean isVisible() {
		// Returns the initialized flag boxed, so the result is never null.
		return initialized;
	}

	/** Same as {@link #isVisible()}. */
	public Boolean isReady() {
		return isVisible();
	}

	/** Matrix access method, which will be used externally when displaying content */
	public float[] getViewMatrix() {
		// Returns the field itself, not a copy. draw may write into it or replace it on the next
		// frame.
		return viewMatrix;
	}

	/** Matrix access method, which will be used externally when displaying content */
	public float[] getLeftEyeMatrix() {
		return leftEyeMatrix;
	}

	/** Matrix access method to be used externally when displaying content */
	public float[] getRightEyeMatrix() {
		return rightEyeMatrix;
	}

	/** Projection matrix access method, which will be used externally when displaying content */
	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	/** Does nothing in the base class. */
	public void setScale(float paramFloat) {
	}

	/** Sets the X-axis shift used in wide-angle mode */
	public void setOffsetX(float paramFloat) {
		offsetX = paramFloat;
	}

	/** Sets the Y-axis shift used in wide-angle mode */
	public void setOffsetY(float paramFloat) {
		offsetY = paramFloat;
	}

	/** Sets the scale used in wide-angle mode */
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}


	/** Sets the listener notified of the drawn eye */
	public void setRenderModeListener(ViewModeListener listener) {
		renderModeListener = listener;
	}





	/* ---------------------------------------------------------------------
	 *  Utility methods.
	 * ---------------------------------------------------------------------
	 */

	/** Custom vertex shader source; the default is used when empty */
	private String vertexShaderSource = null;

	/**
	 * Sets a custom vertex shader source
	 */
	public void setVertexShaderSource(String str) {
		vertexShaderSource = str;
	}


	/** Custom fragment shader source; the default is used when empty */
	private String fragmentShaderSource = null;

	/**
	 * Sets a custom fragment shader source
	 */
	public void setFragmentShaderSource(String str) {
		fragmentShaderSource = str;
	}

	/**
	 Sets the callback for program initialization and extra drawing
	 */
	public void setRenderCallback(DrawListener renderCallback) {
		this.renderCallback = renderCallback;

	}



	/** Builds the shader program and looks up its handles */
	public void initProgram(Context context) {

		// TextUtils.isEmpty covers both null and empty. The default source is stored in the field,
		// so later calls reuse it.
		if (TextUtils.isEmpty(this.fragmentShaderSource)) {
			fragmentShaderSource = ShaderLoader.getFragShaderPi(context);
		}

		if (TextUtils.isEmpty(this.vertexShaderSource))
			vertexShaderSource = ShaderLoader.getVertexShader(context);
		int vs = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
		int fs = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

		String[] colorProgramAttributes = new String[] { "a_Position", "a_TexCoordinate" };
		// The attribute names are handed to linkProgram together with the compiled shaders.
		program = ShaderLoader.linkProgram(vs, fs, colorProgramAttributes);

		// Get locations of attributes and uniforms

		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		// A lookup returns -1 for a name the linked program does not use, and GL ignores uniform
		// calls made with location -1.
		textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		forwardHandle = GLES20.glGetUniformLocation(program, "forward");
		frontHandle = GLES20.glGetUniformLocation(program, "front");
		positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

		//YUV420P COORD
		samplerHandles[0] = GLES20.glGetUniformLocation(program, "SamplerY");
		samplerHandles[1] = GLES20.glGetUniformLocation(program, "SamplerU");
		samplerHandles[2] = GLES20.glGetUniformLocation(program, "SamplerV");
		colorMatrixHandle = GLES20.glGetUniformLocation(program, "colorConversionMatrix");
		yuvFlagHandle = GLES20.glGetUniformLocation(program, "isYuv420");


		// Runs only after every handle above is set.
		if (renderCallback != null)
			renderCallback.onInitProgramHandle(program, positionHandle, textureHandle, texCoordHandle);
		
	}


	/** Builds the program from the default vertex shader and the alternative fragment shader */
	public void initProgramWithShaders(Context context) {
		// These locals shadow the custom-source fields, so any custom shader is ignored here and
		// the fields are left unchanged.
		String vertexShaderSource = ShaderLoader.getVertexShader(context);
		String fragmentShaderSource = ShaderLoader.getFragShaderVi(context);
		
		int vs = ShaderLoader.compileShader(
				GLES20.GL_VERTEX_SHADER, vertexShaderSource);
		int fs = ShaderLoader.compileShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

		String[] colorProgramAttributes = new String[]{"a_Position", "a_TexCoordinate"};
		program = ShaderLoader.linkProgram(vs, fs, colorProgramAttributes);

		// Get locations of attributes and uniforms

		mvpMatrixHandle = GLES20.glGetUniformLocation(program,
				"u_MVPMatrix");
		textureHandle = GLES20.glGetUniformLocation(program,
				"u_Texture");
		forwardHandle = GLES20.glGetUniformLocation(program, "forward");


		frontHandle = GLES20.glGetUniformLocation(program, "front");

		positionHandle = GLES20.glGetAttribLocation(program,
				"a_Position");
		samplerHandles[0] = GLES20.glGetUniformLocation(program, "SamplerY");
		samplerHandles[1] = GLES20.glGetUniformLocation(program, "SamplerU");
		samplerHandles[2] = GLES20.glGetUniformLocation(program, "SamplerV");
		colorMatrixHandle = GLES20.glGetUniformLocation(program, "colorConversionMatrix");
		yuvFlagHandle = GLES20.glGetUniformLocation(program, "isYuv420");
		texCoordHandle = GLES20.glGetAttribLocation(program,
				"a_TexCoordinate");
	}


	/** Returns the program handle */
	public int getProgram() {

		return program;
	}

	/** Returns the position attribute handle */
	public int getPositionHandle() {
		return positionHandle;
	}

	/** Returns the texture coordinate attribute handle */
	public int getTexCoordHandle() {
		return texCoordHandle;
	}

	/** Releases resources; nothing to do in the base class */
	public void release() {
		
	}

	/**
	 * Convert float array to float buffer.
	 */
	public static FloatBuffer toFloatBuffer(float[] array) {
		// Uses 4 bytes per float. The buffer is direct and in native order for GL to read. A null
		// array throws NullPointerException; an empty one gives a zero-capacity buffer.
		ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer result = bb.asFloatBuffer();
		result.put(array);
		// Rewound so readers start at the first element.
		result.position(0);
		return result;
	}

	/**
	 * Convert the integer array into an integer buffer.
	 */

	public static IntBuffer toIntBuffer(int[] array) {
		// Same layout rules as toFloatBuffer, for ints.
		ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer result = bb.asIntBuffer();
		result.put(array);
		result.position(0);
		return result;
	}
	
}
