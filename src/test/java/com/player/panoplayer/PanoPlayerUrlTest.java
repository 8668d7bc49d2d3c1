/*
 * Checks that PanoPlayerUrl turns builder calls, raw XML and XML files into the scene data its
 * parser hands back. parse() reads the result right after ParserManagerData returns, so the
 * callback must run before that call ends; parse() also checks that the init setting names the
 * first scene. Each builder call replaces the previous scene, so one PanoPlayerUrl is reused
 * across a whole test.
 */
package com.player.panoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.player.data.ManagerData;
import com.player.data.panoramas.PanoramaData;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoPlayerUrlTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ManagerData parsed;

    private PanoramaData parse(PanoPlayerUrl url) {
        // Cleared first, so a callback that never runs fails on the next line instead of reusing
        // an older result.
        parsed = null;
        url.ParserManagerData(new PanoPlayerUrl.PanoPlayerParserCallBack() {
            @Override
            public void Success(ManagerData data) {
                parsed = data;
            }
        });
        assertEquals(parsed.settings.panoinit, parsed.scenes.panoramalist.get(0).name);
        return parsed.scenes.panoramalist.get(0);
    }

    private void assertScene(String type, String url, String preview, PanoramaData scene) {
        assertEquals(type, scene.image.type);
        assertEquals(url, scene.image.url);
        assertEquals(preview, scene.preview.url);
    }

    @Test
    public void eachBuilderParsesBackToItsTypeAndUrl() {
        PanoPlayerUrl url = new PanoPlayerUrl();
        // The %s placeholder in the cube url must come back unchanged.
        url.SetCubeUrlImage("http://h/c_%s.jpg", "http://h/p.jpg");
        assertScene("cube", "http://h/c_%s.jpg", "http://h/p.jpg", parse(url));
        url.SetSphereUrlImage("http://h/s.jpg", "http://h/p.jpg");
        assertScene("sphere", "http://h/s.jpg", "http://h/p.jpg", parse(url));
        url.SetVideoUrlImage("http://h/v.mp4", "http://h/p.jpg");
        assertScene("video", "http://h/v.mp4", "http://h/p.jpg", parse(url));

        // The wide-angle builders set no preview, which parses back as an empty string, and they
        // carry fixed lens values a, c and d.
        url.SetWImageUrl("http://h/w.jpg");
        PanoramaData wangle = parse(url);
        assertScene("wangle", "http://h/w.jpg", "", wangle);
        assertEquals(0.025f, wangle.image.lenParam.get(0).a, 0f);
        assertEquals(-0.195f, wangle.image.lenParam.get(0).c, 0f);
        assertEquals(1.1f, wangle.image.lenParam.get(0).d, 0f);
        url.SetWVideoUrl("http://h/w.mp4");
        assertScene("wvideo", "http://h/w.mp4", "", parse(url));

        // The 360 builder keeps type sphere but adds device 360, an rz of -90, the fisheye view
        // mode and view limits.
        url.Set360ImageUrl("http://h/3.jpg");
        PanoramaData sphere360 = parse(url);
        assertScene("sphere", "http://h/3.jpg", "", sphere360);
        assertEquals(360, sphere360.image.device);
        assertEquals(-90f, sphere360.image.rz, 0f);
        assertEquals("fisheye", sphere360.imageViewData.viewmode);
        assertEquals(-170f, sphere360.imageViewData.hlookatmin, 0f);
        assertEquals(95f, sphere360.imageViewData.defovmax, 0f);
        url.Set360VideoUrl("http://h/3.mp4");
        assertScene("video", "http://h/3.mp4", "", parse(url));
    }

    @Test
    public void urlsWithQueryParametersParseBackUnchanged() {
        PanoPlayerUrl url = new PanoPlayerUrl();
        // Quotes and & in the urls must be escaped when written into XML and must come back
        // exactly as given; SceneXmlBuilder is held to the same rule.
        url.SetSphereUrlImage("http://h/s.jpg?a=1&b=\"2\"", "http://h/p.jpg?a=1&b=2");
        assertScene("sphere", "http://h/s.jpg?a=1&b=\"2\"", "http://h/p.jpg?a=1&b=2", parse(url));

        SceneXmlBuilder builder = new SceneXmlBuilder();
        builder.SetSphereUrlImage("http://h/s.jpg?a=1&b=\"2\"", "http://h/p.jpg?a=1&b=2");
        builder.ParserManagerData(new SceneXmlBuilder.PanoPlayerParserCallBack() {
            @Override
            public void Success(ManagerData data) {
                parsed = data;
            }
        });
        assertScene("sphere", "http://h/s.jpg?a=1&b=\"2\"", "http://h/p.jpg?a=1&b=2",
                parsed.scenes.panoramalist.get(0));
    }

    @Test
    public void xmlUrlIsLoadedThroughTextLoader() throws Exception {
        File file = dir.newFile("scene.xml");
        try (FileWriter w = new FileWriter(file)) {
            w.write("<DetuVr><settings init=\"a\"/>\n<scenes><scene name=\"a\">\n"
                    + "<image type=\"sphere\" url=\"/s.jpg\"/></scene></scenes></DetuVr>\n");
        }
        PanoPlayerUrl url = new PanoPlayerUrl();
        url.setBasePath("http://h");
        url.setXmlUrl("file:/" + file.getAbsolutePath());
        assertScene("sphere", "http://h/s.jpg", null, parse(url));

        // a missing file, and a folder: it is there but cannot be read
        for (File none : new File[]{new File(dir.getRoot(), "none.xml"), dir.getRoot()}) {
            url.setXmlUrl("file:/" + none.getAbsolutePath());
            // Set to a non-null value first, so assertNull proves that the callback ran and passed
            // null when the read failed.
            parsed = new ManagerData();
            url.ParserManagerData(new PanoPlayerUrl.PanoPlayerParserCallBack() {
                @Override
                public void Success(ManagerData data) {
                    parsed = data;
                }
            });
            assertNull(parsed);
        }
    }
}
