/*
 * Defines what every background-music player offers: start, stop, pause and resume, each reporting
 * success as a boolean, plus volume, release and a lifecycle state that subclasses update.
 */
package com.player.panoplayer.music;

public abstract class AbsMusicPlayer {

    /**
     * Starts as None; both implementations set it to Stop in their constructors and back to None
     * on release.
     */
    protected PlayerState state = PlayerState.None;

    public PlayerState getPlayerState() {
        return state;
    }
    public abstract String getId();

    public abstract void initPlayer();

    public abstract boolean startBackgroundMusic();

    public abstract boolean stopBackgroundMusic();

    public abstract boolean pauseBackgroundMusic();

    public abstract boolean resumeBackgroundMusic();

    public abstract void release();

    public abstract void setBackgroundVolume(float volume);


    public static enum PlayerState {
        None,
        Stop,
        Playing,
        Pause
    }
}
