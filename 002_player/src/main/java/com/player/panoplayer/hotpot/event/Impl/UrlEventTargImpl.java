package com.player.panoplayer.hotpot.event.Impl;

import com.player.panoplayer.hotpot.event.AbsEventType;
import com.player.panoplayer.hotpot.view.AbsHotspotView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网址事件: eventarg {"target": ...}. The hotspot and its target are handed to the listener, which
 * shows them.
 */
public class UrlEventTargImpl extends AbsEventType {
    private String target;

    @Override
    public void parseEventTargJson(String targetEvent) {
        try {
            JSONObject jsonObject = new JSONObject(targetEvent);
            if (jsonObject.has("target")) {
                target = jsonObject.getString("target");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void eventTargChange(AbsHotspotView.UIState uiState) {
        if (mpanoplayer.getHotpotListener() != null) {
            mpanoplayer.getHotpotListener().PanoPlayOnTapAfterHotPot(hotspot, target);
        }
    }
}
