/*
 * Checks Image.Parser against calibration strings for several device codes, filling lenParam,
 * degree and further lens fields, and checks that malformed strings or a form given to the wrong
 * device return false and leave lenParam empty. A last test draws a white disc on black and
 * expects deviceFilterWithBitmap to find its centre and radius through OpenCV.
 */
package com.player.data.panoramas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.player.data.panoramas.deviceparse.DetuTwinsDescriptorParse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    /**
     * Only device, width and height are set, the values these tests vary between descriptors.
     */
    private static Image image(int device, int width, int height) {
        Image image = new Image();
        image.device = device;
        image.width = width;
        image.height = height;
        return image;
    }

    private static void assertLens(LenParam lens, int dr, int centerx, int centery, float yaw) {
        assertEquals(dr, lens.dr);
        assertEquals(centerx, lens.centerx);
        assertEquals(centery, lens.centery);
        // Yaw is compared within a tolerance because it is a float; the pixel values must match
        // exactly.
        assertEquals(yaw, lens.yaw, 1e-4f);
    }

    /** "f4_", recorded 4000x3000, then four 17-field blocks: x, y, size, circle, yaw, ... */
    private static String f4Descriptor() {
        // Each of the four lens blocks is the same apart from its yaw of 0, 90, 180 or 270.
        StringBuilder s = new StringBuilder("f4_4000_3000");
        for (int lens = 0; lens < 4; lens++) {
            s.append("_100_200_1000_0_").append(90 * lens).append("_0_0_190_1_2_3_10_20_0_0_0_0");
        }
        return s.toString();
    }

    @Test
    public void eachDeviceCalibrationStringFillsTheLensParameters() {
        Image spheres = image(11, 4032, 3024);
        // Fields here give radius 2900, centre 2016,1512 from the 4032 x 3024 size, field of view
        // 200 and the first coefficient 0.1.
        assertTrue(spheres.Parser("5_2900_2016_1512_4032_3024_200_0.1_0.2_0.3"));
        assertLens(spheres.lenParam.get(0), 2900, 2016, 1512, 0);
        assertEquals(200f, spheres.degree, 0);
        assertEquals(0.1f, spheres.lenParam.get(0).a, 1e-6f);

        Image twins = image(2002, 3840, 1920);
        // Label 6 carries two lenses, the second turned by 180; the trailing values give sg 0.5
        // and a degree of 195.
        assertTrue(twins.Parser("6_940_960_960_0_1_2_940_2880_960_180_3_4_3840_1920"
                + "_5_6_960_1920_0.1_0.2_0.3_0.4_0.5_0.6_195_190"));
        assertEquals(2, twins.lenParam.size());
        assertLens(twins.lenParam.get(1), 940, 2880, 960, 180);
        assertEquals(0.6f, twins.lenParam.get(1).c, 1e-6f);
        assertEquals(0.5f, twins.sg, 1e-6f);
        assertEquals(195f, twins.degree, 0);

        Image insta = image(2004, 3008, 1504);
        // Field 14, the origin height 1504, is read into originheight.
        assertTrue(insta.Parser("2_740_752_752_0_0_0_740_2256_752_180_0_0_3008_1504"));
        assertLens(insta.lenParam.get(1), 740, 2256, 752, 180);
        assertEquals(1504, insta.originheight);

        StringBuilder f4 = new StringBuilder("F4");
        for (int lens = 0; lens < 4; lens++) {
            // Per lens: radius 500, centre x 600, 1600, 2600 or 3600, centre y 700, yaw 90 times
            // the lens index, then two zeros; lens 3 gives 3600 and 270 below.
            f4.append("_500_").append(600 + 1000 * lens).append("_700_").append(90 * lens).append("_0_0");
        }
        Image detuF4 = image(4001, 4000, 1400);
        assertTrue(detuF4.Parser(f4 + "_200_1_2_3"));
        assertEquals(4, detuF4.lenParam.size());
        assertLens(detuF4.lenParam.get(3), 500, 3600, 700, 270);
        assertEquals(200f, detuF4.degree, 0);

        // The "f4_" form is rescaled from its recorded 4000x3000 to the 2000x1400 image: ratio
        // 0.5, and the 1500 rows it would take are cut by 50 on top.
        Image olderF4 = image(4001, 2000, 1400);
        assertTrue(olderF4.Parser(f4Descriptor()));
        assertEquals(4, olderF4.lenParam.size());
        // Lens 2 read as a 1000-wide square at 100,200 has centre 600,700 and radius 500; at ratio
        // 0.5 that is 300,350 and 250, and the 50-row cut brings y to 300.
        assertLens(olderF4.lenParam.get(2), 250, 300, 300, 180);
        assertEquals(190f, olderF4.lenParam.get(2).lendegree, 0);
        assertEquals(5f, olderF4.lenParam.get(2).hd, 1e-6f);
    }

    @Test
    public void aMalformedCalibrationStringIsRefused() throws Exception {
        Image notANumber = image(1, 4032, 3024);
        // One non-numeric field makes the whole string fail, and no lens is kept from the fields
        // before it.
        assertFalse(notANumber.Parser("5_2900_x_1512_4032_3024_200_0.1_0.2_0.3"));
        assertTrue(notANumber.lenParam.isEmpty());

        // 14 fields: the origin height at index 14 is missing.
        Image shortInsta = image(2004, 3008, 1504);
        assertFalse(shortInsta.Parser("2_740_752_752_0_0_0_740_2256_752_180_0_0_3008"));
        assertTrue(shortInsta.lenParam.isEmpty());

        Image wrongDevice = image(2002, 4000, 1400);
        // The same "f4_" string accepted for device 4001 above is refused for device 2002.
        assertFalse(wrongDevice.Parser(f4Descriptor()));
        assertTrue(wrongDevice.lenParam.isEmpty());

        // Label 6 reads up to index 26 and label 2 up to index 18: 26 and 18 fields are short.
        Image shortTwins = image(2002, 3840, 1920);
        // The twins parser is called directly so the length check of each label is tested on its
        // own.
        assertFalse(new DetuTwinsDescriptorParse().parse(shortTwins, "6_940_960_960_0_1_2_940_2880_960_180_3_4"
                + "_3840_1920_5_6_960_1920_0.1_0.2_0.3_0.4_0.5_0.6_195"));
        assertFalse(new DetuTwinsDescriptorParse().parse(shortTwins, "2_940_960_960_0_1_2_940_2880_960_180_3_4"
                + "_3840_1920_3840_1920_195"));
        assertTrue(shortTwins.lenParam.isEmpty());
    }

    @Test
    public void aBrightDiscOnBlackGivesItsCentreAndRadius() {
        // The native OpenCV library must load, or the disc detection below cannot run; the assert
        // makes that failure explicit.
        assertTrue(OpenCVLoader.initDebug());
        Bitmap bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The disc lies fully inside the 800 x 800 bitmap, 15 pixels from the top edge at its
        // closest.
        canvas.drawCircle(410, 395, 380, paint);

        Image image = image(Image.DEVICE_SPHERE360, 800, 800);
        image.deviceFilterWithBitmap(bitmap);

        LenParam lens = image.lenParam.get(0);
        // Three pixels of tolerance allow for the anti-aliased edge of the drawn disc.
        assertEquals(410, lens.centerx, 3);
        assertEquals(395, lens.centery, 3);
        assertEquals(380, lens.dr, 3);
    }
}
