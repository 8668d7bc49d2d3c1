/*
 * Drives one frame of panorama drawing. render picks the viewport, projection and view matrix for
 * the current view mode and hands the view matrix to the subclass's drawFrame. VR mode draws
 * twice, into the left and right halves of the view, with a changed rotation for the second eye.
 * Perspective modes also set the camera offset and near plane, unless locked is set, and widen the
 * field of view for portrait views. Subclasses supply drawFrame and may override applyRotation,
 * setImage and the shader setup, which must run before render.
 */
package com.player.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.media.GeometryUtil;
import com.player.media.PanoRenderer;
import com.player.media.RenderModeListener;
import com.player.media.ShaderLoader;
import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public abstract class PanoramaRenderer {
    public Image image = new Image();
    public float roll;
    public float pitch;
    public float yaw;
    public float fov = 90f;
    public float nearPlane = 0.1f;
    /**
     * Field of view actually passed to perspectiveM, derived from fov each frame.
     */
    public float effectiveFov;
    /**
     * Z translation written into the view matrix, which moves the eye back from the sphere center.
     */
    public float eyeOffsetZ;
    public float maxFov = 90f;
    /**
     * Amount taken off the third rotation component for the right eye in VR mode.
     */
    public float eyeSeparation = 0.2f;
    public ViewMode viewMode = ViewMode.VIEWMODE_DEF;
    public int viewWidth;
    public int viewHeight;
    protected int eyeIndex = 0;
    protected int eyeCount = 0;
    protected float[] projectionMatrix = new float[16];
    protected float[] viewMatrix = new float[16];
    protected float[] leftEyeMatrix = new float[16];
    protected float[] rightEyeMatrix = new float[16];
    protected float[] mvpMatrix = new float[16];
    protected int program;
    protected int positionLocation;
    protected int texCoordLocation;
    /**
     * Tells drawFrame which eye is being drawn. render resets it every frame.
     */
    protected String viewModeType = "viewmodetype_defaulteye";
    protected int mvpLocation;
    protected int textureLocation;
    protected int frontLocation;
    protected int forwardLocation;
    protected int colorLocation;
    protected int alphaLocation;
    protected float unusedFloat;

    public PanoramaRenderer(){

    }
    /**
     * In fisheye mode for DEVICE_SPHERE360 images, the camera offset and near plane are only reset
     * when the rounded fov equals this value.
     */
    public float fisheyeCheckFov = 0f;
    /**
     * When true, perspective modes keep the previous eyeOffsetZ and nearPlane and only copy fov.
     */
    public boolean locked = false;
    public boolean ready = false;
    public boolean enabled = true;
    public float scale = 1;
    public float translateX = 0;
    public float translateY = 0;
    public float offsetX = 0;
    public float offsetY = 0;
    private float wideAngleScale = 1;
    private RenderModeListener renderListener;


    protected abstract void drawFrame(float[] matrix);


    public void render() {
        if(!enabled){return;}
        //起始视图
        viewModeType = "viewmodetype_defaulteye";
        // Plane and front/back meshes are drawn straight in clip space, so both matrices stay
        // identity.
        if (viewMode.equals(ViewMode.VIEWMODE_PLANE)){
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            Matrix.setIdentityM(projectionMatrix, 0);
            Matrix.setIdentityM(viewMatrix, 0);
            drawFrame(viewMatrix);
        }else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)){
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            Matrix.setIdentityM(projectionMatrix, 0);
            Matrix.setIdentityM(viewMatrix, 0);
            drawFrame(viewMatrix);
        }
        else if (viewMode.equals(ViewMode.VIEWMODE_VR)) {
            // VR clamps fov to 60..maxFov, which is 60..90 by default.
            if (fov > maxFov) {
                fov = maxFov;
            }else if(fov < 60){
                fov = 60;
            }
            // Each eye gets half the width. For example, 1920x1080 gives 960 / 1080 ≈ 0.889.
            float aspectRatio = viewWidth*0.5f / viewHeight;
            Matrix.perspectiveM(projectionMatrix, 0, fov, aspectRatio, 0.1f, 100);
            float[] rotations = {yaw, pitch, roll};
            GLES20.glViewport(0,0,viewWidth/2,viewHeight);
            leftEyeMatrix = GeometryUtil.toRotationMatrix(rotations);
            applyRotation(leftEyeMatrix);
            viewModeType = "viewmodetype_leftteye";
            drawFrame(leftEyeMatrix);

            if (renderListener != null){
                renderListener.renderModeType(PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_LEFTEYE);
            }

            GLES20.glViewport(viewWidth/2,0,viewWidth/2,viewHeight);
            // The right eye reuses the left eye's rotation with only the third component reduced
            // by eyeSeparation.
            rotations[2] = rotations[2] -eyeSeparation;
            rightEyeMatrix = GeometryUtil.toRotationMatrix(rotations);
            applyRotation(rightEyeMatrix);
            viewModeType = "viewmodetype_righteye";
            drawFrame(rightEyeMatrix);

            if (renderListener != null){
                renderListener.renderModeType(PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_RIGHTEYE);
            }
        }
        else if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            Matrix.setIdentityM(projectionMatrix, 0);
            Matrix.setIdentityM(viewMatrix, 0);
            // A z scale of 0 flattens the mesh. Scale is applied before the pan translations, so
            // the pan moves in scaled units.
            Matrix.scaleM(viewMatrix, 0, scale, scale, 0);
            Matrix.translateM(viewMatrix, 0, translateX, 0f, 0f);
            Matrix.translateM(viewMatrix, 0, 0f, translateY, 0f);
            drawFrame(viewMatrix);
        }
        else if (viewMode.equals(ViewMode.VIEWMODEL_WIDE_ANGLE)) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            Matrix.setIdentityM(projectionMatrix, 0);
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.scaleM(viewMatrix, 0, wideAngleScale, wideAngleScale, 0);
            Matrix.translateM(viewMatrix, 0, offsetX, 0f, 0f);
            Matrix.translateM(viewMatrix, 0, 0f, offsetY, 0f);
            drawFrame(viewMatrix);
        }
        else{
            // Fisheye on non-sphere360 images pulls the eye back to -1.2 with near plane 0.34.
            if(viewMode.equals(ViewMode.VIEWMODE_FISHEYE)) {           //视图模式
                if(locked){
                    effectiveFov = fov;
                }else {
                    effectiveFov = fov;
                    if (image == null || image.device != Image.DEVICE_SPHERE360) {
                        eyeOffsetZ = -1.2f;
                        nearPlane = 0.34f;
                    } else {
                        if (Math.round(effectiveFov) == fisheyeCheckFov) {
                            eyeOffsetZ = -1f;
                            nearPlane = 0.1f;
                        }
                    }
                }
            }
            else if (viewMode.equals(ViewMode.VIEWMODE_LITTLEPLANET)) {
                if(locked){
                    effectiveFov = fov;
                }else {
                    effectiveFov = fov;
                    eyeOffsetZ = -0.9f;
                    nearPlane = 0.1f;
                }
            }
            else if (viewMode.equals(ViewMode.VIEWMODEL_SPHERE)) {
                if(locked){
                    effectiveFov = fov;
                }else {
                    effectiveFov = fov;
                    eyeOffsetZ = -1.2f;
                    nearPlane = 0.34f;
                }
            }
            else{
                // All other perspective modes put the eye at the sphere center.
                effectiveFov = fov;
                if(!locked) {
                    eyeOffsetZ = 0;
                    nearPlane = 0.1f;
                }
            }

            GLES20.glViewport(0, 0, viewWidth, viewHeight);                                     //设置窗口

            float aspectRatio  = viewWidth*1.0f / viewHeight;
            // In portrait views, fov is treated as the horizontal angle and converted to the
            // vertical one. For fov 90 and aspect 0.5: tan 45° = 1, atan2(1, 0.5) ≈ 63.43°, giving
            // about 126.9°.
            if(aspectRatio < 1){
                double verticalAngle  = (effectiveFov * Math.PI) / 360.0;
                double p = Math.tan(verticalAngle);
                double p0 = Math.atan2(p, aspectRatio);
                effectiveFov = (float)((2.0 *p0 * 180.0) / Math.PI);
                if(image!=null && image.device == Image.DEVICE_SPHERE360 && image.rz == -90)
                    effectiveFov += 25;
            }
            Matrix.perspectiveM(projectionMatrix, 0, effectiveFov, aspectRatio , nearPlane, 100);
            float[] rotations = {yaw, pitch, roll};
            viewMatrix = GeometryUtil.toRotationMatrix(rotations);
            // Index 14 is the z translation of the column-major matrix, placed before
            // applyRotation adds the model rotation.
            viewMatrix[14] = eyeOffsetZ;
            applyRotation(viewMatrix);

            drawFrame(viewMatrix);

            if (renderListener != null){
                renderListener.renderModeType(PanoRenderer.RenderModelType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE);
            }

        }





    }


    /**
     * No-op hook. Subclasses post-multiply their model rotation into the given matrix.
     */
    protected void applyRotation(float[] matrix) {

    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setWideAngleScale(float scale){
        wideAngleScale = scale;
    }

    public void setRenderListener(RenderModeListener listener){
        renderListener = listener;
    }

    /**
     * These return the live arrays. VR and perspective frames assign new arrays, so a held
     * reference stops updating.
     */
    public float[] getViewMatrix() {
        return viewMatrix;
    }
    public float[] getLeftEyeMatrix() {
        return leftEyeMatrix;
    }
    public float[] getRightEyeMatrix() {
        return rightEyeMatrix;
    }
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * Links the default panorama shaders and stores the program and its locations. Subclasses that
     * use other attributes override this.
     */
    public void initDefaultShader(Context context) {
        String vertexShader = ShaderLoader.getVertexShader(context);
        String fragmentShader = ShaderLoader.getFragmentShaderPi(context);
        int vs = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = ShaderLoader.linkProgram(vs, fs, new String[]{"a_Position", "a_TexCoordinate"});
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        forwardLocation = GLES20.glGetUniformLocation(program, "forward");
        frontLocation = GLES20.glGetUniformLocation(program, "front");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
    }

    public void initAltShader(Context context) {
        String vertexShader = ShaderLoader.getVertexShader(context);
        String fragmentShader = ShaderLoader.getFragmentShaderVi(context);
        int vs = ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = ShaderLoader.linkProgram(vs, fs, new String[]{"a_Position", "a_TexCoordinate"});
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        forwardLocation = GLES20.glGetUniformLocation(program, "forward");
        frontLocation = GLES20.glGetUniformLocation(program, "front");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
    }



    public int getProgram() {
        return program;
    }

    public int getPositionLocation() {
        return positionLocation;
    }

    public int getTexCoordLocation() {
        return texCoordLocation;
    }


    public Boolean isReady(){
        return ready;
    }

    public void setImage(Image image) {

    }

    public void setAspectRatio(float aspect){

    }

    public void onRelease(){

    }

    /**
     * Copies into a direct buffer in native byte order at 4 bytes per float, and rewinds to 0 so
     * GL reads from the start.
     */
    public static FloatBuffer toFloatBuffer(float[] data) {
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }

    /**
     * Integer counterpart of toFloatBuffer, with the same layout and rewind.
     */
    public static IntBuffer toIntBuffer(int[] data) {
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer fb = bb.asIntBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }
}
