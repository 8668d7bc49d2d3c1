package com.player.panoplayer;

import tv.danmaku.ijk.media.player.StatisticsData;

/**
 * 视频插件监听: state, progress and errors of the video player.
 */
public interface IPanoPlayerVideoPluginListener {

    void PluginVideoOnInit();

    /**
     * PanoPlayer wraps this listener via ThreadConvert when it is set.
     */
    void PluginVideoOnStatusChanged(PanoPlayer.PanoVideoPluginStatus status);

    /**
     * @param position current position
     * @param buffered buffered position
     * @param duration length of the video
     */
    void PluginVideoOnProgressChanged(int position, int buffered, int duration);

    /**
     * ERRORSTATUS_NERWORK means a lost network, ERRORSTATUS_FORMAT an unsupported file format.
     */
    void PluginVideOnPlayerError(PanoPlayer.PanoPlayerErrorStatus errorStatus, String message);

    void PluginVideoOnStatisticsChanged(StatisticsData statisticsData);
}
