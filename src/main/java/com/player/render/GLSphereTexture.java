/*
 * Renders an image that covers part of a sphere by cutting the bitmap into vertical slices, each
 * with its own texture and its own patch of sphere positions. setBitmap has to run before
 * initialize: it sets sliceCount and allocates sliceBuffers, and without them initialize returns
 * early. initialize parses rectdata into the covered range, builds one texture-coordinate grid
 * shared by all slices, and fills one 3D position buffer per slice. In sphere modes draw binds
 * each slice texture and draws its strip; plane and line-flat modes draw a quad with the
 * whole-bitmap texture.
 */
package com.player.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.ijkplane.MathUtil;
import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;
import com.player.util.PLImage;
import com.player.util.PLMath;
import com.player.util.TextureES;

import java.nio.FloatBuffer;
import java.text.ParseException;

import org.opencv.core.Rect;

public class GLSphereTexture extends PanoRenderer {
    /** The image being displayed, as handed to initialize */
    Image imageInfo;
    final int segmentCount = 20;
    /**
     * Upper bound on the angular size of one mesh cell; cell counts are rounded up, so actual
     * steps are at most this.
     */
    final float stepRadians = 0.15707964F;

    /**
     * Zero until setBitmap sets it; initialize and draw loop over it.
     */
    int sliceCount = 0;
    /**
     * One 3D position buffer per slice, parallel to sliceTextures and filled by initialize.
     */
    FloatBuffer[] sliceBuffers;
    /**
     * Vertex count of each slice's strip, shared by all slices and by the single texCoords grid.
     */
    int vertexTotal;
    private static float PI = 3.1415927F;

    public TextureES[] sliceTextures;


    @Override
    public void initialize(Image image) {
        super.initialize(image);
        imageInfo = image;

        // Cleared first, so a build that stops early leaves draw's sphere branch returning at its
        // null check.
        this.texCoords = null;
        // sliceBuffers exists only after setBitmap; before that nothing is built.
        if (this.sliceBuffers == null) return;
        for (int i = 0; i < this.sliceBuffers.length; i++) {
            this.sliceBuffers[i] = null;
        }
        this.vertices = null;

        Rect range = new Rect();
        // rectdata is "x,y,w,h", the part of the full sphere the image covers. Without it, or when
        // it is not numbers, no mesh is built.
        if (imageInfo.rectdata != null && !imageInfo.rectdata.equals("")) {
            try {
                String[] s = imageInfo.rectdata.split(",");
                range = new Rect(PLMath.string2Int(s[0]), PLMath.string2Int(s[1]), PLMath.string2Int(s[2]), PLMath.string2Int(s[3]));
            } catch (ParseException e) {
                return;
            }
        } else {
            return;
        }

        // Angular size of the image on the sphere: width 2000 in a range 4000 wide gives pi, and
        // height 1000 in a range 2000 high gives pi/2.
        float widthRadians = imageInfo.width * PI * 2 / range.width;
        float heightRadians = imageInfo.height * PI / range.height;

        // 每个弧面占的分割数目 = ceil(分割总长(弧度) / 每个弧面分割的弧长)
        float sliceRadians = widthRadians / this.sliceCount;
        // Segments per slice are rounded up: a slice of 1.0 radians gives ceil(6.37) = 7 segments
        // of about 0.143 radians.
        int mSegmentCount = (int) Math.ceil(sliceRadians / stepRadians);
        int nSegmentCount = (int) Math.ceil(heightRadians / stepRadians);

        float mStepRadians = sliceRadians / mSegmentCount;
        float nStepRadians = heightRadians / nSegmentCount;

        // 每一个弧面绘制三角形，即一次 TRIANGLES_TRIP 得画 2 * nSeperate * (mSegment + 1) 个顶点
        vertexTotal = 2 * nSegmentCount * (mSegmentCount + 1);

        float[] aBuff = new float[vertexTotal * 2];

        boolean t = true;
        // Texture coordinates run 0..1 within one slice, since each slice has its own texture;
        // rows reverse direction as in the position loop below, so the two stay matched.
        for (int i = 0; i < nSegmentCount; i++) {
            for (int j = 0; j <= mSegmentCount; j++) {
                int offset = (i * (mSegmentCount + 1) + j) * 4;
                float tempY = (i * 1f / nSegmentCount);
                float tempX = t ? j * 1f / mSegmentCount : 1 - (j * 1f / mSegmentCount);
                aBuff[offset + 0] = tempX;
                aBuff[offset + 1] = tempY;
                aBuff[offset + 2] = tempX;
                aBuff[offset + 3] = tempY + 1f / nSegmentCount;
            }
            t = !t;
        }
        this.texCoords = toFloatBuffer(aBuff);

        // Top latitude: range.y 0 gives pi/2 and range.y at a quarter of range.height gives pi/4;
        // rows step downward from it.
        final float beginSat = (float) (-range.y * Math.PI / range.height + Math.PI / 2.0); // 从最高点开始

        for (int k = 0; k < this.sliceCount; k++) {
            float[] aAngleBuff = new float[vertexTotal * 3];
            // Start longitude of slice k: the range's x offset, plus k slice widths, plus pi/2.
            float longitude = (float) (range.x * Math.PI * 2 / range.width + k * widthRadians / this.sliceCount + Math.PI / 2.0);
            t = true;
            for (int i = 0; i < nSegmentCount; i++) {
                for (int j = 0; j <= mSegmentCount; j++) {
                    // Each pair is (longitude, latitude) for the top vertex and the one a row step
                    // lower, matching the two texture points per column.
                    float[][] xyz = {new float[2], new float[2]};
                    float latitude = beginSat - i * nStepRadians;
                    float longitudeTemp = t ? longitude + j * mStepRadians : longitude + sliceRadians - j * mStepRadians;

                    xyz[0][1] = latitude;
                    xyz[1][1] = latitude - nStepRadians;
                    xyz[0][0] = xyz[1][0] = longitudeTemp;

                    // Six floats per column: two 3D points.
                    int offset = (i * (mSegmentCount + 1) + j) * 6;

                    for (int l = 0; l < xyz.length; l++) {
                        float[] dst = MathUtil.anglesToVector(xyz[l]);

                        aAngleBuff[offset++] = dst[0];
                        aAngleBuff[offset++] = dst[1];
                        aAngleBuff[offset++] = dst[2];
                    }
                }
                t = !t;
            }

            // Three floats per vertex, matching the three-component positions draw reads.
            this.sliceBuffers[k] = toFloatBuffer(aAngleBuff);
        }

    }

    @Override
    public boolean setBitmap(Bitmap bitmap) {
        // One slice per started square of the bitmap: 4500 x 1000 gives 5 slices, each 900 pixels
        // wide after rounding down.
        this.sliceCount = (int) Math.ceil((bitmap.getWidth() * 1f) / bitmap.getHeight());
        this.sliceTextures = new TextureES[sliceCount];
        this.sliceBuffers = new FloatBuffer[sliceCount];

        int width = bitmap.getWidth() / sliceCount;
        // Doubles from 16 until height times sliceCount reaches the bitmap width and height
        // reaches the bitmap height, stopping at 2048; 4000 x 1000 with 4 slices gives 1024. Each
        // slice's setPhoto receives it.
        int height = 16;
        while ((height * sliceCount) < bitmap.getWidth() || height < bitmap.getHeight()) {
            if (height >= 2048) break;
            height <<= 1;
        }

        for (int k = 0; k < sliceCount; k++) {
            this.sliceTextures[k] = new TextureES();
            PLImage img = new PLImage(bitmap);
            Bitmap subimg = img.crop(k * width, 0, width, bitmap.getHeight()).getBitmap();
            this.sliceTextures[k].setPhoto(subimg, height);
        }
        // The full bitmap also goes into texture for the plane and line-flat modes, and its
        // setPhoto result is returned.
        if (this.texture == null) this.texture = new TextureES();
        this.aspectRatio = bitmap.getWidth() * 1f / bitmap.getHeight();
        return this.texture.setPhoto(bitmap);
    }

    /**
     * Sets the shader state itself instead of calling the base draw; mvpMatrix is the projection
     * matrix times mat.
     */
    @Override
    protected void draw(float[] mat) {
        GLES20.glUniform1i(this.textureHandle, 0);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);

        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, mat, 0);
        GLES20.glUniformMatrix4fv(this.mvpMatrixHandle, 1, false, this.mvpMatrix, 0);

        // Plane mode draws the quad only when updatePlaneVertices returns true; line-flat draws it
        // every frame, and only the binding depends on that result.
        if (this.viewMode.equals(ViewMode.VIEWMODE_PLANE)) {
            if (this.updatePlaneVertices()) {
                if (this.texture != null) this.texture.bind();
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.planeVertices);
                GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.planeTexCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        } else if (this.viewMode.equals(ViewMode.VIEWMODEL_LINEFLAT)) {

            if (this.updatePlaneVertices()) {
                if (this.texture != null) this.texture.bind();
            }
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.planeVertices);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.planeTexCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } else {
            // All slices share texCoords, and each draws with its own three-component positions.
            if (this.texCoords == null) return;
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoords);
            for (int k = 0; k < this.sliceCount; k++) {
                // 首先绑定纹理
                if (this.sliceTextures[k].bind()) {
                    // A slice whose texture fails to bind is skipped.
                    GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.sliceBuffers[k]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexTotal);
                }
            }
        }


    }

    /**
     * Rotation order matches the other renderers, but the base yaw is 180 degrees.
     */
    @Override
    protected void applyModelRotation(float[] mat) {
        //旋转到正确的方向
        Matrix.rotateM(mat, 0, 180, 0.0f, 1.0f, 0.0f);

        //方向矫正
        if (this.imageInfo != null) {
            Matrix.rotateM(mat, 0, this.imageInfo.rx, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mat, 0, this.imageInfo.ry, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(mat, 0, this.imageInfo.rz, 0.0f, 0.0f, 1.0f);
        }

    }
}
