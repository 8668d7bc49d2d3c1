/*
 * Reads the four-lens vertex and fragment shader sources as strings, through
 * ShaderLoader.readRawResource, from the raw resources ResourceUtil.getRaw finds for
 * "vertexshaderfourlens" and "fragshaderfourlens".
 */
package com.player.gl;

import android.content.Context;

import com.player.ijkplane.ShaderLoader;
import com.player.util.ResourceUtil;

/**
 * ShaderLoader with the four-lens shaders of LensCorrectRenderer.
 */
public class ShaderUtil extends ShaderLoader {

    public static String getFourLensVertexShader(Context context) {
        return readRawResource(context, ResourceUtil.getRaw(context, "vertexshaderfourlens"));
    }

    public static String getFourLensFragmentShader(Context context) {
        return readRawResource(context, ResourceUtil.getRaw(context, "fragshaderfourlens"));
    }
}
