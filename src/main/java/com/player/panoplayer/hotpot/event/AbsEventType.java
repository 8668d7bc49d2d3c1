/*
 * Base for the object that carries out a hotspot's event. AbsHotspotView creates one from the
 * hotspot's eventtype, calls setPanoPlayerData and then parseEventTargJson with the hotspot's
 * eventarg, and on each click passes its current UIState to eventTargChange. HotspotManager later
 * installs itself as the listener through setPlayerPlayListener, and release runs when the view is
 * cleared.
 */
package com.player.panoplayer.hotpot.event;

import android.support.annotation.NonNull;

import com.player.ijkplane.HotspotListener;
import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.PanoPlayer;
import com.player.panoplayer.ViewMode;
import com.player.panoplayer.hotpot.view.AbsHotspotView;
import com.player.panoplayer.music.MusicManager;
import com.player.panoplayer.music.MusicPlayerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热点事件基类
 */
public abstract class AbsEventType {
    protected Hotspot hotspot;
    protected AbsHotspotView hotspotView;
    protected PanoPlayer mpanoplayer;
    protected boolean gyro;
    protected ViewMode viewmodel_tmp;

    /**
     * 用来播放mp3音频文件的
     */
    protected HotspotListener musicPlayerListener;

    /**
     * View mode and gyro state are copied once here, so later changes on the player do not show in
     * viewmodel_tmp or gyro.
     */
    public void setPanoPlayerData(@NonNull PanoPlayer panoPlayer, @NonNull Hotspot hotspot, @NonNull AbsHotspotView hotspotView) {
        this.mpanoplayer = panoPlayer;
        this.viewmodel_tmp = panoPlayer.getViewMode();
        this.gyro = panoPlayer.getGyroEnable();
        this.hotspot = hotspot;
        this.hotspotView = hotspotView;
    }

    public MusicManager getMusicManager() {
        return mpanoplayer.getMusicManager();
    }

    public MusicPlayerFactory getMusicFactory() {
        return getMusicManager().getMusicPlayerFactory();
    }

    public void setPlayerPlayListener(HotspotListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    public abstract void parseEventTargJson(String targetEvent);

    /**
     * The "target" of an eventarg such as {"target": "..."}; null when it has none or is no JSON.
     */
    protected static String parseTarget(String targetEvent) {
        // For {"target":"scene2"} this returns "scene2"; on a parse error the stack trace is
        // printed before null is returned.
        try {
            JSONObject jsonObject = new JSONObject(targetEvent);
            if (jsonObject.has("target")) {
                return jsonObject.getString("target");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract void eventTargChange(AbsHotspotView.UIState uiState);

    /**
     * Does nothing by default.
     */
    public void release() {
    }

}
