package app.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日志工具
 * 打印日志 - 带标识打印日志 - 条件 - 文件 - 等级
 */
public class LogUtil {

    /**
     * Read once at class load, so writeLogFile does not see later mount or unmount changes.
     */
    static String storageState = Environment.getExternalStorageState();

    /**
     * 打印调试日志 - 日志标识为默认TAG
     *
     * @param msg 日志信息
     */
    public static int debug(String msg) {
        return Log.d("LogUtil", msg);
    }

    /**
     * 打印调试日志 - 日志标识为默认TAG
     */
    public static int info(String msg) {
        // Logs at debug level, the same as debug().
        return Log.d("LogUtil", msg);
    }

    /**
     * 打印错误日志 - 日志标识为默认TAG
     *
     * @param msg 日志信息
     */
    public static int errorMessage(String msg) {
        return Log.e("LogUtil", msg);
    }

    /**
     * 打印警告日志 - 日志标识为默认TAG
     *
     * @param msg 日志信息
     */
    public static int warn(String msg) {
        return Log.w("LogUtil", msg);
    }

    /**
     * 包含异常的错误日志打印
     */
    public static int error(String msg, Throwable e) {
        return Log.e("LogUtil", msg, e);
    }

    /**
     * 完全展开异常信息，在错误日志中
     *
     * @param e 异常
     */
    public static int printError(Throwable e) {
        return Log.e("LogUtil", "", e);
    }

    /**
     * 带标识的日志打印
     *
     * @param tag 日志标识
     * @param msg 日志信息
     */
    public static int infoWithTag(String tag, String msg) {
        return Log.d("LogUtil", tag + ":" + msg);
    }

    /**
     * 错误日志打印
     *
     * @param tag 日志标识
     * @param msg 日志信息
     */
    public static int errorPair(String tag, String msg) {
        return Log.e("LogUtil", tag + ":" + msg);
    }

    /**
     * 带标识的日志打印
     *
     * @param tag 日志标识
     * @param msg 日志信息
     */
    public static int logWithTag(String tag, String msg) {
        // An empty tag sends the message to the default tag with the tag text prefixed.
        return debugIf(tag, msg, !TextUtils.isEmpty(tag));
    }

    /**
     * 根据条件选择性打印
     *
     * @param tag 日志标
     * @param msg 日志消息
     * @param cdt 判断条件
     */
    public static int debugIf(String tag, String msg, boolean cdt) {
        if (cdt) {
            return Log.d(tag, msg);
        } else {
            // When the condition is false, the given tag becomes part of the message under the
            // default tag.
            return Log.d("LogUtil", tag + ":" + msg);
        }
    }

    /**
     * 日志记录
     *
     * @param msg 日志消息
     * @param id  日志等级
     */
    public static void logToXlog(String msg, int id) {
        // The level number is passed as the xlog tag string, so 4 becomes tag "4".
        com.tencent.mars.xlog.Log.e("" + id, msg);
    }

    /** Writes msg to the xlog under the given tag. */
    public static void logToXlog(String tag, String msg) {
        com.tencent.mars.xlog.Log.e(tag, msg);
    }

    /** Debug log under the given tag. */
    public static int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    /** Error log under the default tag. */
    public static int error(String msg) {
        return Log.e("LogUtil", msg);
    }

    public static void errorAndRecord(String tag, String msg) {
        Log.e(tag, msg);
        logToXlog(tag + " " + msg, 4);
    }

    /**
     * 写日志到 sdcard 文件
     *
     * @param tag 日志标
     * @param msg 日志消息
     */
    public static void writeLogFile(String tag, String msg) {
        // Every call also goes to xlog, even when storage is not mounted and no file is written.
        com.tencent.mars.xlog.Log.e("3", tag + msg);
        if (TextUtils.isEmpty(tag)) {
            tag = "Log";
        }
        // One file per tag per day, named by tag plus month and day.
        String fname = tag + new SimpleDateFormat("MM月dd日", Locale.getDefault())
                .format( DateUtil.getTodayStartMillis());
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            //有SD卡
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            //有SD卡，且只读
        } else
            //没有SD卡
            ;
        File fileDir = new File("/sdcard/日志");
        // A file is written only when storage is mounted read-write. Read-only or missing storage
        // skips it without notice.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (!fileDir.exists()) {
                Log.d("Dir created ", "Dir created ");
                fileDir.mkdirs(); // 这个方法可以在/mnt/sdcard/目录下面创建文件夹
            }
            File file = new File("/sdcard/日志/" + fname + ".txt");
            if (!file.exists()) {
                try {
                    Log.d("File created ", "File created ");
                    file.createNewFile();  // 这个方法可以在指定路径中创建一个txt格式的文件
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            BufferedWriter writer = null;
            try {
                // Opened in append mode, so entries accumulate in the day's file.
                writer = new BufferedWriter(new FileWriter(file, true));
                writer.write(msg + "\n");
                // The message already ends with "\n", so each entry is followed by an empty line.
                writer.newLine(); //换行
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
