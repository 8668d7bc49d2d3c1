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

    @Test
    public void withoutACardTheRootIsInTheFilesDirAndSavedImagesAreScannedIntoTheAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FileUtil.init(app);
        assertEquals(new File(app.getFilesDir(), "panoapp"), FileUtil.getRootDir());

        File photo = dir.newFile("photo.jpg");
        assertTrue(FileUtil.save2SystemAlbum(photo));
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File shot = FileUtil.saveBitmapToScreenShort(bitmap, dir.getRoot().getPath(), "shot.png");
        assertNotNull(shot);
        List<Intent> scans = shadowOf(app).getBroadcastIntents();
        assertEquals(2, scans.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(0).getAction());
        assertEquals("file://" + photo.getAbsolutePath(), scans.get(0).getDataString());
        assertEquals("file://" + shot.getAbsolutePath(), scans.get(1).getDataString());
    }
}
