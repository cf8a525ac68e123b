/*
 * Announces that order data has been downloaded by broadcasting DownOrderData through a context
 * set on the shared instance. Call setContext before sendDownOrder, which uses that context
 * without a null check.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import app.db.dao.OrderDao;

/**
 * 订单数据相关的广播，需要初始化值
 */
public class OrderBroadcaster {

    private Context context = null;
    private static OrderBroadcaster instance;

    public OrderBroadcaster() {
        new OrderDao();
    }

    public static OrderBroadcaster getInstance() {
        if (instance == null) {
            instance = new OrderBroadcaster();
        }
        return instance;
    }

    /**
     * 通知订单数据已下载
     */
    public void sendDownOrder() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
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
}
