/*
 * Sends two notice broadcasts: one asks screens to refresh notices and one says notice data has
 * been downloaded. Both use a context stored on the shared instance, so setContext must run first,
 * because neither send method checks that context for null.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import app.db.dao.NoticeDao;

public class NoticeBroadcaster {
    private Context context = null;
    private static NoticeBroadcaster instance;

    public NoticeBroadcaster() {
        new NoticeDao();
    }

    public static NoticeBroadcaster getInstance() {
        if (instance == null) {
            instance = new NoticeBroadcaster();
        }
        return instance;
    }

    /**
     * 刷新公告
     */
    public void sendRefreshNotice() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNotice");
        context.sendBroadcast(intent);
    }

    /**
     * 初始化广播
     *
     * @param cx
     */
    public void setContext(Context cx) {
        context = cx;
    }

    public void sendDownNotice() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownNoticeData");
        context.sendBroadcast(intent);
    }
}
