package com.player.panoplayer;

import com.player.data.panoramas.Hotspot;

/**
 * 热点点击监听
 */
public interface IPanoPlayerHotpotListener {

    /**
     * Called when a hotspot is tapped, before its event runs.
     */
    void PanoPlayOnTapBeforeHotPot(Hotspot hotspot);

    /**
     * Called after the hotspot's event ran; pano is the scene a link leads to, or null.
     */
    void PanoPlayOnTapAfterHotPot(Hotspot hotspot, String pano);
}
