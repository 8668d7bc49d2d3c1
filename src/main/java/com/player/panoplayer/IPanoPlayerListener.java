/*
 * Callbacks for loading, entering and leaving a panorama, the latter two given its PanoramaData,
 * and for errors as a PanoPlayer error code.
 */
package com.player.panoplayer;

import com.player.data.panoramas.PanoramaData;

/**
 * 播放器状态监听, called on the main thread.
 */
public interface IPanoPlayerListener {

    void PanoPlayOnLoading();

    void PanoPlayOnLoaded();

    void PanoPlayOnEnter(PanoramaData panoramaData);

    void PanoPlayOnLeave(PanoramaData panoramaData);

    void PanoPlayOnError(PanoPlayer.PanoPlayerErrorCode errorCode);
}
