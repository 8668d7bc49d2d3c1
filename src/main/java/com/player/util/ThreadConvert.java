/*
 * Wraps a video plugin listener so that each callback, from whatever thread it comes, is posted to
 * the main looper of the given context and delivered there to the wrapped listener. Each argument
 * is captured as a final so the posted Runnable can forward it later. One Handler serves all five
 * callbacks, so calls reach the wrapped listener in the order they were posted.
 */
package com.player.util;

import android.content.Context;
import android.os.Handler;

import com.player.panoplayer.IPanoPlayerVideoPluginListener;
import com.player.panoplayer.PanoPlayer;

import tv.danmaku.ijk.media.player.StatisticsData;

/**
 * 线程转换: the video player calls its listener from its own threads; these wrappers hand each
 * call on to the main thread.
 */
public class ThreadConvert {

    /**
     * @return a listener that posts every call to l on the main thread, or null when l is null
     */
    public static IPanoPlayerVideoPluginListener convertVideo(Context context, final IPanoPlayerVideoPluginListener l) {
        // A null listener gives a null result rather than a do-nothing wrapper, so callers must
        // still check for null.
        if (l == null) {
            return null;
        }
        // The context is read only here to find the main looper and is not kept by the returned
        // wrapper; the handler and l are the only state the callbacks share.
        final Handler handler = new Handler(context.getMainLooper());
        return new IPanoPlayerVideoPluginListener() {
            @Override
            public void PluginVideoOnInit() {
                // Posting returns at once; l runs later on the main thread, so its effects are not
                // yet visible when this method returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.PluginVideoOnInit();
                    }
                });
            }

            @Override
            public void PluginVideoOnStatusChanged(final PanoPlayer.PanoVideoPluginStatus status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.PluginVideoOnStatusChanged(status);
                    }
                });
            }

            @Override
            public void PluginVideoOnProgressChanged(final int position, final int buffered, final int duration) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every progress call posts its own Runnable, so a burst of updates is
                        // delivered one by one with the values of each call and none are merged.
                        l.PluginVideoOnProgressChanged(position, buffered, duration);
                    }
                });
            }

            @Override
            public void PluginVideOnPlayerError(final PanoPlayer.PanoPlayerErrorStatus errorStatus, final String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.PluginVideOnPlayerError(errorStatus, message);
                    }
                });
            }

            @Override
            public void PluginVideoOnStatisticsChanged(final StatisticsData statisticsData) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The same statisticsData reference the player passed is forwarded as is;
                        // no copy is made here.
                        l.PluginVideoOnStatisticsChanged(statisticsData);
                    }
                });
            }
        };
    }
}
