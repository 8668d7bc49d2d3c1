package com.player.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.player.util.TextureES;

import java.nio.FloatBuffer;

/**
 * Draws a cube panorama: six square faces around the eye. Until a face's own photo arrives, the
 * face is cut from the preview, a strip of the six faces in the order left, front, right, back,
 * up, down.
 */
public class CubeMapRenderer extends PanoModel {

    /** Position in the preview strip of face 0..5 (front, back, left, right, up, down) */
    private static final int[] STRIP_INDEX = {1, 3, 0, 2, 4, 5};

    /**
     * Centre, right and up direction of face 0..5 as seen from inside the cube. The front face
     * lies at -X, where the horizontal look-at angle 0 points.
     */
    private static final float[][] FACE_AXES = {
            {-1, 0, 0, 0, 0, -1, 0, 1, 0},  // front
            {1, 0, 0, 0, 0, 1, 0, 1, 0},    // back
            {0, 0, 1, -1, 0, 0, 0, 1, 0},   // left
            {0, 0, -1, 1, 0, 0, 0, 1, 0},   // right
            {0, 1, 0, 0, 0, -1, 1, 0, 0},   // up, its top edge towards the back
            {0, -1, 0, 0, 0, -1, -1, 0, 0}, // down, its top edge towards the front
    };

    private TextureES preview = new TextureES();
    private TextureES[] faces = new TextureES[6];
    private FloatBuffer[] faceVertices = new FloatBuffer[6];
    private FloatBuffer[] previewTexCoords = new FloatBuffer[6];
    /**
     * The corner order matches the quads below, with v = 0 at the top edge of a face image.
     */
    private FloatBuffer faceTexCoords = toFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    public CubeMapRenderer() {
        for (int i = 0; i < 6; i++) {
            faces[i] = new TextureES();
            float[] a = FACE_AXES[i];
            float[] quad = new float[12];
            // Triangle strip: top left, top right, bottom left, bottom right.
            float[][] corners = {{-1, 1}, {1, 1}, {-1, -1}, {1, -1}};
            for (int k = 0; k < 4; k++) {
                for (int c = 0; c < 3; c++) {
                    // centre + x * right + y * up. For the front face the top left corner (-1, 1)
                    // gives (-1, 0, 0) - (0, 0, -1) + (0, 1, 0) = (-1, 1, 1).
                    quad[k * 3 + c] = a[c] + corners[k][0] * a[3 + c] + corners[k][1] * a[6 + c];
                }
            }
            faceVertices[i] = toFloatBuffer(quad);
        }
    }

    /** Sets the preview strip, shown until the faces arrive. */
    public void setCubePhoto(Bitmap bitmap) {
        // If setPhoto fails, the strip coordinates and the initialized flag stay as they were.
        if (!preview.setPhoto(bitmap)) {
            return;
        }
        // A square counts as vertical. For a 512x3072 strip the front face (strip position 1)
        // takes v from 1/6 to 2/6; for a 3072x512 strip it takes u over the same range.
        boolean vertical = bitmap.getHeight() >= bitmap.getWidth();
        for (int i = 0; i < 6; i++) {
            float s = STRIP_INDEX[i] / 6f;
            float e = (STRIP_INDEX[i] + 1) / 6f;
            previewTexCoords[i] = toFloatBuffer(vertical
                    ? new float[]{0, s, 1, s, 0, e, 1, e}
                    : new float[]{s, 0, e, 0, s, 1, e, 1});
        }
        initialized = true;
    }

    public void setFace0Photo(Bitmap bitmap) {
        setFacePhoto(0, bitmap);
    }

    public void setFace1Photo(Bitmap bitmap) {
        setFacePhoto(1, bitmap);
    }

    public void setFace2Photo(Bitmap bitmap) {
        setFacePhoto(2, bitmap);
    }

    public void setFace3Photo(Bitmap bitmap) {
        setFacePhoto(3, bitmap);
    }

    public void setFace4Photo(Bitmap bitmap) {
        setFacePhoto(4, bitmap);
    }

    public void setFace5Photo(Bitmap bitmap) {
        setFacePhoto(5, bitmap);
    }

    private void setFacePhoto(int face, Bitmap bitmap) {
        if (faces[face].setPhoto(bitmap)) {
            // One face alone is enough to mark the model ready; faces with neither photo nor
            // preview are skipped in draw.
            initialized = true;
        }
    }

    @Override
    protected void draw(float[] view) {
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniform1f(yuvFlagHandle, 0.0f);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // The matrix is projection times view only; the cube has no model transform.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, view, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        for (int i = 0; i < 6; i++) {
            FloatBuffer texCoords;
            // A face's own photo takes precedence over the preview. A face with neither leaves a
            // gap.
            if (faces[i].bind()) {
                texCoords = faceTexCoords;
            } else if (previewTexCoords[i] != null && preview.bind()) {
                texCoords = previewTexCoords[i];
            } else {
                continue;
            }
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, faceVertices[i]);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    @Override
    public synchronized void release() {
        // Frees the textures only; the vertex and coordinate buffers are kept.
        preview.free();
        for (TextureES face : faces) {
            face.free();
        }
    }
}
