package com.player.panoplayer.hotpot.event.Impl;

import android.text.TextUtils;

import com.player.data.panoramas.BackMusic;
import com.player.ijkplane.HotspotListener;
import com.player.panoplayer.hotpot.event.AbsEventType;
import com.player.panoplayer.hotpot.view.AbsHotspotView;
import com.player.panoplayer.music.AbsMusicPlayer;

/**
 * 热点音乐事件: eventarg {"target": 音乐地址}. A click plays the hotspot's music, the next one stops it.
 */
public class Mp3EventTargImpl extends AbsEventType {
    private BackMusic backMusic;
    private AbsMusicPlayer player;

    @Override
    public void parseEventTargJson(String targetEvent) {
        // backMusic is always created, even with a null url, so setPlayerPlayListener can read its
        // url.
        backMusic = new BackMusic();
        backMusic.url = parseTarget(targetEvent);
    }

    /**
     * Only the left-eye view of a hotspot gets a listener, so the player, named after the hotspot,
     * is made once here.
     */
    @Override
    public void setPlayerPlayListener(HotspotListener musicPlayerListener) {
        super.setPlayerPlayListener(musicPlayerListener);
        // Repeated calls make no second player. An empty or missing url makes none at all.
        if (musicPlayerListener != null && player == null && !TextUtils.isEmpty(backMusic.url)) {
            player = getMusicFactory().createHotMusicPlayer(hotspotView.getContext(), backMusic, hotspot);
        }
    }

    /**
     * The listener starts or stops the music and sets the state of the views; a view without a
     * listener plays nothing.
     */
    @Override
    public void eventTargChange(AbsHotspotView.UIState uiState) {
        if (musicPlayerListener == null) {
            return;
        }
        // Start or Resume means it is playing, so a click stops it. Stop or Pause plays.
        if (uiState == AbsHotspotView.UIState.Start || uiState == AbsHotspotView.UIState.Resume) {
            musicPlayerListener.onStop(hotspotView);
        } else {
            musicPlayerListener.onPlay(hotspotView);
        }
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
            getMusicManager().release(player);
            // Cleared so a second release does nothing.
            player = null;
        }
    }
}
