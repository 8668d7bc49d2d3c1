package com.player.media;

/**
 * A unit of work queued on panoPlayer.events so it runs later on the thread that drains that
 * queue.
 */
public interface PlayerEvent {

	void run();

}
