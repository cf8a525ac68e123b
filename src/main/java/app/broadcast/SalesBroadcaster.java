/*
 * Sends the sales-related broadcasts: the editor update succeeded, current goods need refreshing,
 * and sales data has been downloaded. SalesHttpInterface calls sendDownSales on the shared
 * instance when a sync ends, so setContext must already have been called on that same instance.
 * Each send method uses the stored context without a null check.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import app.db.dao.SalesDao;

/**
 * 销售数据相关的广播单例，需要初始化值
 */
public class SalesBroadcaster {
    private Context context = null;
    private static SalesBroadcaster instance;

    public SalesBroadcaster() {
        new SalesDao();
    }

    public static SalesBroadcaster getInstance() {
        if (instance == null) {
            instance = new SalesBroadcaster();
        }
        return instance;
    }


    /**
     * 刷新编辑商品
     */
    public void sendSalesEditorSuccess(){
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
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

    /**
     * 刷新正在商品
     */
	public void sendRefreshNowGoods() {
		 Intent intent = new Intent();
		 intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
		 context.sendBroadcast(intent);
	}
    /**
     * 通知销售数据已下载
     */
    public void sendDownSales() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSalesData");
        context.sendBroadcast(intent);
    }
}
