package com.player.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.player.data.ManagerData;
import com.player.data.panoramas.Hotspot;
import com.player.data.panoramas.PanoramaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerDataParserTest {

    private static final String TOUR = "<DetuVr><settings init=\"hall\"/>"
            + "<backmp3 url=\"/tour.mp3\" volume=\"0.5\"/>"
            + "<scenes>"
            + "<scene name=\"door\"/>"
            + "<scene name=\"hall\">"
            + "<view fov=\"70\" gyroEnable=\"true\" viewmode=\"vr\"/>"
            + "<backmp3 url=\"http://h/hall.mp3\"/>"
            + "<hotspots>"
            + "<hotspot name=\"toDoor\" ath=\"30\" atv=\"-10\" hidden=\"true\" scale=\"2\"/>"
            + "<hotspot ath=\"5\"/>"
            + "</hotspots></scene></scenes></DetuVr>";

    @Test
    public void readsScenesMusicAndHotspotsOfATour() {
        ManagerData data = new ManagerDataParser().parse(TOUR, "http://base");
        assertEquals("http://base/tour.mp3", data.backmp3.url);
        assertEquals(0.5f, data.backmp3.volume, 0f);

        assertEquals(2, data.scenes.panoramalist.size());
        PanoramaData door = data.scenes.panoramalist.get(0);
        assertEquals("door", door.name);
        assertNull(door.backmp3);
        assertEquals(0, door.hotspotList.size());

        PanoramaData hall = data.scenes.panoramalist.get(1);
        assertEquals(70f, hall.imageViewData.fov, 0f);
        assertTrue(hall.imageViewData.gyroEnable);
        assertEquals("vr", hall.imageViewData.viewmode);
        assertEquals("http://h/hall.mp3", hall.backmp3.url);
        // The hall's backmp3 has no autoplay attribute, so isautoplay reads false.
        assertFalse(hall.backmp3.isautoplay);

        Hotspot link = hall.hotspotList.get(0);
        assertEquals("toDoor", link.name);
        assertEquals(30f, link.ath, 0f);
        assertEquals(-10f, link.atv, 0f);
        // The hotspot's hidden="true" attribute is read into copyhidden.
        assertTrue(link.copyhidden);
        assertEquals(2f, link.scale, 0f);
        assertEquals(1f, link.alpha, 0f);

        assertEquals("null", hall.hotspotList.get(1).name);
    }
}
