package com.player.base;

import com.player.ijkplane.ViewModeListener;
import com.player.panoplayer.GLPlayerView;
import com.player.panoplayer.HookGLPlayerView;

/**
 * Told which eye a model has just drawn, in HookGLPlayerView's eye names.
 */
public interface RenderModeCallback extends ViewModeListener {

    /**
     * Implementors only write this overload. The default below converts to it, and valueOf throws
     * IllegalArgumentException for a name with no match.
     */
    void renderModeType(HookGLPlayerView.ViewModeType type);

    /** The model reports the eye in GLPlayerView's names; both enums name the eyes alike. */
    @Override
    default void renderModeType(GLPlayerView.ViewModeType type) {
        renderModeType(HookGLPlayerView.ViewModeType.valueOf(type.name()));
    }
}
