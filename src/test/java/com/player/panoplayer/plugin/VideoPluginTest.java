/*
 * Plays videos through PanoPlayer's URL and XML entry points and checks what VideoPlugin reports
 * to the player and video listeners. Each test plays an empty cache file that
 * ShadowMediaMetadataRetriever gives 60000 ms and 3840x1920. playVideo loads it, idles the main
 * looper so it prepares, and draws one frame so the GL thread makes the surface texture. Decoded
 * frames are then simulated with frame(true), which fires the listener the player set on that
 * texture before drawing. Progress reaches the listener only after idle, and only idleFor, by
 * advancing the clock, moves the playback position. setUp resets the shadow's static counters.
 */
package com.player.panoplayer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.IPanoPlayerListener;
import com.player.panoplayer.IPanoPlayerVideoPluginListener;
import com.player.panoplayer.OptionType;
import com.player.panoplayer.OptionValue;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.PanoPlayer.PanoVideoPluginStatus;
import com.player.panoplayer.PanoPlayerUrl;
import com.player.render.SphereRenderer;
import com.player.renderer.PanoPlayerSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.danmaku.ijk.media.player.StatisticsData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPluginTest.ShadowFrameSurfaceTexture.class)
public class VideoPluginTest {

    /**
     * Here no decoder writes into the surface and no buffer queue tells its surface texture of a
     * frame: the test does that, through the listener the player set. It counts the surface
     * textures made (each is given that listener) and released.
     */
    @Implements(SurfaceTexture.class)
    public static class ShadowFrameSurfaceTexture extends ShadowSurfaceTexture {
        /**
         * Static so the test can reach the listener last set on any shadow instance; cleared in
         * setUp.
         */
        static SurfaceTexture.OnFrameAvailableListener listener;
        /**
         * Made minus released is the number of surface textures still alive.
         */
        static int made;
        static int released;

        @Implementation
        protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener l) {
            listener = l;
            made++;
        }

        @Implementation
        protected void release() {
            released++;
        }
    }

    private final List<PanoVideoPluginStatus> statuses = new ArrayList<>();
    /**
     * Names of the error statuses reported, in order.
     */
    private final List<String> errors = new ArrayList<>();
    private int[] progress;
    /**
     * Set once PanoPlayOnLoaded fires.
     */
    private boolean loaded;
    private Context context;
    private PanoPlayer player;
    private File video;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowFrameSurfaceTexture.listener = null;
        // These are static, so without this reset a previous test's listener and counts would
        // carry over.
        ShadowFrameSurfaceTexture.made = ShadowFrameSurfaceTexture.released = 0;
        video = new File(context.getCacheDir(), "pano.mp4");
        // An empty file is enough: the metadata below gives its duration and size, and deleting it
        // is how one test makes the video fail to open.
        new FileOutputStream(video).close();
        DataSource source = DataSource.toDataSource(context, Uri.parse(video.getPath()));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");

        player = new PanoPlayer(new PanoPlayerSurfaceView(context), context);
        player.setListener(new IPanoPlayerListener() {
            public void PanoPlayOnLoading() {
            }

            public void PanoPlayOnLoaded() {
                loaded = true;
            }

            public void PanoPlayOnEnter(PanoramaData panoramaData) {
            }

            public void PanoPlayOnLeave(PanoramaData panoramaData) {
            }

            public void PanoPlayOnError(PanoPlayer.PanoPlayerErrorCode errorCode) {
            }
        });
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
                errors.add(errorStatus.name());
            }

            public void PluginVideoOnStatisticsChanged(StatisticsData statisticsData) {
            }
        });
        // Surface creation and size are called by hand with null GL arguments, giving the renderer
        // an 800x400 viewport before playback.
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 800, 400);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame drawn on the GL thread, after the decoder delivered one when decoded is true. */
    private void frame(boolean decoded) {
        if (decoded) {
            ShadowFrameSurfaceTexture.listener.onFrameAvailable(null);
        }
        player.onDrawFrame(null);
        idle();
    }

    private VideoPlugin playVideo(List<OptionValue> options) {
        PanoPlayerUrl url = new PanoPlayerUrl();
        url.SetVideoUrlImage(video.getPath(), "");
        player.play(url, options);
        idle();
        // the surface texture is made on the GL thread
        frame(false);
        // The cast holds because a video url was played, so the current plugin is a VideoPlugin.
        return (VideoPlugin) player.getCurPlugin();
    }

    @Test
    public void videoScenePlaysAndTheListenerSeesPreparedAndPlaying() {
        playVideo(null);
        // After loading and one frame only PREPARED has been reported; PLAYING follows a decoded
        // frame.
        assertEquals(Collections.singletonList(PanoVideoPluginStatus.VIDEO_STATUS_PREPARED), statuses);
        assertNotNull("the surface texture is made once prepared", ShadowFrameSurfaceTexture.listener);
        // 3840 is the retriever's width metadata, written into the current scene's image.
        assertEquals(3840, player.getCurrentPanoramaData().image.width);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowFrameSurfaceTexture.listener.onFrameAvailable(null);
        player.onDrawFrame(null);
        assertNull("the listener is called on the main thread", progress);
        idle();
        assertEquals(PanoVideoPluginStatus.VIDEO_STATUS_PLAYING, statuses.get(statuses.size() - 1));
        assertEquals(60000, progress[2]);
        // The position is at least the 1500 ms the clock advanced while playing.
        assertTrue(progress[0] >= 1500);
        assertTrue(loaded);
        assertSame(player.getCurrentPanoramaData().image, player.model.image);
        // With no options hardware decoding is on.
        assertTrue(player.GetVideoHardcodecs());
    }

    @Test
    public void pauseResumeSeekStopAndReplayChangeThePlayerState() {
        VideoPlugin plugin = playVideo(null);
        frame(true);
        plugin.pause();
        idle();
        assertEquals(PanoVideoPluginStatus.VIDEO_STATUS_PAUSE, statuses.get(statuses.size() - 1));
        int paused = plugin.getCurPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // While paused the position stays fixed although 2000 ms pass.
        assertEquals(paused, plugin.getCurPosition());

        // resume reopens only a suspended player: a paused one stays paused until start
        plugin.resume();
        idle();
        assertEquals(PanoVideoPluginStatus.VIDEO_STATUS_PAUSE, statuses.get(statuses.size() - 1));
        // Seeking while paused sets the position at once: 30000 is read back without idling.
        plugin.seekTo(30000);
        assertEquals(30000, plugin.getCurPosition());
        plugin.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        frame(true);
        assertEquals(PanoVideoPluginStatus.VIDEO_STATUS_PLAYING, statuses.get(statuses.size() - 1));
        // 30000 from the seek plus the 2000 ms played since start gives 32000.
        assertEquals(32000, progress[0]);
        plugin.seekTo(0);
        assertEquals(0, plugin.getCurPosition());

        plugin.stop();
        idle();
        assertEquals(PanoVideoPluginStatus.VIDEO_STATUS_STOP, statuses.get(statuses.size() - 1));
        // After stop the duration reads 0.
        assertEquals(0, plugin.getDuration());

        statuses.clear();
        // The same video loads again: idle prepares it, the first frame makes a new surface
        // texture, and a decoded frame 1000 ms later reports PLAYING at position 1000, so playback
        // began again at 0 and not at the earlier seek.
        player.rePlay();
        idle();
        frame(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        frame(true);
        assertEquals(Arrays.asList(PanoVideoPluginStatus.VIDEO_STATUS_PREPARED,
                PanoVideoPluginStatus.VIDEO_STATUS_PLAYING), statuses);
        assertEquals(1000, progress[0]);

        player.release();
        // After release the duration reads 0 again.
        assertEquals(0, plugin.getDuration());
    }

    @Test
    public void aReplayReleasesTheOldPlayerAndSurfaceAndThenPausesOnRequest() {
        VideoPlugin plugin = playVideo(null);
        frame(true);
        plugin.pause();
        idle();
        statuses.clear();
        // the second replay comes while the first one still loads
        player.rePlay();
        player.rePlay();
        idle();
        frame(false);
        // Only one PREPARED is reported although two replays were asked for.
        assertEquals(Collections.singletonList(PanoVideoPluginStatus.VIDEO_STATUS_PREPARED), statuses);
        assertEquals("one surface texture is left", 1,
                ShadowFrameSurfaceTexture.made - ShadowFrameSurfaceTexture.released);

        frame(true);
        // A pause right after the replay's first decoded frame, with no idle between, must still
        // hold the position fixed over the next 2000 ms.
        plugin.pause();
        int paused = plugin.getCurPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(paused, plugin.getCurPosition());
    }

    @Test
    public void progressGoesOnPastTheFirstHour() {
        // Gives this test's source a duration of 7200000 ms, two hours, before it is played.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(video.getPath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "7200000");
        VideoPlugin plugin = playVideo(null);
        plugin.seekTo(3599000);
        frame(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        frame(true);
        // 3599000 plus the 2000 ms played is 3601000, one second past the hour, so the reported
        // progress keeps counting past 3600000.
        assertEquals(3601000, progress[0]);
    }

    @Test
    public void aSoftwareDecoderOptionReachesThePlayer() {
        // An OPT_CATEGORY_CODEC option hw_decoder set to "false" turns hardware decoding off, as
        // GetVideoHardcodecs then shows.
        playVideo(Collections.singletonList(
                new OptionValue(OptionType.OPT_CATEGORY_CODEC, "hw_decoder", "false")));
        assertFalse(player.GetVideoHardcodecs());
    }

    @Test
    public void aSceneWithoutHardDecodingGetsTheSoftwareDecoder() {
        PanoPlayerUrl url = new PanoPlayerUrl();
        // The scene's image element sets harddecompress to false, which alone turns hardware
        // decoding off, with no option passed.
        url.setXmlContent("<DetuVr><settings init=\"v\"/><scenes><scene name=\"v\"><image type=\"video\""
                + " harddecompress=\"false\" url=\"" + video.getPath() + "\"/></scene></scenes></DetuVr>");
        player.play(url, null);
        idle();
        frame(false);
        assertFalse(player.GetVideoHardcodecs());
    }

    @Test
    public void aVideoThatCannotBeOpenedIsReportedAsAnError() {
        // With the file gone the video cannot be opened: one error named ERRORSTATUS_NERWORK is
        // reported and no surface texture is given a listener.
        video.delete();
        playVideo(null);
        assertEquals(Collections.singletonList("ERRORSTATUS_NERWORK"), errors);
        assertNull(ShadowFrameSurfaceTexture.listener);
    }

    @Test
    public void wideAngleVideoSceneSetsTheWideAngleModel() {
        PanoPlayerUrl url = new PanoPlayerUrl();
        // SetWVideoUrl plays the file as a wide-angle scene; the model becomes a SphereRenderer,
        // and PanoPlayOnLoaded fires once the video is prepared, before any frame is drawn.
        url.SetWVideoUrl(video.getPath());
        player.play(url, null);
        idle();
        assertTrue(player.model instanceof SphereRenderer);
        assertTrue("loaded once prepared", loaded);

        frame(false);
        frame(true);
        assertSame(player.getCurrentPanoramaData().image, player.model.image);
        assertEquals(Arrays.asList(PanoVideoPluginStatus.VIDEO_STATUS_PREPARED,
                PanoVideoPluginStatus.VIDEO_STATUS_PLAYING), statuses);
    }
}
