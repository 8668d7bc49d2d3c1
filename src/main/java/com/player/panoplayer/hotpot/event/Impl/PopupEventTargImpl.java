package com.player.panoplayer.hotpot.event.Impl;

import com.player.panoplayer.hotpot.event.AbsEventType;
import com.player.panoplayer.hotpot.view.AbsHotspotView;

/**
 * 弹窗事件: the listener gets the hotspot, whose eventarg says what the popup shows.
 */
public class PopupEventTargImpl extends AbsEventType {

    /**
     * Nothing is parsed here. What the popup shows is left to the listener, which reads it from
     * the hotspot.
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
