/*
 * Checks that PanoFilterRenderer draws the model and then runs its GLFilterModel in the same
 * frame. A runnable queued with runOnDraw records the model's view matrix. It does not run while
 * no model has initialized the filter; once a sphere scene has loaded, it runs after the model
 * draws.
 */
package com.player.panoplayer.fliter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.PanoPlayerUrl;
import com.player.renderer.PanoPlayerSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanoFilterRendererTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void eachFrameDrawsTheModelThenRunsTheFilter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PanoPlayer.init(app);
        final PanoFilterRenderer player = new PanoFilterRenderer(new PanoPlayerSurfaceView(app), app);
        GLFilterModel filter = player.getGLFilterModel();
        // A one-element array, so that the anonymous runnable can store its result.
        final float[][] seen = new float[1][];
        Runnable look = new Runnable() {
            @Override
            public void run() {
                seen[0] = player.model.getViewMatrix();
            }
        };
        filter.runOnDraw(look);
        // The test is the GL thread.
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 800, 400);
        player.onDrawFrame(null);
        // No model has handed the filter its program yet: the filter waits.
        assertNull(seen[0]);

        File file = new File(dir.getRoot(), "room.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PanoPlayerUrl url = new PanoPlayerUrl();
        url.setXmlContent("<DetuVr><settings init=\"room\"/><scenes><scene name=\"room\">"
                + "<image type=\"sphere\" url=\"file://" + file + "\"/></scene></scenes></DetuVr>");
        player.Play(url);
        // Frames and the main looper are driven until the filter reports that it is initialized,
        // for at most about 30 s.
        for (int i = 0; i < 3000 && !filter.isInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            player.onDrawFrame(null);
            Thread.sleep(10);
        }
        // The plugin's model got the filter and handed it its program once the image was loaded.
        assertTrue(filter.isInitialized());

        // Queued again so that the check covers one known frame; assertSame below compares the
        // array object itself, not its values.
        filter.runOnDraw(look);
        player.onDrawFrame(null);
        // The filter ran after the model had drawn this frame's view.
        assertSame(player.model.getViewMatrix(), seen[0]);
    }
}
