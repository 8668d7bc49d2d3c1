package com.player.gl;

import android.content.Context;

import com.player.ijkplane.ShaderLoader;
import com.player.util.ResourceUtil;

/**
 * The 001 renderers' names for ShaderLoader: the two-lens stitch shaders, and the four-lens shaders
 * of LensCorrectRenderer.
 */
public class ShaderUtil extends ShaderLoader {

    /** Same as {@link ShaderLoader#getVertexShaderStitch(Context)}. */
    public static String vertexSource(Context context) {
        return getVertexShaderStitch(context);
    }

    /** Same as {@link ShaderLoader#getFragShaderStitch(Context)}. */
    public static String fragmentSource(Context context) {
        return getFragShaderStitch(context);
    }

    /** Same as {@link ShaderLoader#getFragShaderStitchVideo(Context)}. */
    public static String fragmentSourceAlt(Context context) {
        return getFragShaderStitchVideo(context);
    }

    public static String getFourLensVertexShader(Context context) {
        return readRawResource(context, ResourceUtil.getRaw(context, "vertexshaderfourlens"));
    }

    public static String getFourLensFragmentShader(Context context) {
        return readRawResource(context, ResourceUtil.getRaw(context, "fragshaderfourlens"));
    }

    /** Same as {@link ShaderLoader#linkProgram(int, int, String[])}. */
    public static int createProgram(int vertexShader, int fragmentShader, final String[] attributes) {
        return linkProgram(vertexShader, fragmentShader, attributes);
    }
}
