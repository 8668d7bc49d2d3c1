/*
 * Player subclass that adds a GLFilterModel pass to rendering. setMode registers the filter as
 * each model's render callback, and through that callback the filter gets its program handles.
 * Each frame, the parent draws first, then this class's own Runnable queue is drained, then the
 * filter draws with mGLTextureId. onSurfaceChanged wakes any threads waiting on
 * mSurfaceChangedWaiter.
 */
package com.player.panoplayer.fliter;

import android.annotation.TargetApi;
import android.content.Context;

import com.player.panoplayer.PanoPlayer;
import com.player.render.PanoModel;
import com.player.renderer.PanoPlayerSurfaceView;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(11)
public class PanoFilterRenderer extends PanoPlayer {

    private static final String TAG = PanoFilterRenderer.class.getSimpleName();
    public static final int NO_IMAGE = -1;
    private GLFilterModel mFilter;
    /**
     * Monitor that is notified after every surface change; threads waiting for a resize can block
     * on it.
     */
    public final Object mSurfaceChangedWaiter;
    /**
     * Starts at -1, the same value as NO_IMAGE, so the filter's draw skips texture binding;
     * nothing in this class changes it.
     */
    private int mGLTextureId;
    private final Queue<Runnable> mRunOnDraw;


    public PanoFilterRenderer(PanoPlayerSurfaceView playerSurfaceView, Context context) {
        super(playerSurfaceView,context);
        this.mSurfaceChangedWaiter = new Object();
        this.mGLTextureId = -1;
        this.mRunOnDraw = new LinkedList();
        this.mFilter = new GLFilterModel();
    }

    public GLFilterModel getGLFilterModel() {
        return this.mFilter;
    }

    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        super.onSurfaceCreated(gl10,eglConfig);
        if(this.mFilter == null) {
            return;
        }
    }

    @Override
    public void setMode(PanoModel pModel){
        super.setMode(pModel);
        if(this.mFilter == null){
            return;
        }
        // Registering the filter makes the model call onInitProgramHandle on it, which is what
        // initialises the filter's uniforms.
        pModel.setRenderCallback(mFilter);
    }

    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        super.onSurfaceChanged(gl10,width,height);
        if(this.mFilter == null) {
            return;
        }
        // notifyAll has to be called while holding the monitor's lock, or it throws
        // IllegalMonitorStateException.
        synchronized(this.mSurfaceChangedWaiter) {
            this.mSurfaceChangedWaiter.notifyAll();
        }
    }

    protected void draw() {
        super.draw();
    }

    /**
     * The order is parent frame, then queued tasks in FIFO order, then the filter draw, all on the
     * GL thread that calls this method.
     */
    public void onDrawFrame(GL10 gl10) {
        super.onDrawFrame(gl10);
        if(this.mFilter == null) {
            return;
        }
        synchronized(this.mRunOnDraw) {
            while(!this.mRunOnDraw.isEmpty()) {
                this.mRunOnDraw.poll().run();
            }
        }
        this.mFilter.draw(this.mGLTextureId);
    }



    /**
     * Can be called from any thread; the runnable waits for the next onDrawFrame and is dropped
     * when there is no filter.
     */
    public void runOnDraw(Runnable runnable) {
        if(this.mFilter == null) {
            return;
        }

        synchronized(this.mRunOnDraw) {
            this.mRunOnDraw.add(runnable);
        }
    }
}
