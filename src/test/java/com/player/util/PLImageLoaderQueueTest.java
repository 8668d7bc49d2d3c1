package com.player.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PLImageLoaderQueueTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final List<String> calls = new ArrayList<String>();

    private String image(String name, int width) throws Exception {
        File file = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    @Test
    public void loadsTheQueuedImagesInOrderAndReportsAFailedOne() throws Exception {
        PLImageLoaderQueue.init(RuntimeEnvironment.getApplication());
        String preview = image("preview.png", 8);
        String missing = "file://" + new File(dir.getRoot(), "none.png").getAbsolutePath();
        String full = image("full.png", 16);

        PLImageLoaderQueue queue = new PLImageLoaderQueue(new QueueImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                calls.add(imageUri + " " + (loadedImage == null ? "-" : loadedImage.getWidth()));
            }

            @Override
            public void onLoadingError(String imageUri, View view, FailReason failReason) {
                calls.add(imageUri + " failed");
            }
        });
        queue.addqueue("");
        queue.addqueue(preview);
        queue.addqueue(missing);
        queue.addqueue(full);
        queue.start();
        for (int i = 0; i < 500 && calls.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> expected = new ArrayList<String>();
        expected.add(" -");
        expected.add(preview + " 8");
        expected.add(missing + " failed");
        expected.add(full + " 16");
        assertEquals(expected, calls);
    }
}
