/*
 * Tests HotspotKeeper on its own. setUp plays a two-scene tour, empties the player's hot layout
 * and trigger detector, and hands the first scene to a new keeper, so the views and gaze triggers
 * checked afterwards are the keeper's. The tests drive frames and the main looper by hand to check
 * where the keeper places a hotspot view, that a held gaze in VR follows a graphic hotspot's link,
 * and that a graphic hotspot without a type renders without failing.
 */
package com.player.panoplayer.hotpot.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.player.data.panoramas.Hotspot;
import com.player.media.PanoRenderer.RenderModelType;
import com.player.panoplayer.IPanoPlayerHotpotListener;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.PanoPlayerUrl;
import com.player.panoplayer.ViewMode;
import com.player.panoplayer.hotpot.HotpotGraphicStyleView;
import com.player.panoplayer.hotpot.HotspotKeeper;
import com.player.panoplayer.hotpot.view.Impl.HotpotDefaultStyleView;
import com.player.renderer.PanoPlayerSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The hotspot keeper and its graphic view, beside the player's own hotspot manager. */
@RunWith(RobolectricTestRunner.class)
public class HotspotKeeperTest {
    /**
     * The cube face files do not exist, because these tests need the scene data and hotspots, not
     * the images. The poster's four locdata points lie within 5 of 0,0 on each axis.
     */
    private static final String SCENES = "<DetuVr><settings init=\"hall\"/><scenes>"
            + "<scene name=\"hall\"><preview url=\"\"/><image type=\"cube\" url=\"/none_%s.jpg\"/>"
            + "<hotspot name=\"door\" ath=\"30\" atv=\"10\" stylearg='{\"text\":\"Garden\",\"h\":20}'/>"
            + "<hotspot name=\"poster\" style=\"graphic\" stylearg='{\"type\":\"img\",\"path\":\"\"}'"
            + " locdata=\"-5,-5|5,-5|-5,5|5,5\" eventtype=\"link\" eventarg='{\"target\":\"garden\"}'/>"
            + "</scene>"
            + "<scene name=\"garden\"><preview url=\"\"/><image type=\"cube\" url=\"/none_%s.jpg\"/></scene>"
            + "</scenes></DetuVr>";

    private final List<String> taps = new ArrayList<>();
    private PanoPlayer player;
    private HotspotKeeper keeper;
    private RelativeLayout layout;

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
        PanoPlayerUrl url = new PanoPlayerUrl();
        url.setXmlContent(SCENES);
        player.play(url, null);
        // Idling lets the parsed tour be applied before the surface calls.
        shadowOf(Looper.getMainLooper()).idle();
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 800, 400);
        // the keeper alone lays out and triggers the hotspots here
        layout = player.getHotLayout();
        // Clearing both removes the player's own hotspot views and triggers, so they cannot be
        // mistaken for the keeper's.
        layout.removeAllViews();
        player.getTriggerDetector().clear();
        keeper = new HotspotKeeper(app, player);
        keeper.AddPanoData(player.getCurrentPanoramaData());
    }

    @Test
    public void theKeeperLaysOutAViewPerHotspotAndEyeWhereTheProjectionPutsIt() {
        // Two hotspots with a left-eye and a right-eye view each make four children: door at 0 and
        // 1, poster at 2 and 3.
        assertEquals(4, layout.getChildCount());
        AbsHotspotView door = (AbsHotspotView) layout.getChildAt(0);
        assertTrue(door instanceof HotpotDefaultStyleView);
        assertTrue(layout.getChildAt(2) instanceof HotpotGraphicStyleView);
        // At both 0 and 60 degrees, the door view's top left must be the projected point of ath
        // 30, atv 10 minus half the view size, so the view follows the turn.
        for (float ath : new float[]{0, 60}) {
            player.setHLookAt(ath);
            player.onDrawFrame(null);
            keeper.Render(RenderModelType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE);
            shadowOf(Looper.getMainLooper()).idle();
            PointF point = player.calWinPointByDeg(30, 10, door.sw, door.sh);
            assertEquals(View.VISIBLE, door.getVisibility());
            assertEquals(point.x - door.sw / 2, door.getX(), 0.01);
            assertEquals(point.y - door.sh / 2, door.getY(), 0.01);
            // In the default-eye mode, the door's right-eye view stays hidden.
            assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
        }
    }

    @Test
    @Config(instrumentedPackages = "com.player.panoplayer.event")
    public void aGazeHeldOnTheGraphicHotspotInVrFollowsItsLink() {
        player.setViewMode(ViewMode.VIEWMODE_VR_HORIZONTAL);
        // 32 frames 100 ms apart hold the gaze still for 3200 ms.
        for (int t = 0; t < 3200; t += 100) {
            player.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("garden", player.getCurrentPanoramaData().name);
        // The listener sees the link's before event and then its after event, which carries the
        // target scene.
        assertEquals("[before poster, after poster garden]", taps.toString());
    }

    @Test
    public void aGraphicHotspotWithoutATypeLoadsAndDrawsNothing() {
        Hotspot hotspot = new Hotspot();
        hotspot.stylearg = "{\"path\":\"\"}";
        hotspot.locdata = "-5,-5|5,-5|-5,5|5,5";
        // There is no assertion: the test passes if rendering a graphic hotspot with no type does
        // not throw.
        new HotpotGraphicStyleView(RuntimeEnvironment.getApplication(), player, hotspot)
                .HotRender(RenderModelType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE);
    }
}
