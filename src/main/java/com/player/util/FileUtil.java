/*
 * Builds and hands out the app's storage folders and files, and writes bitmaps and byte arrays
 * into them. init must run first: it stores the application Context, may replace the default root
 * folder name with the manifest meta-data value "appFolderName", and fixes ROOTDIR under external
 * storage when it is mounted or under the app's internal files directory otherwise. Most getters
 * then resolve a relative path against ROOTDIR and create the folder or file on first use.
 * Failures are mostly caught and printed, and reported as null, "" or false instead of thrown.
 */
package com.player.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * APP 数据存储根目录
     */
    private static String ROOTNAME = "panoapp";


    private static final String PATH_CACHE = "cache/";
    private static final String PATH_TEMP = "temp/";
    private static final String PATH_LOG = "log/";
    private static final String PATH_SCREENCAP = "screencap/";
    private static final String PATH_TRANSCODE = "transcode/";
    /* offline cache */
    private static final String PATH_ROAMCACHE = "offline";
    private static final String PATH_USER = "user/";


    /**
     * Set once by the first init call; it stays null before that, so every getter that builds
     * paths from getRootDir() depends on init having run.
     */
    private static File ROOTDIR;

    /**
     * Application context kept by init and used for the internal-storage fallbacks and the
     * media-scanner broadcasts.
     */
    private static Context CONTEXT;


    /**
     * Static fields and blocks run in text order, so the thread is created here, started in the
     * block below, and only then asked for its Looper.
     */
    private static HandlerThread childThread = new HandlerThread("insertImage2Album");

    static {
        childThread.start();
    }

    /**
     * getLooper() waits until the started thread has prepared its Looper, which is why start()
     * must come first.
     */
    private static Looper childLoop = childThread.getLooper();

    /**
     * 检测是否有SD卡
     *
     * @return true 有SD卡, false 无SD卡
     */
    public static boolean checkHaveSDcard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 初始化应用存储根目录
     *
     * @param context
     */
    public static void init (Context context) {
        // A null context skips the Context and meta-data step but still lets ROOTDIR be set up
        // with whatever CONTEXT and ROOTNAME already hold.
        if (context != null) {
            CONTEXT = context.getApplicationContext();
            ApplicationInfo appInfo = null;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                                                         PackageManager.GET_META_DATA);
                String rootName = null;
                if (appInfo != null && appInfo.metaData != null && appInfo.metaData
                        .containsKey("appFolderName")) {
                    rootName = appInfo.metaData.getString("appFolderName");
                }

                // An empty or missing "appFolderName" keeps the current ROOTNAME, which defaults
                // to "panoapp".
                if (!TextUtils.isEmpty(rootName)) {
                    ROOTNAME = appInfo.metaData.getString("appFolderName");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Only the first call fixes ROOTDIR; a later init can still change ROOTNAME and CONTEXT,
        // but the root stays where it is.
        if (null == ROOTDIR) {
            if (FileUtil.checkHaveSDcard()) {
                ROOTDIR = Environment.getExternalStorageDirectory();
            } else {
                // This fallback goes through getContext(), so it needs CONTEXT to be set by this
                // or an earlier init.
                ROOTDIR = getSysRootDir();
            }
            ROOTDIR = new File(ROOTDIR, ROOTNAME);
            if (!ROOTDIR.exists()) {
                // mkdir creates one level only; the parent here is the storage root or the files
                // directory.
                ROOTDIR.mkdir();
            }
        }
    }


    /**
     * 获取Context
     *
     * @return Context(init 传入的应用Context)
     */
    private static Context getContext () {
        return CONTEXT;
    }


    public static File getSysRootDir (Context context) {
        return context.getFilesDir();
    }


    /**
     * Both no-argument and name-based variants go through getContext(), the application context
     * given to init, so they throw NullPointerException before init.
     */
    public static File getSysRootDir () {
        return getContext().getFilesDir();
    }


    /**
     * Context.getDir creates the private directory if needed, and Android places it under an
     * "app_" prefixed name.
     */
    public static File getSysRootDir (String name) {
        return getContext().getDir(name, Context.MODE_PRIVATE);
    }


    public static File getRootDir () {
        return ROOTDIR;
    }


    /**
     * 获得目录下所有文件
     *
     * @param path
     * @return
     */
    public static String[] getFiles (String path) {
        // path is relative to the root; a missing folder gives null, while an empty one gives an
        // empty array.
        File dir = new File(getRootDir(), path);
        if (!dir.exists()) {
            return null;
        }
        return dir.list();
    }


    /**
     * 获取应用的临时文件夹
     *
     * @return 目标文件夹
     */
    public static File getTempFile () {
        // Each subfolder getter follows this pattern and creates its folder lazily under the root,
        // so the root must already exist.
        File temp = new File(getRootDir(), PATH_TEMP);
        if (!temp.exists()) {
            temp.mkdir();
        }
        return temp;
    }


    /**
     * 获取应用的临时文件
     *
     * @param name 目标文件名
     * @return 文件
     */
    public static File getTempFile (String name) {
        File root = getTempFile();
        File file = new File(root, name);
        if (!file.exists()) {
            try {
                // A failed create is only printed; the File is still returned and the caller must
                // check exists().
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    /**
     * 保存文件
     *
     * @param data     数据
     * @param path     路径
     */
    public static void saveFile(byte[] data, String path, String name) {
        File dir = new File(getRootDir(), path);
        if (!dir.exists()) {
            // mkdirs creates the whole chain, so a nested relative path such as "a/b" works here.
            dir.mkdirs();
        }
        try {
            File file = new File(dir, name);
            if (file.exists()) {
                // An existing file is moved aside to name + "_1" rather than overwritten, so
                // "x.dat" keeps its old bytes as "x.dat_1".
                file.renameTo(new File(dir, name + "_1"));
            }
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data, 0, data.length);
            // Any exception, including a null data array, is caught and printed, and the caller
            // gets no signal.
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 根据文件绝对路径拿到文件并删除
     *
     * @param path 文件绝对路径
     */
    public static void deleteFile (String path) {
        DLog.i(TAG, "deleteFile :" + path);
        // Unlike most methods here, the path is absolute and not resolved against the root.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        } else {
            DLog.e(TAG, "文件不存在");
        }
    }


    /**
     * 读文件.
     *
     * @param path     在getRootDir()下的路径
     * @param fileName 文件名
     * @return 读取到的byte[]
     */
    public static byte[] readFile (String path, String fileName) {
        // Returns null when the folder or file is missing or the read throws.
        File dir = new File(getRootDir(), path);
        if (!dir.exists()) {
            return null;
        }
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return null;
        }

        FileInputStream fileInputStream = null;

        byte[] buffer = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The buffer is sized from available() and filled by one read call.
            buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 获取缓存文件夹 如果没有则创建一个
     */

    public static File getCacheDir () {
        File temp = new File(getRootDir(), PATH_CACHE);
        if (!temp.exists()) {
            temp.mkdir();
        }
        return temp;
    }


    /**
     * 把图片保存到temp 文件
     */
    public static File saveBitmapToTempFile (Bitmap bm, String fileName) {

        // The temp folder path is built by string concatenation here rather than through
        // getTempFile(), and an existing file with the same name is overwritten.
        String tempPath = getRootDir() + File.separator + PATH_TEMP;

        File temp = new File(tempPath);
        if (!temp.exists()) {
            temp.mkdir();
        }

        File dir2 = new File(tempPath + File.separator + fileName);

        try {
            BufferedOutputStream stream2 = new BufferedOutputStream(new FileOutputStream(dir2));
            // JPEG at quality 100; the File is returned only if it exists after writing.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream2);

            stream2.flush();
            stream2.close();

            if (!dir2.exists()) {
                return null;
            }

            return dir2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 将bitmap保存至sd缓存文件夹中
     *
     * @param bitmap
     * @param filename
     */
    public static String saveBitmapToCacheFile (Bitmap bitmap, String filename) {
        String cacheFilePath = "";
        try {
            File cacheDir = new File(getCacheDir(), filename);
            if (cacheDir.exists()) {
                // An existing cache image is deleted first, then rewritten as JPEG at quality 85.
                cacheDir.delete();
            }
            FileOutputStream out = new FileOutputStream(cacheDir);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            cacheFilePath = cacheDir.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result is the absolute path on success and "" on any failure, never null.
        return cacheFilePath;
    }


    /**
     * 便捷地将Bitmap图片保存至指定文件夹下
     *
     * @param bitmap
     * @param filename 文件名
     * @return 文件对象
     */
    public static File saveBitmapToScreenShot (Bitmap bitmap, String path, String filename) {
        FileOutputStream out = null;
        try {
            // Null or recycled bitmaps and empty names are rejected before any file work.
            if (null == bitmap || bitmap.isRecycled() || TextUtils.isEmpty(filename)) { //出现错误判断
                DLog.e(TAG, new Exception("截图保存出错,图像不存在或文件名为空..."));
                return null;
            }
            DLog.i(TAG, "开始保存截图...");
            // path is an absolute folder used as-is and not created here, so a missing folder
            // makes createNewFile throw and the method returns null.
            File dir = new File(path, filename);
            if (dir.exists()) {
                // As in saveFile, an older file of the same name becomes filename + "_1".
                dir.renameTo(new File(path, filename + "_1"));
            }
            dir.createNewFile();
            out = new FileOutputStream(dir);
            // PNG is lossless, so Android ignores the quality value 85 for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
            out = null;
            DLog.i(TAG, "截图保存完成...path:" + dir.getAbsolutePath());
            // The media-scanner broadcast asks the system to index the new image so galleries can
            // show it.
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + dir.getAbsolutePath())));
            return dir;
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG, e);
        }
        return null;
    }


    /**
     * 把文件存储至系统相簿底下
     *
     * @param file
     * @return boolean 文件是否保存到系统相簿下
     */
    public static boolean save2SystemAlbum (File file) {
        boolean isSucceed = false;
        if (file != null && file.exists()) {
            // Nothing is copied: success only means a scan request for the existing file was
            // broadcast.
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + file.getAbsolutePath())));
            isSucceed = true;
        } else {
            DLog.e(TAG, "保存至系统相册出错,文件不存在/或不是图片...\n FilePath:--->"
                    + (file == null ? null : file.getAbsolutePath()));
        }
        return isSucceed;
    }


    /**
     * 根据路径文件把文件存储至系统相册
     *
     * @param file_path
     * @return boolean 文件是否保存到系统相册
     */
    public static boolean save2SystemAlbum (String file_path) {
        boolean isSucceed = false;
        // A missing path returns false without logging, unlike the File overload.
        File file = new File(file_path);
        if (file.exists()) {
            isSucceed = save2SystemAlbum(file);
        }
        return isSucceed;
    }


    /**
     * 获取应用下载存储路径
     *
     * @param fileName = 待下载的文件名
     * @return String 应用程序下载的保存路径
     */
    public static String getAppDownLoadSavePath (String fileName) {
        // fileName is resolved against the root and an empty file is created there, so the
        // returned path points at a real file.
        File dir = new File(getRootDir(), fileName);
        try {
            if (!dir.exists()) {  //文件不存在，则创建此文件
                dir.createNewFile();
            } else {
                // A folder that sits at the target path is deleted and replaced by an empty file.
                if (!dir.isFile()) {  // 路径不是文件，删除后重新创建
                    dir.delete();
                    dir.createNewFile();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dir.getAbsolutePath();
    }

    /** ----------------------------开发人员日志记录--------------------------- **/

    /**
     * 记录DEBUG数据名称
     */
    private static String NAME_LOG_SPHERE = "Log.txt";

    /**
     * 获取DEBUG数据存储路径
     *
     * @return String DEBUG数据存储路径
     */
    public static String getLogRootFilePath () {
        // Log folder is root/log, created on first use.
        File dir = new File(getRootDir(), PATH_LOG);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir.getAbsolutePath();
    }


    /**
     * 获取记录DEBUG数据文件--注意：不存在则创建
     *
     * @return 记录DEBUG文件
     */
    public static String getLogFilePath () {
        // Returns null only when creating Log.txt throws.
        File dir = new File(getLogRootFilePath(), NAME_LOG_SPHERE);
        if (!dir.exists()) {
            try {
                dir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                DLog.e(TAG, e);
                return null;
            }
        }
        return dir.getAbsolutePath();
    }

    /** ---------------------------------------------------------------------- **/


    /**
     * 根据path获取文件名
     *
     * @param path
     * @return
     */
    public static String getFileName (String path) {
        if (path == null || TextUtils.isEmpty(path)) {
            return path;
        }
        // Takes the text after the last separator: "a/b/c.mp4" gives "c.mp4" and "a/b/" gives "".
        if (path.contains(File.separator))
            return path.substring(path.lastIndexOf(File.separator) + 1);
        return path;
    }


    public static File getScreencapRootPath () {
        File dir = new File(getRootDir(), PATH_SCREENCAP);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }


    /** ------------------缓存文件操作----------------------------- */

    /**
     * 获取指定文件或指定文件夹的大小
     *
     * @param f
     * @return
     */
    public static long getFileSize (File f) {
        long size = 0;
        // Null or unreadable input counts as size 0.
        if (f == null || !f.canRead()) {
            return size;
        }
        if (f.isFile()) {
            size = f.length();
        } else if (f.isDirectory()) {
            // Directories are summed recursively; plain entries add their length.
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        }
        return size;
    }


    /**
     * 转换文件大小
     *
     * @param fileS
     * @return
     */
    public static String formatFileSize (long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Thresholds are 1024, 1024² and 1024³; 0 gives "", 500 gives "500.00B", and 1536 gives
        // 1536 / 1024 = 1.5, formatted "1.50K".
        if (fileS < 1) {
            fileSizeString = "";
        } else if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }


    /**
     * 计算得到缓存文件夹的大小并格式化
     *
     * @return
     */
    public static String getCacheFileSize () {
        try {
            // An empty cache folder also yields "", the same as a failure.
            return formatFileSize(getFileSize(getCacheDir()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /* ---------------------离线缓存文件存放路径获取,以应用文件夹名为子文件夹名-------------------- */

    /**
     * 获取离线缓存文件位置
     *
     * @return
     */
    public static File getRoamCacheDir () {
        File dir = new File(getRootDir(), PATH_ROAMCACHE);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The offline folder repeats ROOTNAME below root/offline, for example
        // .../panoapp/offline/panoapp.
        File refFolder = new File(dir, ROOTNAME);
        if (!refFolder.exists()) {
            refFolder.mkdir();
        }
        return refFolder;
    }


    /**
     * 获取用户文件夹
     *
     * @return
     */
    public static File getUserFile () {
        File file = new File(getRootDir(), PATH_USER);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }


    /**
     * 将bitmap进行压缩，并存入指定目录中，压缩质量为80
     *
     * @param bitmap    需要存储的bitmap图像
     * @param directory 存储目录
     * @param format    bitmap图像压缩的文件格式
     * @return 图像保存文件的file
     */
    public static File saveBitmap (Bitmap bitmap, String directory,
                                   Bitmap.CompressFormat format,
                                   String filename) {
        // Reorders the arguments to filename then format and fixes quality at 80.
        return saveBitmap(bitmap, directory, filename, format, 80);
    }


    public static File saveBitmap (Bitmap bitmap, String directory, String filename,
                                   Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            File dirFile = new File(directory);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            File file = new File(dirFile, filename);

            // createNewFile is a no-op for an existing file; the stream below then truncates and
            // overwrites it.
            file.createNewFile();

            fos = new FileOutputStream(file);

            bos = new BufferedOutputStream(fos);

            bitmap.compress(format, quality, bos);

            bos.flush();

            bos.close();

            // Nulling bos after a successful close keeps the finally block from closing it again.
            bos = null;

            return file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // fos is also closed in finally on success, even though closing bos has already closed
            // it.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

}
