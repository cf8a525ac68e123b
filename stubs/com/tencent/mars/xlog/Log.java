// Stand-in for Tencent Mars xlog (com.tencent.mars.xlog.Log), which no registry serves:
// the messages go to Android's log instead of xlog's encrypted log files.
package com.tencent.mars.xlog;

public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg == null ? "" : msg);
    }
}
