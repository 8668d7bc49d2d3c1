/*
 * Loads GLSL shader text from raw resources and builds OpenGL ES 2.0 shaders and programs from it.
 * Each getter resolves a raw resource by name through ResourceUtil and reads it anew on every
 * call. The getter then stores the text in a static field that is overwritten each time.
 * compileShader turns source into a shader handle, and linkProgram joins a vertex and a fragment
 * handle into a program. Both log the GL info log and delete the failed object before throwing
 * RuntimeException, so callers get either a valid nonzero handle or an exception. As with any
 * GLES20 call, these must run on a thread with a current GL context.
 */
package com.player.media;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import com.player.util.ResourceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderLoader {

	/**
	 * Each field holds the last text its getter read, but no getter reads it back, so every call
	 * goes to resources again.
	 */
	private static String fragmentShaderVi = null;
	private static String fragmentShaderPi = null;
	private static String vertexShader = null;
	private static String vertexShaderStitch = null;
	private static String fragmentShaderStitch = null;
	private static String fragmentShaderStitchVideo = null;
	private static String vertexShaderReal3d = null;
	private static String fragmentShaderReal3d = null;
	private static String fragmentShaderVideoReal3d = null;
	private static String vertexShaderFisheye = null;
	private static String fragmentShaderFisheye = null;
	private static String fragmentShaderFisheyeVideo = null;


	public ShaderLoader() {}
	/**
	 * Like every getter below, a name unknown to ResourceUtil.getRaw ends in the RuntimeException
	 * from readRawResource, assuming the lookup gives an id that openRawResource rejects.
	 */
	public static String getVertexShader(Context context){
		vertexShader = readRawResource(context,ResourceUtil.getRaw(context,"vertexshader"));
		return vertexShader;
	}

	public static String getFragmentShaderVi(Context context){
		fragmentShaderVi = readRawResource(context,ResourceUtil.getRaw(context,"fragshadervi"));
		return fragmentShaderVi;
	}

	public static String getFragmentShaderPi(Context context){
		fragmentShaderPi = readRawResource(context,ResourceUtil.getRaw(context,"fragshaderpi"));
		return fragmentShaderPi;
	}

	public static String getVertexShaderStitch(Context context){
		vertexShaderStitch = readRawResource(context,ResourceUtil.getRaw(context,"vertexshaderstitch"));
		return vertexShaderStitch;
	}

	public static String getFragmentShaderStitch(Context context){
		fragmentShaderStitch = readRawResource(context,ResourceUtil.getRaw(context,"fragshaderstitch"));
		return fragmentShaderStitch;
	}

	public static String getFragmentShaderStitchVideo(Context context){
		fragmentShaderStitchVideo = readRawResource(context,ResourceUtil.getRaw(context,"fragshaderstitchvideo"));
		return fragmentShaderStitchVideo;
	}

	public static String getVertexShaderFisheye(Context context){
		vertexShaderFisheye = readRawResource(context,ResourceUtil.getRaw(context,"vertexshader4fisheye"));
		return vertexShaderFisheye;
	}

	public static String getFragmentShaderFisheye(Context context){
		fragmentShaderFisheye = readRawResource(context,ResourceUtil.getRaw(context,"fragshader4fisheye"));
		return fragmentShaderFisheye;
	}

	public static String getFragmentShaderFisheyeVideo(Context context){
		fragmentShaderFisheyeVideo = readRawResource(context,ResourceUtil.getRaw(context,"fragshader4fisheyevideo"));
		return fragmentShaderFisheyeVideo;
	}


	public static String getVertexShaderReal3d(Context context){
		vertexShaderReal3d = readRawResource(context,ResourceUtil.getRaw(context,"vertexshaderreal3d"));
		return vertexShaderReal3d;
	}

	public static String getFragmentShaderReal3d(Context context){
		fragmentShaderReal3d = readRawResource(context,ResourceUtil.getRaw(context,"fragmentshaderreal3d"));
		return fragmentShaderReal3d;
	}

	public static String getFragmentShaderVideoReal3d(Context context){
		fragmentShaderVideoReal3d = readRawResource(context,ResourceUtil.getRaw(context,"fragmentshadervideoreal3d"));
		return fragmentShaderVideoReal3d;
	}

	// Read shader from text file
	private static String readRawResource(Context context,int resourceId){
		// Reads line by line and appends a newline after each line, so line endings become
		// newlines and a file without a final newline gains one. Any failure, such as a bad
		// resource id or decoding error, is rethrown as a RuntimeException.
		try {
			final Resources res = context.getResources();

			InputStream inputStream = res.openRawResource(resourceId);

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));

			String line;
			StringBuffer sb=new StringBuffer();

			while ((line = bufferedReader.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
			bufferedReader.close();
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	/** Compile shader */
	public static int compileShader(final int shaderType, final String shaderSource) {
		// glCreateShader returns 0 on failure, and a failed compile is also turned into 0, so both
		// cases end at the single throw below.
		int shaderHandle = 0;
		shaderHandle = GLES20.glCreateShader(shaderType);
		if (shaderHandle != 0) {
			GLES20.glShaderSource(shaderHandle, shaderSource);
			GLES20.glCompileShader(shaderHandle);
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			// A status of 0 is GL_FALSE. The info log is read before glDeleteShader because it
			// cannot be read from a deleted shader.
			if (compileStatus[0] == 0) {
				final String error = "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle);
				Log.e("TAG", error);
				GLES20.glDeleteShader(shaderHandle);
				shaderHandle = 0;
			}
		}
		if (shaderHandle == 0)
			throw new RuntimeException("Error creating shader.");
		return shaderHandle;
	}

	/** Link shader to a program */
	public static int linkProgram(final int vertexShaderHandle,final int fragmentShaderHandle, final String[] attributes){
		int programHandle = 0;
		programHandle = GLES20.glCreateProgram();
		if (programHandle != 0) {
			GLES20.glAttachShader(programHandle, vertexShaderHandle);
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);
			if (attributes != null) {
				final int size = attributes.length;
				for (int i = 0; i < size; i++) {
					GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
				}
			}
			GLES20.glLinkProgram(programHandle);
			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
			// Only the program is deleted on failure; the two shader handles passed in stay with
			// the caller.
			if (linkStatus[0] == 0) {
				final String error = "Error compiling program: " + GLES20.glGetProgramInfoLog(programHandle);
				Log.e("TAG", error);
				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}
		}
		if (programHandle == 0)
			throw new RuntimeException("Error creating program.");
		return programHandle;

	}

}
