/*
 * Colour-adjustment filter that a PanoModel calls back with its shader program handles. On that
 * callback it looks up the brightness, contrast, saturation, exposure, gamma and useFliter
 * uniforms and queues default values. The setters map their input to a shader range and queue a
 * glUniform1f call as a Runnable instead of calling GL directly. draw later runs that queue on the
 * GL thread after binding the program, so setters may be called at any time. draw then renders a
 * four-vertex triangle strip with the given texture.
 */
package com.player.panoplayer.fliter;

import android.opengl.GLES20;

import com.player.render.PanoModel;

import java.util.LinkedList;

public class GLFilterModel implements PanoModel.DrawListener{


    /**
     * FIFO of pending GL calls, filled by runOnDraw and drained by runPendingOnDrawTasks, both
     * under this list's lock.
     */
    private final LinkedList<Runnable> mRunOnDraw;
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    private boolean mIsInitialized;
    private int mBrightnessLocation;
    private int mContrastLocation;
    private int mExposureLocation;
    private int mGammaLocation;
    private int mSaturationLocation;
    private int useFliterLocation;

    private float mContrast;
    private float mBrightness;
    private float mExposure;
    private float mGamma;
    private float mSaturation;


    public GLFilterModel(){
        this.mRunOnDraw = new LinkedList();
    }

    private Boolean changed = false;
    /**
     * Needs mGLProgId to be set first, which onInitProgramHandle does before calling it. The
     * defaults 50, 25 and 50 map to brightness 0.0, contrast 1.0 and saturation 1.0. Exposure and
     * gamma get locations but no default value.
     */
    private final void initUniformLocations() {
        this.mBrightnessLocation = GLES20.glGetUniformLocation(this.mGLProgId, "brightness");
        this.setBrightness(50);
        this.mContrastLocation = GLES20.glGetUniformLocation(this.mGLProgId, "contrast");
        this.setContrast(25);
        this.mSaturationLocation = GLES20.glGetUniformLocation(this.mGLProgId, "saturation");
        this.setSaturation(50);
        this.mExposureLocation = GLES20.glGetUniformLocation(this.mGLProgId, "exposure");
        this.mGammaLocation = GLES20.glGetUniformLocation(this.mGLProgId, "gamma");
        useFliterLocation = GLES20.glGetUniformLocation(this.mGLProgId, "useFliter");
        mIsInitialized = true;
    }

    /**
     * A percentage maps onto -1 to 1, so 75 gives 0.5; values outside 0 to 100 are not clamped and
     * land outside that range.
     */
    public void setBrightness(int brightness) {
        this.mBrightness = this.percentToRange(brightness, -1.0F, 1.0F);
        this.setFloat(this.mBrightnessLocation, this.mBrightness);
    }

    /**
     * Maps onto 0 to 4, so 25 gives 1.0 and 50 gives 2.0.
     */
    public void setContrast(int contrast) {
        this.mContrast = this.percentToRange(contrast, 0.0F, 4.0F);
        this.setFloat(this.mContrastLocation, this.mContrast);
    }

    /**
     * Exposure and gamma are passed through without any percentage mapping.
     */
    public void setExposure(float exposure) {
        this.mExposure = exposure;
        this.setFloat(this.mExposureLocation, this.mExposure);
    }

    public void setGamma(float gamma) {
        this.mGamma = gamma;
        this.setFloat(this.mGammaLocation, this.mGamma);
    }

    /**
     * Maps onto 0 to 2, so 50 gives 1.0.
     */
    public void setSaturation(int saturation) {
        this.mSaturation = this.percentToRange(saturation, 0.0F, 2.0F);
        this.setFloat(this.mSaturationLocation, this.mSaturation);
    }

    @Override
    public void onInitProgramHandle(int mProgramHandle, int mPositionHandle, int mTextureUniformHandle, int mTextureCoordinateHandle) {
        this.mGLProgId = mProgramHandle;
        this.mGLAttribPosition = mPositionHandle;
        this.mGLUniformTexture = mTextureUniformHandle;
        this.mGLAttribTextureCoordinate = mTextureCoordinateHandle;
        this.initUniformLocations();
    }

    @Override
    public void drawModel() {

    }

    /**
     * After destroy, mIsInitialized is false, so draw returns at once without using the deleted
     * program.
     */
    public final void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(this.mGLProgId);
    }

    /**
     * changed is set true right before the test, so in practice only mIsInitialized decides
     * whether draw returns early.
     */
    public void draw(int texture) {
        synchronized(changed){
            changed = true;
            if(!mIsInitialized || !changed){
                return;
            }
        }


        GLES20.glUseProgram(this.mGLProgId);
        // Queued uniform writes run after glUseProgram, because glUniform1f writes to the program
        // currently in use.
        this.runPendingOnDrawTasks();
        GLES20.glEnableVertexAttribArray(this.mGLAttribPosition);
        GLES20.glEnableVertexAttribArray(this.mGLAttribTextureCoordinate);
        // A texture of -1 skips binding, so whatever texture is already bound to the active unit
        // is sampled.
        if(texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(this.mGLUniformTexture, 0);
        }

        // No attribute pointers are set here; the four vertices come from whatever the position
        // and texture-coordinate attributes already point to.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(this.mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Written straight after the draw and with this program still in use, so it takes effect
        // from the next draw with this program.
        GLES20.glUniform1f(useFliterLocation,1.0f);
        synchronized(changed){
            changed = false;
        }
    }

    /**
     * Linear map, for example percent 25 over 0 to 4: (4 * 25) / 100 + 0 = 1.0.
     */
    private float percentToRange(int percent, float start, float end) {
        return ((end - start) * percent) / 100.0F + start;
    }

    protected void runPendingOnDrawTasks() {
        synchronized(this.mRunOnDraw) {
            while(!this.mRunOnDraw.isEmpty()) {
                this.mRunOnDraw.removeFirst().run();
            }
        }

    }

    public boolean isInitialized() {
        return this.mIsInitialized;
    }

    /**
     * The location and value are captured now and written on the next draw. Several calls for one
     * location run in order, so the last value wins.
     */
    protected void setFloat(final int location, final float floatValue) {
        this.runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1f(location, floatValue);

                synchronized(changed){
                    changed = true;
                }

            }
        });
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized(this.mRunOnDraw) {
            this.mRunOnDraw.addLast(runnable);
        }
    }
}
