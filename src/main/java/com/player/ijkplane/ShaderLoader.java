/*
 * Loads GLSL source from raw resources and turns it into GL shader and program objects through
 * GLES20. Each getter re-reads its resource on every call and stores the text in a static field
 * that is overwritten each time, so the field does not save a later read. A typical path is a
 * vertex and a fragment getter, compileShader on each source, then linkProgram on the two ids. The
 * GL calls need a current GL context on the calling thread, and both compile and link throw rather
 * than return 0.
 */
package com.player.ijkplane;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import com.player.util.ResourceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * shader utils
 */
public class ShaderLoader {

    private static String fragShaderVi = null;
    private static String fragShaderPi = null;
    private static String vertexShader = null;
    private static String vertexShaderStitch = null;
    private static String fragShaderStitch = null;
    private static String fragShaderStitchVideo = null;
    private static String vertexShaderReal3d = null;
    private static String fragmentShaderReal3d = null;
    private static String fragmentShaderVideoReal3d = null;

    private static String vertexShader4Fisheye = null;
    private static String fragShader4Fisheye = null;
    private static String fragShader4FisheyeVideo = null;

    public static String getVertexShader(Context context) {
        // The resource id comes from ResourceUtil.getRaw with the given name; readRawResource
        // turns any lookup or read failure into a RuntimeException.
        vertexShader = readRawResource(context, ResourceUtil.getRaw(context, "vertexshader"));
        return vertexShader;
    }

    public static String getFragShaderVi(Context context) {
        fragShaderVi = readRawResource(context, ResourceUtil.getRaw(context, "fragshadervi"));
        return fragShaderVi;
    }

    public static String getFragShaderPi(Context context) {
        fragShaderPi = readRawResource(context, ResourceUtil.getRaw(context, "fragshaderpi"));
        return fragShaderPi;
    }

    public static String getVertexShaderStitch(Context context) {
        vertexShaderStitch = readRawResource(context, ResourceUtil.getRaw(context, "vertexshaderstitch"));
        return vertexShaderStitch;
    }

    public static String getFragShaderStitch(Context context) {
        fragShaderStitch = readRawResource(context, ResourceUtil.getRaw(context, "fragshaderstitch"));
        return fragShaderStitch;
    }

    public static String getFragShaderStitchVideo(Context context) {
        fragShaderStitchVideo = readRawResource(context, ResourceUtil.getRaw(context, "fragshaderstitchvideo"));
        return fragShaderStitchVideo;
    }

    public static String getVertexShader4Fisheye(Context context) {
        vertexShader4Fisheye = readRawResource(context, ResourceUtil.getRaw(context, "vertexshader4fisheye"));
        return vertexShader4Fisheye;
    }

    public static String getFragShader4Fisheye(Context context) {
        fragShader4Fisheye = readRawResource(context, ResourceUtil.getRaw(context, "fragshader4fisheye"));
        return fragShader4Fisheye;
    }

    public static String getFragShader4FisheyeVideo(Context context) {
        fragShader4FisheyeVideo = readRawResource(context, ResourceUtil.getRaw(context, "fragshader4fisheyevideo"));
        return fragShader4FisheyeVideo;
    }

    public static String getVertexShaderReal3d(Context context) {
        vertexShaderReal3d = readRawResource(context, ResourceUtil.getRaw(context, "vertexshaderreal3d"));
        return vertexShaderReal3d;
    }

    public static String getFragmentShaderReal3d(Context context) {
        fragmentShaderReal3d = readRawResource(context, ResourceUtil.getRaw(context, "fragmentshaderreal3d"));
        return fragmentShaderReal3d;
    }

    public static String getFragmentShaderVideoReal3d(Context context) {
        fragmentShaderVideoReal3d = readRawResource(context, ResourceUtil.getRaw(context, "fragmentshadervideoreal3d"));
        return fragmentShaderVideoReal3d;
    }

    /**
     * 从 /res/raw 中读入着色器源码
     *
     * @param resourceId
     *     raw 资源 id
     *
     * @return
     *     着色器源码字符串 (GLSL)
     */
    public static String readRawResource(Context context, int resourceId) {
        // Lines are rejoined with "\n", so "\r\n" endings become "\n" and a non-empty result ends
        // with a newline; a missing id or a read error is rethrown as RuntimeException.
        try {
            Resources resource = context.getResources();
            InputStream inputStream = resource.openRawResource(resourceId);
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String c = null;
            while ((c = rd.readLine()) != null) {
                sb.append(c).append("\n");
            }
            rd.close();
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 编译着色器
     */
    public static int compileShader(final int type, final String shaderCode) {
        // type is a shader kind such as GLES20.GL_VERTEX_SHADER; glCreateShader returns 0 when it
        // cannot create the object.
        int shaderId = GLES20.glCreateShader(type);
        if (shaderId != 0) {
            GLES20.glShaderSource(shaderId, shaderCode);
            GLES20.glCompileShader(shaderId);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // The log is read before the object is deleted, because the info log goes with it.
            if (compileStatus[0] == 0) {
                Log.e("TAG", "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderId));
                GLES20.glDeleteShader(shaderId);
                shaderId = 0;
            }
        }
        // One check covers both a failed create and a failed compile, so a returned id is always
        // nonzero.
        if (shaderId == 0) {
            throw new RuntimeException("Error creating shader.");
        }
        return shaderId;
    }

    public static int linkProgram(int vertexShader, int fragmentShader, final String[] attributes) {
        int programId = GLES20.glCreateProgram();
        if (programId != 0) {
            GLES20.glAttachShader(programId, vertexShader);
            GLES20.glAttachShader(programId, fragmentShader);
            // Each name is bound to its array index, e.g. {"aPosition", "aTexCoord"} gets
            // locations 0 and 1; bindings only take effect at link time, so they must precede
            // glLinkProgram. With null the linker picks the locations.
            if (attributes != null) {
                final int size = attributes.length;
                for (int i = 0; i < size; i++) {
                    GLES20.glBindAttribLocation(programId, i, attributes[i]);
                }
            }
            GLES20.glLinkProgram(programId);

            // 检查成功与否
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // Same pattern as compileShader: log, delete, then throw below. The attached shaders
            // are neither detached nor deleted here, so the caller keeps ownership of them.
            if (linkStatus[0] == 0) {
                Log.e("TAG", "Error compiling program: " + GLES20.glGetProgramInfoLog(programId));
                GLES20.glDeleteProgram(programId);
                programId = 0;
            }
        }
        if (programId == 0) {
            throw new RuntimeException("Error creating program.");
        }
        return programId;
    }
}
