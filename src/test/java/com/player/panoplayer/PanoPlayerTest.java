/*
 * Drives a PanoPlayer end to end under Robolectric: each test writes PNG files into a temporary
 * folder, feeds the player scene XML through PanoPlayerUrl, then idles the main looper and calls
 * onDrawFrame itself so that loading and drawing both advance on the test thread. A listener
 * appends every player event to calls as a string, so tests can compare the exact order of events.
 * The helpers build on each other: setUp gives the player an 800 by 400 surface, play starts a
 * tour, runUntil waits for a named event, and assertDrawn checks the resulting model.
 */
package com.player.panoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import com.player.data.panoramas.PanoramaData;
import com.player.ijkplane.YuvFrame;
import com.player.panoplayer.plugin.CubePlugin;
import com.player.panoplayer.music.impl.SysMediaPlayer;
import com.player.render.CubeMapRenderer;
import com.player.render.DistortionRenderer;
import com.player.render.GLSphereStandard;
import com.player.render.PanoModel;
import com.player.render.PanoRenderer;
import com.player.render.SphereRenderer;
import com.player.renderer.PanoPlayerSurfaceView;
import com.player.util.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PanoPlayerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Event log in arrival order: "loading", "loaded", "enter <scene>", "leave <scene>" or an
     * error code name; tests clear it before each step they check.
     */
    private final List<String> calls = new ArrayList<String>();
    private PanoPlayerSurfaceView view;
    private PanoPlayer player;
    /**
     * Counts drawModel callbacks made while assertDrawn runs its frames.
     */
    private int draws;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PanoPlayer.init(app);
        view = new PanoPlayerSurfaceView(app);
        player = new PanoPlayer(view, app);
        player.setListener(new IPanoPlayerListener() {
            @Override
            public void PanoPlayOnLoading() {
                calls.add("loading");
            }

            @Override
            public void PanoPlayOnLoaded() {
                calls.add("loaded");
            }

            @Override
            public void PanoPlayOnEnter(PanoramaData data) {
                calls.add("enter " + data.name);
            }

            @Override
            public void PanoPlayOnLeave(PanoramaData data) {
                calls.add("leave " + data.name);
            }

            @Override
            public void PanoPlayOnError(PanoPlayer.PanoPlayerErrorCode code) {
                calls.add(code.name());
            }
        });
        // GLSurfaceView's own thread has no EGL context here: the test is the GL thread.
        player.onSurfaceCreated(null, null);
        // 800 by 400 makes (400, 200) the centre of the surface, the point where the tests read
        // the view direction.
        player.onSurfaceChanged(null, 800, 400);
    }

    /** Writes a grey image and answers its url. */
    private String image(String name, int width, int grey) throws Exception {
        File file = new File(dir.getRoot(), name);
        // Height is half the width, the 2:1 shape of a spherical panorama; for example, width 64
        // gives a 64 by 32 image filled with one grey level.
        Bitmap bitmap = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(grey, grey, grey));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    private void play(String scenes) {
        PanoPlayerUrl url = new PanoPlayerUrl();
        // The player takes the scenes wrapped in a DetuVr root element.
        url.setXmlContent("<DetuVr>" + scenes + "</DetuVr>");
        player.Play(url);
    }

    /** Runs the main looper and draws frames until the listener has heard last, at most 30 s. */
    private void runUntil(String last) throws Exception {
        // 3000 rounds with a 10 ms sleep bound the wait to about 30 s; the sleep gives loading off
        // the test thread time to finish, and each round idles the main looper so that posted
        // callbacks run before a frame is drawn.
        for (int i = 0; i < 3000 && !calls.contains(last); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            player.onDrawFrame(null);
            Thread.sleep(10);
        }
        // Two more frames let the player apply what the last callback started before the test
        // asserts.
        frames(2);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            player.onDrawFrame(null);
        }
    }

    /** The player's model holds its image and is drawn each frame. */
    private void assertDrawn(Class<? extends PanoModel> type) {
        // The class is compared exactly, so a subclass of the expected renderer fails.
        assertEquals(type, player.model.getClass());
        assertTrue(player.model.isVisible());
        draws = 0;
        // Replaces the model's draw listener with one that only counts, so three frames must give
        // exactly three drawModel calls, one per frame.
        player.model.setRenderCallback(new PanoModel.DrawListener() {
            @Override
            public void onInitProgramHandle(int program, int positionHandle, int vertextHandle, int fragmentHandle) {
            }

            @Override
            public void drawModel() {
                draws++;
            }
        });
        frames(3);
        assertEquals(3, draws);
    }

    @Test
    public void playsTheInitSceneAndLoadPanoSwitchesToTheOther() throws Exception {
        // The cube faces are written as hall_f.png through hall_d.png; the cube url below puts %s
        // where the face letter goes.
        for (String face : new String[]{"f", "b", "l", "r", "u", "d"}) {
            image("hall_" + face + ".png", 16, 128);
        }
        // init="room" starts the second scene listed, so hall is reached only through loadPano.
        play("<settings init=\"room\"/><scenes>"
                + "<scene name=\"hall\"><preview url=\"" + image("hall.png", 12, 128) + "\"/>"
                + "<image type=\"cube\" url=\"file://" + dir.getRoot() + "/hall_%s.png\"/></scene>"
                + "<scene name=\"room\"><preview url=\"" + image("room_preview.png", 8, 128) + "\"/>"
                + "<image type=\"sphere\" url=\"" + image("room.png", 64, 128) + "\"/>"
                + "<view hlookat=\"30\" vlookat=\"20\"/></scene></scenes>");
        runUntil("loaded");
        // Starting a tour gives no leave event, because no scene was showing before.
        assertEquals(Arrays.asList("loading", "enter room", "loaded"), calls);
        assertEquals(PanoPlayer.PanoPlayerstate.PANO_PLAY_OnLoaded, player.getPlayerstate());
        assertEquals("room", player.getCurrentPanoramaData().name);
        // The width comes from the 64-wide sphere image, not from the 8-wide preview.
        assertEquals(64, player.getCurrentPanoramaData().image.width);
        assertDrawn(GLSphereStandard.class);
        // drawn with the scene's view
        assertEquals(30, player.getYawAndPitchPointF(400, 200).x, 0.5);
        assertEquals(20, player.getYawAndPitchPointF(400, 200).y, 0.5);

        calls.clear();
        player.loadPano("hall", null);
        runUntil("loaded");
        // A switch reports leaving the old scene before loading the new one.
        assertEquals(Arrays.asList("leave room", "loading", "enter hall", "loaded"), calls);
        assertEquals(PanoPlayer.PanoPlayerstate.PANO_PLAY_OnLoaded, player.getPlayerstate());
        assertTrue(player.getCurPlugin() instanceof CubePlugin);
        assertDrawn(CubeMapRenderer.class);
    }

    @Test
    public void fourPartSphereAndWideAngleScenesShowTheirImages() throws Exception {
        // The four parts have grey levels 40, 80, 120 and 160, whose mean is 100; every even part
        // is 100.
        int[] greys = {40, 80, 120, 160};
        for (int i = 0; i < 4; i++) {
            image("part" + i + ".png", 16, greys[i]);
            image("even" + i + ".png", 16, 100);
        }
        play("<settings init=\"parts\"/><scenes>"
                + "<scene name=\"parts\"><preview url=\"file://" + dir.getRoot() + "/none.png\"/>"
                + "<image type=\"sphere4\" url=\"file://" + dir.getRoot() + "/part%s.png\"/></scene>"
                + "<scene name=\"even\"><image type=\"sphere4\" url=\"file://" + dir.getRoot() + "/even%s.png\"/></scene>"
                + "<scene name=\"wide\"><image type=\"wangle\" url=\"" + image("wide.png", 32, 100) + "\""
                + " a=\"0.025\" b=\"0\" c=\"-0.195\" d=\"1.1\"/></scene></scenes>");
        runUntil("loaded");
        assertDrawn(GLSphereStandard.class);
        // the missing preview is passed over; each part is balanced by the mean brightness over
        // its own
        PanoRenderer parts = (PanoRenderer) player.model;
        // Each offset is the mean over that part's grey: 100/40 = 2.5, 100/80 = 1.25, 100/120, and
        // 100/160 = 0.625.
        assertArrayEquals(new float[]{2.5f, 1.25f, 100f / 120, 0.625f},
                new float[]{parts.yawOffset, parts.pitchOffset, parts.rollOffset, parts.zoomOffset}, 1e-3f);
        // the next four-part scene is balanced by its own parts alone
        calls.clear();
        player.loadPano("even", null);
        runUntil("loaded");
        parts = (PanoRenderer) player.model;
        // All four parts at 100 give 100/100 = 1, so no value carries over from the previous
        // scene.
        assertArrayEquals(new float[]{1, 1, 1, 1},
                new float[]{parts.yawOffset, parts.pitchOffset, parts.rollOffset, parts.zoomOffset}, 1e-3f);

        calls.clear();
        player.loadPano("wide", null);
        runUntil("loaded");
        assertEquals(Arrays.asList("leave even", "loading", "enter wide", "loaded"), calls);
        assertDrawn(SphereRenderer.class);
    }

    @Test
    public void aCalibratedSceneDrawsTheModelOfItsDeviceOnItsLenses() throws Exception {
        // A sphere image with a device and a calibration string is drawn by DistortionRenderer
        // rather than GLSphereStandard.
        play("<settings init=\"a\"/><scenes><scene name=\"a\"><image type=\"sphere\" device=\"2002\" biaoding=\""
                + "6_940_960_960_0_0_0_940_2880_960_180_0_0_3840_1920_0_0_960_1920_0.1_0.2_0.3_0.1_0.2_0.3_200_190"
                + "\" url=\"" + image("a.png", 64, 128) + "\"/></scene></scenes>");
        runUntil("loaded");
        assertDrawn(DistortionRenderer.class);
        // The second lens parameter's centre x is read from the calibration string.
        assertEquals(2880, player.model.image.lenParam.get(1).centerx);
    }

    @Test
    public void pushedFramesReplaceTheImageAtTheChosenQuality() throws Exception {
        // Both settings are made before Play, so the model built for the scene picks them up.
        player.SetScale3K(true);
        player.setModelPointcount(40);
        play("<settings init=\"live\"/><scenes><scene name=\"live\">"
                + "<image type=\"sphere\" url=\"" + image("live.png", 64, 128) + "\"/></scene></scenes>");
        runUntil("loaded");
        PanoRenderer model = (PanoRenderer) player.model;
        assertTrue(model.texture.scale);
        // heightSegments is private, so it is read by reflection; it must follow the point count
        // set above.
        assertEquals(40, (int) ReflectionHelpers.getField(model, "heightSegments"));

        YuvFrame frame = new YuvFrame();
        // The planes are sized as 4:2:0 YUV: the 8 by 4 luma plane is 32 bytes, and each chroma
        // plane is 4 by 2, so 8 bytes.
        frame.width = 8;
        frame.height = 4;
        frame.yPlane = new byte[32];
        frame.uPlane = new byte[8];
        frame.vPlane = new byte[8];
        player.setShowImage(frame);
        // The pushed frame takes effect at the next frame; the model then draws from YUV, and the
        // scene's image width becomes the frame's 8.
        frames(1);
        assertTrue(model.useYuv);
        assertEquals(8, player.getCurrentPanoramaData().image.width);

        // A 16 by 8 bitmap then replaces the YUV frame; assertDrawn shows the model still draws
        // once per frame.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        player.setShowImage(bitmap);
        frames(1);
        // handed to the texture on the GL thread, then let go
        assertTrue(bitmap.isRecycled());
        assertDrawn(GLSphereStandard.class);
    }

    @Test
    public void eachBadInputGivesItsErrorCode() throws Exception {
        String missing = "file://" + dir.getRoot() + "/none.png";
        // Each case is the scene XML followed by the exact events expected, and the last entry is
        // what runUntil waits for. The truncated "<settings" cannot be parsed; the other cases
        // lack settings, scenes, an image url, a readable image, or a calibration for a device
        // video.
        String[][] cases = {
                {"<settings", "PANO_PLAY_MANAGER_DATA_IS_EMPTY"},
                {"<scenes><scene name=\"a\"><image type=\"sphere\" url=\"" + missing + "\"/></scene></scenes>",
                        "PANO_SETTING_DATA_IS_EMPTY"},
                {"<settings init=\"a\"/><scenes/>", "PANO_PANORAMALIST_IS_EMPTY"},
                {"<settings init=\"a\"/><scenes><scene name=\"a\"><image type=\"sphere\"/></scene></scenes>",
                        "PANO_PLAY_URL_IS_EMPTY"},
                {"<settings init=\"a\"/><scenes><scene name=\"a\"><image type=\"sphere\" url=\"" + missing + "\"/></scene></scenes>",
                        "loading", "enter a", "PANO_IMAGE_LOAD_ERROR"},
                {"<settings init=\"a\"/><scenes><scene name=\"a\"><image type=\"video\" device=\"2002\" url=\"" + missing + "\"/></scene></scenes>",
                        "loading", "PANO_LACK_CALIBRATION"}};
        for (String[] c : cases) {
            calls.clear();
            play(c[0]);
            runUntil(c[c.length - 1]);
            // subList drops the XML so that only the expected events are compared; a case that
            // fails before a scene is entered has no loading or enter event.
            assertEquals(Arrays.asList(c).subList(1, c.length), calls);
            assertEquals(PanoPlayer.PanoPlayerstate.PANO_PLAY_error, player.getPlayerstate());
        }
    }

    @Test
    public void tourMusicOutlivesASceneSwitchAndFollowsPauseAndResume() throws Exception {
        String mp3 = dir.newFile("tour.mp3").getAbsolutePath();
        // Robolectric's MediaPlayer shadow needs media info for a data source before it can
        // prepare it; this one lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // With isautoplay the tour music must be playing after the switch, with no call from the
        // test to start it.
        play("<settings init=\"a\"/><backmp3 url=\"" + mp3 + "\" isautoplay=\"true\"/><scenes>"
                + "<scene name=\"a\"><image type=\"sphere\" url=\"" + image("a.png", 16, 128) + "\"/></scene>"
                + "<scene name=\"b\"><image type=\"sphere\" url=\"" + image("b.png", 16, 64) + "\"/></scene></scenes>");
        runUntil("loaded");
        SysMediaPlayer tourMusic = (SysMediaPlayer) player.getScenesMusicPlayer();
        calls.clear();
        player.loadPano("b", null);
        runUntil("loaded");
        // Getting the same player instance after the switch shows that the music belongs to the
        // tour, not to scene a.
        assertSame(tourMusic, player.getScenesMusicPlayer());
        MediaPlayer music = tourMusic.mediaPlayer;
        assertTrue(music.isPlaying());
        // Pausing the surface view pauses the music, and resuming starts it again.
        view.onPause();
        assertFalse(music.isPlaying());
        view.onResume();
        assertTrue(music.isPlaying());
    }

    @Test
    public void hotspotImagesAreFoundFromTheTourBasePath() throws Exception {
        image("room.png", 16, 128);
        image("hot.png", 8, 200);
        PanoPlayerUrl url = new PanoPlayerUrl();
        // Image and hotspot paths that start with / are resolved against this base path.
        url.setBasePath("file://" + dir.getRoot());
        url.setXmlContent("<DetuVr><settings init=\"room\"/><scenes><scene name=\"room\">"
                + "<image type=\"sphere\" url=\"/room.png\"/><hotspots>"
                + "<hotspot name=\"sign\" stylearg='{\"path\":\"/hot.png\"}'/></hotspots></scene></scenes></DetuVr>");
        player.Play(url);
        runUntil("loaded");
        // The first child of the hot layout is the sign hotspot's view; its image view has the id
        // named path.
        ImageView sign = (ImageView) player.getHotLayout().getChildAt(0)
                .findViewById(ResourceUtil.getId(view.getContext(), "path"));
        // The hotspot image finishes loading after the scene, so frames keep running until its
        // drawable is set, for at most about 30 s.
        for (int i = 0; i < 3000 && sign.getDrawable() == null; i++) {
            frames(1);
            Thread.sleep(10);
        }
        // Width 8 is hot.png's, so the hotspot's own path was resolved from the base path.
        assertEquals(8, ((BitmapDrawable) sign.getDrawable()).getBitmap().getWidth());
    }
}
