package com.player.render;

import static org.junit.Assert.assertEquals;

import com.player.data.panoramas.Image;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiTextureSphereRendererTest {

    @Test
    public void eachLensSamplesTheSphereByTheAngleFromItsAxis() {
        Image image = new Image();
        // The image is 400 px square, matching the 400 scale in the distance helper.
        image.width = image.height = 400;
        image.degree = 180;
        image.centerx = image.centery = 100;
        // 90 px of radius over half of the 180 degree field gives one pixel per degree.
        image.dr = 90;
        image.centerx3 = image.centery3 = 300;
        image.dr3 = 90;
        // The third lens looks the opposite way.
        image.yaw3 = 180;
        MultiTextureSphereRenderer model = new MultiTextureSphereRenderer();
        model.setImage(image);

        for (int i = 0; i < model.vertexCount; i++) {
            double y = model.vertices.get(i * 3 + 1);
            // y is clamped to [-1, 1] because float rounding just past 1 would make acos return
            // NaN.
            double fromUp = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, y))));
            // A radius of 90 px over half the 180 degree field: one pixel a degree from the axis.
            assertEquals(fromUp, distance(model.texCoord0Buffer, i, 100), 0.5);
            // The third lens's coordinates sit in texCoord2Buffer. Turned by 180, its axis points
            // down, so its angle is 180 - fromUp.
            assertEquals(180 - fromUp, distance(model.texCoord2Buffer, i, 300), 0.5);
        }
    }

    /** Distance in pixels of vertex i's texture point from the lens centre (c, c). */
    private static double distance(FloatBuffer texCoords, int i, float c) {
        return Math.hypot(texCoords.get(i * 2) * 400 - c, texCoords.get(i * 2 + 1) * 400 - c);
    }
}
