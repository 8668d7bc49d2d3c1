package com.player.base;

import com.player.ijkplane.PanoEvent;

/**
 * The 001 player's name for {@link PanoEvent}: work run on the GL thread after a frame is drawn.
 */
public interface RenderEvent extends PanoEvent {
}
