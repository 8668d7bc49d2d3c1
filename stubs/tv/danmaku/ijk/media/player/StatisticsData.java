/*
 * Stand-in for ijkplayer's playback statistics (tv.danmaku.ijk.media.player): the callers only
 * hand it on, so it carries nothing. The stand-in player never reports any; see IjkMediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public class StatisticsData {
}
