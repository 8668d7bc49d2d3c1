/*
 * Shows one scene file in the layout's panorama view. onCreate readies the library, builds a
 * PanoPlayer over the view found in the layout, attaches a listener that only prints, then starts
 * playback from file urls. The lifecycle methods pass resume and pause to the view and release the
 * player. getPlayer lets PanoExampleRunner draw the frames itself.
 */
package com.player.example;

import android.app.Activity;
import android.os.Bundle;

import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.IPanoPlayerListener;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.PanoPlayerUrl;
import com.player.renderer.PanoPlayerSurfaceView;
import com.player.util.ResourceUtil;

import java.io.File;

/**
 * The library's start: a layout with a PanoPlayerSurfaceView, a player on it that prints each
 * callback, playing the scene XML file named by the launching Intent's "scene" extra. Image urls
 * in the scene that start with "/" are taken relative to the scene file's folder.
 */
public class PanoExampleActivity extends Activity {

    public static final String EXTRA_SCENE = "scene";

    private PanoPlayerSurfaceView panoView;
    private PanoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanoPlayer.init(getApplication());
        setContentView(ResourceUtil.getLayoutId(this, "pano_example"));
        panoView = (PanoPlayerSurfaceView) findViewById(ResourceUtil.getId(this, "pano_view"));

        player = new PanoPlayer(panoView, this);
        player.setListener(new IPanoPlayerListener() {
            @Override
            public void PanoPlayOnLoading() {
                System.out.println("PanoPlayOnLoading");
            }

            @Override
            public void PanoPlayOnLoaded() {
                System.out.println("PanoPlayOnLoaded");
            }

            @Override
            public void PanoPlayOnEnter(PanoramaData data) {
                System.out.println("PanoPlayOnEnter " + data.name);
            }

            @Override
            public void PanoPlayOnLeave(PanoramaData data) {
                System.out.println("PanoPlayOnLeave " + data.name);
            }

            @Override
            public void PanoPlayOnError(PanoPlayer.PanoPlayerErrorCode code) {
                System.out.println("PanoPlayOnError " + code);
            }
        });

        File scene = new File(getIntent().getStringExtra(EXTRA_SCENE)).getAbsoluteFile();
        PanoPlayerUrl url = new PanoPlayerUrl();
        url.setBasePath("file://" + scene.getParent());
        url.setXmlUrl("file://" + scene.getPath());
        player.Play(url);
    }

    public PanoPlayer getPlayer() {
        return player;
    }

    @Override
    protected void onResume() {
        super.onResume();
        panoView.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and resume mirror each other: the view stops before the Activity's own onPause and
        // starts after its onResume.
        panoView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the Activity finishes its own teardown.
        player.release();
        super.onDestroy();
    }
}
