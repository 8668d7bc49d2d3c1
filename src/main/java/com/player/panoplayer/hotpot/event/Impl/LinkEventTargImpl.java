package com.player.panoplayer.hotpot.event.Impl;

import android.text.TextUtils;

import com.player.panoplayer.hotpot.event.AbsEventType;
import com.player.panoplayer.hotpot.view.AbsHotspotView;

/**
 * 跳转场景事件: eventarg {"target": 场景名}
 */
public class LinkEventTargImpl extends AbsEventType {
    private String target;

    @Override
    public void parseEventTargJson(String targetEvent) {
        target = parseTarget(targetEvent);
    }

    /**
     * Enters the target scene. The view mode and gyro the user has now are kept for the new scene;
     * a link without a target does nothing.
     */
    @Override
    public void eventTargChange(AbsHotspotView.UIState uiState) {
        if (TextUtils.isEmpty(target)) {
            return;
        }
        // Read at click time rather than taken from the copies made in setPanoPlayerData, so a
        // mode changed after creation is kept.
        viewmodel_tmp = mpanoplayer.getViewMode();
        gyro = mpanoplayer.getGyroEnable();
        // The after callback is given the target scene name, and the settings are restored only
        // after it.
        mpanoplayer.loadPano(target, null);
        if (mpanoplayer.getHotpotListener() != null) {
            mpanoplayer.getHotpotListener().PanoPlayOnTapAfterHotPot(hotspot, target);
        }
        mpanoplayer.setViewMode(viewmodel_tmp);
        mpanoplayer.setGyroEnable(gyro);
    }
}
