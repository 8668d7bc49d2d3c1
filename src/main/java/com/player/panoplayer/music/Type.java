package com.player.panoplayer.music;

/**
 * What a background music player is for; MusicPlayerFactory creates every player as HotMusic.
 */
public enum Type {
    /**
     * This is the only value, so every player's musicType is HotMusic.
     */
    HotMusic
}
