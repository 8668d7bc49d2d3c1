/*
 * Builds background-music players for the whole tour, for one panorama scene or for a hotspot, and
 * registers each with the MusicManager so it can later be found by id. All three create methods go
 * through createMusicPlayer, which picks the platform MediaPlayer wrapper or the ijk wrapper
 * according to useSystem. The get*Id methods rebuild the same ids, so callers can look a player up
 * without holding a reference to it.
 */
package com.player.panoplayer.music;

import android.content.Context;
import android.support.annotation.NonNull;

import com.player.data.panoramas.BackMusic;
import com.player.data.panoramas.Hotspot;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.music.impl.IjkMusicPlayerImpl;
import com.player.panoplayer.music.impl.SysMediaPlayer;

public class MusicPlayerFactory {
    private static final String ID_MAIN_BACKGROUNDMUSIC = "backgroundmusic_main";
    private static final String ID_Scene_BACKGROUNDMUSIC = "backgroundmusic_";

    /**
     * Defaults to the platform MediaPlayer; a change only affects players created after it.
     */
    private boolean useSystem = true;

    public void setUseSystem(boolean isUseSystem) {
        useSystem = isUseSystem;
    }

    private MusicManager musicManager;

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public void setMusicManager(MusicManager musicManager) {
        this.musicManager = musicManager;
    }

    public AbsMusicPlayer createScenesBgPlayer(final Context mcontext, final BackMusic backmp3) {
        return createMusicPlayer(mcontext, backmp3, ID_MAIN_BACKGROUNDMUSIC, true);
    }

    public AbsMusicPlayer createSceneMusicPlayer(final Context mcontext, @NonNull final PanoramaData panoramaData) {
        // The id is the prefix plus the scene name, e.g. a scene named lobby gets
        // backgroundmusic_lobby, the same value getSceneBgPlayerId returns.
        return createMusicPlayer(mcontext,
                panoramaData.backmp3,
                ID_Scene_BACKGROUNDMUSIC + panoramaData.name,
                true);
    }

    public AbsMusicPlayer createHotMusicPlayer(final Context mcontext,
                                               final BackMusic backMusic,
                                               @NonNull final Hotspot hotspot) {

        return createMusicPlayer(mcontext, backMusic, hotspot.name, true);
    }

    public AbsMusicPlayer createMusicPlayer(final Context mcontext,
                                            final BackMusic backMusic,
                                            final String name,
                                            final boolean isLoop) {
        AbsMusicPlayer player = null;
        // Both branches tag the player Type.HotMusic, whichever create method was used.
        if (useSystem) {
            player = new SysMediaPlayer(mcontext, backMusic, name, isLoop, Type.HotMusic);
        } else {
            player = new IjkMusicPlayerImpl(mcontext, backMusic, name, isLoop, Type.HotMusic);
        }
        // Requires setMusicManager to have been called first; MusicPlayerKeeper wires itself in
        // from its constructor.
        getMusicManager().add(player);
        return player;
    }

    public String getScenesBgPlayerId() {
        return ID_MAIN_BACKGROUNDMUSIC;
    }

    public String getSceneBgPlayerId(@NonNull final PanoramaData panoramaData) {
        //背景音乐的name设置为场景的name
        if (panoramaData != null) {
            return ID_Scene_BACKGROUNDMUSIC + panoramaData.name;
        }
        return null;
    }

    public String getHotMusicPlayerId(@NonNull final Hotspot hotspot) {
        return hotspot != null ? hotspot.name : null;
    }

}
