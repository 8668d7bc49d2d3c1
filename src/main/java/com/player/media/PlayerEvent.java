/*
 * A runnable PanoEvent that IjkVideoPlugin.onPrepared queues on PanoPlayer.events.
 */
package com.player.media;

import com.player.ijkplane.PanoEvent;

public interface PlayerEvent extends PanoEvent {

	void run();

}
