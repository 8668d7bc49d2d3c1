/*
 * Callbacks that tell a listener when a hotspot view plays, pauses, stops, resumes or is released,
 * each passing that view.
 */
package com.player.ijkplane;

import com.player.panoplayer.hotpot.view.AbsHotspotView;

public interface HotspotListener {
    /**
     * 播放
     */
    void onPlay(AbsHotspotView hotspotView);

    /**
     * 暂停
     */
    void onPause(AbsHotspotView hotspotView);

    void onStop(AbsHotspotView hotspotView);

    void onResume(AbsHotspotView hotspotView);

    void onRelease(AbsHotspotView hotspotView);
}
