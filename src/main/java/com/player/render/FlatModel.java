package com.player.render;

import android.graphics.Bitmap;

/**
 * The cube panorama of the cube-faces plugin: a {@link CubeMapRenderer} whose faces are set by
 * their side (front, back, left, right, up, down).
 */
public class FlatModel extends CubeMapRenderer {

    /** Sets the preview strip, shown until the faces arrive. */
    public void setPreview(Bitmap bitmap) {
        setCubePhoto(bitmap);
    }

    /**
     * Front, back, left, right, up and down fill face slots 0 to 5 in that order, so a reordered
     * setter would show a face on the wrong side.
     */
    public void setFront(Bitmap bitmap) {
        setFace0Photo(bitmap);
    }

    public void setBack(Bitmap bitmap) {
        setFace1Photo(bitmap);
    }

    public void setLeft(Bitmap bitmap) {
        setFace2Photo(bitmap);
    }

    public void setRight(Bitmap bitmap) {
        setFace3Photo(bitmap);
    }

    public void setUp(Bitmap bitmap) {
        setFace4Photo(bitmap);
    }

    public void setDown(Bitmap bitmap) {
        setFace5Photo(bitmap);
    }
}
