/*
 * Stand-in for ijkplayer's codec choice hook (tv.danmaku.ijk.media.player): asked once a source
 * is prepared with the "mediacodec" player option on; true picks the hardware codec. Written from
 * its caller; see IjkMediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public interface OnCodecSelectListener {
    boolean onCodecSelect(String mimeType, int profile, int level, String dataSource);
}
