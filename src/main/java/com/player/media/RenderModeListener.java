/*
 * Callback interface that receives the renderer's current PanoRenderer.RenderModelType.
 */
package com.player.media;

public interface RenderModeListener {
    void renderModeType(PanoRenderer.RenderModelType type);
}
