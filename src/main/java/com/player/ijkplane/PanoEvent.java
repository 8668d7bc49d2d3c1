package com.player.ijkplane;

/**
 * A unit of work queued on the player and run on the GL thread at the end of a frame.
 */
public interface PanoEvent {
    /**
     * Runs on the GL thread, so it may call GL directly.
     */
    void run();
}
