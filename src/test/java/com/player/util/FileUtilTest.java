/*
 * Tests FileUtil under Robolectric. With external storage unmounted, the root directory falls back
 * to the app's files directory. Saving to the album and saving a screenshot each broadcast one
 * media scanner request for the file. A bitmap saved by name lands in the given directory. Files
 * live in a JUnit temporary folder removed after each test.
 */
package com.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * One 4 x 4 bitmap serves as the image in both tests.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    @Test
    public void withoutACardTheRootIsInTheFilesDirAndSavedImagesAreScannedIntoTheAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The unmounted state is set before init, which then must choose the files directory for
        // the root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FileUtil.init(app);
        assertEquals(new File(app.getFilesDir(), "panoapp"), FileUtil.getRootDir());

        File photo = dir.newFile("photo.jpg");
        assertTrue(FileUtil.save2SystemAlbum(photo));
        File shot = FileUtil.saveBitmapToScreenShot(bitmap, dir.getRoot().getPath(), "shot.png");
        assertNotNull(shot);
        // The shadow records the broadcasts in the order they are sent, so index 0 is the album
        // save and index 1 the screenshot.
        List<Intent> scans = shadowOf(app).getBroadcastIntents();
        assertEquals(2, scans.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(0).getAction());
        assertEquals("file://" + photo.getAbsolutePath(), scans.get(0).getDataString());
        assertEquals("file://" + shot.getAbsolutePath(), scans.get(1).getDataString());
    }

    @Test
    public void aBitmapIsSavedInTheGivenDirectoryUnderItsName() {
        // Quality 80 has no effect here, since PNG compression is lossless.
        File file = FileUtil.saveBitmap(bitmap, dir.getRoot().getPath(), "saved.png", Bitmap.CompressFormat.PNG, 80);
        assertEquals(new File(dir.getRoot(), "saved.png"), file);
        assertTrue(file.isFile());
    }
}
