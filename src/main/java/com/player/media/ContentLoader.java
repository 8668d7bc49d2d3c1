package com.player.media;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 读取网络文件或者本地文件（txt等等）的工具
 *
 */
public class ContentLoader {

	/**
	 * Subclass and override Success to receive the text; the default does nothing.
	 */
	public static class LoadCallback {
		public void Success(String text) {

		}
	}

	public static void loadText(final String url, final LoadCallback callback) {
		if (url.startsWith("file://")) {

			String path = url.replace("file://", "");
			File file = new File(path);
			String result = "";
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();

				while (line != null) {
					// Lines are joined with no separator, so the line breaks are lost.
					result += line;
					line = reader.readLine();
				}
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("PanoPlayer", "FileNotFoundException");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// If the read fails, the callback still runs with whatever was read, which is an empty
			// string when the file could not be opened.
			callback.Success(result);

		} else {
			new Thread(new Runnable() {
				public void run() {

					// text is null when the request failed, and the callback is still invoked.
					String text = fetchUrl(url);
					callback.Success(text);
				}
			}).start();
		}
	}

	/**
	 * Performs a blocking GET with a 10 s connect timeout and returns the body decoded with the
	 * platform default charset. Any exception yields null. It blocks, so loadText calls it off the
	 * caller's thread.
	 */
	public static String fetchUrl(String url) {
		InputStream is = null;
		ByteArrayOutputStream out = null;
		String result = null;
		try {
			URL reqUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) reqUrl
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			conn.connect();
			is = conn.getInputStream();
			int len = 0;
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while ((len = is.read(buffer)) > 0)
				out.write(buffer, 0, len);
			result = out.toString();
		} catch (Exception e) {
			Log.e("PanoPlayer", "requests  "+url+" failed");
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
