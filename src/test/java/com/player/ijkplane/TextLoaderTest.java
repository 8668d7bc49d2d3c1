package com.player.ijkplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLoaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String loaded;

    private void load(String path) {
        loaded = "unset";
        TextLoader.loadText(path, new TextLoader.TextCallback() {
            @Override
            public void Success(String text) {
                loaded = text;
            }
        });
    }

    @Test
    public void loadsAFileJoiningItsLinesAndAnswersNullForAMissingOne() throws Exception {
        File file = dir.newFile("scene.xml");
        try (FileWriter w = new FileWriter(file)) {
            w.write("<DetuVr>\n<settings/>\n</DetuVr>\n");
        }
        load("file:/" + file.getAbsolutePath());
        assertEquals("<DetuVr><settings/></DetuVr>", loaded);

        load("file:/" + new File(dir.getRoot(), "none.xml").getAbsolutePath());
        assertNull(loaded);
    }
}
