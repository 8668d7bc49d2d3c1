/*
 * Base for panorama renderers. It builds the shared sphere mesh and flat grid as serpentine
 * triangle strips, owns the texture loaded from a Bitmap or YUV frame, tracks the image aspect
 * ratio, and draws the plane, flat and sphere views. setImage fills sphereVertices and
 * vertexCount, and initPlane fills planeVertices for a view size. A subclass supplies texCoords in
 * the same vertex order; drawFrame reads them and returns early when they are missing. Grid
 * density comes from rows, so setRows must run before these buffers are built.
 */
package com.player.render;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.ijkplane.MathUtil;
import com.player.ijkplane.YuvFrame;
import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;
import com.player.util.TextureES;

import java.nio.FloatBuffer;

/**
 * 全景渲染的基类，负责加载bitmap，YUV数据。
 * 生成球面与展开图的顶点数据。
 */
public abstract class PanoBaseRenderer extends PanoModel {
    private static final String TAG = PanoRenderer.class.getSimpleName();
    public boolean isYuv = false;

    /**
     * rows latitude bands and cols = 2*rows longitude steps of angleStep = π/rows. For example, 80
     * rows give 160 columns of π/80 each, covering 2π.
     */
    int rows = 80;
    int cols = rows * 2;
    float angleStep = (float) Math.PI / rows;
    public TextureES texture;

    FloatBuffer texCoords;
    FloatBuffer texCoordsAlt;
    FloatBuffer sphereVertices;
    FloatBuffer planeVertices;
    FloatBuffer backTexCoords;
    FloatBuffer frameVertices;
    FloatBuffer frameTexCoords;
    /**
     * Two vertices per column per row, (cols+1)*rows*2; 25760 for 80 rows.
     */
    int vertexCount;
    int halfVertexCount;

    /**
     * -1 means "no aspect known yet". buildFrameGeometry refuses to build the flat frame until
     * setBitmap, setBitmapFlipped or setAspectRatio replaces it.
     */
    public float aspect = -1.0f;

    protected boolean ready = false;
    /**
     * setBitmap copies this into the texture on each upload.
     */
    boolean scale = false; // 纹理自动缩小
    /**
     * Half extents of the flat grid, set by computeFov; each branch there sets one of them to 1.
     */
    protected float fovX = 1.0f;
    protected float fovY = 1.0f;

    public int blendTextureId = 0;
    public int blendSamplerHandle;

    public int[] lensSamplerHandles = new int[4];

    public int[] lensTextureIds = new int[4];

    // YUV颜色格式转换矩阵
    static float[] colorMatrix = {1.164f, 1.164f, 1.164f, 0.0f, -0.213f, 2.112f, 1.793f, -0.533f, 0.0f};


    /**
     * Each row spans latitudes angA to angB, stepping from π/2 down to -π/2. Each column emits the
     * upper vertex and then the lower one. Odd rows walk longitude backwards from 2π, so
     * consecutive rows join without a jump.
     */
    @Override
    public void setImage(Image newImage) {
        super.setImage(newImage);
        Bitmap bitmap = null;

        DLog.w(TAG, "初始化开始...");
        vertexCount = (cols + 1) * rows * 2;

        boolean top = true;
        float[] vertexCoords = new float[vertexCount * 3];
        float[][] textureMap;
        int vertexIndex = 0;
        for (int row = 0; row < rows; row++) {
            float angA = (float) (Math.PI / 2) - row * angleStep;
            float angB = angA - angleStep;

            for (int col = 0; col <= cols; col++) {
                textureMap = new float[][]{new float[2], new float[2]};
                // With 80 rows, col 40 gives π/2 on a forward row and 3π/2 on a reverse row.
                float ang = (float) (top ? col * angleStep : 2 * Math.PI - col * angleStep);

                textureMap[0][1] = angA;
                textureMap[1][1] = angB;
                textureMap[0][0] = textureMap[1][0] = ang;

                // rows*2 + 1 equals cols + 1 because setRows keeps cols at twice rows; six floats
                // per column hold two xyz vertices.
                vertexIndex = (row * (rows * 2 + 1) + col) * 6;
                for (float[] uv : textureMap) {
                    float[] xyz = MathUtil.anglesToVector(uv);
                    vertexCoords[vertexIndex++] = xyz[0];
                    vertexCoords[vertexIndex++] = xyz[1];
                    vertexCoords[vertexIndex++] = xyz[2];
                }
            }
            top = top ? false : true;
        }
        sphereVertices = toFloatBuffer(vertexCoords);

        // Set before subclasses check their own inputs; FisheyeRenderer sets it back to false when
        // lens data is short.
        initialized = true;
        DLog.w(TAG, "初始化中...");
    }

    /**
     * Spans -fovX..fovX horizontally and fovY..-fovY vertically. It uses the same serpentine order
     * and four-floats-per-column index as the subclass texture coordinates, so positions and
     * coordinates pair by index.
     */
    @Override
    public void initPlane(int viewWidth, int viewHeight) {
        float[] planeVertices_data = new float[(cols + 1) * rows * 2 * 2];

        computeFov(viewWidth, viewHeight);

        // Example: fovX 1 over 160 columns gives sw 0.0125; fovY 0.5 over 80 rows gives sh 0.0125.
        float sh = fovY * 2 / rows;
        float sw = fovX * 2 / cols;

        boolean u = true;
        for (int row = 0; row < rows; row++) {

            for (int col = 0; col <= cols; col++) {

                float[] uv = new float[4];
                uv[1] = fovY - sh * (row);
                uv[3] = fovY - sh * (row + 1);

                if (u == true) {
                    uv[0] = uv[2] = sw * col - fovX;
                } else {
                    uv[0] = uv[2] = sw * (cols - col) - fovX;
                }

                int index = (row * (cols + 1) + col) * 4;
                planeVertices_data[index++] = uv[0];
                planeVertices_data[index++] = uv[1];
                planeVertices_data[index++] = uv[2];
                planeVertices_data[index++] = uv[3];
            }
            u = (u) ? false : true;

        }
        planeVertices = toFloatBuffer(planeVertices_data);
    }

    public void setScale(boolean s) {
        scale = s;
    }

    /**
     * Nonpositive values are ignored. Existing buffers keep their old size until setImage and
     * initPlane run again.
     */
    public void setRows(int rows) {
        if (rows > 0) {
            this.rows = rows;
            cols = rows * 2;
            angleStep = (float) Math.PI / rows;
        }
    }

    /**
     * Reads image, so setImage must have run first. The f4 flag swaps the aspect to height/width:
     * 4000×2000 gives 2.0 normally and 0.5 for f4. A null or recycled bitmap returns false and
     * keeps the old aspect.
     */
    public boolean setBitmap(Bitmap img) {
        if (texture == null) {
            texture = new TextureES();
        }

        if (img != null && !img.isRecycled()) {
            texture.scale = scale;

            if (image.isreplay_f4)
                aspect = 1.0f * img.getHeight() / img.getWidth();
            else
                aspect = 1.0f * img.getWidth() / img.getHeight();

            return texture.setPhoto(img);
        }
        DLog.w(TAG, "img == null || img.isRecycled()");
        return false;
    }


    /**
     * Same as setBitmap, but the caller chooses the swap instead of the image flag.
     */
    public boolean setBitmapFlipped(Bitmap img,boolean isFlipped) {
        if (texture == null) {
            texture = new TextureES();
        }
        if (img != null && !img.isRecycled()) {
            texture.scale = scale;
            if(isFlipped){
                aspect = 1.0f*img.getHeight() / img.getWidth();
            }else {
                aspect = 1.0f*img.getWidth() / img.getHeight();
            }

            return texture.setPhoto(img);
        }
        DLog.w(TAG, "img == null || img.isRecycled()");
        return false;
    }


    public void setBitmapLayer(Bitmap img, int lensType) {
    }

    /**
     * Leaves isYuv unchanged, so the caller must set it for drawFrame to take the three-plane
     * path.
     */
    public void setYuvFrame(YuvFrame f) {
        if (texture == null) {
            texture = new TextureES();
        }
        texture.setYUVTexture(f);
    }

    @Override
    public void setAspectRatio(float f) {
        aspect = f;
    }


    @Override
    public synchronized void release() {
        // The texture field keeps the object, so later uploads go into the same instance.
        if (texture != null) {
            texture.free();
        }
    }


    /**
     * Builds a quad that keeps the image aspect inside the view, plus matching texture
     * coordinates, and returns false while aspect is -1. Plane views call it every frame, so a new
     * view size or aspect takes effect at once.
     */
    public boolean buildFrameGeometry() {
        // 保证初始贴图时,与贴图时位置相同.
        resetParam = 0;
        if (aspect == -1)
            return false;

        final float h = 1.0f;
        final float w = 1.0f;

        float rx = 1.0f; // 图片比例与视图窗口比例，谁比较大
        float ry = 1.0f;


        // Example: view 1080×1920 with aspect 2 gives 540 < 1920, so ry = 540/1920 = 0.28125; the
        // image fills the width with bands above and below. Otherwise the height is filled and rx
        // shrinks.
        if (viewWidth / aspect < viewHeight) {
            ry = viewWidth * (1.0f / aspect) / viewHeight;
            rx = 1.0f;
        } else {
            rx = viewHeight * aspect / viewWidth;
            ry = 1.0f;
        }

        // Corner order is top-left, top-right, bottom-left, bottom-right, forming two strip
        // triangles.
        float[] frameV = new float[]{
                -h * rx , h * ry ,
                h * rx, h * ry ,
                -h * rx, -h * ry,
                h * rx, -h * ry ,
        };

        // 常规图标与f4类型需要 texCoords 坐标系 x,y轴颠倒.
        PointF p = image.texturerange;
        // Here top-right gets (0, p.y) and bottom-left gets (p.x, 0); the normal case keeps v = 0
        // on the top edge.
        if(image.isreplay_f4){
            float[] frameT = new float[]{
                    0, 0,
                    0, p.y,
                    p.x, 0,
                    p.x, p.y
            };
            frameTexCoords = toFloatBuffer(frameT);
        } else {
            float[] frameT = new float[]{
                    0, 0,
                    p.x, 0,
                    0, p.y,
                    p.x, p.y
            };
            frameTexCoords = toFloatBuffer(frameT);
        }
        frameVertices = toFloatBuffer(frameV);
        return true;
    }


    /**
     * 根据视图宽高计算展开图的显示范围，保持2:1的比例.
     * @param vWidth 视图宽度
     * @param vHeight 视图高度
     */
    protected void computeFov(int vWidth, int vHeight) {

        final float aspect = ((float) vWidth) / (vHeight);

        // A view narrower than 2:1 fills its width: 1080×1920 gives fovX 1 and fovY 0.28125. A
        // wider view fills its height: 2400×1080 gives fovX 0.9 and fovY 1. (float) 1 / 2 is float
        // division.
        if (vWidth / 2.0f < vHeight) {
            fovX = 1.0f;
            fovY = (float) 1 / 2 * aspect;
        } else {
            fovX = 2.0f * vHeight / vWidth;
            fovY = 1.0f;
        }
    }


    /** PanoModel draws each eye through draw; this renderer and its subclasses draw in drawFrame. */
    @Override
    protected void draw(float[] om) {
        drawFrame(om);
    }

    /**
     * Single-texture path: one texCoordHandle attribute, with extraParam and resetParam as extra
     * uniforms. Front/back mode draws nothing here.
     */
    @Override
    protected void drawFrame(float[] om) {

        if (isYuv) {
            if (texture != null) {
                for (int i = 0; i < 3; ++i) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    texture.bind(i);
                    GLES20.glUniform1i(samplerHandles[i], i);
                }
            }
            GLES20.glUniformMatrix3fv(colorMatrixHandle, 1, false, colorMatrix, 0);
            GLES20.glUniform1f(yuvFlagHandle, 1.0f);

        } else {
            if (texture != null) {
                texture.bind();
            }

            GLES20.glUniform1f(yuvFlagHandle, 0.0f);
        }


        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniform1f(forwardHandle, extraParam);
        // resetParam is uploaded before plane mode's buildFrameGeometry sets it to 0, so that zero
        // reaches the shader on the next frame.
        GLES20.glUniform1f(frontHandle, resetParam);


        if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
            // Rotates the caller's om in place about z by image.rz before the MVP is built, so
            // here only the plane view turns with rz.
            Matrix.rotateM(om, 0, image.rz, 0, 0, 1);
        }

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);


        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, om, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        if (viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
            if (buildFrameGeometry()) {
                GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, frameVertices);
                GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, frameTexCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        } else if (viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {
            // 纹理坐标由子类生成.
            if (texCoords == null)
                return;

            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, planeVertices);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        } else if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            return;
        } else {

            // 纹理坐标由子类生成.
            if (texCoords == null)
                return;
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, sphereVertices);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);


        }

    }
}
