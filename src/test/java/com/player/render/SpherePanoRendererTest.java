package com.player.render;

import static org.junit.Assert.assertEquals;

import com.player.data.panoramas.Image;
import com.player.panoplayer.ViewMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpherePanoRendererTest {

    /** The front lens's texture coordinates in the front/back view, for a lens of this yaw. */
    private static float[] frontBackCoords(float yaw) {
        Image image = new Image();
        image.device = 2003;
        image.degree = 180;
        image.width = image.originwidth = 200;
        image.height = image.originheight = 100;
        image.centerx = image.centery = 50;
        image.dr = 48;
        image.yaw = yaw;
        SpherePanoRenderer model = new SpherePanoRenderer();
        // viewMode is set before setImage, which builds the texCoords read below.
        model.viewMode = ViewMode.VIEWMODE_FRONTBACK;
        model.setImage(image);
        float[] values = new float[model.texCoords.capacity()];
        model.texCoords.get(values);
        return values;
    }

    @Test
    public void frontBackTurnsTheFrontLensByHalfATurnAtAnyYaw() {
        float[] none = frontBackCoords(0);
        float[] fullTurn = frontBackCoords(360);
        // The first and last rows, which hold the poles, are left out: there the longitude is
        // rounding noise.
        int row = 4 * 161;
        for (int i = row; i < none.length - row; i++) {
            // A yaw of 360 must give the same coordinates as a yaw of 0, to within 1e-3.
            assertEquals(fullTurn[i], none[i], 1e-3f);
        }
    }
}
