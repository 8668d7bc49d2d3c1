/*
 * Renders a panorama model through a GLSurfaceView and turns gesture, gyro and tween state into
 * the model's camera on each frame. onDrawFrame advances the tween manager and runs
 * clampViewAngles, which limits yaw, pitch and fov against the current ImageViewData and copies
 * them into the PanoModel. It then draws the model and drains the synchronized event queue on the
 * GL thread, and the screenshot request uses that queue. The view-mode setters choose between the
 * GLGesture and GestureHandler touch listeners. The projection helpers convert between view angles
 * and window points with GLU. setImageViewData dereferences the model, so setMode has to run
 * first.
 */
package com.player.panoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

import com.player.ijkplane.GestureHandler;
import com.player.ijkplane.PanoEvent;
import com.player.ijkplane.ViewModeListener;
import com.player.ijkplane.MathUtil;
import com.player.render.CubeMapRenderer;
import com.player.render.PanoModel;
import com.player.render.PanoRenderer;
import com.player.render.SphereRenderer;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.renderer.PanoPlayerSurfaceView;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Controls the perspective mode, view animation, gyro function, fov value change
 * and the screenshot function.
 */

public class GLPlayerView implements GLSurfaceView.Renderer, TweenCallback,
        ViewModeListener, PanoPlayerSurfaceView.GLSurfaceViewEvent {
    private static final String TAG = GLPlayerView.class.getSimpleName();

    /**
     * The eye for which the view is rendered: default, left eye or right eye
     **/
    public enum ViewModeType {
        GLPLAYERRENDERMODELTYPE_DEFAULTEYE, /* default*/
        GLPLAYERRENDERMODELTYPE_LEFTEYE,
        GLPLAYERRENDERMODELTYPE_RIGHTEYE
    }

    /**
     * A quarter turn in radians. clampViewAngles uses it as the pitch limit, and the
     * calWinPointByDeg methods add it to the horizontal angle.
     */
    private static float M_PI_2 = (float) (Math.PI / 2);

    protected PanoPlayerSurfaceView panoView;
    /**
     * Written by onSurfaceChanged or setWidth, and read by the screenshot, createDataFBO,
     * clampViewAngles and the window-point helpers.
     */
    protected int width; // panoView width
    protected int height; // panoView height
    protected Context context;
    /**
     * Mode that clampViewAngles writes into model.viewMode on every frame. It stays null until
     * setImageViewData, setViewMode or setAnimationViewMode assigns it.
     */
    protected ViewMode player_viewmodel; //The mode selected 当前选择的模式

    /**
     * Synchronized because getScreenShot can add to it from any thread, while onDrawFrame removes
     * entries on the GL thread after drawing.
     */
    public List<PanoEvent> events = Collections.synchronizedList(new ArrayList<PanoEvent>()); //Queue 队列
    public GradAnimation animation = null; //Animation 动画
    public PanoModel model;  //Rendering model 渲染模型
    public GLGesture gesture; //Gesture operation 手势操作
    public GestureHandler flatTouch; //Touching the screen operation 触屏手势操作

    final float fov = 3.0f;

    /**
     * View limits and initial angles. clampViewAngles does nothing while this is null, so the
     * model gets no camera updates until setImageViewData runs.
     */
    ImageViewData ViewData;

    /**
     * Set by setWideScale and passed to model.setZoom on every frame.
     */
    float modelscale = 1.0f;
    /**
     * When true, setImageViewData keeps the current view mode and restores the gyro state it had
     * before the call.
     */
    boolean isretain_mode = false;
    boolean isgestureMove = false;
    /**
     * Idle milliseconds summed by autoPlayRotate, and reset to 0 whenever a gesture or the gyro is
     * active.
     */
    private float process = 0;//Time accumulation 时间积累
    /**
     * Timestamp of the previous autoPlayRotate call, where 0 means it is not yet seeded.
     */
    private long currenttime = 0;//Current time 当前时间
    private boolean isautoplay = false;
    /**
     * Degrees per frame by which auto rotation turns the yaw and pulls the pitch toward zero.
     */
    private float ath = 0.0f;

    //Background color 背景色
    int COLOR_CLEAN_DEF = 0xff000000;
    /**
     * Holds channels in the 0..1 range when built by createClearColor. setPlayerGLClearColor
     * stores the caller's object without converting it.
     */
    private PlayerClearColor playerClearColor;
    private static final float M_PI = 3.1415927f;


    /**
     * initPlayer registers this object for surface events and installs GLGesture as the touch
     * listener, so the view responds to gestures before a model is set.
     */
    public GLPlayerView(PanoPlayerSurfaceView view, Context context) {
        panoView = view;
        this.context = context;
        initPlayer();
    }

    /**
     * Only a ColorDrawable background supplies a color. No background, or any other drawable type,
     * gives the opaque black default.
     */
    protected PlayerClearColor getViewBgColor(View view) {
        Drawable background = view.getBackground();
        int color = COLOR_CLEAN_DEF;
        if (background != null) {
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
        }
        return createClearColor(color);
    }

    /**
     * Set the menu background color, public method, calculate the background color parameter
     * 设置菜单背景颜色,公共方法，计算背景色参数
     *
     * @param color
     */
    public void setPlayerGLClearColor(PlayerClearColor color) {
        // A null argument is ignored and the previous color stays. onDrawFrame sets the clear
        // color after glClear, so a new color first shows on the following frame.
        if (null != color) {
            playerClearColor = color;
        }
    }

    /**
     * Divides each channel by 255 to reach the 0..1 range that glClearColor takes. For example, a
     * channel of 255 becomes 1.0 and 0 stays 0.
     */
    private PlayerClearColor createClearColor(int color) {
        PlayerClearColor clearColor = new PlayerClearColor(color);
        clearColor.alpha = clearColor.alpha / 255f;
        clearColor.blue = clearColor.blue / 255f;
        clearColor.green = clearColor.green / 255f;
        clearColor.red = clearColor.red / 255f;
        return clearColor;
    }

    /**************************  initPlayer 初始化Play   Begin ****************************/

    protected void initPlayer() {
        // The model and mode start empty. draw() and clampViewAngles skip the model until setMode
        // supplies one.
        model = null;
        player_viewmodel = null;

        panoView.setGLSurfaceViewEvent(this);

        // The clear color is read once from the view's background at construction time.
        playerClearColor = getViewBgColor(panoView);
        gesture = new GLGesture(context, this);
        panoView.setOnTouchListener(gesture);
        // A second handler, used only while the mode is VIEWMODEL_LINEFLAT. clampViewAngles also
        // copies its pitch, yaw and zoom into the model's translation and scale.
        flatTouch = new GestureHandler(context);

        animation = new GradAnimation(this);
    }

    public PanoPlayerSurfaceView getPanoView() {
        return panoView;
    }

    public Context getContext() {
        return context;
    }

    public void setAnimationDuration(float duration) {
        if (animation != null) {
            animation.setDuration(duration);
        }
    }

    /**************************  initPlayer 初始化Play   End ****************************/

    /**************************  onPause onResume   Begin ****************************/

    private void checkSurfaceVisible() {
        // Only logs when the surface is missing or not visible. Drawing continues either way.
        if (panoView != null) {
            GLSurfaceView surfaceView = panoView.getGLSurfaceView();
            if (surfaceView != null) {
                if (surfaceView.getVisibility() != View.VISIBLE) {
                    Log.e(TAG, "GLSurfaceView 不可见或被移除");
                }
            } else {
                Log.e(TAG, "GLSurfaceView is null !!!");
            }
        }
    }

    @Override
    public void onGLSurfaceViewPause() {

    }

    @Override
    public void onGLSurfaceViewResume() {

    }


    /**************************  onPause onResume   End ****************************/


    // FBO
    public IntBuffer movieFramebuffer = IntBuffer.allocate(1);
    public IntBuffer movieRenderbuffer = IntBuffer.allocate(1);

    /**
     * If the created FBO is complete, whether to create FBO succeed or not
     * 创建FBO是否succeed，判断创建的FBO是否完整
     */
    public void createDataFBO() {
        // Must run on the GL thread with a current context. It sizes the renderbuffer from the
        // current width and height, so it needs a call to onSurfaceChanged first. It leaves the
        // framebuffer bound, so later draws go to it until another binding. An incomplete status
        // is only logged.
        GLES20.glGenFramebuffers(1, movieFramebuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                movieFramebuffer.get(0));

        GLES20.glGenRenderbuffers(1, movieRenderbuffer);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,
                movieRenderbuffer.get(0));

        // RGB565 storage has no alpha channel.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
                GLES20.GL_RGB565, width, height);

        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER,
                movieRenderbuffer.get(0));

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Incomplete filter FBO: " + status);
        }
    }

    public void destroyDataFBO() {
        // Zero ids are skipped, and each id is reset to 0 after deletion, so a second call deletes
        // nothing.
        if (movieFramebuffer.get(0) != 0) {
            GLES20.glDeleteFramebuffers(1, movieFramebuffer);
            movieFramebuffer.put(0, 0);
        }
        if (movieRenderbuffer.get(0) != 0) {
            GLES20.glDeleteRenderbuffers(1, movieRenderbuffer);
            movieRenderbuffer.put(0, 0);
        }
    }

    /**************************  Render Surface 渲染管线  Begin ****************************/
    //When creating a view
    // 创建一个视图时调用
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.e(TAG, "onSurfaceCreated");

        // Depth and stencil tests are off, so fragments are drawn in the order the model submits
        // them.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glClearColor(playerClearColor.red, playerClearColor.green, playerClearColor.blue, playerClearColor.alpha);

    }

    //When the view size changes, if the horizontal/vertical screen conversion will be called
    public void onSurfaceChanged(GL10 gl, int width, int height) {


        this.width = width;
        this.height = height;

        Log.e(TAG, "onSurfaceChanged-->width" + width + ",height" + height);

        // Viewport used by calWinPointByDeg. It is null until the first onSurfaceChanged.
        viewMatrix = new int[]{0, 0, width, height};
        GLES20.glClearColor(playerClearColor.red, playerClearColor.green, playerClearColor.blue, playerClearColor.alpha);
    }


    //Drawing screen
    //绘制屏幕
    public void onDrawFrame(GL10 gl) {

        //Check whether the GLSurfaceView is visible
        checkSurfaceVisible();

        //Animation engine
        //动画引擎
        if (animation.manager != null) {
            // Advances all tweens by a fixed 20 per frame rather than the measured frame time, so
            // animation speed follows the frame rate.
            animation.manager.update(20);
        }
        // Runs before draw so the model renders with this frame's clamped angles, fov and mode.
        clampViewAngles();

        // Clear and draw the viewport
        //清空界面区域
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Set after the clear, so the color takes effect at the next frame's glClear.
        GLES20.glClearColor(playerClearColor.red, playerClearColor.green, playerClearColor.blue, playerClearColor.alpha);


        //Draw Model
        //渲染模型
        draw();

        //Event queue
        //事件队列
        while (events.size() > 0) {
            // Runs after draw, so a screenshot event reads the frame just rendered. Events added
            // while this loop runs are also handled before it exits.
            events.remove(0).run();
        }

    }


    //Draw the model
    protected void draw() {
        // With no model the frame is only cleared.
        if (model != null) {
            GLES20.glUseProgram(model.getProgram());
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            model.draw();
        }
    }

    public void setZoomEnable(boolean enable) {
        gesture.setZoomEnable(enable);
    }

    public void setOnClickPanoViewListener(
            GLGesture.ClickPanoViewListener clickPanoViewListener) {
        gesture.setOnClickPanoViewListener(clickPanoViewListener);
    }

    public void setOnLongClickPanoViewListener(
            GLGesture.LongClickPanoViewListener longClickPanoViewListener) {
        gesture.setOnLongClickPanoViewListener(longClickPanoViewListener);
    }

    /**
     * 设置是否支持手势.
     *
     * @param enable
     */
    public void setGestureEnable(boolean enable) {
        gesture.setGestureEnable(enable);
    }

    /**
     * Also writes the flag into ViewData, so a later non-retain setImageViewData applies the same
     * gyro state instead of an older one.
     */
    public void setGyroEnable(boolean enable) {
        if (ViewData != null) {
            ViewData.gyroEnable = enable;
        }
        gesture.setGyroEnable(enable);
    }

    public boolean getGyroEnable() {
        return gesture.getGyroEnable();
    }

    /**
     * The screenshot function is realized by screen rendering.
     * 实现截图功能
     *
     * @param cb
     */
    public void getScreenShot(final IScreenShot cb) {
        // Deferred to the GL thread and executed after the next draw, so the callback is invoked
        // on the GL thread.
        events.add(new PanoEvent() {

            @Override
            public void run() {
                long start = System.currentTimeMillis();

                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                // Four bytes per RGBA pixel. For example, 1080 by 1920 gives 8,294,400 bytes.
                ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
                // glReadPixels fills rows starting from the bottom of the surface, which is why
                // the rows are swapped below.
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
                long end = System.currentTimeMillis();
                Log.e("shot", "end-start= " + (end - start) + " ms");
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                byte[] tmp = buf.array();
                // Flip the rows vertically
                byte[] tmp1 = new byte[width * 4];
                // Swaps row i with row height-1-i through a one-row buffer. For height 4, i runs
                // 0..1 and swaps 0 with 3 and 1 with 2. For height 5, i runs 0..2, and the middle
                // row 2 swaps with itself.
                for (int i = 0; i <= (height - 1) / 2; i++) {
                    int base = i * width * 4;
                    int topbase = (height - 1 - i) * width * 4;
                    System.arraycopy(tmp, base, tmp1, 0, width * 4);
                    System.arraycopy(tmp, topbase, tmp, base, width * 4);
                    System.arraycopy(tmp1, 0, tmp, topbase, width * 4);
                }

                // buf wraps the same array that was flipped, so the bitmap receives the reordered
                // rows with the RGBA bytes unchanged.
                bmp.copyPixelsFromBuffer(buf);
                Log.e("shot", "switch pixels");
                cb.onGetScreenShot(bmp);
            }
        });
    }


    @Override
    public void renderModeType(ViewModeType type) {

    }


    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /**************************  Render Surface 渲染管线  End ****************************/


    /**************************  Anima Mode 动画模块  Begin ****************************/

    public void setMode(PanoModel m) {
        // m must not be null because it is dereferenced at once. Registering this object as the
        // render mode listener lets the model call renderModeType.
        this.model = m;
        model.setRenderModeListener(this);
    }


    public boolean Getisretain_mode() {
        return isretain_mode;
    }

    public void SetIsretain_mode(boolean isretain_mode) {
        this.isretain_mode = isretain_mode;
    }

    /**
     * Get the current view model
     * 获取当前观看模式
     *
     * @return ViewMode
     */
    public ViewMode getViewMode() {
        // Returns the model's mode, which clampViewAngles overwrites with player_viewmodel on
        // every frame.
        if (model != null) {
            return model.viewMode;
        }
        return null;
    }

    public void setXOffset(float xOffset) {
        if (model != null) {
            model.setOffsetX(xOffset);
        }
    }

    public void setYOffset(float yOffset) {
        if (model != null) {
            model.setOffsetY(yOffset);
        }
    }

    /**
     * Applied to the model at the next frame in clampViewAngles.
     */
    public void setWideScale(float wScale) {
        modelscale = wScale;
    }

    public void setAnimaXYOffset(float xOffset, float yOffset, int time) {
        if (model == null) {
            return;
        }

        animation.SetxyAnimation(xOffset, yOffset, time);
    }

    public void setAnimapitch(float pitch) {
        if (model == null) {
            return;
        }

        animation.SetpitchAnimation(pitch);
    }

    public void setAnimayaw(float yaw) {
        if (model == null) {
            return;
        }

        animation.SetyawAnimation(yaw);
    }

    /**
     * The sign of distance sets the direction, and 0 does nothing. Only images with rz of -90 or
     * -180 respond. While fovy is at most 50, fovy changes directly by distance*0.1, so fovy 40
     * with distance 30 becomes 43. Above 50 a fisheye tween starts instead. Shrinking clamps at
     * ViewData.fovmin. Growing has no upper clamp here, so the next call can take the tween
     * branch.
     */
    public void setfisheyeAnimationViewMode(float distance) {
        if (model == null) {
            return;
        }


        if (model.image.rz == -90) {
            if (distance > 0) {
                if (gesture.getFovy() <= 50) {
                    gesture.setFovy(gesture.getFovy() + distance * 0.1f);
                } else {
                    animation.SetfisheyeAnimation(ViewData.fov, 0.0f, -90.0f, -1.0f);
                    // Setting animating keeps clampViewAngles from overwriting the model's yaw and
                    // pitch while the tween runs. onEvent clears it when the tween completes.
                    model.animating = true;
                }
            }
            //到达fov 50后切换动画
            else if (distance < 0) {
                if (gesture.getFovy() <= 50) {
                    gesture.setFovy(gesture.getFovy() + distance * 0.1f);
                    if (gesture.getFovy() < ViewData.fovmin) {
                        gesture.setFovy(ViewData.fovmin);
                    }
                } else {
                    animation.SetfisheyeAnimation(50, 0.0f, -90.0f, -0.2f);
                    model.animating = true;
                }
            }
        } else if (model.image.rz == -180) {
            if (distance > 0) {
                if (gesture.getFovy() <= 50) {
                    gesture.setFovy(gesture.getFovy() + distance * 0.1f);
                } else {
                    animation.SetfisheyeAnimation(ViewData.fov, -90.0f, 180.0f, 0.9f);
                    model.animating = true;
                }
            }
            else if (distance < 0) {
                if (gesture.getFovy() <= 50) {
                    gesture.setFovy(gesture.getFovy() + distance * 0.1f);
                    if (gesture.getFovy() < ViewData.fovmin) {
                        gesture.setFovy(ViewData.fovmin);
                    }
                } else {
                    animation.SetfisheyeAnimation(50, -15, 180, 0.9f);
                    model.animating = true;
                }
            }
        }

    }


    /****************************************
     * Switch a display mode with animation
     * 带动画切换到某一种展示模式
     * ViewMode viewMode 展示模式
     ****************************************/
    public void setAnimationViewMode(ViewMode viewmode, float fov, float atv,
                                     float ath, float zoffset, float znear) {
        // The tween starts with the requested mode before the renderer-specific coercion below.
        // Because clampViewAngles copies player_viewmodel into model.viewMode on every frame, the
        // coerced mode replaces the one set here on the next frame. For example, a CubeMapRenderer
        // asked for LINEFLAT ends up in VIEWMODE_DEF.
        if (viewmode == null || model == null) {
            return;
        }

        animation.SetAnimation(viewmode, fov, atv, ath, zoffset, znear);

        this.player_viewmodel = viewmode;
        model.animating = true;
        if (model != null) {
            model.viewMode = viewmode;
        }
        if ((model instanceof CubeMapRenderer) && (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT)) {
            player_viewmodel = ViewMode.VIEWMODE_DEF;
        }

        // A SphereRenderer is always forced to wide angle, whatever mode was requested.
        if ((model instanceof SphereRenderer) && (player_viewmodel != ViewMode.VIEWMODEL_WIDE_ANGLE)) {
            player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
        }
        // Only the line-flat mode uses the GestureHandler listener, created on demand. Every other
        // mode returns to GLGesture.
        if (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT) {
            if (flatTouch == null) {
                flatTouch = new GestureHandler(context);
            }
            panoView.setOnTouchListener(flatTouch.getTouchListener());
        } else {
            panoView.setOnTouchListener(gesture);
        }

    }

    /****************************************
     * Switch a display mode without animation
     * 不带动画切换到某一种展示模式
     * ViewMode viewMode 展示模式
     ****************************************/
    public void setViewMode(ViewMode viewmode) {
        // Works like setAnimationViewMode without a tween. It clears animating, so clampViewAngles
        // resumes copying gesture angles into the model on the next frame.
        if (viewmode == null || model == null) {
            return;
        }

        this.player_viewmodel = viewmode;
        model.animating = false;
        if (model != null) {
            model.viewMode = viewmode;
        }

        if ((model instanceof CubeMapRenderer) && (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT)) {
            player_viewmodel = ViewMode.VIEWMODE_DEF;
        }

        if ((model instanceof SphereRenderer) && (player_viewmodel != ViewMode.VIEWMODEL_WIDE_ANGLE)) {
            player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
        }
        if (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT) {
            if (flatTouch == null) {
                flatTouch = new GestureHandler(context);
            }
            panoView.setOnTouchListener(flatTouch.getTouchListener());
        } else {
            panoView.setOnTouchListener(gesture);
        }
    }


    /**
     * Angle limit
     * 角度限制
     */
    private void clampViewAngles() {
        // Called on the GL thread before every draw. It clamps the gesture camera, then writes the
        // camera, viewport, zoom, fov and mode into the model.
        if (ViewData == null) {
            return;
        }
        //Prevent the user from accidentally inverted the display
        //防止用到上下颠倒
        if (this.gesture.gyroEuler[1] + this.gesture.pitch > M_PI_2) {
            // Keeps gyro pitch plus gesture pitch within plus or minus π/2. For example, a gyro
            // pitch of 1.2 with a gesture pitch of 0.5 sums to 1.7, which is above 1.5708, so the
            // gesture pitch becomes 0.3708.
            this.gesture.pitch = (M_PI_2 - this.gesture.gyroEuler[1]);
        }
        if (this.gesture.gyroEuler[1] + this.gesture.pitch < -M_PI_2) {
            this.gesture.pitch = (-M_PI_2 - this.gesture.gyroEuler[1]);
        }

        //Camera's perspective limit（pitch）
        //垂直视角限制
        if (this.gesture.pitch >= MathUtil.toRadians(ViewData.vlookatmax)) {
            // The vertical limits come in degrees and are compared in radians.
            this.gesture.pitch = MathUtil.toRadians(ViewData.vlookatmax);
        }
        if (this.gesture.pitch <= MathUtil.toRadians(ViewData.vlookatmin)) {
            this.gesture.pitch = MathUtil.toRadians(ViewData.vlookatmin);
        }

        //Horizontal perspective limit
        //水平视角限制
        if (this.gesture.yaw <= MathUtil.complementToRadians(ViewData.hlookatmax)) {
            // The comparisons run in the opposite direction: yaw at or below the converted max,
            // and at or above the converted min. A max of 180 or a min of -180 disables that side
            // of the clamp.
            if (ViewData.hlookatmax != 180) {
                this.gesture.yaw = MathUtil.complementToRadians(ViewData.hlookatmax);
            }
        }
        if (this.gesture.yaw >= MathUtil.complementToRadians(ViewData.hlookatmin)) {
            if (ViewData.hlookatmin != -180) {
                this.gesture.yaw = MathUtil.complementToRadians(ViewData.hlookatmin);
            }
        }
        // Java's remainder keeps the sign, so yaw stays within (-2π, 2π). For example, -7 becomes
        // about -0.717.
        this.gesture.yaw = (float) (this.gesture.yaw % 6.283185307179586);
        // Indices are read below as 0 for roll, 1 for pitch and 2 for yaw.
        float[] euler = this.gesture.getEuler();
        //Add fov limit
        if (player_viewmodel == ViewMode.VIEWMODE_DEF) {
            // Only the default mode caps fovy, at defovmax.
            if (this.gesture.getFovy() > ViewData.defovmax) {
                this.gesture.setFovy(ViewData.defovmax);
            }
        }

        float fovy = this.gesture.getFovy();

        if (model != null) {
            // A cube map cannot stay in the plane or line-flat modes and falls back to the default
            // mode.
            if ((model instanceof CubeMapRenderer) && ((player_viewmodel == ViewMode.VIEWMODE_PLANE) || (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT))) {
                player_viewmodel = ViewMode.VIEWMODE_DEF;
            }
            //Fisheye effect 鱼眼效果
            if ((player_viewmodel == ViewMode.VIEWMODE_FISHEYE) && (model.image.device == Image.DEVICE_SPHERE360) && (model.image != null)
                    && ((model.image.rz == -90) || Math.abs(model.image.rz) == 180)
                    && (model.fov == ViewData.fov)) {
                // The fisheye lock holds only while model.fov exactly equals the configured
                // ViewData.fov. It fixes the pitch at 0 for rz -90 and at -π/2 for rz ±180, and
                // sets the yaw from hlookat on both the model and the gesture.
                if (model.image.rz == -90) {
                    model.pitch = 0.0f;
                    this.gesture.pitch = 0.0f;
                } else if (Math.abs(model.image.rz) == 180) {
                    model.pitch = -M_PI_2;
                    this.gesture.pitch = -M_PI_2;
                }
                this.gesture.yaw = model.yaw = (float) (MathUtil.complementToRadians(ViewData.hlookat) % 6.283185307179586);
            } else if (!model.animating) {
                //Automatic rotation 自动旋转
                if (isautoplay) {
                    // Auto rotation changes the gesture angles only when no gesture or gyro is
                    // active.
                    autoPlayRotate(euler);
                }
                // The model's yaw and pitch are clamped with the same limits as the gesture values
                // above.
                model.yaw = euler[2];

                //Horizontal perspective limit
                //水平视角限制
                if (model.yaw <= MathUtil.complementToRadians(ViewData.hlookatmax)) {
                    if (ViewData.hlookatmax != 180) {
                        model.yaw = MathUtil.complementToRadians(ViewData.hlookatmax);
                    }
                }
                if (model.yaw >= MathUtil.complementToRadians(ViewData.hlookatmin)) {
                    if (ViewData.hlookatmin != -180) {
                        model.yaw = MathUtil.complementToRadians(ViewData.hlookatmin);
                    }
                }
                model.pitch = euler[1];
                //Vertical perspective limit
                //垂直视角限制
                if (model.pitch >= MathUtil.toRadians(ViewData.vlookatmax)) {
                    model.pitch = MathUtil.toRadians(ViewData.vlookatmax);
                }
                if (model.pitch <= MathUtil.toRadians(ViewData.vlookatmin)) {
                    model.pitch = MathUtil.toRadians(ViewData.vlookatmin);
                }

                if (flatTouch != null) {
                    model.translateY = flatTouch.pitch;
                    model.translateX = flatTouch.yaw;
                    model.scaleFactor = flatTouch.zoom;
                }
            }
            // These fields are written even while a tween runs or the fisheye lock holds.
            model.roll = euler[0];
            model.viewWidth = width;
            model.viewHeight = height;
            model.setZoom(modelscale);
            model.fov = fovy;
            // Any mode set directly on the model elsewhere lasts only until this line on the next
            // frame.
            model.viewMode = player_viewmodel;
        }
    }


    /**
     * Automatic rotation
     * 自动旋转
     *
     * @param euler
     */
    private void autoPlayRotate(float[] euler) {
        // An enabled gyro counts as movement, so auto rotation never runs while the gyro is on.
        if (gesture.gyroEnable) {
            isgestureMove = true;
        } else {
            int gesturestate = gesture.touchMode;
            if (gesturestate == gesture.TOUCHMODE_MOVE || gesturestate == gesture.TOUCHMODE_SCALE) {
                isgestureMove = true;
            } else {
                isgestureMove = false;
            }
        }

        if (!isgestureMove) {
            // The first idle call only seeds the timestamp, so it adds 0 to the idle time.
            if (currenttime == 0) {
                currenttime = System.currentTimeMillis();
            }
            // Sums the milliseconds between calls. After 3000 ms without gestures, each frame
            // lowers the yaw by ath degrees and moves the pitch toward zero by |ath| degrees. For
            // example, ath 0.1 lowers the yaw by about 0.00175 rad per frame.
            process += System.currentTimeMillis() - currenttime;
            if (process >= 3000) {

                gesture.yaw -= Math.toRadians(ath);
                if (gesture.pitch > 0) {
                    gesture.pitch -= Math.toRadians(Math.abs(ath));
                } else if (gesture.pitch < 0) {
                    gesture.pitch += Math.toRadians(Math.abs(ath));
                }
            }
        } else {
            // Any gesture restarts the 3000 ms wait.
            currenttime = 0;
            process = 0;
        }
        // Updated on every call so that each step adds only the time since the previous frame.
        currenttime = System.currentTimeMillis();
    }

    /**
     * Turn on automatic rotation mode
     * 打开自动旋转模式
     *
     * @param isautoplay boolean 自动旋转
     */
    public void setIsautoplay(boolean isautoplay) {
        this.isautoplay = isautoplay;
    }

    /**
     * ath is in degrees per frame. Its sign sets the direction of rotation.
     */
    public void setautoPlayValue(float ath) {
        this.ath = ath;
    }

    public ViewMode getPlayer_viewmodel() {
        return player_viewmodel;
    }

    /**
     * Only COMPLETE matters here: it clears the animating flag so that gesture angles drive the
     * model again. Other callback types are ignored.
     */
    @Override
    public void onEvent(int type, BaseTween<?> source) {
        if (model == null) {
            return;
        }
        if (type == TweenCallback.COMPLETE) {
            model.animating = false;
        }
    }


    /**************************  Anima Mode 动画模块 End ****************************/


    /**
     * Set the viewpoint angle model viewing angle
     * 设置视角观看角度参数
     */
    public void setImageViewData(ImageViewData data) {

        // Requires a model, which is dereferenced below without a check. The pitch, yaw, fov, VR
        // fov and eye separation are reset from the data even in retain mode. Only the mode and
        // gyro choice are retained.
        ViewData = data;

        ViewMode tmp_viewmode = getViewMode();
        // Captured before the gyro state can change, so retain mode can restore it afterwards.
        boolean tmp_gyro = gesture.getGyroEnable();


        gesture.pitch = (float) Math.toRadians(ViewData.vlookat);
        gesture.yaw = (float) (MathUtil.complementToRadians(ViewData.hlookat) % 6.283185307179586);
        model.vrFov = ViewData.vrfov;
        model.eyeSeparation = ViewData.righteye;
        model.fovRoundValue = ViewData.fov;
        gesture.setFovy(ViewData.fov);
        if (!isretain_mode) {
            gesture.setGyroEnable(ViewData.gyroEnable);

            // The value is matched without regard to case, so "VR" selects the horizontal VR mode.
            // An empty value sets the default only when no mode exists yet. An unrecognized value
            // keeps the current mode.
            if (TextUtils.isEmpty(ViewData.viewmode) && player_viewmodel == null) {
                player_viewmodel = ViewMode.VIEWMODE_DEF;
            } else if ("default".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODE_DEF;
            } else if ("fisheye".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODE_FISHEYE;
            } else if ("vr".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODE_VR_HORIZONTAL;
            } else if ("vr_vertical".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODE_VR_VERTICAL;
            } else if ("flat".equalsIgnoreCase(ViewData.viewmode)) {

                player_viewmodel = ViewMode.VIEWMODE_PLANE;
            } else if ("littleplanet".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODE_LITTLEPLANET;
            } else if ("sphere".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODEL_SPHERE;
            } else if ("lineflat".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODEL_LINEFLAT;
            } else if ("wideangle".equalsIgnoreCase(ViewData.viewmode)) {
                player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
            }
        }

        // In retain mode the gyro state from before this call is restored.
        if (isretain_mode) gesture.setGyroEnable(tmp_gyro);


        // A SphereRenderer forces wide angle even in retain mode.
        if (model != null && model instanceof SphereRenderer) {
            player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
        }

        model.viewMode = player_viewmodel;
        if (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT) {
            if (flatTouch == null) {
                flatTouch = new GestureHandler(context);
            }
            panoView.setOnTouchListener(flatTouch.getTouchListener());
        } else {
            panoView.setOnTouchListener(gesture);
        }


    }

    protected void release() {

    }

    /**
     * Converts degrees to radians and adds a quarter turn to the horizontal angle before
     * projecting onto the full view. The (Integer.MIN_VALUE, Integer.MIN_VALUE) point marks a
     * point that cannot be placed. It relies on viewMatrix, which is set by onSurfaceChanged.
     */
    public PointF calWinPointByDeg(float degX,
                                   float degY, int sw, int sh) {
        if (model == null) {
            return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        float[] mMVPMatrix = model.getViewMatrix();
        float[] mProjMatrix = model.getProjectionMatrix();
        if (mProjMatrix != null && mMVPMatrix != null) {
            degX = (float) Math.toRadians(degX);
            degX = degX + M_PI_2;
            degY = (float) Math.toRadians(degY);
            return calWinPoint(degX, degY,
                    mMVPMatrix, mProjMatrix, viewMatrix, sw, sh);
        } else {
            return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    /**
     * Projects into the left half of the view, using model.viewWidth and model.viewHeight, which
     * clampViewAngles writes on each frame.
     */
    public PointF calWinPointByDegLeftEye(float degX,
                                          float degY, int sw, int sh) {
        if (model == null) {
            return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        float[] mMVPMatrix = model.getLeftEyeMatrix();
        float[] mProjMatrix = model.getProjectionMatrix();
        if (mProjMatrix != null && mMVPMatrix != null) {
            int w = model.viewWidth;
            int h = model.viewHeight;
            int[] viewMMatrix = {0, 0, w / 2, h};
            degX = (float) Math.toRadians(degX);
            degX = degX + M_PI_2;
            degY = (float) Math.toRadians(degY);
            return calWinPoint(degX, degY,
                    mMVPMatrix, mProjMatrix, viewMMatrix, sw, sh);
        } else {
            return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    /**
     * Does the same projection inline for the right-half viewport, with a different horizontal
     * acceptance range: x from w/2 - sw/2 up to, but not including, w + sw. For example, w 2000
     * and sw 100 accept x in [950, 2100).
     */
    public PointF calWinPointByDegRightEye(float degX,
                                           float degY, int sw, int sh) {
        if (model == null) {
            return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        float[] mMVPMatrix = model.getRightEyeMatrix();
        float[] mProjMatrix = model.getProjectionMatrix();
        if (mProjMatrix != null && mMVPMatrix != null) {
            int w = model.viewWidth;
            int h = model.viewHeight;
            int[] viewMMatrix = {w / 2, 0, w / 2, h};
            degX = (float) Math.toRadians(degX);
            degX = degX + M_PI_2;
            degY = (float) Math.toRadians(degY);

            float gridLevel = 3.0f;
            float[] lookAt = MathUtil.anglesToVector(new float[]{
                    degX, degY
            });
            float s = gridLevel / (float) Math.sqrt(lookAt[0] * lookAt[0] + lookAt[1] * lookAt[1] + lookAt[2] * lookAt[2]);
            lookAt[0] = lookAt[0] * s;
            lookAt[1] = lookAt[1] * s;
            lookAt[2] = lookAt[2] * s;
            float winPoint[] = new float[3];
            // Zeroes the z translation of the column-major matrix before projecting.
            mMVPMatrix[14] = 0;
            GLU.gluProject(lookAt[0], lookAt[1], lookAt[2],
                    mMVPMatrix, 0, mProjMatrix, 0, viewMMatrix, 0, winPoint, 0);

            if (winPoint[2] > 0 && winPoint[2] <= 1) {
                if (winPoint[0] >= viewMMatrix[2] - sw / 2 && winPoint[0] < viewMMatrix[2] * 2 + sw
                        && winPoint[1] >= -sh
                        && winPoint[1] < viewMMatrix[3] + sh) {
                    // Flips y from GL's bottom-up window coordinates to the view's top-down
                    // coordinates.
                    return new PointF(winPoint[0], viewMMatrix[3] - 1 - winPoint[1]);
                } else {
                    return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
                }
            } else {
                return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }
        } else {
            return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    /**
     * Viewport given as x, y, width and height for the full view.
     */
    public int[] viewMatrix;

    /**
     * Turns the angles into a direction vector, scales it to length 3 and projects it with GLU.
     * Only window depths in (0, 1] are accepted. Points up to sw and sh outside the viewport still
     * get positions, so markers partly off screen can be placed.
     */
    public PointF calWinPoint(float x, float y,
                              float[] modelM, float[] projM, int[] viewM, int sw, int sh) {
        float gridLevel = 3.0f;
        float[] lookAt = MathUtil.anglesToVector(new float[]{
                x, y
        });
        float s = gridLevel / (float) Math.sqrt(lookAt[0] * lookAt[0] + lookAt[1] * lookAt[1] + lookAt[2] * lookAt[2]);
        lookAt[0] = lookAt[0] * s;
        lookAt[1] = lookAt[1] * s;
        lookAt[2] = lookAt[2] * s;
        float winPoint[] = new float[3];

        modelM[14] = 0;

        GLU.gluProject(lookAt[0], lookAt[1], lookAt[2],
                modelM, 0, projM, 0, viewM, 0, winPoint, 0);

        if (winPoint[2] > 0 && winPoint[2] <= 1) {
            if (winPoint[0] >= -sw && winPoint[0] < viewM[2] + sw
                    && winPoint[1] >= -sh
                    && winPoint[1] < viewM[3] + sh) {
                // Changes the bottom-up GL y into a top-down view y. For example, with height
                // 1000, a window y of 0 becomes 999.
                return new PointF(winPoint[0], viewM[3] - 1 - winPoint[1]);
            } else {
                return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }
        } else {
            return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    /**
     * Unprojects a window point over the full view and returns angles in radians. It returns (0,
     * 0) without a model.
     */
    public PointF calDegByWinPointX(float px, float py) {
        if (model == null) {
            return new PointF(0, 0);
        }
        int w = width;
        int h = height;

        int[] viewMatrix = new int[4];
        viewMatrix[0] = 0;
        viewMatrix[1] = 0;
        viewMatrix[2] = w;
        viewMatrix[3] = h;
        return calDegByWinPoint(px, py, viewMatrix, model.getViewMatrix());
    }

    /**
     * Same as calDegByWinPointX, but with the viewport on the left half of the view and the
     * left-eye matrix.
     */
    public PointF calDegByWinPointXLeft(float px, float py) {

        if (model == null) {
            return new PointF(0, 0);
        }

        int w = width;
        int h = height;

        int[] viewMatrix = new int[4];
        viewMatrix[0] = 0;
        viewMatrix[1] = 0;
        viewMatrix[2] = w / 2;
        viewMatrix[3] = h;
        return calDegByWinPoint(px, py, viewMatrix, model.getLeftEyeMatrix());
    }

    /**
     * Same as calDegByWinPointX, but with the viewport starting at w/2 on the right half and the
     * right-eye matrix.
     */
    public PointF calDegByWinPointXRight(float px, float py) {

        if (model == null) {
            return new PointF(0, 0);
        }

        int w = width;
        int h = height;

        int[] viewMatrix = new int[4];
        viewMatrix[0] = w / 2;
        viewMatrix[1] = 0;
        viewMatrix[2] = w / 2;
        viewMatrix[3] = h;
        return calDegByWinPoint(px, py, viewMatrix, model.getRightEyeMatrix());
    }

    /**
     * Callers must make sure a model exists. It flips py to GL's bottom-up convention, unprojects
     * at window depth 0.7 into model space and converts that point to angles. It returns (0, 0)
     * when either matrix is missing.
     */
    public PointF calDegByWinPoint(float px, float py, int[] viewM, float[] modelM) {


        float[] mProjMatrix = model.getProjectionMatrix();
        if (mProjMatrix != null && modelM != null) {
            float[] modelPoint = new float[4];
            modelM[14] = 0;
            GLU.gluUnProject(px, viewM[3] - 1 - py, 0.7f,
                    modelM, 0, mProjMatrix, 0, viewM, 0, modelPoint, 0);
            float[] degVector = MathUtil.toAngles(modelPoint);
            return new PointF(degVector[0], degVector[1]);
        } else {
            return new PointF(0, 0);
        }
    }


    /**
     * 获取屏幕中心点角度
     *
     * @param modeltype
     * @param ty
     * @return
     */
    public PointF getCenterYawAndPitchPoint(ViewModeType modeltype, int ty) {
        // Samples the horizontal center of the matching viewport at window y ty. For width 2000
        // that is x 1000 for the full view, 500 for the left half and 1500 for the right half. A
        // null type leaves the point at (-1, -1).
        PointF point = new PointF(-1, -1);
        if (modeltype == ViewModeType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE) {
            point = calDegByWinPointX(width / 2, ty);
        } else if (modeltype == ViewModeType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
            point = calDegByWinPointXLeft(width / 4, ty);
        } else if (modeltype == ViewModeType.GLPLAYERRENDERMODELTYPE_RIGHTEYE) {
            point = calDegByWinPointXRight(width * 3 / 4, ty);
        }
        return point;
    }

    /**
     * Converts the radians from calDegByWinPointX to degrees and subtracts 90 from x, or 180 for a
     * PanoRenderer. For example, a point.x of π becomes 90, or 0 for a PanoRenderer.
     */
    public PointF getYawAndPitchPointF(float px, float py) {
        PointF point = calDegByWinPointX(px, py);
        PointF newpf = new PointF(-1, -1);
        newpf.x = (float) Math.toDegrees(point.x) - 90;
        if (model instanceof PanoRenderer) {
            newpf.x = (float) Math.toDegrees(point.x) - 180;
        }
        newpf.y = (float) Math.toDegrees(point.y);
        return newpf;
    }

}
