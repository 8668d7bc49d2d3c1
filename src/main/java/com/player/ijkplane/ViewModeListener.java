package com.player.ijkplane;

import com.player.panoplayer.GLPlayerView;

/**
 * Told by the model which eye it has just drawn.
 */
public interface ViewModeListener {
    void renderModeType(GLPlayerView.ViewModeType type);
}
