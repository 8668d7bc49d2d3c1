/*
 * Maps the image linearly across the inherited sphere mesh, row by row, with no lens correction.
 * initialize picks one of three layouts: a centred band of fixed height when device is 101, two
 * buffers splitting the image into left and right halves in front/back mode, or a full grid scaled
 * by texturerange. Each layout reverses column order on alternate rows so consecutive rows join.
 * applyModelRotation and draw work as in the distortion renderer: a fixed 90-degree yaw plus rx,
 * ry and rz, and two front/back strips drawn after the base draw.
 */
package com.player.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;
import com.player.util.DLog;

public class GLSphereStandard extends PanoRenderer {
    /** The image being displayed, as handed to initialize */
    Image imageInfo;

    /**
     * Vertices per front/back buffer: two per column for each of the hf rows.
     */
    int frontBackVertexCount;

    @Override
    public void initialize(Image image) {
        super.initialize(image);
        imageInfo = image;

        float[] texCoordsBuff;
        // This device uses a fixed vertical window. yoytop scales the row step by heightSegments /
        // 320, and the start offset centres the window in the image.
        if (imageInfo.device == 101) {
            // For example heightSegments 32 and height 640 give yoytop 64 and a start offset of
            // 320 / 1280 = 0.25, so the 32 rows cover v 0.25 to 0.75, the middle 320 pixels.
            float yoytop = (this.heightSegments * imageInfo.height * 1.0f) / 320;
            texCoordsBuff = new float[vertexCount * 2];

            boolean t = true;
            for (int i = 0; i < (this.heightSegments); i++) {
                for (int j = 0; j <= widthSegments; j++) {
                    int offset = (i * (widthSegments + 1) + j) * 4;
                    float tempY = (i * 1.0f / yoytop) + (imageInfo.height - 320) * 1.0f / (imageInfo.height * 2);
                    // Rows with t false run u from 1 back to 0, so each row starts where the
                    // previous one ended.
                    float tempX = t ? j * 1.0f / widthSegments : 1 - (j * 1.0f / widthSegments);
                    texCoordsBuff[offset + 0] = tempX;
                    texCoordsBuff[offset + 1] = tempY;
                    texCoordsBuff[offset + 2] = tempX;
                    // The lower vertex of each column sits one row step further down.
                    texCoordsBuff[offset + 3] = tempY + 1.0f / yoytop;
                }
                t = !t;
            }
            texCoords = toFloatBuffer(texCoordsBuff);
        } else {
            if (this.viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
                // Half the rows span the full height, and doubling the width divisor makes each
                // buffer cover half of u; heightSegments 33 gives hf 16 by truncation.
                int hf = (int) (this.heightSegments * 0.5);
                int wf = this.widthSegments * 2;
                frontBackVertexCount = 2 * hf * (widthSegments + 1);
                texCoordsBuff = new float[frontBackVertexCount * 2];
                boolean t = true;
                for (int i = 0; i < hf; i++) {
                    for (int j = 0; j <= widthSegments; j++) {
                        int offset = (i * (widthSegments + 1) + j) * 4;
                        float tempY = (i * 1.0f / hf);
                        // The first buffer covers u 0 to 0.5, with reversed rows going from 0.5
                        // back to 0.
                        float tempX = t ? j * 1.0f / wf : 0.5f - (j * 1.0f / wf);
                        texCoordsBuff[offset + 0] = tempX;
                        texCoordsBuff[offset + 1] = tempY;
                        texCoordsBuff[offset + 2] = tempX;
                        texCoordsBuff[offset + 3] = tempY + 1.0f / hf;
                    }
                    t = !t;
                }

                texCoords = toFloatBuffer(texCoordsBuff);

                texCoordsBuff = new float[frontBackVertexCount * 2];
                // The column direction restarts forward for the second buffer.
                t = true;

                for (int i = 0; i < hf; i++) {
                    for (int j = 0; j <= widthSegments; j++) {
                        int offset = (i * (widthSegments + 1) + j) * 4;
                        float tempY = (i * 1.0f / hf);
                        // The second buffer covers u 0.5 to 1, with reversed rows going from 1
                        // back to 0.5.
                        float tempX = t ? 0.5f + j * 1.0f / wf : 1 - (j * 1.0f / wf);
                        texCoordsBuff[offset + 0] = tempX;
                        texCoordsBuff[offset + 1] = tempY;
                        texCoordsBuff[offset + 2] = tempX;
                        texCoordsBuff[offset + 3] = tempY + 1.0f / hf;
                    }
                    t = !t;
                }

                texCoordsAlt = toFloatBuffer(texCoordsBuff);
            } else {
                texCoordsBuff = new float[vertexCount * 2];

                boolean t = true;
                for (int i = 0; i < this.heightSegments; i++) {
                    for (int j = 0; j <= widthSegments; j++) {
                        int offset = (i * (widthSegments + 1) + j) * 4;
                        // texturerange limits the part of the texture used, e.g. texturerange.y
                        // 0.5 makes the rows span v 0 to 0.5.
                        float tempY = (i * image.texturerange.y * 1.0f / this.heightSegments);
                        float tempX = t ? j * image.texturerange.x / widthSegments : image.texturerange.x - (j * image.texturerange.x / widthSegments);
                        texCoordsBuff[offset + 0] = tempX;
                        texCoordsBuff[offset + 1] = tempY;
                        texCoordsBuff[offset + 2] = tempX;
                        texCoordsBuff[offset + 3] = tempY + image.texturerange.y / this.heightSegments;
                    }
                    t = !t;
                }

                texCoords = toFloatBuffer(texCoordsBuff);
            }
        }
        DLog.w("GLSphereStandard", "初始化完成...");

    }

    /**
     * Vertices get rz first, then ry, then rx, and last the fixed yaw, since rotateM multiplies on
     * the right.
     */
    @Override
    protected void applyModelRotation(float[] mat) {
        //旋转到正确的方向
        Matrix.rotateM(mat, 0, 90, 0.0f, 1.0f, 0.0f);

        //方向矫正
        if (this.imageInfo != null) {
            Matrix.rotateM(mat, 0, this.imageInfo.rx, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(mat, 0, this.imageInfo.ry, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(mat, 0, this.imageInfo.rz, 0.0f, 0.0f, 1.0f);
        }

    }

    /**
     * In front/back mode, after the base draw, texCoords is drawn on vertices and then
     * texCoordsAlt on verticesBack; nothing more is drawn while either buffer is null.
     */
    @Override
    protected void draw(float[] mat) {
        super.draw(mat);
        if (viewMode.equals(ViewMode.VIEWMODE_FRONTBACK)) {
            if (texCoords == null) return;
            if (texCoordsAlt == null) return;
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.backVertexCount);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordsAlt);
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, verticesBack);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.backVertexCount);
        }
    }
}
