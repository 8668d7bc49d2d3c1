/*
 * Stand-in for ijkplayer's media metadata (tv.danmaku.ijk.media.player): reads the Bundle that
 * IjkMediaPlayer.getMediaMeta() gives. Only the members the callers use; see IjkMediaPlayer.
 */
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

import java.util.ArrayList;

public class IjkMediaMeta {
    // Bundle key of the stream list, an ArrayList of one Bundle per stream.
    static final String KEY_STREAMS = "streams";

    private Bundle mediaMeta;
    public ArrayList<Bundle> mStreams;

    /** Answers null for a null bundle. */
    public static IjkMediaMeta parse(Bundle mediaMeta) {
        if (mediaMeta == null) {
            return null;
        }
        IjkMediaMeta meta = new IjkMediaMeta();
        meta.mediaMeta = mediaMeta;
        // No stream list gives null here, not ijkplayer's empty list.
        meta.mStreams = mediaMeta.getParcelableArrayList(KEY_STREAMS);
        return meta;
    }

    /** A source-level value, such as "original_format" or "description"; null when absent. */
    public String getString(String key) {
        return mediaMeta.getString(key);
    }
}
