/*
 * Turns the hotspots of a PanoramaData into pairs of overlay views in the player's hotspot layout:
 * one in hotspotViewsL for the single or left-eye image, and a twin in hotspotViewsR for the right
 * eye. Render forwards each frame's view mode to the matching set, and in the default mode it
 * hides the right-eye twins. Only left views get this manager as their HotspotListener, so their
 * event objects report back through onPlay, onStop, onPause and onResume. Those callbacks drive
 * music players fetched from the player's MusicManager and copy the UI state onto right-eye twins
 * matched by hotspot name. setBasepath must come before AddPanoData, and ClearHot does nothing
 * until AddPanoData has set the layout.
 */
package com.player.panoplayer.hotpot;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.player.ijkplane.HotspotListener;
import com.player.data.panoramas.Hotspot;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.hotpot.view.AbsHotspotView;
import com.player.panoplayer.hotpot.view.Impl.HotpotDefaultStyleView;
import com.player.panoplayer.hotpot.view.Impl.HotpotGraphicStyleView;
import com.player.panoplayer.hotpot.view.Impl.HotpotLinkPointStyleView;
import com.player.panoplayer.music.AbsMusicPlayer;
import com.player.panoplayer.music.MusicManager;
import com.player.panoplayer.music.MusicPlayerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HotspotManager implements HotspotListener {

    PanoPlayer panoPlayer;
    Context mcontext;
    PanoramaData mdata;
    RelativeLayout layout;
    Handler handler = new Handler();

    public MusicManager getMusicmanager() {
        return panoPlayer.getMusicManager();
    }

    public MusicPlayerFactory getMusicPlayerFactory() {
        return getMusicmanager().getMusicPlayerFactory();
    }

    /**
     * Maps each overlay view to its hotspot angles (ath, atv), and a left view and its right twin
     * share the same PointF. Both maps are filled and cleared together, so an empty left map means
     * the right map is empty too.
     */
    ConcurrentHashMap<AbsHotspotView, PointF> hotspotViewsL;
    ConcurrentHashMap<AbsHotspotView, PointF> hotspotViewsR;

    /**
     * Views read basepath when they are constructed, so it must be set before AddPanoData;
     * changing it later affects only views added afterwards.
     */
    public void setBasepath(String basepath) {
        this.basepath = basepath;
    }

    String basepath;

    public HotspotManager(Context context, PanoPlayer panoPlayer) {
        this.mcontext = context;
        this.panoPlayer = panoPlayer;
        hotspotViewsL = new ConcurrentHashMap<>();
        hotspotViewsR = new ConcurrentHashMap<>();
    }

    /**
     * Adds views for every hotspot whose name is not the literal string "null". Views from an
     * earlier call are not removed, so loading a second panorama without ClearHot keeps the first
     * one's views as well.
     */
    public void AddPanoData(PanoramaData panodata) {
        this.mdata = panodata;
        this.layout = panoPlayer.getHotLayout();
        for (int i = 0; i < mdata.hotspotList.size(); i++) {
            if (!mdata.hotspotList.get(i).name.equals("null"))
                addHotspot(mdata.hotspotList.get(i));
        }
    }
    /**
     * Both twins start GONE and only appear once a render pass places them. Only the left view
     * gets this manager as its listener, so events of the right twin are not reported back here.
     */
    private void addHotspot(Hotspot hotspot) {
        AbsHotspotView hotspotViewL = createHotspotView(hotspot);
        PointF p = new PointF(hotspot.ath, hotspot.atv);
        hotspotViewL.setVisibility(View.GONE);
        layout.addView(hotspotViewL);
        hotspotViewL.setPlayerPlayListener(this);
        hotspotViewsL.put(hotspotViewL, p);

        AbsHotspotView hotspotViewR = createHotspotView(hotspot);
        hotspotViewR.setVisibility(View.GONE);
        layout.addView(hotspotViewR);
        hotspotViewsR.put(hotspotViewR, p);
    }
    /**
     * "graphic" and "linkpoint" pick their own styles; every other value, including an empty
     * string, falls back to the default style.
     */
    private AbsHotspotView createHotspotView(Hotspot hotspot) {
        AbsHotspotView hotspotView = null;
        if (hotspot.style.equals("graphic")) {
            hotspotView = new HotpotGraphicStyleView(panoPlayer, hotspot, basepath);
        } else if (hotspot.style.equals("linkpoint")) {
            hotspotView = new HotpotLinkPointStyleView(panoPlayer, hotspot, basepath);
        } else {//default hotspot
            hotspotView = new HotpotDefaultStyleView(panoPlayer, hotspot, basepath);
        }
        return hotspotView;
    }
    /**
     * Takes the current view mode; the view changes themselves happen later on the handler's
     * thread, because each HotRender posts its work and so does each hide here.
     */
    public void Render(GLPlayerView.ViewModeType type) {
        if (hotspotViewsL == null || hotspotViewsL.size() == 0)
            return;

        if (type == GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_DEFAULTEYE) {
            // In the default mode the right-eye twins would otherwise stay where the last
            // split-eye pass left them, so each is hidden. The hide is posted to the handler,
            // whose looper is the thread that built this manager.
            if (hotspotViewsR != null && hotspotViewsR.size() != 0) {
                Set<AbsHotspotView> pointSetR = hotspotViewsR.keySet();
                for (final AbsHotspotView hotspots : pointSetR) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hotspots.setVisibility(View.GONE);
                        }
                    });
                }
            }
            Set<AbsHotspotView> pointSet = hotspotViewsL.keySet();
            for (AbsHotspotView hp : pointSet) {
                hp.HotRender(type);
            }
        } else {
            // The left set serves the left half of the screen and the right set the right half; a
            // mode other than these three renders nothing.
            if (type == GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_LEFTEYE) {
                Set<AbsHotspotView> pointSet = hotspotViewsL.keySet();
                for (AbsHotspotView hp : pointSet) {
                    hp.HotRender(type);
                }
            }
            if (type == GLPlayerView.ViewModeType.GLPLAYERRENDERMODELTYPE_RIGHTEYE) {
                Set<AbsHotspotView> pointSet = hotspotViewsR.keySet();
                for (AbsHotspotView hp : pointSet) {
                    hp.HotRender(type);
                }
            }
        }
    }

    /**
     * Right views are released too, as each holds its own event object and, for a video
     * graphic, its own player. Removing keys while iterating is allowed because ConcurrentHashMap
     * iterators do not throw on concurrent change.
     */
    public void ClearHot() {
        // Before AddPanoData has run, layout is still null and nothing is cleared.
        if (hotspotViewsL == null)
            return;
        if (layout == null)
            return;

        if (hotspotViewsR != null && hotspotViewsR.size() != 0) {
            Set<AbsHotspotView> pointSet = hotspotViewsR.keySet();
            for (AbsHotspotView hp : pointSet) {
                hp.release();
                hotspotViewsR.remove(hp);
                layout.removeView(hp);
            }
        }

        Set<AbsHotspotView> pointSet = hotspotViewsL.keySet();
        for (AbsHotspotView hp : pointSet) {
            hp.release();
            hotspotViewsL.remove(hp);
            layout.removeView(hp);
        }

        // Music players are released through the MusicManager only after every view has released
        // its event.
        this.mdata = null;
        panoPlayer.getMusicManager().releaseAll();
    }

    /**
     * Each left view's player is looked up by the id the factory gives for its hotspot, and it is
     * paused if one exists. Right twins only switch their UI to Pause, because no player lookup is
     * done for them here.
     */
    public void pauseHotMusic() {
        AbsMusicPlayer player;
        Set<AbsHotspotView> pointSet = hotspotViewsL.keySet();
        for (AbsHotspotView hp : pointSet) {
            String id = getMusicPlayerFactory().getHotMusicPlayerId(hp.hotspot);
            player = getMusicPlayerById(id);
            if (player != null)
                player.pauseBackgroundMusic();
            hp.onStateChange(AbsHotspotView.UIState.Pause);
        }
        pointSet = hotspotViewsR.keySet();
        for (AbsHotspotView hp : pointSet) {
            hp.onStateChange(AbsHotspotView.UIState.Pause);
        }
    }

    /**
     * Works like pauseHotMusic: the players of left views resume, and every view in both sets gets
     * Resume.
     */
    public void resumeHotMusic() {
        AbsMusicPlayer player;
        Set<AbsHotspotView> pointSet = hotspotViewsL.keySet();
        for (AbsHotspotView hp : pointSet) {
            String id = getMusicPlayerFactory().getHotMusicPlayerId(hp.hotspot);
            player = getMusicPlayerById(id);
            if (player != null)
                player.resumeBackgroundMusic();
            hp.onStateChange(AbsHotspotView.UIState.Resume);
        }
        pointSet = hotspotViewsR.keySet();
        for (AbsHotspotView hp : pointSet) {
            hp.onStateChange(AbsHotspotView.UIState.Resume);
        }
    }

    /**
     * Makes the tapped hotspot the only one playing: the left view whose player id equals the
     * tapped hotspot's name is started, and every other left view's player is stopped. For
     * example, tapping "a" with left views "a" and "b" starts a's player and stops b's. Right
     * twins are matched by hotspot name and only get the UI state.
     */
    @Override
    public void onPlay(AbsHotspotView hotView) {
        Set<AbsHotspotView> pointSet = hotspotViewsL.keySet();
        for (AbsHotspotView hp : pointSet) {
            String id = getMusicPlayerFactory().getHotMusicPlayerId(hp.hotspot);
            AbsMusicPlayer player = getMusicPlayerById(id);
            if (hotView.hotspot.name.equals(id)) {
                hp.onStateChange(AbsHotspotView.UIState.Start);
                if (player != null)
                    player.startBackgroundMusic();
            } else {
                hp.onStateChange(AbsHotspotView.UIState.Stop);
                if (player != null)
                    player.stopBackgroundMusic();
            }
        }

        pointSet = hotspotViewsR.keySet();
        for (AbsHotspotView hp : pointSet) {
            if (hotView.hotspot.name.equals(hp.hotspot.name)) {
                hp.onStateChange(AbsHotspotView.UIState.Start);
            } else {
                hp.onStateChange(AbsHotspotView.UIState.Stop);
            }
        }
    }

    @Override
    public void onStop(AbsHotspotView hotView) {
        // Only the tapped view's player is stopped. The loop then stops the first right twin whose
        // hotspot name equals that player id, so with duplicate names the later twins keep their
        // state.
        String id = getMusicPlayerFactory().getHotMusicPlayerId(hotView.hotspot);
        AbsMusicPlayer player = getMusicPlayerById(id);
        if (player != null)
            player.stopBackgroundMusic();
        hotView.onStateChange(AbsHotspotView.UIState.Stop);

        Set<AbsHotspotView> pointSet = hotspotViewsR.keySet();
        for (AbsHotspotView hp : pointSet) {
            if (id.equals(hp.hotspot.name)) {
                hp.onStateChange(AbsHotspotView.UIState.Stop);
                break;
            }
        }
    }

    @Override
    public void onPause(AbsHotspotView hotView) {
        hotView.onStateChange(AbsHotspotView.UIState.Pause);

        // Unlike onPlay and onStop, this looks up the player by the hotspot name directly, and it
        // leaves the right twin's state unchanged.
        AbsMusicPlayer player = getMusicPlayerById(hotView.hotspot.name);
        if (player != null)
            player.pauseBackgroundMusic();
    }

    @Override
    public void onResume(AbsHotspotView hotView) {
        hotView.onStateChange(AbsHotspotView.UIState.Resume);
        AbsMusicPlayer player = getMusicPlayerById(hotView.hotspot.name);
        if (player != null)
            player.resumeBackgroundMusic();
    }

    @Override
    public void onRelease(AbsHotspotView hotView) {
        // Frees only the view's event; the view stays in both the layout and its map until
        // ClearHot.
        hotView.release();
    }


    /**
     *
     * @param musicId 默认是热点的名字
     */
    public AbsMusicPlayer getMusicPlayerById(String musicId){
        return getMusicmanager().getMusicPlayerById(musicId);
    }
}
