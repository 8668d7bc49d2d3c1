package com.player.panoplayer.hotpot.event.Impl;

import com.player.data.panoramas.Hotspot;
import com.player.panoplayer.hotpot.event.AbsEventType;
import com.player.panoplayer.hotpot.view.AbsHotspotView;

/**
 * 图片事件: eventarg {"target": 热点名}. The hotspot hands itself to the listener, then hides every
 * hotspot of its name and shows the target one.
 */
public class ImgEventTargImpl extends AbsEventType {
    /**
     * Null when eventarg has no target; then the loop only hides.
     */
    private String target;

    @Override
    public void parseEventTargJson(String targetEvent) {
        target = parseTarget(targetEvent);
    }

    @Override
    public void eventTargChange(AbsHotspotView.UIState uiState) {
        hotspot.copyhidden = true;
        if (mpanoplayer.getHotpotListener() != null) {
            mpanoplayer.getHotpotListener().PanoPlayOnTapAfterHotPot(hotspot, null);
        }
        for (Hotspot h : mpanoplayer.getCurrentPanoramaData().hotspotList) {
            if (h.name.equals("null")) continue;
            if (h.name.equals(hotspot.name)) h.copyhidden = true;
            // Show runs after hide, so a target naming this same hotspot leaves it visible. Names
            // equal to the string "null" are skipped.
            if (h.name.equals(target)) h.copyhidden = false;
        }
    }
}
