/*
 * Draws an image through a flat grid mesh whose texture coordinates come from the image's
 * distortion data. setImage builds an 80 by 160 grid over the square from -1 to 1 as one triangle
 * strip and asks DistortiondataStruct.WidegetUV for the texture point of every vertex. setBitmap
 * puts the picture in a TextureES, and draw binds it, forces the wide-angle view mode and issues
 * the strip; draw outputs nothing until setImage has run.
 */
package com.player.render;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;
import com.player.util.DistortiondataStruct;
import com.player.util.TextureES;

import java.nio.FloatBuffer;

public class SphereRenderer extends PanoModel {

    /**
     * setImage emits a top and a bottom vertex for each of the 161 column edges in each row, so 80
     * * 2 * 161 = 25760 vertices.
     */
    final int ROWS = 80;
    final int COLS = 160;

    int vertexCount;
    FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;
    public TextureES texture;
    DistortiondataStruct distortion;

    @Override
    public void setImage(Image image) {
        this.image = image;
        distortion = new DistortiondataStruct(this.image);
        {
            vertexCount = (ROWS * 2 * (COLS + 1));
            float[] verticesCoords = new float[vertexCount * 2];
            {
                float[] plainBound1 = new float[4];
                // Cells are 2/80 = 0.025 high and 2/160 = 0.0125 wide, so the grid spans -1 to 1
                // on both axes.
                float eachHeight = 2.0f / ROWS;
                float eachWidth = 2.0f / COLS;

                // Rows alternate direction so the grid forms one continuous triangle strip.
                boolean isleft = true;
                for (int i = 0; i < ROWS; i++) {
                    for (int j = 0; j <= COLS; j++) {

                        // Four floats per column are written at offset i*4*161 + j*4; row 0 runs
                        // from y = 1 down to 0.975.
                        plainBound1[1] = 1.0f - i * eachHeight;
                        plainBound1[3] = 1.0f - (i + 1) * eachHeight;

                        if (isleft) {
                            plainBound1[0] = plainBound1[2] = j * eachWidth - 1f;
                        } else {
                            plainBound1[0] = plainBound1[2] = (COLS - j) * eachWidth - 1f;
                        }

                        verticesCoords[i * 4 * (COLS + 1) + j * 4] = plainBound1[0];
                        verticesCoords[i * 4 * (COLS + 1) + j * 4 + 1] = plainBound1[1];
                        verticesCoords[i * 4 * (COLS + 1) + j * 4 + 2] = plainBound1[2];
                        verticesCoords[i * 4 * (COLS + 1) + j * 4 + 3] = plainBound1[3];
                    }
                    isleft = (isleft == true) ? false : true;
                }
            }

            vertexBuffer = toFloatBuffer(verticesCoords);
        }
        {
            vertexCount = (ROWS * 2 * (COLS + 1));
            float[] textureCoords = new float[vertexCount * 2];
            {
                float[] plainBound1 = new float[4];
                float[] plainBound2 = new float[4];
                float eachHeight = 2.0f / ROWS;
                float eachWidth = 2.0f / COLS;

                boolean isleft = true;
                for (int i = 0; i < ROWS; i++) {
                    for (int j = 0; j <= COLS; j++) {

                        // Lookup y rises from -1 while position y falls from 1, so each vertex
                        // samples the point mirrored across y = 0; x matches the position.
                        plainBound1[1] = i * eachHeight - 1.0f;
                        plainBound2[1] = (i + 1) * eachHeight - 1.0f;

                        if (isleft) {
                            plainBound2[2] = plainBound1[2] = j * eachWidth - 1f;
                        } else {
                            plainBound2[2] = plainBound1[2] = (COLS - j) * eachWidth - 1f;
                        }

                        // WidegetUV maps the plane point through the image's distortion data to a
                        // texture coordinate, once for each of the column's two vertices.
                        PointF p = distortion.WidegetUV(plainBound1[2],
                                plainBound1[1]);
                        textureCoords[i * 4 * (COLS + 1) + j * 4] = p.x;
                        textureCoords[i * 4 * (COLS + 1) + j * 4 + 1] = p.y;
                        p = distortion.WidegetUV(plainBound2[2], plainBound2[1]);
                        textureCoords[i * 4 * (COLS + 1) + j * 4 + 2] = p.x;
                        textureCoords[i * 4 * (COLS + 1) + j * 4 + 3] = p.y;
                    }
                    isleft = (isleft == true) ? false : true;
                }
            }
            texCoordBuffer = toFloatBuffer(textureCoords);
        }
        // Set only after both buffers exist.
        initialized = true;
    }

    public void setBitmap(Bitmap bitmap) {
        // Created on the first call and reused, so later bitmaps go to the same TextureES.
        if (texture == null) {
            texture = new TextureES();
        }
        texture.setPhoto(bitmap);
    }

    @Override
    public synchronized void release() {
        if (texture != null) {
            texture.free();
        }
    }

    @Override
    protected void draw(float[] vPMatrix) {
        if (texture != null) {
            synchronized (this) {
                texture.bind();
            }
        }

        // Without setImage there is no mesh; the texture may still have been bound above.
        if (texCoordBuffer == null) {
            return;
        }
        if (viewMode != ViewMode.VIEWMODEL_WIDE_ANGLE) {
            viewMode = ViewMode.VIEWMODEL_WIDE_ANGLE;
        }

        // The sampler reads texture unit 0, and extraParam goes to the forward uniform.
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniform1f(forwardHandle, extraParam);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // mvp = projectionMatrix * vPMatrix, in the operand order given here.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, vPMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        // Positions and texture coordinates are both two packed floats per vertex, matching the
        // arrays setImage filled.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT,
                false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,
                false, 0, texCoordBuffer);
        // Draw the mesh
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
    }// end draw()
}
