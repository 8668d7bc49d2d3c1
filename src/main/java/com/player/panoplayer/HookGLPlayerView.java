/*
 * Draws a panorama model on a GL surface and drives its view from touch or gyro gesture state,
 * tweens and per-image view limits. The constructor makes a gesture handler the surface's touch
 * listener and reads the clear colour from the view's background. setMode installs the model and a
 * fresh tween set, and setImageViewData then applies the limits and picks the view mode. Each
 * onDrawFrame clears the buffer, steps the tweens, copies clamped gesture angles into the model,
 * draws it, and then runs the events queued from other threads. Out-of-range corrections start
 * tweens from the main thread and are blocked until onEvent reports completion. The calWinPoint
 * and calDegByWinPoint helpers turn view angles into window points and back with gluProject and
 * gluUnProject.
 */
package com.player.panoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.equations.Circ;

import com.player.ijkplane.PanoEvent;
import com.player.base.RenderModeCallback;
import com.player.ijkplane.MathUtil;
import com.player.render.FlatModel;
import com.player.render.PanoModel;
import com.player.render.PanoRenderer;
import com.player.render.SphereRenderer;
import com.player.data.panoramas.ImageViewData;
import com.player.renderer.PanoPlayerSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HookGLPlayerView implements GLSurfaceView.Renderer, TweenCallback, RenderModeCallback, PanoPlayerSurfaceView.GLSurfaceViewEvent {

	/**
	 * 渲染模式类型;
	 * 
	 * 
	 */
	public static enum ViewModeType {
		/**
		 * default 双眼模式;
		 */
		GLPLAYERRENDERMODELTYPE_DEFAULTEYE,
		/**
		 * 左眼模式;
		 */
		GLPLAYERRENDERMODELTYPE_LEFTEYE,
		/**
		 * 右眼模式;
		 */
		GLPLAYERRENDERMODELTYPE_RIGHTEYE,
	};
	
	private static final String TAG = GLPlayerView.class.getSimpleName();
	/**
	 * Half of pi, about 1.5708 radians; it is the pitch target for little-planet mode and the yaw
	 * offset added before projection.
	 */
	private static float M_PI_2 = (float) (Math.PI * 0.5);
	/**
	 * Events may be queued from any thread, and each list call is locked on its own. onDrawFrame
	 * removes and runs every event after draw(), on the GL thread.
	 */
	public List<PanoEvent> events = Collections.synchronizedList(new ArrayList<PanoEvent>());
	public PanoModel model;
	public HookGLGesture gesture;
	/**
	 * Stays null until setMode is called; while it is null, onDrawFrame clears the buffer and
	 * returns without drawing.
	 */
	public HookGradAnimation animation = null;
	/**
	 * Viewport {x, y, width, height}, rebuilt on every onSurfaceChanged and passed to gluProject
	 * by calWinPointByDeg; it is null before the first surface change.
	 */
	public int viewMatrix[];

	/**
	 * Length to which every direction vector is scaled before it is projected, so every marker
	 * lies on a sphere of radius 3.
	 */
	final float fov = 3.0f;// 固定值

	protected int width;
	protected int height;
	protected Context context;
	/**
	 * Null until setImageViewData is called; updateModelAngles returns at once while it is null,
	 * and setViewMode reads its fov fields without a check.
	 */
	ImageViewData ViewData;
	float modelscale = 1.0f;
	boolean isretain_mode = false;
	boolean isgestureMove = false;
	/**
	 * Milliseconds of idle time counted by autoRotate, and the time stamp of its last call; both
	 * return to 0 whenever a gesture or the gyro is active.
	 */
	private float process = 0;
	private long currenttime = 0;
	private boolean isautoplay = false;
	/**
	 * Degrees of yaw turned on each idle frame once auto-rotation starts; setautoPlayValue changes
	 * it.
	 */
	private float ath = 0.1f;
	/**
	 * Last pitch seen outside the little-planet and flat modes, so leaving little planet can tween
	 * back to it.
	 */
	private float oldpitch = 0;
	
	//二次开发入口
	private IProcessHookListener processHookListener;
	
	//窗口大小是否变化了,此标记防止多次调整尺寸.
	private boolean isWindowsizechange;

	/**
	 * Set when the matching tween starts. onEvent clears the move, fov and flat-move flags on
	 * completion, while updateModelAngles clears IsflatscaleAnima after it re-clamps the offsets.
	 */
	protected boolean IsgesturemoveAnima = false;
	protected boolean IsgesturefovAnima = false;
	protected boolean IsflatmoveAnima = false;
	protected boolean IsflatscaleAnima = false;

	/**
	 * Mode used for clamping and corrections; for a FlatModel, plane and line-flat are folded into
	 * VIEWMODE_DEF before it is written to the model.
	 */
	protected ViewMode player_viewmodel;
	/**
	 * True from the time a correction tween is started until onEvent sees COMPLETE; while it is
	 * true, correctOutOfRange does nothing.
	 */
	private boolean isoutofrange = false;
	/**
	 * fov and scale corrections are only checked while this is true; the flat offset checks ignore
	 * it.
	 */
	protected boolean isGestureUP = true;
	protected PanoPlayerSurfaceView panoView;
	public boolean isclearcolor = true;// 是否刷新背景色
	int COLOR_CLEAN_DEF = Color.BLACK;
	private PlayerClearColor playerClearColor;

	// 无手势操作后开始自动旋转前的暂停时长(秒)
	private float pausetimes = 0;
	/**
	 * Static, so every instance posts its correction runnables to the same main-thread handler.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Starts with no model and no view mode; setMode and setImageViewData must follow before
	 * anything is drawn.
	 */
	public HookGLPlayerView(PanoPlayerSurfaceView panoView, Context c) {
		this.panoView = panoView;
		this.context = c;
		// 初始化渲染器
		initPlayer();
	}

	public void setProcessHookListener(IProcessHookListener listener){
		processHookListener = listener;
	}

	/**
	 * Only a ColorDrawable background gives its colour; no background, or any other kind of
	 * drawable, falls back to black.
	 */
	protected PlayerClearColor getViewBgColor(View  view){
		int clearColor = COLOR_CLEAN_DEF;
		Drawable background = view.getBackground();
		if (background != null) {
			if (background instanceof ColorDrawable) {
				ColorDrawable colorDrawable = (ColorDrawable) background;
				clearColor = colorDrawable.getColor();
			}
		}
		return createClearColor(clearColor);
	}

	public void setPlayerGLClearColor(PlayerClearColor clearColor){
		if (clearColor!= null) {
			this.playerClearColor = clearColor;
		}
	}

	/**
	 * Scales each channel from 0–255 down to the 0–1 range glClearColor takes, so a red of 255
	 * becomes 1.
	 */
	private PlayerClearColor createClearColor(int color){
		PlayerClearColor clearColor = new PlayerClearColor(color);
		clearColor.alpha = clearColor.alpha /255;
		clearColor.blue = clearColor.blue /255;
		clearColor.green = clearColor.green /255;
		clearColor.red = clearColor.red /255;
		return clearColor;
	}

	/**
	 * The background colour is read once here; a later background change only takes effect through
	 * setPlayerGLClearColor.
	 */
	protected void  initPlayer() {
		this.model = null;
		this.player_viewmodel = null;
		panoView.setGLSurfaceViewEvent(this);
		playerClearColor = getViewBgColor(panoView);
		gesture = new HookGLGesture(context, this);
		panoView.setOnTouchListener(gesture);
		isWindowsizechange = false;
	}


	public PanoPlayerSurfaceView getPanoView() {
		return panoView;
	}

	public Context getContext() {
		return context;
	}

	public void setAnimationDuration(float duration) {
		if (this.animation != null)
			this.animation.setDuration(duration);
	}

	private void checkSurfaceView() {
		if (panoView != null) {
			SurfaceView glSurfaceView = panoView.getGLSurfaceView();
			//视图检查
			if (glSurfaceView != null) {
				if (glSurfaceView.getVisibility() != View.VISIBLE) {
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
	//SurfaceView Renderer 初始化时调
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Depth and stencil tests are turned off, so each draw writes over the pixels in draw
		// order, and the stored clear colour is loaded into the new context.
		Log.e(TAG, "onSurfaceCreated");

		// 关闭深度检测
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// 禁用模板测试
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		// 颜色缓存区
		GLES20.glClearColor(playerClearColor.red,
				playerClearColor.green,
				playerClearColor.blue,
				playerClearColor.alpha);


		if (processHookListener!= null) {
			processHookListener.onSurfaceCreated(panoView.getGLSurfaceView());
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		// The flag is set only when the size really changes, so repeated callbacks with the same
		// size do not make draw() resize the model again.
		if (this.width != width || this.height != height)
			isWindowsizechange = true;
		this.width = width;
		this.height = height;
		Log.e(TAG, "onSurfaceChanged-->" + "width" + width + "," + "height"
				+ height);
		// Covers the whole surface; calWinPointByDeg projects into this viewport.
		viewMatrix = new int[] { 0, 0, width, height };
		// 颜色缓存区。
		GLES20.glClearColor(playerClearColor.red,
				playerClearColor.green,
				playerClearColor.blue,
				playerClearColor.alpha);
		if (processHookListener != null) {
			processHookListener.onSurfaceChanged(panoView.getGLSurfaceView(),width,height);
		}
	}
	//SurfaceView Renderer  DrawFrame 时调
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		// Synchronized on this, like correctOutOfRange and the second setAnimationViewMode. The
		// early returns below skip onDrawFrameAfter.
		checkSurfaceView();
		if (processHookListener!= null) {
			processHookListener.onDrawFrameBefore(panoView.getGLSurfaceView());
		}

		// glClear uses the clear colour set earlier; the glClearColor call after it only affects
		// the next clear.
		if (isclearcolor) {// 清除背景
			// 清空缓存
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			// 清空颜色缓存区
			GLES20.glClearColor(playerClearColor.red,
					playerClearColor.green,
					playerClearColor.blue,
					playerClearColor.alpha);
		}

		// 执行动画
		if (this.animation == null)
			return;
		// Without a model, every running tween is killed so none keeps writing values while
		// nothing is drawn.
		if (model == null) {
			animation.manager.killAll();
			return;
		}

		// 更新动画
		if (model != null && animation.manager != null)
			animation.manager.update(30);

		// 更新角度 Model 设置状态值
		updateModelAngles();
		
		// Queued events run after the draw, so a screenshot event reads the frame just rendered;
		// events queued while the loop runs are run in the same frame.
		draw();
		while (events.size() > 0) {
			events.remove(0).run();
		}


		if (processHookListener!= null) {
			processHookListener.onDrawFrameAfter(panoView.getGLSurfaceView());
		}
	}

	protected void release(){
	}

	/**
	 * 绘制
	 */
	protected synchronized void draw() {
		// Locks on the PanoModel class, not on this model, so it also excludes any other code that
		// locks that class.
		synchronized (PanoModel.class) {
			if (model != null) {
				// 使用shader程序
				GLES20.glUseProgram(model.getProgram());
				// 设置激活纹理
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				// The size flag is cleared only after a non-flat model has been resized; with a
				// FlatModel it stays set, so a later switch to a sphere model still resizes.
				if (!(model instanceof FlatModel) && isWindowsizechange) {
					this.model.resize(width, height);
					isWindowsizechange = false;
				}
				// Draw
				model.draw();
			}
		}
	}

	/**
	 * 设置缩放模式
	 * 
	 * @param isPinchZoom
	 */
	public void setZoomEnable(boolean isPinchZoom) {
		gesture.setZoomEnable(isPinchZoom);

	}

	/**
	 * @Description: 单击事件
	 * @param clickPanoViewListener
	 * @return void
	 * @throws
	 */
	public void setOnClickPanoViewListener(GLGesture.ClickPanoViewListener clickPanoViewListener) {
		gesture.setOnClickPanoViewListener(clickPanoViewListener);
	}

	/**
	 * @Description: 长按事件
	 * @param longClickPanoViewListener
	 * @return void
	 * @throws
	 */
	public void setOnLongClickPanoViewListener(GLGesture.LongClickPanoViewListener longClickPanoViewListener) {
		gesture.setOnLongClickPanoViewListener(longClickPanoViewListener);
	}

	/**
	 * @Title: setGestureEnable
	 * @Description: 设置是否禁止触屏操作
	 * @param gestureEnable
	 * @return void
	 * @throws
	 */
	public void setGestureEnable(boolean gestureEnable) {
		gesture.setGestureEnable(gestureEnable);
	}

	/**
	 * @Title: setGyroEnable
	 * @Description: 设置陀螺仪功能
	 * @param isenable
	 * @return void
	 * @throws
	 */
	public void setGyroEnable(boolean isenable) {
		// Writes the setting into the view data too, so the data's gyroEnable matches the gesture.
		if (ViewData != null)
			ViewData.gyroEnable = isenable;
		gesture.setGyroEnable(isenable);
	}

	/**
	 * @Title: getGyroEnable
	 * @Description: 获取陀螺仪使用状态
	 * @return
	 * @return boolean
	 * @throws
	 */
	public boolean getGyroEnable() {
		return gesture.getGyroEnable();
	}

	/**
	 * @Title: getScreenShot
	 * @Description: 截屏获取图片
	 * @return void
	 * @throws
	 */
	public void getScreenShot(IScreenShot cb) {
		// Pixels can only be read on the GL thread, so the capture is queued and runs at the end
		// of the next frame; cb is called on that thread.
		events.add(new PanoEvent() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();

				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);// 设置字节对齐
		       
				// Four bytes per RGBA pixel, so a 1080 by 1920 surface takes 8,294,400 bytes.
				ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
				GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
						GLES20.GL_UNSIGNED_BYTE, rgba);
		       
				long end = System.currentTimeMillis();
				Log.e("shot", "end-start= " + (end - start) + " ms");

				Bitmap bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				byte[] data = rgba.array();
				int sum_length = width * 4;
				byte[] temp = new byte[sum_length];
				// glReadPixels stores the bottom row first, so row i is swapped with row
				// height-1-i; with a height of 5 the loop runs i = 0..2 and swaps 0 with 4, 1 with
				// 3, and row 2 with itself.
				int changeX = 0;
				int changeY = 0;
				// 上下翻转像素行
				for (int i = 0; i <= (height - 1) / 2; ++i) {
					changeX = i * sum_length;
					changeY = (height - 1 - i) * sum_length;
					System.arraycopy(data, changeX, temp, 0, sum_length);
					System.arraycopy(data, changeY, data, changeX, sum_length);
					System.arraycopy(temp, 0, data, changeY, sum_length);
				}

				// The flipped rows are copied into the ARGB_8888 bitmap in the buffer's RGBA byte
				// order.
				bitmap.copyPixelsFromBuffer(rgba);

				Log.e("shot", "switch pixels");
				cb.onGetScreenShot(bitmap);
			}

		});
	}

	@Override
	public void renderModeType(ViewModeType modeltype) {
		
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

	public int getWidth() {
		return width;
	}

	/**
	 * 设置渲染器
	 * 
	 * @param m
	 */
	public void setMode(PanoModel m) {
		// Each new renderer gets a fresh HookGradAnimation, which drops any tweens tied to the
		// previous one.
		this.model = m;
		animation = new HookGradAnimation(this);
		// m must be non-null, because its render-mode listener is set here at once.
		model.setRenderModeListener(this);
	}

	public boolean Getisretain_mode() {
		return isretain_mode;
	}

	public void SetIsretain_mode(boolean value) {
		this.isretain_mode = value;
	}

	public ViewMode getViewMode() {
		if (this.model != null) {
			return model.viewMode;
		} else
			return null;
	}

	public void setXOffset(float xoffset) {
		if (model != null)
			model.setOffsetX(xoffset);
	}

	public void setYOffset(float yoffset) {
		if (model != null)
			model.setOffsetY(yoffset);
	}

	public void setAnimaFov(float fov, float time) {
		if (this.model == null)
			return;
		if (model != null) {
			// Locks on the current model object; the flag set here tells the rest of the code that
			// a fov tween is running, until onEvent clears it.
			synchronized (this.model) {
				if (model != null) {
					IsgesturefovAnima = true;
					this.animation.SetfovAnimation(fov, time, Circ.OUT);
				}
			}
		}
	}

	public void setAnimayaw_Pitch(float yaw, float pitch) {
		if (this.model == null)
			return;
		if (model != null) {
			synchronized (this.model) {
				if (model != null) {
					IsgesturemoveAnima = true;
					this.animation.Setyaw_pitchAnimation(yaw, pitch, 1, Circ.OUT);
				}
			}
		}
	}

	/**
	 * Starts a Circ.OUT scale tween with a duration of 1; the flag keeps correctOutOfRange from
	 * starting another scale or offset correction, and updateModelAngles clears it on the next
	 * frame it runs with no view animation.
	 */
	public void setscaleAnimation(float scale, float time) {
		if (this.model == null)
			return;
		if (model != null) {
			synchronized (this.model) {
				if (model != null) {
					IsflatscaleAnima = true;
					this.animation.SetscaleAnimation(scale, 1, Circ.OUT);
				}
			}
		}
	}

	public void setXyoffset(float xOffset, float yOffset) {
		if (this.model == null)
			return;
		if (model != null) {
			synchronized (this.model) {
				if (model != null) {
					IsflatmoveAnima = true;
					this.animation.SetxyAnimation(xOffset, yOffset, 1, Circ.OUT);
				}
			}
		}
	}

	public void setAnimationViewMode(ViewMode viewmode, int duration,
			TweenEquation ease) {
		if (viewmode == null || model == null)
			return;
		// Flat gestures are turned off first, and only the line-flat case turns them back on.
		gesture.isflat = false;
		if (model != null) {
			synchronized (this.model) {
				if (model != null) {
					player_viewmodel = viewmode;
					model.animating = true;
					model.viewMode = viewmode;
					float targetpitch = 0;
					// For a FlatModel, line-flat and plane fall back to the default branch, while
					// model.viewMode still holds the requested mode.
					if (model instanceof FlatModel) {
						if (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT
								|| player_viewmodel == ViewMode.VIEWMODE_PLANE)
							player_viewmodel = ViewMode.VIEWMODE_DEF;
					}
					// When the saved pitch differs from the model's, it becomes the target; coming
					// back from little planet (pitch -M_PI_2) therefore tweens to the pitch in use
					// before.
					targetpitch = model.pitch;
					if (oldpitch != model.pitch)
						targetpitch = oldpitch;

					switch (player_viewmodel) {
					case VIEWMODE_DEF:
						animation.SetAnimation(ViewData.deffov, targetpitch,
								model.yaw, 0, 0.1f, duration, ease);
						break;
					case VIEWMODE_FISHEYE:
						animation.SetAnimation(ViewData.fisheyefov, targetpitch,
								model.yaw, -1.2f, 0.34f,
								duration, ease);
						break;
					case VIEWMODE_LITTLEPLANET:
						// Saves the current pitch before the tween to -M_PI_2, so a later mode
						// change can restore it.
						oldpitch = model.pitch;
						animation.SetAnimation(ViewData.littleplanetfov,
								-M_PI_2, model.yaw, -0.999f, 0.001f, duration,
								ease);
						break;
					case VIEWMODEL_SPHERE:
						animation.SetAnimation(ViewData.spherefov, targetpitch,
								model.yaw, -1.2f, 0.34f,
								duration, ease);
						break;
					case VIEWMODEL_LINEFLAT:
						// Line flat resets offsets and sets the gesture scale to 0.6, then tweens
						// the scale toward 1.
						gesture.isflat = true;
						gesture.xyScale = 0.6f;
						gesture.xOffset = 0;
						gesture.yOffset = 0;
						if (model != null) {
							model.translateY = 0;
							model.translateX = 0;
							gesture.xyScale = 0.6f;
						}
						animation.SetscaleinitAnimation(1, duration, ease);
						break;
					// Other modes, such as VR and wide angle, start no tween in this method.
					default:
						break;
					}
				}
			}
		}
	}

	public void setAnimationViewMode(ViewMode viewmode, float fov, float atv,
			float ath, float zoffset, float znear) {
		if (viewmode == null || model == null)
			return;
		// The tween is started before the mode fields change. animating is then cleared by
		// onEvent on completion.
		this.animation.SetAnimation(viewmode, fov, atv, ath, zoffset, znear);
		player_viewmodel = viewmode;
		if (model != null) {
			synchronized (this) {
				model.animating = true;
			}
			model.viewMode = viewmode;
		}
		if (model instanceof FlatModel) {
			if (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT)
				player_viewmodel = ViewMode.VIEWMODE_DEF;
		}
		// On a SphereRenderer every request ends as wide angle, whatever mode was passed.
		if (model instanceof SphereRenderer) {
			if (player_viewmodel != ViewMode.VIEWMODEL_WIDE_ANGLE)
				player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
		}

	}

	public void setViewMode(ViewMode viewmodel) {
		if (viewmodel == null || model == null)
			return;
		// Switches at once with no tween: the mode's fov from the view data becomes the current
		// fov, the rounding value and the gesture fov; ViewData must already be set.
		player_viewmodel = viewmodel;
		switch (player_viewmodel) {
		case VIEWMODE_DEF:
			ViewData.curfov = ViewData.deffov;
			break;
		case VIEWMODE_FISHEYE:
			ViewData.curfov = ViewData.fisheyefov;
			break;
		case VIEWMODE_LITTLEPLANET:
			ViewData.curfov = ViewData.littleplanetfov;
			break;
		case VIEWMODEL_SPHERE:
			ViewData.curfov = ViewData.spherefov;
			break;
		default:
			ViewData.curfov = ViewData.deffov;
			break;

		}
		// VR, plane, line-flat and wide-angle modes take the default fov through the default
		// branch.
		model.fovRoundValue = ViewData.curfov;
		gesture.setFovy(ViewData.curfov);

		if (model != null) {
			model.animating = false;
			model.viewMode = viewmodel;
		}
		if (model instanceof FlatModel) {
			if (player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT)
				player_viewmodel = ViewMode.VIEWMODE_DEF;
		}
	}


	/**
	 * 更新模式角度 处理手机滑动动画
	 */
	private void updateModelAngles() {
		// Runs on every frame from onDrawFrame; no model value changes until both the view data
		// and a view mode are set.
		if (ViewData == null) {
			return;
		}
		if (player_viewmodel == null) {
			return;
		}
		// Pitch is clamped to [vlookatmin, vlookatmax] after conversion, in the gesture first and
		// in the model again below.
		if (this.gesture.pitch >= MathUtil.toPitchRadians(ViewData.vlookatmax))
			this.gesture.pitch = MathUtil.toPitchRadians(ViewData.vlookatmax);
		if (this.gesture.pitch <= MathUtil.toPitchRadians(ViewData.vlookatmin))
			this.gesture.pitch = MathUtil.toPitchRadians(ViewData.vlookatmin);
		// Yaw clamps compare in the opposite direction to the pitch clamps: a yaw at or below the
		// converted hlookatmax is raised to it, and one at or above the converted hlookatmin is
		// lowered to it; a limit of exactly 180 or -180 turns off that side.
		if (this.gesture.yaw <= MathUtil.toYawRadians(ViewData.hlookatmax)&&ViewData.hlookatmax != 180.0f)
			this.gesture.yaw = MathUtil.toYawRadians(ViewData.hlookatmax);
		if (this.gesture.yaw >= MathUtil.toYawRadians(ViewData.hlookatmin)&&ViewData.hlookatmin != -180.0f)
			this.gesture.yaw = MathUtil.toYawRadians(ViewData.hlookatmin);
		// Java's % keeps the sign, so 7.0 becomes about 0.717 and -7.0 becomes about -0.717; yaw
		// stays strictly between -2π and 2π.
		this.gesture.yaw = (float) (this.gesture.yaw % (2.0f * Math.PI));

		// Index 0 is used as roll, 1 as pitch and 2 as yaw, below.
		float[] euler = gesture.getEuler();

		// 上面信息更新完毕后，全都赋值给 model
		if (this.model != null) {
			/**
			 * 判断临界值
			 */
			correctOutOfRange();

			// Before the fold-in, correctOutOfRange has checked the mode as it stood, so a flat
			// mode on a FlatModel can still get a line-flat correction this frame.
			if (model instanceof FlatModel) {
				if (player_viewmodel == ViewMode.VIEWMODE_PLANE
						|| player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT) {
					player_viewmodel = ViewMode.VIEWMODE_DEF;
				}
			}
			// 在动画执行中，止停视角滚动
			if (!this.model.animating) {
				/**
				 * 视角自动滚动处理
				 */
				if (isautoplay)
					autoRotate(euler);

				// 限制视角范围
				model.yaw = euler[2];
				model.yaw = (float) (model.yaw % (2.0f * Math.PI));
				if (this.model.yaw <= MathUtil.toYawRadians(ViewData.hlookatmax)&&ViewData.hlookatmax != 180.0f)
					this.model.yaw = MathUtil.toYawRadians(ViewData.hlookatmax);
				if (this.model.yaw >= MathUtil.toYawRadians(ViewData.hlookatmin)&&ViewData.hlookatmin != -180.0f)
					this.model.yaw = MathUtil.toYawRadians(ViewData.hlookatmin);
				model.pitch = euler[1];
				if (this.model.pitch >= MathUtil.toPitchRadians(ViewData.vlookatmax))
					this.model.pitch = MathUtil.toPitchRadians(ViewData.vlookatmax);
				if (this.model.pitch <= MathUtil.toPitchRadians(ViewData.vlookatmin))
					this.model.pitch = MathUtil.toPitchRadians(ViewData.vlookatmin);

				// 缩放动画后修正平移边界
				if (IsflatscaleAnima) {
					// Runs once after a scale tween: with a scale of at least 1, each offset is
					// limited to ±(scale-1), so scale 1.5 with xOffset 0.8 becomes 0.5 and xOffset
					// -0.9 becomes -0.5; below 1, both offsets go to 0.
					IsflatscaleAnima = false;
					if (this.gesture.xyScale >= 1) {
						if (this.gesture.xOffset >= this.gesture.xyScale - 1)
							this.gesture.xOffset = this.gesture.xyScale - 1;
						else if (this.gesture.xOffset <= -(this.gesture.xyScale - 1))
							this.gesture.xOffset = 1 - this.gesture.xyScale;
						if (this.gesture.yOffset >= this.gesture.xyScale - 1) {
							this.gesture.yOffset = this.gesture.xyScale - 1;
						} else if (this.gesture.yOffset <= -(this.gesture.xyScale - 1)) {
							this.gesture.yOffset = 1 - this.gesture.xyScale;
						}
					} else {
						this.gesture.yOffset = 0;
						this.gesture.xOffset = 0;
					}
				}
				// Flat translation and scale only follow the gesture while no view-mode animation
				// is running.
				model.translateX = this.gesture.xOffset;
				model.scaleFactor = this.gesture.xyScale;
				model.translateY = this.gesture.yOffset;
			}
			// fov, roll and view size are copied even while animating, so pinch zoom still works
			// during a mode tween.
			this.model.fov = (gesture.getFovy());
			model.roll = euler[0];
			model.viewWidth = width;
			model.viewHeight = height;
			// Little-planet and flat pitches are not saved, so oldpitch keeps the last normal
			// pitch to return to.
			if (player_viewmodel != ViewMode.VIEWMODE_LITTLEPLANET
					&& player_viewmodel != ViewMode.VIEWMODEL_LINEFLAT
					&& player_viewmodel != ViewMode.VIEWMODE_PLANE) {
				this.oldpitch = model.pitch;
			}
			this.model.viewMode = player_viewmodel;
		}
	}

	/**
	 * @Description:
	 * 判断视角是否超出范围, 超出时以动画恢复到边界值
	 * @return void
	 * @throws
	 */
	private void correctOutOfRange() {
		// Quick exit without the lock, then a re-check inside it; the flag only becomes true when
		// a posted runnable runs, which clears it again when its tween completes.
		if (isoutofrange)
			return;
		synchronized (this) {
			if (!model.animating && !isoutofrange && player_viewmodel != null) {
				switch (player_viewmodel) {
				case VIEWMODE_DEF:
					if (isGestureUP) {
						// Written as !(fov <= max), so a NaN fov also counts as too large here.
						if (!(gesture.getFovy() <= ViewData.deffovmax)) {
							// The tween is started from the main thread by the handler, not from
							// the GL thread that found the fov out of range.
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.deffovmax, 1);
								}
							});
						}
						if (gesture.getFovy() < ViewData.deffovmin) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.deffovmin, 1);
								}
							});
						}
					}
					break;
				case VIEWMODE_FISHEYE:
					if (isGestureUP) {
						if (gesture.getFovy() > ViewData.fisheyefovmax) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.fisheyefovmax, 1);
								}
							});
						}
						if (gesture.getFovy() < ViewData.fisheyefovmin) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.fisheyefovmin, 1);
								}
							});
						}
					}
					break;
				case VIEWMODE_LITTLEPLANET:
					if (isGestureUP) {
						if (gesture.getFovy() > ViewData.littleplanetfovmax) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.littleplanetfovmax, 1);
								}
							});
						}
						if (gesture.getFovy() < ViewData.littleplanetfovmin) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.littleplanetfovmin, 1);
								}
							});
						}
					}
					break;
				case VIEWMODEL_SPHERE:
					if (isGestureUP) {
						if (gesture.getFovy() > ViewData.spherefovmax) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.spherefovmax, 1);
								}
							});
						}
						if (gesture.getFovy() < ViewData.spherefovmin) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									isoutofrange = true;
									setAnimaFov(ViewData.spherefovmin, 1);
								}
							});
						}
					}

					break;
				case VIEWMODEL_LINEFLAT:
					// Scale outside [flatScalemin, flatScalemax] tweens back to the bound it
					// crossed, and only when no scale tween is running.
					if (isGestureUP) {
						if (!IsflatscaleAnima) {
							if (gesture.xyScale > ViewData.flatScalemax) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										isoutofrange = true;
										setscaleAnimation(ViewData.flatScalemax,
												1);
									}
								});
							} else if (gesture.xyScale < ViewData.flatScalemin) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										isoutofrange = true;
										setscaleAnimation(ViewData.flatScalemin,
												1);
									}
								});
							}
						}
					}
					// Offset checks need no finger lift, but are skipped while a flat move or
					// scale tween runs.
					if (!IsflatmoveAnima && !IsflatscaleAnima) {
						// With scale above 1, each offset may reach ±(scale-1); for example, scale
						// 1.4 with xOffset 0.6 tweens xOffset to 0.4.
						if (this.gesture.xyScale > 1) {
							if (gesture.xOffset > gesture.xyScale - 1) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										isoutofrange = true;
										animation.SetXoffsetAnimation(
												gesture.xyScale - 1, 1,
												Circ.OUT);
									}
								});
							} else if (gesture.xOffset < -(gesture.xyScale - 1)) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										isoutofrange = true;
										animation.SetXoffsetAnimation(
												1 - gesture.xyScale, 1,
												Circ.OUT);
									}
								});
							}
							if (gesture.yOffset > gesture.xyScale - 1) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										isoutofrange = true;
										animation.SetYoffsetAnimation(
												gesture.xyScale - 1, 1,
												Circ.OUT);
									}
								});
							} else if (gesture.yOffset < -(gesture.xyScale - 1)) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										isoutofrange = true;
										animation.SetYoffsetAnimation(
												1 - gesture.xyScale, 1,
												Circ.OUT);
									}
								});
							}
						} else {
							// At scale 1 or less nothing may be offset, so any offset is tweened
							// back to (0, 0) in one xy tween.
							if (gesture.yOffset != 0 || gesture.xOffset != 0) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										isoutofrange = true;
										animation.SetxyAnimation(0, 0, 1,
												Circ.OUT);
									}
								});
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private void autoRotate(float[] euler) {
		// The gyro, or a touch in move or scale mode, counts as user movement and pauses
		// auto-rotation.
		if (gesture.gyroEnable) {
			isgestureMove = true;
		} else if (gesture.touchMode == gesture.TOUCHMODE_MOVE
				|| gesture.touchMode == gesture.TOUCHMODE_SCALE) {
			// 手势操作中
			isgestureMove = true;
		} else {
			isgestureMove = false;
		}

		// On the first idle call currenttime is 0 and is set to now, so the first delta added to
		// process is 0.
		if (!isgestureMove) {
			if (currenttime == 0)
				currenttime = System.currentTimeMillis();
			process += (float) (System.currentTimeMillis() - currenttime);
			// Rotation begins only after pausetimes seconds of idle time; with pausetimes 2 that
			// is 2000 ms.
			if (process >= this.pausetimes * 1000) {
				// Each idle frame turns yaw by ath degrees (0.1 degrees is about 0.001745 radians)
				// and moves a nonzero pitch toward 0 by the same amount.
				gesture.yaw -= Math.toRadians(ath);
				if (gesture.pitch > 0)
					gesture.pitch -= Math.toRadians(Math.abs(ath));
				else if (gesture.pitch < 0)
					gesture.pitch += Math.toRadians(Math.abs(ath));
			}
		} else {
			// Any movement restarts the idle count from zero.
			currenttime = 0;
			process = 0;
		}
		// Updated on every call, so the next delta is the time between frames.
		currenttime = System.currentTimeMillis();
	}

	public void setIsautoplay(boolean value) {
		this.isautoplay = value;
	}

	public void setautoPlayValue(float value) {
		this.ath = value;
	}

	public void setPausetimes(float value) {
		this.pausetimes = value;
	}

	public ViewMode getPlayer_viewmodel() {
		return player_viewmodel;
	}

	@Override
	public void onEvent(int type, BaseTween<?> source) {
		if (model == null) {
			return;
		}
		switch (type) {
		// The tween engine's COMPLETE event releases all animation flags and allows the next
		// out-of-range correction.
		case TweenCallback.COMPLETE:// 动画完成
			this.model.animating = false;
			IsgesturemoveAnima = false;
			IsgesturefovAnima = false;
			IsflatmoveAnima = false;
			isoutofrange = false;
			break;
		}

	}

	public void setImageViewData( ImageViewData ImageViewData) {
		this.ViewData = ImageViewData;
		// The data is kept even without a model, and updateModelAngles can use it later; angles,
		// fov and mode are applied only when a model is present.
		if (model == null) {
			return;
		}

		this.getViewMode();
		boolean isgyroEnable = gesture.getGyroEnable();
		// Pitch uses a plain degree-to-radian conversion, while yaw goes through
		// MathUtil.toYawRadians and is wrapped by the signed %.
		gesture.pitch = (float) Math.toRadians(ViewData.vlookat);
		gesture.yaw = (float) (MathUtil.toYawRadians(ViewData.hlookat) % (2.0f * Math.PI));

		this.model.vrFov = ViewData.vrfov;
		this.model.eyeSeparation = ViewData.righteye;
		// In retain mode the current mode is kept and the data's mode string is ignored; otherwise
		// an empty string keeps any mode already chosen, and an unknown string also leaves it
		// unchanged.
		if (!isretain_mode) {
			this.gesture.setGyroEnable(ViewData.gyroEnable);
			// Mode names are matched without regard to case, so "FishEye" picks fisheye mode.
			if (TextUtils.isEmpty(ViewData.viewmode)
					&& player_viewmodel == null)
				player_viewmodel = ViewMode.VIEWMODE_DEF;
			else if ("default".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODE_DEF;
			else if ("fisheye".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODE_FISHEYE;
			else if ("vr".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODE_VR_HORIZONTAL;
			else if ("vr_vertical".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODE_VR_VERTICAL;
			else if ("flat".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODE_PLANE;
			else if ("littleplanet".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODE_LITTLEPLANET;
			else if ("sphere".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODEL_SPHERE;
			else if ("lineflat".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODEL_LINEFLAT;
			else if ("wideangle".equalsIgnoreCase(ViewData.viewmode))
				player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
		}
		// Ensures a mode on first use, for example in retain mode before any mode was ever set.
		if (player_viewmodel == null)
			player_viewmodel = ViewMode.VIEWMODE_DEF;
		// The gyro state read on entry is written back, so the gesture ends this call with the
		// gyro setting it had before.
		this.gesture.setGyroEnable(isgyroEnable);
		// A SphereRenderer always forces wide-angle mode, overriding the configured string and
		// retain mode.
		if (model != null && model instanceof SphereRenderer) {
			player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
		}
		this.model.viewMode = player_viewmodel;

		// Same mode-to-fov table as setViewMode; modes without their own fov use deffov.
		switch (player_viewmodel) {
		case VIEWMODE_DEF:
			ViewData.curfov = ViewData.deffov;
			break;
		case VIEWMODE_FISHEYE:
			ViewData.curfov = ViewData.fisheyefov;
			break;
		case VIEWMODE_LITTLEPLANET:
			ViewData.curfov = ViewData.littleplanetfov;
			break;
		case VIEWMODEL_SPHERE:
			ViewData.curfov = ViewData.spherefov;
			break;
		default:
			ViewData.curfov = ViewData.deffov;
			break;

		}

		this.model.fovRoundValue = ViewData.curfov;
		this.gesture.setFovy(ViewData.curfov);
	}


	/**
	 * @Title: calWinPointByDeg
	 * @Description: 视野角度转换成屏幕坐标值(画在原点)
	 * @param x
	 *            水平角度
	 * @param y
	 *            垂直角度
	 * @param sizeW
	 *            允许超出窗体的宽度
	 * @param sizeH
	 *            允许超出窗体的高度
	 * @return
	 * @return PointF
	 * @throws
	 */
	public PointF calWinPointByDeg(float x, float y, int sizeW, int sizeH) {
		// Integer.MIN_VALUE in both coordinates marks a point that cannot be shown: no model,
		// missing matrices, behind the view, or off screen.
		if (model == null) {
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
		}
		float[] modelmatrix = model.getViewMatrix();
		float[] projmatrix = model.getProjectionMatrix();
		if (projmatrix == null || modelmatrix == null)
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);

		// Adds π/2 to the yaw so the angle matches the vector convention of
		// MathUtil.anglesToVector. getYawAndPitchPointF subtracts this offset again.
		return calWinPoint((float) Math.toRadians(x) + M_PI_2,
				(float) Math.toRadians(y), modelmatrix,
				projmatrix, viewMatrix, sizeW, sizeH);
	}

	/**
	 * @Title: calWinPointByDegLeftEye
	 * @Description: 左眼的视野角度转换成屏幕坐标值(画在原点)
	 * @param @param x
	 * @param @param y
	 * @param @param sizeW
	 * @param @param sizeH
	 * @param @return 设定文件
	 * @return PointF 返回类型
	 * @throws
	 */
	public PointF calWinPointByDegLeftEye(float x, float y, int sizeW, int sizeH) {
		if (model == null) {
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
		}
		float[] modelmatrix = model.getLeftEyeMatrix();
		float[] projmatrix = model.getProjectionMatrix();
		if (projmatrix == null || modelmatrix == null)
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);

		// The left eye uses the left half of the model's view, so a width of 1080 gives the
		// viewport {0, 0, 540, height}.
		int[] viewmatrix = {0, 0, model.viewWidth/2, model.viewHeight};
		return calWinPoint((float) Math.toRadians(x) + M_PI_2,
				(float) Math.toRadians(y), modelmatrix,
				projmatrix, viewmatrix, sizeW, sizeH);
	}

	/**
	 * @Title: calWinPointByDegRightEye
	 * @Description: 右眼的视野角度转换成屏幕坐标值(画在原点)
	 * @param @param x
	 * @param @param y
	 * @param @param sizeW
	 * @param @param sizeH
	 * @param @return 设定文件
	 * @return PointF 返回类型
	 * @throws
	 */
	public PointF calWinPointByDegRightEye(float x, float y, int sizeW, int sizeH) {
		if (model == null) {
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
		}
		float[] modelmatrix = model.getRightEyeMatrix();
		float[] projmatrix = model.getProjectionMatrix();
		if (projmatrix == null || modelmatrix == null)
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
		float fingX = 0, fingY = 0, fingZ = 0;

		// The right-eye viewport starts at half the width; unlike calWinPoint, this path leaves
		// element 14 of the eye matrix as it is.
		int[] viewmatrix = {model.viewWidth/2, 0, model.viewWidth/2, model.viewHeight};
		fingX = (float) Math.toRadians(x) + M_PI_2;
		fingY = (float) Math.toRadians(y);
		//转换成向量
		float radianX = fingX;
		float radianY = fingY;
		float[] normalvec = MathUtil.anglesToVector(new float[]{radianX, radianY});
		//缩放向量点
		float time = fov
				/ ((float) Math.sqrt(normalvec[0] * normalvec[0]
						+ normalvec[1] * normalvec[1] + normalvec[2]
						* normalvec[2]));
		normalvec[0] = time * normalvec[0];
		normalvec[1] = time * normalvec[1];
		normalvec[2] = time * normalvec[2];
		fingX = normalvec[0];
		fingY = normalvec[1];
		fingZ = normalvec[2];
		float[] winpos = new float[3];
		GLU.gluProject(fingX, fingY, fingZ, modelmatrix, 0, projmatrix, 0,
				viewmatrix, 0, winpos, 0);

		// Window depth outside (0, 1] means the point is outside the depth range, for example
		// behind the camera.
		if (winpos[2] <= 0 || winpos[2] > 1)
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);

		// The accepted x range is [half width - sizeW/2, full width + sizeW); with a view width of
		// 1080 and sizeW 100, that is [490, 1180).
		if ((winpos[0] < viewmatrix[2] - sizeW/2 || winpos[0] >= viewmatrix[2]*2+sizeW)
				|| (winpos[1] < -sizeH || winpos[1] >= viewmatrix[3] + sizeH))
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
		else
			return new PointF(winpos[0], viewmatrix[3] - (1) - winpos[1]);
	}

	/**
	 * @Title: calWinPoint
	 * @Description: 视野角度转换成屏幕坐标值(画在原点)
	 * @param @param x
	 * @param @param y
	 * @param @param sizeW
	 * @param @param sizeH
	 * @param @return 设定文件
	 * @return PointF 返回类型
	 * @throws
	 */
	public PointF calWinPoint(float degx, float degy, float[] modelmatrix,
			float[] projmatrix, int[] viewmatrix, int sizeW, int sizeH) {
		float x = 0, y = 0, z = 0;
		//转换成向量
		float radianX = degx;
		float radianY = degy;
		// The angles become a direction, which is scaled to length fov so it lies on a sphere of
		// radius 3.
		float[] normalvec = MathUtil.anglesToVector(new float[]{radianX, radianY});
		//缩放向量点
		float time = fov
				/ ((float) Math.sqrt(normalvec[0] * normalvec[0]
						+ normalvec[1] * normalvec[1] + normalvec[2]
						* normalvec[2]));
		normalvec[0] = time * normalvec[0];
		normalvec[1] = time * normalvec[1];
		normalvec[2] = time * normalvec[2];
		x = normalvec[0];
		y = normalvec[1];
		z = normalvec[2];
		float[] winPos = new float[3];
		// Element 14 of a column-major 4x4 matrix is the z translation; it is zeroed in the array
		// passed in, so the projection acts as if the eye sat at the sphere's centre.
		modelmatrix[14] = 0.0f;
		GLU.gluProject(x, y, z, modelmatrix, 0, projmatrix, 0, viewmatrix, 0,
				winPos, 0);

		// Points with window depth outside (0, 1] are not in the visible depth range and are
		// rejected.
		if (winPos[2] <= 0 || winPos[2] > 1)
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);

		// sizeW and sizeH widen the accepted area on each side; with a width of 1080 and sizeW 50,
		// x is accepted in [-50, 1130).
		if ((winPos[0] < -sizeW || winPos[0] >= viewmatrix[2] + sizeW)
				|| (winPos[1] < -sizeH || winPos[1] >= viewmatrix[3] + sizeH))
			return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
		else
			return new PointF(winPos[0], viewmatrix[3] - (1) - winPos[1]);
	}

	/**
	 * @Title: calDegByWinPointX
	 * @Description: 点击屏幕上某个的点获取视角,直接画在原点
	 * @param x  获取点时的X值
	 * @param y  获取点时的Y值
	 * @return PointF
	 * @throws
	 */
	public PointF calDegByWinPointX(float within_surface_x,
			float within_surface_y) {
		if (model == null) {
			return new PointF(0, 0);
		}
		// A local viewport over the whole surface; it hides the field of the same name.
		int[] viewMatrix = new int[4];
		viewMatrix[0] = 0;
		viewMatrix[1] = 0;
		viewMatrix[2] = width;
		viewMatrix[3] = height;
		// Without a model the result is (0, 0), which cannot be told apart from the real angle (0,
		// 0).
		return calDegByWinPoint(within_surface_x, within_surface_y, viewMatrix,
				model.getViewMatrix());

	}

	/**
	 * @Title: calDegByWinPointXLeft
	 * @Description: 点击屏幕上某个的点获取视角,直接画在原点(左眼)
	 * @param @param within_surface_x
	 * @param @param within_surface_y
	 * @param @return 设定文件
	 * @return PointF 返回类型
	 * @throws
	 */
	public PointF calDegByWinPointXLeft(float within_surface_x,
			float within_surface_y) {
		if (model == null) {
			return new PointF(0, 0);
		}
		int[] viewMatrix = new int[4];
		viewMatrix[0] = 0;
		viewMatrix[1] = 0;
		viewMatrix[2] = width/2;
		viewMatrix[3] = height;
		return calDegByWinPoint(within_surface_x, within_surface_y, viewMatrix,
				model.getLeftEyeMatrix());

	}

	/**
	 * @Title: calDegByWinPointXRight
	 * @Description: 点击屏幕上某个的点获取视角,直接画在原点(右眼)
	 * @param @param within_surface_x
	 * @param @param within_surface_y
	 * @param @return 设定文件
	 * @return PointF 返回类型
	 * @throws
	 */
	public PointF calDegByWinPointXRight(float within_surface_x,
			float within_surface_y) {
		if (model == null) {
			return new PointF(0, 0);
		}
		int[] viewMatrix = new int[4];
		// The right eye's viewport begins at half the width, so window x values at or beyond
		// width/2 map into it.
		viewMatrix[0] = width/2;
		viewMatrix[1] = 0;
		viewMatrix[2] = width/2;
		viewMatrix[3] = height;
		return calDegByWinPoint(within_surface_x, within_surface_y, viewMatrix,
				model.getRightEyeMatrix());

	}

	/**
	 * @Title: calDegByWinPoint
	 * @Description: 点击屏幕上某个的点获取视角
	 * @param within_surface_x
	 *            获取点时的X值
	 * @param within_surface_y
	 *            获取点时的Y值
	 * @return PointF 返回类型
	 * @throws
	 */
	public PointF calDegByWinPoint(float within_surface_x,
			float within_surface_y, int[] viewMatrix, float[] modelMatrix) {

		// model must be non-null when this is called directly, since the projection matrix is read
		// here without a check.
		float[] projmatrix = model.getProjectionMatrix();

		if (projmatrix == null || modelMatrix == null)
			return new PointF(0, 0);

		float[] pos = new float[4];
		// The translation is zeroed in place in the array passed in, just as in calWinPoint, so
		// both directions use the same eye position.
		modelMatrix[14] = 0.0f;

		// pos 为世界坐标值, 窗口深度取0.7
		GLU.gluUnProject(within_surface_x, viewMatrix[3] - 1
				- within_surface_y, 0.7f, modelMatrix, 0, projmatrix, 0,
				viewMatrix, 0, pos, 0);

		// The unprojected point is turned into two angles, which getYawAndPitchPointF treats as
		// radians.
		pos = MathUtil.toAngles(pos);
		return new PointF(pos[0], pos[1]);
	}

	/**
	 * @Title: getCenterYawAndPitchPoint
	 * @Description: 获取当前的视角中心点的yaw和pitch
	 * @param modeltype
	 *            渲染模式:双眼/左眼/右眼模式;
	 * @param y
	 *            屏幕垂直坐标;
	 * @return PointF
	 * @throws
	 */
	public PointF getCenterYawAndPitchPoint(ViewModeType modeltype, int y) {
		PointF ptwinpoint = new PointF(-1.0f, -1.0f);
		// The x sampled is the centre of the whole view or of one eye's half, so a width of 1080
		// gives 540, 270 or 810; a null type returns (-1, -1).
		if (modeltype == ViewModeType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE) {
			ptwinpoint = calDegByWinPointX(width / 2, y);
		} else if (modeltype == ViewModeType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
			ptwinpoint = calDegByWinPointXLeft(width / 4, y);
		} else if (modeltype == ViewModeType.GLPLAYERRENDERMODELTYPE_RIGHTEYE) {
			ptwinpoint = calDegByWinPointXRight(width * 3 / 4, y);
		}
		return ptwinpoint;
	}

	/**
	 * @Title: getYawAndPitchPointF
	 * @Description: 屏幕上某点对应的经纬度(角度)
	 * @param @param
	 *            px
	 * @param @param
	 *            py
	 * @param @return
	 *            设定文件
	 * @return PointF 返回类型
	 * @throws
	 */
	public PointF getYawAndPitchPointF(float px, float py) {
		PointF ptwinpoint = calDegByWinPointX(px, py);
		PointF point = new PointF(-1.0f, -1.0f);
		// 弧度转换为角度并减去水平偏移
		point.x = ((float) Math.toDegrees(ptwinpoint.x)) - 90;
		// A PanoRenderer uses a 180-degree offset instead of 90; an x of π radians gives 90
		// degrees normally and 0 degrees for a PanoRenderer.
		if (model instanceof PanoRenderer) {
			point.x = ((float) Math.toDegrees(ptwinpoint.x)) - 180;
		}
		// Pitch is only converted to degrees, with no offset.
		point.y = ((float) Math.toDegrees(ptwinpoint.y));
		return point;
	}
}
