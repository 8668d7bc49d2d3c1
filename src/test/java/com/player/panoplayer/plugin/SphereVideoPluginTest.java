/*
 * Drives SphereVideoPlugin and WideAngleVideoPlugin against a real PanoPlayer under Robolectric,
 * playing an empty cache file whose 60000 ms duration and 3840x1920 size come from
 * ShadowMediaMetadataRetriever. setUp attaches a video listener that records every status and the
 * last progress triple, then gives the player an 800x400 surface before any plugin exists. Tests
 * alternate looper idles, where plugin callbacks arrive, with frame(), which wraps the player's
 * draw call in the plugin's startdraw and enddraw. Decoded frames are simulated by calling the
 * frame listener captured in VideoPluginTest's shadow, and the shadow extended here also counts
 * surface texture releases.
 */
package com.player.panoplayer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.IPanoPlayerVideoPluginListener;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.PanoPlayer.PanoVideoPluginStatus;
import com.player.render.PanoRenderer;
import com.player.renderer.PanoPlayerSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import tv.danmaku.ijk.media.player.StatisticsData;

/** The sphere and wide-angle video plugins that play through IjkVideoPlugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SphereVideoPluginTest.ShadowReleasedSurfaceTexture.class)
public class SphereVideoPluginTest {
    /** Counts the surface textures released. */
    @Implements(SurfaceTexture.class)
    public static class ShadowReleasedSurfaceTexture extends VideoPluginTest.ShadowFrameSurfaceTexture {
        /**
         * Static so the count can be read from the test whatever shadow instance released; setUp
         * sets it back to zero so each test counts only its own releases.
         */
        static int released;

        @Implementation
        protected void release() {
            // Only counts: the shadowed release does nothing else.
            released++;
        }
    }

    /**
     * Every status the plugin reported, in order.
     */
    private final List<PanoVideoPluginStatus> statuses = new ArrayList<>();
    /**
     * The last position, buffered and duration values reported, in that order; null until the
     * first report.
     */
    private int[] progress;
    private PanoPlayer player;
    private PanoramaData data;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getCacheDir(), "pano.mp4");
        new FileOutputStream(video).close();
        DataSource source = DataSource.toDataSource(context, Uri.parse(video.getPath()));
        // The metadata is found only for a retriever opened on this same source, built from the
        // file's path as a Uri.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
        player = new PanoPlayer(new PanoPlayerSurfaceView(context), context);
        player.setVideoPluginListener(new IPanoPlayerVideoPluginListener() {
            public void PluginVideoOnInit() {
            }

            public void PluginVideoOnStatusChanged(PanoVideoPluginStatus status) {
                statuses.add(status);
            }

            public void PluginVideoOnProgressChanged(int position, int buffered, int duration) {
                progress = new int[]{position, buffered, duration};
            }

            public void PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus errorStatus, String message) {
            }

            public void PluginVideoOnStatisticsChanged(StatisticsData statisticsData) {
            }
        });
        // The surface callbacks are called by hand with null GL arguments; the 800x400 size gives
        // the renderer a viewport before the first draw.
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 800, 400);
        data = new PanoramaData();
        data.image = new Image();
        data.image.url = video.getPath();
        // The listener is static in the other test's shadow, so without this a listener from an
        // earlier test would still be there.
        VideoPluginTest.ShadowFrameSurfaceTexture.listener = null;
        ShadowReleasedSurfaceTexture.released = 0;
    }

    @Test
    public void aVideoPlaysOnTheSphereModelAndTheListenerSeesItsStatusAndProgress() throws Exception {
        SphereVideoPlugin plugin = new SphereVideoPlugin(player);
        plugin.SetPanoData(data);
        player.setImageViewData(data.imageViewData);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.model instanceof PanoRenderer);
        // The width comes from the retriever's width metadata, so loading read the file's size
        // into the scene's image.
        assertEquals(3840, data.image.width);
        // the surface texture is made on the GL thread, then two decoded frames: the first stays hidden
        frame(player, plugin);
        // 1500 ms of clock time pass while the video plays, so the position reported on the next
        // frames is at least 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        VideoPluginTest.ShadowFrameSurfaceTexture.listener.onFrameAvailable(null);
        frame(player, plugin);
        assertFalse(player.model.textureReady);
        VideoPluginTest.ShadowFrameSurfaceTexture.listener.onFrameAvailable(null);
        frame(player, plugin);
        assertTrue(player.model.textureReady);
        assertSame(data.image, player.model.image);
        // The duration in the progress report is the 60000 ms from the metadata.
        assertEquals(60000, progress[2]);
        assertTrue(progress[0] >= 1500);
        // Seeking takes effect at once: position 0 is read back without idling.
        plugin.seekTo(0);
        assertEquals(0, plugin.getCurPosition());

        plugin.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly PLAYING then PAUSE, so no other status, PREPARED included, reached the listener
        // in this flow.
        assertEquals(Arrays.asList(PanoVideoPluginStatus.VIDEO_STATUS_PLAYING, PanoVideoPluginStatus.VIDEO_STATUS_PAUSE),
                statuses);
    }

    @Test
    public void aReplacedPlayerIsReleasedWithItsSurface() {
        SphereVideoPlugin plugin = new SphereVideoPlugin(player);
        plugin.SetPanoData(data);
        player.setImageViewData(data.imageViewData);
        plugin.replayer();
        shadowOf(Looper.getMainLooper()).idle();
        // only the new player comes to prepared and queues its surface
        assertEquals(1, player.events.size());
        frame(player, plugin);
        // This replay replaces a player that already drew a frame and so had a surface texture;
        // exactly one release must be counted for it.
        plugin.replayer();
        shadowOf(Looper.getMainLooper()).idle();
        frame(player, plugin);
        assertEquals(1, ShadowReleasedSurfaceTexture.released);
        // the model, hidden while the video reopened, shows its first frame
        VideoPluginTest.ShadowFrameSurfaceTexture.listener.onFrameAvailable(null);
        frame(player, plugin);
        assertTrue(player.model.enabled);

        // The wide-angle plugin gets the same data twice; after both calls and an idle exactly one
        // event is queued, so the repeated call queues nothing more.
        WideAngleVideoPlugin wangle = new WideAngleVideoPlugin(player);
        wangle.SetPanoData(data);
        wangle.SetPanoData(data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, player.events.size());
    }

    /** A frame on the GL thread, bracketed by the plugin as its player does. */
    private static void frame(PanoPlayer player, SphereVideoPlugin plugin) {
        plugin.startdraw();
        player.onDrawFrame(null);
        plugin.enddraw();
        // Lets whatever the draw posted to the main thread, such as progress and status reports,
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
