package com.player.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.player.ijkplane.YuvFrame;

import java.nio.ByteBuffer;

/**
 * An OpenGL ES texture holding a photo, or the three planes of a YUV420P video frame. Every method
 * must be called on the GL thread.
 */
public class TextureES {
    /** Largest side a photo is uploaded with when scale is set */
    private static final int MAX_SIZE = 2048;

    /** Shrink photos larger than MAX_SIZE before uploading */
    public boolean scale = false;

    /** One texture for a photo, three (Y, U, V) for a video frame */
    private int[] textureIds;

    public boolean setPhoto(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // Aspect is kept. For example, 4096x2048 with scale set gives ratio 0.5, so 2048x1024 is
        // uploaded.
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale && max > MAX_SIZE) {
            float ratio = (float) MAX_SIZE / max;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                    Math.round(bitmap.getHeight() * ratio), true);
        }
        // The current single texture is reused; a three-texture YUV set is deleted first.
        create(1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return true;
    }

    /** Uploads the bitmap stretched to size x size (a power of two). */
    public boolean setPhoto(Bitmap bitmap, int size) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // scale is cleared so a size above MAX_SIZE is not shrunk again, and it is restored
        // afterwards.
        boolean oldScale = scale;
        scale = false;
        boolean result = setPhoto(Bitmap.createScaledBitmap(bitmap, size, size, true));
        scale = oldScale;
        return result;
    }

    /** Uploads the Y, U and V planes of the frame as three luminance textures. */
    public void setYUVTexture(YuvFrame frame) {
        if (frame == null) {
            return;
        }
        create(3);
        upload(0, frame.width, frame.height, frame.yPlane);
        // YUV420P chroma planes are half size. Integer division rounds odd sizes down, so 1921
        // gives 960.
        upload(1, frame.width / 2, frame.height / 2, frame.uPlane);
        upload(2, frame.width / 2, frame.height / 2, frame.vPlane);
    }

    private void upload(int plane, int width, int height, byte[] data) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[plane]);
        // Plane rows are tightly packed. The default alignment of 4 would misread rows whose width
        // is not a multiple of 4, such as a 683-wide chroma plane.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // A null plane allocates the texture without contents.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data == null ? null : ByteBuffer.wrap(data));
    }

    /** Makes sure count textures exist, replacing textures of another count. */
    private void create(int count) {
        // With the same count, the ids are kept and only their contents are replaced.
        if (textureIds != null && textureIds.length == count) {
            return;
        }
        free();
        textureIds = new int[count];
        GLES20.glGenTextures(count, textureIds, 0);
        for (int id : textureIds) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            // In GLES2, non-power-of-two textures are complete only with non-mipmap filters and
            // CLAMP_TO_EDGE, which these settings meet.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /** Binds the photo to the active texture unit; false when nothing was uploaded. */
    public boolean bind() {
        // After setYUVTexture this binds the Y plane.
        if (textureIds == null) {
            return false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        return true;
    }

    /** Binds plane 0, 1 or 2 (Y, U, V) of a video frame to the active texture unit. */
    public void bind(int plane) {
        if (textureIds == null || plane >= textureIds.length) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[plane]);
    }

    /**
     * Needs the GL context current. A second call does nothing.
     */
    public void free() {
        if (textureIds != null) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            textureIds = null;
        }
    }
}
