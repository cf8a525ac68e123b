package common.core.app.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.broadcast.StorePrefs;
import app.net.ApiRequest;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

/**
 * Loads the order statistics of a time range (summary plus order list) for the cashier and
 * scan-order pages. The reply goes to the handler as message {@code what} with the HttpResult
 * under "result"; the page reads datas.meta/datas.sum and datas.list from it.
 * Without a type it loads scan orders, with a type the cashier orders of that type.
 */
public class OrderStatLoader extends ResultDispatcher implements ResultCallback {

    public static final String ACT_SCAN = "act=order&op=scanOrderStat";
    public static final String ACT_CASHIER = "act=order&op=cashierOrderStat";

    public OrderStatLoader(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    /** Scan orders between start and end ("yyyy-MM-dd HH:mm"). */
    public void load(String startTime, String endTime) {
        ApiRequest request = new ApiRequest(ACT_SCAN, this, null);
        request.addParam("storeid", String.valueOf(StorePrefs.getInstance().getStoreId()));
        request.addParam("start_time", startTime);
        request.addParam("end_time", endTime);
        request.start();
    }

    /** Cashier orders of the given type between start and end ("yyyy-MM-dd HH:mm"). */
    public void load(String startTime, String endTime, int type) {
        ApiRequest request = new ApiRequest(ACT_CASHIER, this, null);
        request.addParam("storeid", String.valueOf(StorePrefs.getInstance().getStoreId()));
        request.addParam("start_time", startTime);
        request.addParam("end_time", endTime);
        request.addParam("type", String.valueOf(type));
        request.start();
    }

    @Override
    public void onResult(String api, Object caller, HttpResult result) {
        sendResult(new Bundle(), result);
    }
}
