/*
 * Base renderer that builds the vertex mesh for the current view mode and holds the texture, the
 * aspect ratio and the plane quad that draw uses. initialize writes vertices, and verticesBack in
 * front/back mode, as row pairs whose direction flips every row, so one GL_TRIANGLE_STRIP covers
 * the grid; subclasses fill texCoords in the same order. setBitmap or setYuvFrame load the
 * texture, and setBitmap also supplies the aspect ratio that updatePlaneVertices needs.
 * setSegments changes the grid only for the next initialize.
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

public abstract class PanoRenderer extends PanoModel {
    private static final String logTag = PanoRenderer.class.getSimpleName();
    public TextureES texture;
    FloatBuffer vertices;
    FloatBuffer verticesBack;
    FloatBuffer planeVertices;
    FloatBuffer planeTexCoords;
    /**
     * Vertices in the full mesh, two per column per row: 2 * 161 * 80 = 25760 at the default 160
     * by 80.
     */
    int vertexCount;
    /**
     * Vertices in each half mesh of front/back mode: 2 * 161 * 40 = 12880 by default.
     */
    int backVertexCount;
    /**
     * -1 means no image shape is known yet; updatePlaneVertices then returns false and plane mode
     * draws nothing.
     */
    float aspectRatio = -1F;
    protected boolean paused = false;
    /**
     * Copied from viewMode at construction and again on each plane-mode draw.
     */
    ViewMode builtViewMode = viewMode;
    boolean scaleToFit = false;
    int widthSegments = 160;
    int heightSegments = 80;
    /**
     * Radians per row, pi / 80 by default; with widthSegments twice heightSegments, the same step
     * spans the full 2 pi around.
     */
    float angleStep = 3.1415927F / heightSegments;
    /**
     * Half-width and half-height of the flat strip in clip units, set by computeExtents.
     */
    private float extentX = 1;
    private float extentY = 1;
    public float yawOffset = 0;// 水平方向偏移量
    public float pitchOffset = 0;// 垂直方向偏移量
    public float rollOffset = 0;// 旋转角
    public float zoomOffset = 0;// 缩放量
    /**
     * Selects the three-plane YUV path in draw instead of the bound photo.
     */
    public boolean useYuv = false;
    FloatBuffer texCoords;     // 普通贴图坐标
    FloatBuffer texCoordsAlt;  // 备用贴图坐标
    @Override
    public void initialize(Image image) {
        super.initialize(image);
        DLog.w(logTag, "初始化开始...");
        vertexCount = 2 * (widthSegments + 1) * heightSegments;
        vertices = null;
        // The flat strip spans -extentX to extentX across and extentY down to -extentY, rows top
        // to bottom; each column adds the vertex at the row's top and the one at its bottom.
        if( viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)){    // 2D直通
            float[] vertData = new float[vertexCount * 2];    // 顶点数据数组
            computeExtents();
            float latitudeStep = 2.0f * extentY / heightSegments;   // 每次垂直方向移动的步长
            float longitudeStep = 2.0f * extentX / widthSegments;   // 每次水平方向移动的步长
            boolean firstSlice = true;
            for (int latitude = 0; latitude < heightSegments; latitude++) { // 垂直方向
                for (int longitude = 0; longitude <= widthSegments; longitude++) {  // 水平方向
                    float[] yValues = new float[2]; // Y轴数据
                    float[] xValues = new float[2]; // X轴数据
                    yValues[0] = extentY - latitude * latitudeStep;
                    yValues[1] = extentY - (latitude+1) * latitudeStep;
                    // Odd rows run right to left, so the last column of one row meets the first
                    // column of the next without a jump across the strip.
                    if (firstSlice) {
                        xValues[0] = longitude * longitudeStep - extentX;
                        xValues[1] = xValues[0];
                    } else {
                        xValues[0] = (widthSegments-longitude) * longitudeStep - extentX;
                        xValues[1] = xValues[0];
                    }
                    for (int i = 0; i < 2; i++) {
                        // Index = (row * (widthSegments + 1) + column) * 4 + vertex * 2; for
                        // example, row 0, column 1, bottom vertex gives 4 + 2 = 6.
                        vertData[(latitude*(widthSegments+1) + longitude) * 4 + i*2 + 0] = xValues[i];
                        vertData[(latitude*(widthSegments+1) + longitude) * 4 + i*2 + 1] = yValues[i];
                    }
                }
                firstSlice = !firstSlice;
            }
            vertices = toFloatBuffer(vertData); // 计算顶点数据
        } else if(viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {  // 前后直通
            backVertexCount = 2 * (widthSegments + 1) * (heightSegments / 2);
            float[] vertdata = new float[backVertexCount*2]; // 顶点数据数组
            float latitudeStep = 2.0f / heightSegments;  // 每次垂直方向移动的步长
            float longitudeStep = 2.0f / widthSegments;  // 每次水平方向移动的步长
            boolean firstSlice = true;
            // The lower half of the rows goes into verticesBack. Rows are re-based to 0 so the
            // buffer starts at its first element. An odd last row is left out.
            for (int latitude = (int) (0.5F * heightSegments); latitude < 2 * (int) (0.5F * heightSegments); latitude++) { // 垂直方向
                for (int longitude = 0; longitude <= widthSegments; longitude++) {  // 水平方向
                    float[] yValues = new float[2]; // Y轴数据
                    float[] xValues = new float[2]; // X轴数据
                    yValues[0] = 1 - latitude * latitudeStep;
                    yValues[1] = 1 - (latitude+1) * latitudeStep;
                    if (firstSlice) {
                        xValues[0] = longitude * longitudeStep - 1;
                        xValues[1] = xValues[0];
                    } else {
                        xValues[0] = (widthSegments-longitude) * longitudeStep - 1;
                        xValues[1] = xValues[0];
                    }
                    for (int i = 0; i < 2; i++) {
                        vertdata[((latitude-(int)(0.5F * heightSegments))*(widthSegments+1) + longitude) * 4 + i*2 + 0] = xValues[i];
                        vertdata[((latitude-(int)(0.5F * heightSegments))*(widthSegments+1) + longitude) * 4 + i*2 + 1] = yValues[i];
                    }
                }
                firstSlice = !firstSlice;
            }
            verticesBack = toFloatBuffer(vertdata);
            vertdata = new float[backVertexCount*2]; // 顶点数据数组
            // The direction restarts at left to right, so this mesh begins like verticesBack and
            // matches lens coordinates that also start left to right.
            firstSlice = true;
            for (int latitude = 0; latitude < (int) (0.5F * heightSegments); latitude++) { // 垂直方向
                for (int longitude = 0; longitude <= widthSegments; longitude++) {  // 水平方向
                    float[] yValues = new float[2]; // Y轴数据
                    float[] xValues = new float[2]; // X轴数据
                    yValues[0] = 1 - latitude * latitudeStep;
                    yValues[1] = 1 - (latitude+1) * latitudeStep;
                    if (firstSlice) {
                        xValues[0] = longitude * longitudeStep - 1;
                        xValues[1] = xValues[0];
                    } else {
                        xValues[0] = (widthSegments-longitude) * longitudeStep - 1;
                        xValues[1] = xValues[0];
                    }
                    for (int i = 0; i < 2; i++) {
                        vertdata[(latitude*(widthSegments+1) + longitude) * 4 + i*2 + 0] = xValues[i];    // X坐标
                        vertdata[(latitude*(widthSegments+1) + longitude) * 4 + i*2 + 1] = yValues[i];    // Y坐标
                    }
                }
                firstSlice = !firstSlice;
            }
            vertices = toFloatBuffer(vertdata);
        } else {    // 球型展开
            boolean firstSlice = true;
            float[] vertices = new float[vertexCount * 3]; // 顶点数据数组
            // 垂直方向
            for(int latitude = 0; latitude < heightSegments; latitude++) {
                // 向上为正、向下为负
                //top to bottom
                float phi = 0.5F * (float) Math.PI - latitude * angleStep;    // 纬度角
                // 水平方向
                for (int j=0; j <= widthSegments; j++) {
                    float[][] pt = new float[2][2];
                    // theta runs from 0 to 2 pi on even rows and from 2 pi back to 0 on odd rows.
                    // phi falls from pi/2 by angleStep per row, and each column adds points at phi
                    // and at phi - angleStep.
                    float theta = (float) (firstSlice ? j * angleStep :  2 * Math.PI - j * angleStep); //水平旋转角度量
                    pt[0][1] = phi; pt[1][1] = phi - angleStep;
                    pt[0][0] = theta; pt[1][0] = theta;
                    // Six floats per column (two xyz points). The row stride uses heightSegments *
                    // 2 + 1, which equals widthSegments + 1 only while width is twice height, as
                    // setSegments keeps it.
                    int pointer = (latitude*(heightSegments*2+1) + j) * 6;
                    for (int k = 0; k < pt.length; k++) {
                        float[] p =  MathUtil.anglesToVector(pt[k]);  // 球顶点数据转本地数据
                        vertices[pointer + k * 3 + 0] = p[0];
                        vertices[pointer + k * 3 + 1] = p[1];
                        vertices[pointer + k * 3 + 2] = p[2];
                    }
                }
                firstSlice = !firstSlice;
            }
            this.vertices = toFloatBuffer(vertices);    // 顶点数据
        }
        // Set for every view mode; DistortionRenderer clears it again when the lens data is
        // missing.
        initialized  = true;
        DLog.w(logTag, "初始化中...");
    }
    public void setScaleToFit(boolean b) {this.scaleToFit = b;}
    /** Builds the meshes for the image, as {@link #initialize(Image)} does. */
    @Override
    public void setImage(Image image) {
        initialize(image);
    }
    /**
     * 设置切割片段
     * @param h  高度
     */
    public void setSegments(int h) {
        // Non-positive counts are ignored. Otherwise width becomes 2h and angleStep pi/h, so h 60
        // gives 120 columns. Meshes change only at the next initialize.
        if(h > 0) {
            heightSegments = h;
            widthSegments = heightSegments * 2; // 宽度是高度的2倍
            angleStep = (float) Math.PI / heightSegments;   // 每段对应的角度
        }
    }

    public boolean setBitmap(Bitmap img)
    {
        // The texture object is created even when the bitmap is then rejected.
        if (texture == null)
            texture = new TextureES();
        if (img == null || img.isRecycled()) {
            DLog.w(logTag, "img == null || img.isRecycled()");
            return false;
        }
        // scale is set before the upload. aspectRatio becomes width / height, so 4000 x 2000 gives
        // 2 for plane mode. The result is setPhoto's.
        texture.scale = scaleToFit;
        aspectRatio = (float) img.getWidth() / img.getHeight();
        return texture.setPhoto(img);
    }
    public void setBitmapAt(Bitmap img, int index){
    }
    /** Same as {@link #setScaleToFit(boolean)}. */
    public void setScale(boolean scaleToFit) {
        setScaleToFit(scaleToFit);
    }
    /** Same as {@link #setBitmap(Bitmap)}. */
    public void setTexture(Bitmap img) {
        setBitmap(img);
    }
    /** Same as {@link #setBitmapAt(Bitmap, int)}. */
    public void setTextureWithIndex(Bitmap img, int index) {
        setBitmapAt(img, index);
    }
    public void setYuvFrame(YuvFrame yuvFrame)
    {
        // Video frames go to the same texture. The aspect ratio is left unchanged, so plane mode
        // relies on setAspectRatio or an earlier bitmap.
        if (texture == null)
            texture = new TextureES();
        texture.setYUVTexture(yuvFrame);
    }
    @Override
    public void setAspectRatio(float f)
    {
        aspectRatio = f;
    }
    @Override
    public synchronized void release()
    {
        // Frees only the texture; the mesh buffers are kept.
        if (texture != null)
            texture.free();
    }

    // 计算平面模式的顶点和贴图坐标
    public boolean updatePlaneVertices() {
        // resetParam is zeroed here, but the base draw sends it before calling this method, so the
        // zero reaches the shader on the next frame.
        resetParam = 0;
        if (aspectRatio == -1)
            return false;
        float width = 1, height = 1;
        // Fits the quad inside -1..1 while keeping the image aspect. If the image at full view
        // width is shorter than the view, width is 1 and height shrinks: view 1080 x 1920 with
        // aspect 2 gives height 0.28125. Otherwise height is 1 and width shrinks: view 1920 x 1080
        // with aspect 1 gives width 0.5625.
        if (viewWidth / aspectRatio < viewHeight) {
            width = 1.0F;
            height = 1.0F/aspectRatio * viewWidth / viewHeight;
        } else {
            height = 1.0F;
            width = aspectRatio * viewHeight / viewWidth;
        }
        // Vertices run top-left, top-right, bottom-left, bottom-right, so the strip forms two
        // triangles; texture v 0 sits at the top vertices.
        float[] vtx = new float[]{
                -width,  height,
                width,  height,
                -width, -height,
                width, -height,
        };
        PointF textureRange = image.texturerange;
        // Texture coordinates stop at texturerange rather than 1.
        float[] tex = new float[]{
                0, 0,
                textureRange.x, 0,
                0, textureRange.y,
                textureRange.x, textureRange.y,
        };
        // New buffers are made on every call, that is, on every plane-mode frame.
        planeVertices = toFloatBuffer(vtx);
        planeTexCoords = toFloatBuffer(tex);
        return true;
    }
    /**
     * Keeps the strip at 2:1 on screen. A view narrower than twice its height gets extentX 1 and
     * extentY 0.5 * w / h, so 1080 x 1920 gives 0.28125. Otherwise extentY is 1 and extentX is 2 *
     * h / w, so 2400 x 1080 gives 0.9.
     */
    private void computeExtents() {
        if ((viewWidth / 2f) < viewHeight) {
            extentX = 1f;
            extentY = 0.5f * viewWidth / viewHeight;
        } else {
            extentY = 1f;
            extentX = 2f * viewHeight / viewWidth;
        }
    }
    /**
     * Column-major 3x3 for glUniformMatrix3fv with no transpose. For a (Y, U, V) vector it gives R
     * = 1.164 Y + 1.793 V, G = 1.164 Y - 0.213 U - 0.533 V and B = 1.164 Y + 2.112 U.
     */
    static float[] yuvToRgbMatrix = {
            1.164F, 1.164F, 1.164F,
            0, -.213F, 2.112F,
            1.793F, -.533F, 0
    };

    /**
     * Base draw for a single-texture shader: it uses texCoordHandle, forwardHandle and frontHandle
     * set outside this class, and sends extraParam and resetParam each frame.
     */
    @Override
    protected void draw(float[] view) {
        if(useYuv) {    // 如果是视频帧数据
            if(texture != null) {
                for (int i = 0; i < 3; i++) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    texture.bind(i);
                    GLES20.glUniform1i(samplerHandles[i], i);
                }
            }
            GLES20.glUniformMatrix3fv(colorMatrixHandle, 1, false, yuvToRgbMatrix, 0);
            GLES20.glUniform1f(yuvFlagHandle, 1.0F);      // 渲染流程选择控制符，1表示使用YUV
        } else {
            if(texture != null) {
                texture.bind();     // 照片贴图
            }
            GLES20.glUniform1f(yuvFlagHandle, 0.0F);      // 渲染流程选择控制符，0表示不使用YUV
        }
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniform1f(forwardHandle, extraParam);
        GLES20.glUniform1f(frontHandle, resetParam);
        GLES20.glEnableVertexAttribArray(positionHandle);    // 启用顶点数组、纹理数组
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, view, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        // Plane mode records itself in builtViewMode and draws the quad only once aspectRatio is
        // known.
        if(viewMode.equals(ViewMode.VIEWMODE_PLANE)){    // 生成平面
            builtViewMode = viewMode;
            if (updatePlaneVertices()) {
                GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, planeVertices);
                GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, planeTexCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        } else  if(viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)){    // 2D直通
           // This class never fills texCoords, so the strip and the sphere are drawn only after a
           // subclass has filled it.
           if(texCoords == null) {
                return;
            }
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        } else  if(viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)){
            if(texCoords == null) {
                return;
            }
        } else {    // 生成球型
            if(texCoords == null) {
                return;
            }

            // Sphere positions have three components per vertex.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        }
    }
}
