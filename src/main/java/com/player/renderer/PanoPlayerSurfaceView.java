package com.player.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

/**
 * The view an app puts in its layout: the GL surface the player draws on, with a layout above it
 * that holds the hotspot views.
 */
public class PanoPlayerSurfaceView extends RelativeLayout {

    /** Told when the view is paused and resumed */
    public interface GLSurfaceViewEvent {
        void onGLSurfaceViewPause();

        void onGLSurfaceViewResume();
    }

    private GLSurfaceView glSurfaceView;
    private RelativeLayout hotLayout;
    private GLSurfaceViewEvent event;

    public PanoPlayerSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public PanoPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        glSurfaceView = new GLSurfaceView(context);
        // GLSurfaceView rejects this call once a renderer is set, so it must stay here, before
        // setGLSurfaceViewEvent can call setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);
        addView(glSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hotLayout = new RelativeLayout(context);
        // Added after the GL surface, so the hotspot layout is drawn on top of it and gets touch
        // events first.
        addView(hotLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the player told of pause and resume. A player that is also a renderer draws the GL
     * surface, continuously; the renderer can be set only once.
     */
    public void setGLSurfaceViewEvent(GLSurfaceViewEvent event) {
        // GLSurfaceView accepts setRenderer only once, so a renderer is installed only while no
        // event is set yet. Later events only change who is told of pause and resume.
        if (this.event == null && event instanceof GLSurfaceView.Renderer) {
            glSurfaceView.setRenderer((GLSurfaceView.Renderer) event);
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        this.event = event;
    }

    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    public RelativeLayout getHotLayout() {
        return hotLayout;
    }

    public SurfaceHolder getHolder() {
        return glSurfaceView.getHolder();
    }

    public void onPause() {
        // The GL thread is paused before the event hears of it. onResume keeps the same order,
        // with GL first.
        glSurfaceView.onPause();
        if (event != null) {
            event.onGLSurfaceViewPause();
        }
    }

    public void onResume() {
        glSurfaceView.onResume();
        if (event != null) {
            event.onGLSurfaceViewResume();
        }
    }
}
