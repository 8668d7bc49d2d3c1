/*
 * Loads text from a local file when the path starts with "file:/", otherwise over HTTP, and hands
 * it to a TextCallback, with null meaning failure. The file branch reads and calls back on the
 * caller's thread; the URL branch fetches on a new thread, so Success runs on that thread.
 */
package com.player.ijkplane;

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

public class TextLoader {


    //请求文件数据之后的回调函数。
    public static class TextCallback {
        /**
         * Does nothing by default; callers subclass and override it.
         */
        public void Success(String text) {

        }
    }


    //申请或者加载文件（text-data）
    public static void loadText(final String path, final TextCallback tc) {


        //文件路径。
        if (path.startsWith("file:/")) {
            String filePath = path.replace("file:/", "");
            File file = new File(filePath);
            // A missing file is reported as Success(null), the same as a read error.
            if (file.exists()) {
                BufferedReader in = null;
                String line;
                String contentStr = "";
                try {
                    in = new BufferedReader(new FileReader(file));
                    while (null != (line = in.readLine())) {
                        // Line breaks are dropped, so lines are joined with no separator.
                        contentStr += line;
                    }
                    if (in != null) {
                        in.close();
                    }
                    tc.Success(contentStr);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e("PanoPlayer", "FileNotFoundException");
                    tc.Success(null);
                } catch (IOException e) {
                    e.printStackTrace();
                    tc.Success(null);
                }
            } else {
                tc.Success(null);
            }
        } else {

            //网络路径。
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // fetchUrl does not throw; its null result is passed through as failure.
                    String result = fetchUrl(path);
                    tc.Success(result);
                }
            });
            thread.start();
        }

    }

    public static String fetchUrl(final String path) {
        // Connect timeout is 10 s and no read timeout is set. An HTTP error status makes
        // getInputStream throw, and any exception is logged and gives null. Bytes are decoded with
        // the platform default charset by toString().
        String resultData = null;

        URL url = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();
            in = conn.getInputStream();
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            resultData = out.toString();
        } catch (Exception e1) {
            Log.e("PanoPlayer", "requests  " + path + " failed");
            e1.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return resultData;
    }
}
