package com.player.panoplayer.hotpot.event.Impl;

import com.player.panoplayer.hotpot.event.AbsEventType;
import com.player.panoplayer.hotpot.view.AbsHotspotView;

/**
 * 网址事件: the listener gets the hotspot, whose eventarg holds the address to open.
 */
public class UrlEventTargImpl extends AbsEventType {

    /**
     * Nothing is parsed here. The listener takes the address from the hotspot's eventarg.
     */
    @Override
    public void parseEventTargJson(String targetEvent) {
    }

    @Override
    public void eventTargChange(AbsHotspotView.UIState uiState) {
        if (mpanoplayer.getHotpotListener() != null) {
            mpanoplayer.getHotpotListener().PanoPlayOnTapAfterHotPot(hotspot, null);
        }
    }
}
