/*
 * Tests the player's own hotspot handling through the hot layout, where each hotspot gets a
 * left-eye view followed by a right-eye view. play() starts the XML, idles the main looper, gives
 * the player an 800 by 400 surface and draws one frame; frame() draws and idles again. The tests
 * check each style's view and position, clicks on link, img and mp3 hotspots, and gaze triggering
 * in VR, while the tap listener records before and after events in taps.
 */
package com.player.panoplayer.hotpot.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.IPanoPlayerHotpotListener;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.PanoPlayerUrl;
import com.player.panoplayer.ViewMode;
import com.player.panoplayer.hotpot.view.Impl.HotpotDefaultStyleView;
import com.player.panoplayer.hotpot.view.Impl.HotpotGraphicStyleView;
import com.player.panoplayer.hotpot.view.Impl.HotpotLinkPointStyleView;
import com.player.panoplayer.music.impl.SysMediaPlayer;
import com.player.renderer.PanoPlayerSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    /**
     * The cube face files do not exist. door is a default-style link to garden, sign is a
     * linkpoint, and poster is a graphic with four corner points; garden holds one hotspot, gate,
     * which has no atv.
     */
    private static final String SCENES = "<DetuVr><settings init=\"hall\"/><scenes>"
            + "<scene name=\"hall\"><preview url=\"\"/><image type=\"cube\" url=\"/none_%s.jpg\"/>"
            + "<hotspot name=\"door\" ath=\"30\" atv=\"10\" stylearg='{\"text\":\"Garden\",\"h\":20}'"
            + " eventtype=\"link\" eventarg='{\"target\":\"garden\"}'/>"
            + "<hotspot name=\"sign\" ath=\"-40\" atv=\"-5\" style=\"linkpoint\" stylearg='{\"th\":20}'/>"
            + "<hotspot name=\"poster\" style=\"graphic\" stylearg='{\"type\":\"img\",\"path\":\"\"}'"
            + " locdata=\"0,0|10,0|0,10|10,10\"/>"
            + "</scene>"
            + "<scene name=\"garden\"><preview url=\"\"/><image type=\"cube\" url=\"/none_%s.jpg\"/>"
            + "<hotspot name=\"gate\" ath=\"10\" stylearg='{\"text\":\"Gate\"}'/></scene>"
            + "</scenes></DetuVr>";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private PanoPlayer player;
    private RelativeLayout layout;
    private final List<String> taps = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PanoPlayer.init(app);
        player = new PanoPlayer(new PanoPlayerSurfaceView(app), app);
        player.setHotpotListener(new IPanoPlayerHotpotListener() {
            public void PanoPlayOnTapBeforeHotPot(Hotspot hotspot) {
                taps.add("before " + hotspot.name);
            }

            public void PanoPlayOnTapAfterHotPot(Hotspot hotspot, String pano) {
                taps.add("after " + hotspot.name + " " + pano);
            }
        });
        layout = player.getHotLayout();
    }

    private void play(String xml) {
        PanoPlayerUrl url = new PanoPlayerUrl();
        url.setXmlContent(xml);
        player.play(url, null);
        // Idling before the surface calls lets the parsed tour be applied first; the frame
        // afterwards lays out the hotspot views.
        idle();
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 800, 400);
        frame();
    }

    private void frame() {
        player.onDrawFrame(null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The left-eye view of the hotspot: the manager adds it just before the right-eye one. */
    private AbsHotspotView view(String name) {
        // Steps by two so that only left-eye views are visited.
        for (int i = 0; i < layout.getChildCount(); i += 2) {
            AbsHotspotView view = (AbsHotspotView) layout.getChildAt(i);
            if (view.hotspot.name.equals(name)) {
                return view;
            }
        }
        throw new AssertionError("no view of " + name);
    }

    private void assertPlaced(AbsHotspotView view) {
        // A view counts as placed when it is visible and its top left is the projected point minus
        // half its size; for example, a view 40 wide centred at x 400 sits at x 380.
        PointF point = player.calWinPointByDeg(view.hotspot.ath, view.hotspot.atv, view.sw, view.sh);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(point.x - view.sw / 2, view.getX(), 0.01);
        assertEquals(point.y - view.sh / 2, view.getY(), 0.01);
    }

    @Test
    public void aSceneLaysOutOneViewOfItsStylePerHotspotAndEyeWhereTheProjectionPutsIt() {
        play(SCENES);
        // Three hotspots with two views each.
        assertEquals(6, layout.getChildCount());
        assertTrue(view("door") instanceof HotpotDefaultStyleView);
        // A positive width shows the view was measured before it was placed.
        assertTrue(view("door").sw > 0);
        assertPlaced(view("door"));
        assertTrue(view("sign") instanceof HotpotLinkPointStyleView);
        assertPlaced(view("sign"));
        // the graphic style is drawn into the panorama by GL, its view stays hidden
        assertTrue(view("poster") instanceof HotpotGraphicStyleView);
        assertEquals(View.GONE, view("poster").getVisibility());
        // Child 1 is the door's right-eye view, which stays hidden in the default view mode.
        assertEquals(View.GONE, layout.getChildAt(1).getVisibility());

        // Turning the view 60 degrees must move the door to its new projected point.
        player.setHLookAt(60);
        frame();
        assertPlaced(view("door"));
    }

    @Test
    public void aGraphicHotspotWithoutATypeOrWithAPointWithoutPitchStillLoads() {
        // plain has no type, and edge's second point has no pitch ("10" has no comma); both must
        // still yield their two views.
        play("<DetuVr><settings init=\"hall\"/><scenes><scene name=\"hall\"><preview url=\"\"/>"
                + "<image type=\"cube\" url=\"/none_%s.jpg\"/><hotspot name=\"plain\" style=\"graphic\""
                + " stylearg='{\"path\":\"\"}' locdata=\"0,0|10,0|0,10|10,10\"/><hotspot name=\"edge\""
                + " style=\"graphic\" stylearg='{\"type\":\"img\",\"path\":\"\"}' locdata=\"0,0|10|0,10|10,10\"/>"
                + "</scene></scenes></DetuVr>");
        frame();
        // Two hotspots with two views each.
        assertEquals(4, layout.getChildCount());
    }

    @Test
    public void aClickOnALinkHotspotEntersItsTargetScene() {
        play(SCENES);
        // Clicking the left-eye view's click target runs the link, and idling lets the scene
        // change finish.
        view("door").getHotClickedView().performClick();
        idle();
        assertEquals("garden", player.getCurrentPanoramaData().name);
        assertEquals("[before door, after door garden]", taps.toString());
        // Only garden's gate remains, so the old scene's views were removed.
        assertEquals(2, layout.getChildCount());
        frame();
        assertPlaced(view("gate"));
    }

    @Test
    public void aClickOnAnImgHotspotHidesItAndShowsItsTarget() {
        play("<DetuVr><settings init=\"hall\"/><scenes><scene name=\"hall\"><preview url=\"\"/>"
                + "<image type=\"cube\" url=\"/none_%s.jpg\"/><hotspot name=\"thumb\" stylearg='{\"text\":\"1\"}'"
                + " eventtype=\"img\" eventarg='{\"target\":\"photo\"}'/>"
                + "<hotspot name=\"photo\" ath=\"5\" hidden=\"true\" stylearg='{\"text\":\"2\"}'/>"
                + "</scene></scenes></DetuVr>");
        // hidden="true" leaves the photo's view INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view("photo").getVisibility());
        view("thumb").getHotClickedView().performClick();
        frame();
        // The img event hides the clicked hotspot and shows its target; its after event carries no
        // scene, which is recorded as null.
        assertEquals(View.INVISIBLE, view("thumb").getVisibility());
        assertPlaced(view("photo"));
        assertEquals("[before thumb, after thumb null]", taps.toString());
    }

    @Test
    public void anMp3HotspotPlaysThenStopsItsMusic() throws Exception {
        String song = dir.newFile("song.mp3").getAbsolutePath();
        // Without media info for the file, Robolectric's MediaPlayer shadow cannot prepare it;
        // here it lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        play("<DetuVr><settings init=\"hall\"/><scenes><scene name=\"hall\"><preview url=\"\"/>"
                + "<image type=\"cube\" url=\"/none_%s.jpg\"/><hotspot name=\"radio\" stylearg='{\"text\":\"Radio\"}'"
                + " eventtype=\"mp3\" eventarg='{\"target\":\"" + song + "\"}'/></scene></scenes></DetuVr>");
        // The mp3 hotspot's player is registered in the music manager under the hotspot's name.
        SysMediaPlayer music = (SysMediaPlayer) player.getMusicManager().getMusicPlayerById("radio");

        view("radio").getHotClickedView().performClick();
        idle();
        assertTrue(music.mediaPlayer.isPlaying());
        // A second click on the same hotspot stops what the first click started.
        view("radio").getHotClickedView().performClick();
        idle();
        assertFalse(music.mediaPlayer.isPlaying());
    }

    /** Frames 100 ms apart for the given time; the detector reads the clock Robolectric advances. */
    private void gaze(int millis) {
        for (int t = 0; t < millis; t += 100) {
            player.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    @Config(instrumentedPackages = "com.player.panoplayer.event")
    public void aGazeHeldOnAHotspotInVrFiresItAndAShorterOneDoesNot() {
        // Moving the door to ath 0, atv 0 puts it where the view looks when hlookat is 0, which is
        // where the gaze rests.
        play(SCENES.replace("ath=\"30\" atv=\"10\"", "ath=\"0\" atv=\"0\""));
        player.setViewMode(ViewMode.VIEWMODE_VR_HORIZONTAL);
        // 2000 ms on the door, 200 ms away at 90 degrees, then 2000 ms back: looking away restarts
        // the hold, so neither 2000 ms stretch fires.
        gaze(2000);
        player.setHLookAt(90);
        gaze(200);
        player.setHLookAt(0);
        gaze(2000);
        assertEquals("hall", player.getCurrentPanoramaData().name);
        assertEquals("[]", taps.toString());

        // 1200 ms more makes 3200 ms of unbroken gaze, which fires the link.
        gaze(1200);
        assertEquals("garden", player.getCurrentPanoramaData().name);
        assertEquals("[before door, after door garden]", taps.toString());
    }
}
