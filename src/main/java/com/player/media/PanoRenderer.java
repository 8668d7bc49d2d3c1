/*
 * Keeps a panorama view in step with touch, gyro and tween input, and draws the current panorama
 * model on each GL frame. onDrawFrame first runs the queued PlayerEvents on the render thread,
 * then advances the tween manager. clampLookAngles then bounds the gesture's pitch, yaw and fov
 * against the ImageViewData limits and copies the result into the model before drawing. The
 * view-mode setters and setImageViewData choose the effective ViewMode and which touch listener
 * the surface uses. The calWinPoint and calDegByWinPoint helpers convert between look angles and
 * screen pixels with GLU projection.
 */
package com.player.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.ImageViewData;
import com.player.render.FlatModel;
import com.player.render.PanoramaRenderer;
import com.player.render.WideAngleRenderer;
import com.player.renderer.PanoPlayerSurfaceView;
import com.player.panoplayer.IScreenShot;
import com.player.panoplayer.ViewMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PanoRenderer implements GLSurfaceView.Renderer,TweenCallback,RenderModeListener{
	/**
	 * Quarter turn (pi/2), used as the hard pitch bound and as the yaw offset when projecting
	 * degree input.
	 */
	private static float M_PI_2 =	1.57079632679489661923f	;
	/**
	 * Holds the live pitch, yaw and fov that clampLookAngles reads and bounds on every frame.
	 */
	public PanoramaTouchHandler gesture;
	public TouchDragZoomListener flatTouch;
	protected PanoPlayerSurfaceView panoView;
	protected Context context;
	protected int width;
	protected int height;
	/**
	 * Effective mode; clampLookAngles writes it into model.viewMode on every frame, so it wins
	 * over any value set directly on the model.
	 */
	protected ViewMode player_viewmodel = ViewMode.VIEWMODE_DEF;
	public PanoramaRenderer model;
	/**
	 * Synchronized because callers on other threads add to it while onDrawFrame drains it on the
	 * GL thread.
	 */
	public List<PlayerEvent> events = Collections.synchronizedList(new ArrayList<PlayerEvent>());
	public GradAnimation animation = null;
	/**
	 * Viewport {0, 0, width, height}, rebuilt only in onSurfaceChanged and used by
	 * calWinPointByDeg; it is null until the surface has been sized once.
	 */
	public int[] viewMatrix;
	final float fov = 3.0f;
	ImageViewData ViewData;
	/**
	 * Stored by setWideScale and pushed to the model in each clampLookAngles pass, not applied
	 * immediately.
	 */
	float modelscale = 1.0f;

	int[] pboIds = new int[1];
	
	public static enum RenderModelType{
		GLPLAYERRENDERMODELTYPE_DEFAULTEYE,
		GLPLAYERRENDERMODELTYPE_LEFTEYE,
		GLPLAYERRENDERMODELTYPE_RIGHTEYE

	}
	
	public PanoRenderer(PanoPlayerSurfaceView panoView, Context context){
		this.panoView = panoView;
		this.context = context;
		gesture = new PanoramaTouchHandler(panoView.getContext(),this);
		this.panoView.setOnTouchListener(gesture);
		flatTouch = new TouchDragZoomListener(context);
		animation = new GradAnimation(this);
		ViewData = new ImageViewData();
	}
	
	public PanoPlayerSurfaceView getPanoView(){
		return panoView;
	}


	public Context getContext(){
		return this.context;
	}
	
	/**
	 * Order matters: queued events run first so GL work such as screenshots happens on this
	 * thread, then tweens move the view, then limits are enforced, and only then is the frame
	 * cleared and drawn.
	 */
	public void onDrawFrame(GL10 unused) {

        while(events.size() > 0) events.remove(0).run();
        // Advances tweens by a fixed 20 units per frame, not by elapsed time, so animation speed
        // follows the frame rate.
        if(animation.manager != null) animation.manager.update(20f);
		clampLookAngles();
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		draw();
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig arg1) {	
		Log.e("onSurfaceCreated", "onSurfaceCreated");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * Records the surface size used for screenshots, the model's view size and the default
	 * projection viewport.
	 */
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		this.width = width;
		this.height = height;
		viewMatrix = new int[]{0,0,width,height};
	}
	/**
	 * Does nothing until setMode has supplied a model; the program and texture unit 0 are bound
	 * before the model renders.
	 */
	protected void draw() {
		if(model != null) {
			GLES20.glUseProgram(model.getProgram());
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			model.render();
		}
	}
	
	public void setZoomEnable(boolean flag )
	{
		gesture.setZoomEnabled(flag);
		
	}
	public void setEventListener(PanoramaTouchHandler.OnPanoramaLongPressListener mon)
	{
		gesture.setLongPressListener(mon);
	}
	/**
	 * Stores the flag both in the view data and in the gesture handler, but getGyroEnable reads
	 * only the gesture handler.
	 */
	public void setGyroEnable(boolean flag)
	{
		if(ViewData!=null)
		{
			ViewData.gyroEnable = flag;
		}
		
		
		gesture.setGyroEnabled(flag);
	}

	public boolean getGyroEnable()
	{
		return gesture.isGyroEnabled();
	}
	
	/**
	 * Queues the capture so glReadPixels runs on the GL thread at the start of the next
	 * onDrawFrame, before that frame's glClear; the callback is invoked on that thread too.
	 */
	public void getScreenShot(final IScreenShot callback) {
        events.add(new PlayerEvent(){
            public void run() { 
            	long start,end;
            	start = System.currentTimeMillis();
                // Four RGBA bytes per pixel, e.g. 1080 x 1920 gives 8,294,400 bytes.
                final int request_size = width * height * 4;
                ByteBuffer b =  ByteBuffer.allocate(request_size);
    			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, b);
    			end = System.currentTimeMillis();
    			Log.e("shot","end-start= " + (end-start) + " ms");
    			
    			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    			
    			{
		            // This is the buffer's backing array, so the row swaps below change what
		            // copyPixelsFromBuffer later reads from b.
		            byte[] pixels = b.array();
		            //OpenGL rows start at the bottom, so flip the image vertically
		            int bytesPerRow = width * 4;
		            int start_1 = 0;
		            byte[] temporary = new byte[bytesPerRow];
		            // Swaps row y with row height-1-y up to the middle: height 4 gives y = 0 and 1
		            // (0 with 3, 1 with 2); height 5 gives y = 0, 1 and 2, where row 2 swaps with
		            // itself.
		            for (int y = 0; y <= (height - 1)/2; y += 1) {
		                start_1 = y * bytesPerRow;

		                int opposite_row = height - 1 - y;
		                //swap rows
		                System.arraycopy(pixels,start_1,temporary,0,bytesPerRow);
		                System.arraycopy(pixels,opposite_row * bytesPerRow,pixels,start_1,bytesPerRow);
		                System.arraycopy(temporary,0,pixels,opposite_row * bytesPerRow,bytesPerRow);
		            }
    			}

        		// The buffer's position is still 0 here, so the whole flipped array is copied into
        		// the bitmap.
        		bmp.copyPixelsFromBuffer(b);
        		Log.e("shot","switch pixels");	        		

                callback.onGetScreenShot(bmp);
        		
            }
        });
    }
	
	@Override
	public void renderModeType(RenderModelType type) {
		
	}
	
	/**
	 * Changes only the stored size; viewMatrix keeps the size from the last onSurfaceChanged.
	 */
	public void setWidth(int no)
	{
		width = no;
	}
	
	public void setHeight(int no)
	{
		height = no;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * Registers this renderer as the model's render listener; mode must be non-null.
	 */
	public void setMode(PanoramaRenderer mode) {
		model = mode;
		model.setRenderListener(this);
	}
	
	public ViewMode getViewMode(){
		if(model != null)return model.viewMode;
		return null;
	}
	
	public void setXOffset(float value){
		if(model != null)model.setOffsetX(value);
	}
	
	public void setYOffset(float value){
		if(model != null)model.setOffsetY(value);
	}
	public void setWideScale(float value)
	{
		modelscale = value;
	}
	
	public void setAnimaXYOffset(float xpos, float ypos, int duration) {
		if(model == null)return;
		animation.SetxyAnimation(xpos,ypos,duration);
	}
	
	public void setAnimapitch(float pitch)
	{
		if(model == null)return;
		animation.SetpitchAnimation(pitch);
	}
	public void setAnimayaw(float yaw)
	{
		if(model == null)return;
		animation.SetyawAnimation(yaw);
	}
	/**
	 * Applies only when the model image has rz of -90 or -180 and distance is not zero. At fov 50
	 * or below it nudges fov directly by distance x 0.1; above that it starts a fisheye tween and
	 * locks the model until the tween ends.
	 */
	public void setfisheyeAnimationViewMode(float distance) {
		if(model == null)return;
		if(model.image.rz == -90)
		{
			if(distance>0)
			{
				// The check uses fov before the step, e.g. fov 49 and distance 20 gives 51, and
				// only the next call starts the animation.
				if(gesture.getFov() <=50.0f)
					gesture.setFov(gesture.getFov()+distance*0.1f);
				else
				{
					animation.SetfisheyeAnimation(ViewData.fov,0,-90,-1);
					model.locked = true;
				}
			}
			else if(distance<0)
			{
				if(gesture.getFov() <=50.0f) 
				{
					gesture.setFov(gesture.getFov()+distance*0.1f);
					if(gesture.getFov() < ViewData.fovmin)gesture.setFov(ViewData.fovmin);
				}
				else
				{	
					animation.SetfisheyeAnimation(50,0,-90,-0.2f);
					model.locked = true;
				}
			}
		}
		else if(model.image.rz == -180)
		{
			if(distance>0)
			{
				if(gesture.getFov() <=50.0f) 
					gesture.setFov(gesture.getFov()+distance*0.1f);
				else
				{
					animation.SetfisheyeAnimation(ViewData.fov,-90,180,0.9f);
					model.locked = true;
				}
			}
			else if(distance<0)
			{
				if(gesture.getFov() <=50.0f) 
				{
					gesture.setFov(gesture.getFov()+distance*0.1f);
					if(gesture.getFov() < ViewData.fovmin)gesture.setFov(ViewData.fovmin);
				}
				else
				{	
					animation.SetfisheyeAnimation(50,-15,180,0.9f);
					model.locked = true;
				}
			}
		}
		
	}
	/**
	 * Starts a tween toward the new mode and locks the model so clampLookAngles stops copying
	 * gesture angles until onEvent sees END; setViewMode is the immediate, unlocking counterpart.
	 */
	public void setAnimationViewMode(ViewMode viewmode,float fov,float atv,float ath,float zoffset,float znear) {
		if(viewmode == null)return;
		if(model == null)return;
		
		animation.SetAnimation(viewmode,fov,atv,ath,zoffset,znear);
		player_viewmodel = viewmode;
		if(model != null) 
		{
			model.locked = true;
			model.viewMode = viewmode;
		}

		// A FlatModel cannot stay in line-flat, and a WideAngleRenderer is always forced to wide
		// angle, whatever mode was asked for.
		if(((Object) model instanceof FlatModel) && player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT)player_viewmodel = ViewMode.VIEWMODE_DEF;
		if((model instanceof WideAngleRenderer) && player_viewmodel != ViewMode.VIEWMODEL_WIDE_ANGLE)
			{
				player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
			}
		
		// Line-flat drags go to the flat touch listener; every other mode routes touches to the
		// panorama gesture handler.
		if(player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT){
			if(flatTouch == null){
				
				flatTouch = new TouchDragZoomListener(context);
			}
			panoView.setOnTouchListener(flatTouch.getTouchListener());
		}else{
			panoView.setOnTouchListener(gesture);
		}
	}
	/**
	 * Switches mode at once and unlocks the model, so the next frame copies gesture angles into it
	 * again.
	 */
	public void setViewMode(ViewMode vmode) {
		if(vmode == null)return;
		if(model == null)return;
		
		player_viewmodel = vmode;
		if(model != null) 
		{
			model.locked = false;
			model.viewMode = vmode;
		}

		if(((Object) model instanceof FlatModel) && player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT)player_viewmodel = ViewMode.VIEWMODE_DEF;
		if((model instanceof WideAngleRenderer) && player_viewmodel != ViewMode.VIEWMODEL_WIDE_ANGLE)
			{
				player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
			}
		
		if(player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT){
			if(flatTouch == null){
				
				flatTouch = new TouchDragZoomListener(context);
			}
			panoView.setOnTouchListener(flatTouch.getTouchListener());
		}else{
			panoView.setOnTouchListener(gesture);
		}
	}
	
	/**
	 * Runs once per frame before drawing: bounds the gesture state, then writes pitch, yaw, fov,
	 * view size, scale and mode into the model.
	 */
	private void clampLookAngles() {
		// Keeps angles[1] + pitch within plus or minus pi/2 so the view cannot tip past straight
		// up or down.
		if (gesture.angles[1] + gesture.pitch > M_PI_2) { gesture.pitch = M_PI_2 - gesture.angles[1]; }
		if (gesture.angles[1] + gesture.pitch < -M_PI_2) { gesture.pitch = -M_PI_2 - gesture.angles[1]; }
		if (gesture.pitch >= GeometryUtil.toPitchRadians(ViewData.vlookatmax)) {gesture.pitch = GeometryUtil.toPitchRadians(ViewData.vlookatmax); }
		if (gesture.pitch <= GeometryUtil.toPitchRadians(ViewData.vlookatmin)) {gesture.pitch = GeometryUtil.toPitchRadians(ViewData.vlookatmin); }
		// The yaw limits are skipped when hlookatmax is 180 or hlookatmin is -180, so those values
		// leave that side unbounded.
		if (gesture.yaw <= GeometryUtil.toYawRadians(ViewData.hlookatmax) && ((ViewData.hlookatmax != 180.f))) {gesture.yaw = GeometryUtil.toYawRadians(ViewData.hlookatmax); }
		if (gesture.yaw >= GeometryUtil.toYawRadians(ViewData.hlookatmin)  && ((ViewData.hlookatmin != -180.f))) {gesture.yaw = GeometryUtil.toYawRadians(ViewData.hlookatmin); }
		// Java's % keeps the sign, so yaw stays within (-2pi, 2pi): 7.0 becomes about 0.717 and
		// -7.0 about -0.717.
		gesture.yaw = (float) (gesture.yaw % (2 * Math.PI));
		gesture.setMaxFov(ViewData.fovmax);
		gesture.setMinFov(ViewData.fovmin);
		
		float[] angles = gesture.getAngles();
		// The extra defovmax cap applies only in default mode.
		if(player_viewmodel == ViewMode.VIEWMODE_DEF){
			if(gesture.getFov() > ViewData.defovmax )gesture.setFov(ViewData.defovmax);
		}
		float nowfov = gesture.getFov();
		if(model!=null) {
			if(((Object) model instanceof FlatModel) && (player_viewmodel == ViewMode.VIEWMODE_PLANE || player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT))player_viewmodel = ViewMode.VIEWMODE_DEF;

			// model.fov is still the previous frame's value here, because nowfov is written to it
			// only further down. The fixed fisheye pose is used only while that equals the
			// configured fov.
			if(player_viewmodel == ViewMode.VIEWMODE_FISHEYE && (model.image != null && model.image.device == Image.DEVICE_SPHERE360 && (model.image.rz == -90||Math.abs(model.image.rz) ==180) &&
					model.fov == ViewData.fov))
			{
				if(model.image.rz == -90)
				{
					gesture.pitch = model.pitch = 0;
				}
				else if(Math.abs(model.image.rz) ==180)
				{
					gesture.pitch= model.pitch = -M_PI_2;
				}
				gesture.yaw = model.yaw = (float)(GeometryUtil.toYawRadians(ViewData.hlookat) % (2 * Math.PI));
			}
			else if(!model.locked)
			{
					// Skipped while the model is locked, so a running tween's writes to model
					// pitch and yaw are not overwritten by gesture angles.
					NormalViewMode(model,angles);
					
			}
			// These fields are rewritten on every frame whether or not the angles were copied
			// above.
			model.roll = 0.0f;
			model.viewWidth = width;
			model.viewHeight = height;
			model.setWideAngleScale(modelscale);

			model.fov = nowfov;
			model.viewMode = player_viewmodel;
		}
		
	}

	/**
	 * Copies gesture yaw (angles[2]) and pitch (angles[1]) into the model, applying the same
	 * horizontal and vertical limits as clampLookAngles.
	 */
	private void NormalViewMode(PanoramaRenderer model,float[] angles)
	{

		model.yaw = angles[2];
		if (model.yaw <= GeometryUtil.toYawRadians(ViewData.hlookatmax) && ((ViewData.hlookatmax != 180.f))) {model.yaw = GeometryUtil.toYawRadians(ViewData.hlookatmax); }
		if (model.yaw >= GeometryUtil.toYawRadians(ViewData.hlookatmin)   && ((ViewData.hlookatmin != -180.f))) {model.yaw = GeometryUtil.toYawRadians(ViewData.hlookatmin); }

		
		model.pitch = angles[1];
		if (model.pitch >= GeometryUtil.toPitchRadians(ViewData.vlookatmax)) {model.pitch = GeometryUtil.toPitchRadians(ViewData.vlookatmax); }
		if (model.pitch <= GeometryUtil.toPitchRadians(ViewData.vlookatmin)) {model.pitch = GeometryUtil.toPitchRadians(ViewData.vlookatmin); }
		
		// flatTouch offsetX feeds model.offsetY, its offsetY feeds model.translateY, and zoom
		// feeds model.scale.
		if(flatTouch != null) {
			model.offsetY = flatTouch.offsetX;
			model.scale = flatTouch.zoom;
			model.translateY = flatTouch.offsetY;
		}

	}
	/**
	 * @return the player_viewmodel
	 */
	public ViewMode getPlayer_viewmodel() {
		return player_viewmodel;
	}

	/**
	 * Unlocking on END hands control of the model's angles back to clampLookAngles.
	 */
	@Override
	public void onEvent(int type, BaseTween<?> source) {
		
		if(model == null)return;

		if(type == TweenCallback.END){
			model.locked = false;
		}
	}

	/**
	 * model must already be set through setMode, and data.viewmode must be non-null, since both
	 * are dereferenced without checks.
	 */
	public void setImageViewData(ImageViewData data)
	{
		ViewData = data;
		gesture.setFov(ViewData.fov);	
		gesture.pitch = (float) Math.toRadians(ViewData.vlookat);
		gesture.yaw = (float) (GeometryUtil.toYawRadians(ViewData.hlookat) % (2 * Math.PI));
		
		model.maxFov = ViewData.vrfov;
		model.eyeSeparation = ViewData.righteye;
		model.fisheyeCheckFov = ViewData.fov;
		
		gesture.setGyroEnabled(ViewData.gyroEnable);
		
		// An unrecognized viewmode string leaves player_viewmodel at its previous value.
		if(ViewData.viewmode.equals("default")){
			
			player_viewmodel = ViewMode.VIEWMODE_DEF;
		}else if(ViewData.viewmode.equals("fisheye")){
			
			player_viewmodel = ViewMode.VIEWMODE_FISHEYE;
		}else if(ViewData.viewmode.equals("vr")){
			
			player_viewmodel = ViewMode.VIEWMODE_VR;
		}else if(ViewData.viewmode.equals("flat")){
			
			player_viewmodel = ViewMode.VIEWMODE_PLANE;
		}else if(ViewData.viewmode.equals("littleplanet")){
			
			player_viewmodel = ViewMode.VIEWMODE_LITTLEPLANET;
		}else if(ViewData.viewmode.equals("sphere")){
			
			player_viewmodel = ViewMode.VIEWMODEL_SPHERE;
		}else if(ViewData.viewmode.equals("lineflat")){
			
			player_viewmodel = ViewMode.VIEWMODEL_LINEFLAT;
		}else if(ViewData.viewmode.equals("wideangle")){
			
			player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
		}
		
		// A wide-angle renderer overrides whatever mode the data asked for.
		if(model != null && (model instanceof  WideAngleRenderer))player_viewmodel = ViewMode.VIEWMODEL_WIDE_ANGLE;
		

		if(player_viewmodel == ViewMode.VIEWMODEL_LINEFLAT){
			if(flatTouch == null){
				
				flatTouch = new TouchDragZoomListener(context);
			}
			panoView.setOnTouchListener(flatTouch.getTouchListener());
		}else{
			panoView.setOnTouchListener(gesture);
		}
	}
	
	
	/**
	 * Projects a look direction given in degrees to window pixels with the full-screen view matrix
	 * and viewport.
	 */
	public PointF calWinPointByDeg(float xdeg,float ydeg,int screenwidth,int screenheight){


		// This large negative point is the single marker for "no position"; callers must compare
		// against it rather than test for null.
		if(model == null) return new PointF(-2.1474836E09F,-2.1474836E09F);
		float yaw,pitch;
		float modelmatrix[] = null;
		float project[] = null;
		modelmatrix = model.getViewMatrix();
		project = model.getProjectionMatrix();
		if(project == null || modelmatrix == null)return new PointF(-2.1474836E09F,-2.1474836E09F);

		// Yaw is offset by pi/2 before conversion. Degree input therefore lines up with the yaw
		// convention expected by anglesToVector.
		yaw = M_PI_2 + (float)Math.toRadians(xdeg);
		pitch = (float)Math.toRadians(ydeg);

		return calWinPoint(yaw,pitch,modelmatrix,project,viewMatrix,screenwidth,screenheight);

	}

	/**
	 * The left eye projects into the left half of the view: x origin 0, width viewWidth/2.
	 */
	public PointF calWinPointByDegLeftEye(float xdeg,float ydeg,int screenwidth,int screenheight){


		if(model == null) return new PointF(-2.1474836E09F,-2.1474836E09F);
		float yaw,pitch;
		float modelmatrix[] = null;
		float project[] = null;
		modelmatrix = model.getLeftEyeMatrix();
		project = model.getProjectionMatrix();
		if(project == null || modelmatrix == null)return new PointF(-2.1474836E09F,-2.1474836E09F);

		int tmp[] = new int[4];
		tmp[0]=0;
		tmp[1]=0;
		tmp[2]= model.viewWidth/2;
		tmp[3]= model.viewHeight;
		yaw = M_PI_2 + (float)Math.toRadians(xdeg);
		pitch = (float)Math.toRadians(ydeg);

		return calWinPoint(yaw,pitch,modelmatrix,project,tmp,screenwidth,screenheight);

	}
	
	/**
	 * Same projection as calWinPoint but with the right-half viewport (x origin viewWidth/2) and
	 * its own horizontal acceptance range.
	 */
	public PointF calWinPointByDegRightEye(float xdeg,float ydeg,int screenwidth,int screenheight){


		if(model == null) return new PointF(-2.1474836E09F,-2.1474836E09F);
		float yaw,pitch;
		float modelmatrix[] = null;
		float project[] = null;
		modelmatrix = model.getRightEyeMatrix();
		project = model.getProjectionMatrix();
		if(project == null || modelmatrix == null)return new PointF(-2.1474836E09F,-2.1474836E09F);

		int tmp[] = new int[4];
		tmp[0]=model.viewWidth/2;
		tmp[1]=0;
		tmp[2]= model.viewWidth/2;
		tmp[3]= model.viewHeight;
		yaw = M_PI_2 + (float)Math.toRadians(xdeg);
		pitch = (float)Math.toRadians(ydeg);

		
		final float[] P ={yaw,pitch};
		float[] T = GeometryUtil.anglesToVector(P);
		// Scales the direction to length 3 before projection, so only its angle affects the
		// result.
		float V = 3.0F / (float)Math.sqrt(T[0] * T[0] + T[1] * T[1] + T[2] * T[2]);
		float objx = T[0] * V;
		float objy = T[1] * V;
		float objz = T[2] * V;

		float winPos[] = new float[]{0,0,0};
		GLU.gluProject(objx, objy, objz, modelmatrix, 0, project, 0, tmp, 0, winPos,0);	

		if( winPos[2] <= 0 || winPos[2] > 1)return new PointF(-2.1474836E09F,-2.1474836E09F);
		// With viewWidth 2000 and screenwidth 2000, tmp[2] is 1000, so x is accepted in [0, 4000).
		if(winPos[0] < (tmp[2] - screenwidth/2) || winPos[0] >= (tmp[2]*2+screenwidth))return new PointF(-2.1474836E09F,-2.1474836E09F);
		if(winPos[1] < (-screenheight) || winPos[1] >= (tmp[3]+screenheight))return new PointF(-2.1474836E09F,-2.1474836E09F);

		return new PointF(winPos[0],tmp[3]-1-winPos[1]);

	}


	/**
	 * Turns yaw and pitch into a 3D point and projects it with gluProject, rejecting points
	 * outside the depth range or too far off-screen.
	 */
	public PointF calWinPoint(float yaw,float pitch,float modelmatrix[],
							  float project[],int viewport[],int screenwidth,int screenheight) {
		final float[] P ={yaw,pitch};
		float[] T = GeometryUtil.anglesToVector(P);
		float V = 3.0F / (float)Math.sqrt(T[0] * T[0] + T[1] * T[1] + T[2] * T[2]);
		float objx = T[0] * V;
		float objy = T[1] * V;
		float objz = T[2] * V;

		float winPos[] = new float[]{0,0,0};
		GLU.gluProject(objx, objy, objz, modelmatrix, 0, project, 0, viewport, 0, winPos,0);	

		// Window depth must lie in (0, 1]; anything else is rejected.
		if( winPos[2] <= 0 || winPos[2] > 1)return new PointF(-2.1474836E09F,-2.1474836E09F);
		// Allows one full screen of margin on each side, so points just off-screen still return a
		// position.
		if(winPos[0] < (-screenwidth) || winPos[0] >= (viewport[2]+screenwidth))return new PointF(-2.1474836E09F,-2.1474836E09F);
		if(winPos[1] < (-screenheight) || winPos[1] >= (viewport[3]+screenheight))return new PointF(-2.1474836E09F,-2.1474836E09F);

		// Flips y to a top-left origin: with viewport height 1920, GL y 0 becomes 1919.
		return new PointF(winPos[0],viewport[3]-1-winPos[1]);
	}
	/**
	 * Inverse of calWinPoint for the full view; returns (0, 0) when no model is set.
	 */
	public PointF calDegByWinPointX(float x,float y) {
		
		if(model == null) return new PointF(0,0);
		int[] viewM = new int[]{0,0,width,height};

		return calDegByWinPoint(x,y,viewM,model.getViewMatrix());
	}
	public PointF calDegByWinPointXLeft(float x,float y) {
		
		if(model == null) return new PointF(0,0);

		int[] viewM = new int[]{0,0,width/2,height};
		return calDegByWinPoint(x,y,viewM,model.getLeftEyeMatrix());
	}
	public PointF calDegByWinPointXRight(float x,float y) {
		
		if(model == null) return new PointF(0,0);
		// The right eye viewport starts at width/2, so x must be a full-surface coordinate and
		// gluUnProject removes the offset.
		int[] viewM = new int[]{width/2,0,width/2,height};
		return calDegByWinPoint(x,y,viewM,model.getRightEyeMatrix());
	}	
	/**
	 * Unprojects at a fixed depth of 0.7 after flipping y to GL's bottom-up order, then converts
	 * that point to angles with GeometryUtil.toAngles. Missing matrices also yield (0, 0).
	 */
	public PointF calDegByWinPoint(float x,float y,int[] viewM,float[] modelmatrix) {
		float project[] = model.getProjectionMatrix();
		if(project == null || modelmatrix == null)return new PointF(0,0);

		float winPos[] = new float[4];
		GLU.gluUnProject(x, viewM[3]-1 - y, 0.7f, modelmatrix, 0, project, 0, viewM, 0, winPos,0);
		float[] deg = GeometryUtil.toAngles(winPos);
		return new PointF(deg[0],deg[1]);
	}

	/**
	 * Samples the horizontal center of the chosen viewport: with width 2000 that is x 1000, 500 or
	 * 1500. A type matching no branch returns (-1, -1).
	 */
	public PointF getCenterYawAndPitchPoint(RenderModelType modeltype, int y)
	{
		PointF _centerinfo = new PointF(-1,-1);
		if (modeltype == RenderModelType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE)
			_centerinfo = calDegByWinPointX(width/2,y);
		else if (modeltype == RenderModelType.GLPLAYERRENDERMODELTYPE_LEFTEYE)
			_centerinfo = calDegByWinPointXLeft(width/4,y);
		else if (modeltype == RenderModelType.GLPLAYERRENDERMODELTYPE_RIGHTEYE)
			_centerinfo = calDegByWinPointXRight(width*3/4,y);

		return _centerinfo;
	}

	/**
	 * Full-view shortcut that ignores the eye layout.
	 */
	public PointF getYawAndPitchPointF(float x, float y)
	{
		return calDegByWinPointX(x, y);
	}
}
