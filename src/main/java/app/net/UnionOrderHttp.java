package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.db.dao.OrderManager;
import app.model2.UnionOrder;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Union orders (orders the store takes for allied stores): sync into unionorder, accept, ship,
 * cancel, delete. The single-order replies carry the changed order in datas.
 */
public class UnionOrderHttp extends ResultDispatcher implements ResultCallback {

    private static final String SYNC = "act=unionorder&op=syncdata";

    public UnionOrderHttp(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void syncUnionOrders(String version) {
        ApiRequest request = new ApiRequest(SYNC, this, null);
        request.addParam("version", version);
        request.start();
    }

    public void acceptOrder(int id) {
        order("act=unionorder&op=accept", id).start();
    }

    public void shipOrder(int id) {
        order("act=unionorder&op=ship", id).start();
    }

    /** restore "1" puts a cancelled order back, "0" cancels it; reason is shown to the buyer. */
    public void cancelOrder(int id, String reason, String restore) {
        ApiRequest request = order("act=unionorder&op=cancel", id);
        request.addParam("cancel_reason", reason);
        request.addParam("restore", restore);
        request.start();
    }

    public void deleteOrder(int id) {
        order("act=unionorder&op=delete", id).start();
    }

    private ApiRequest order(String action, int id) {
        ApiRequest request = new ApiRequest(action, this, null);
        request.addParam("id", String.valueOf(id));
        return request;
    }

    @Override
    public void onResult(String action, Object caller, HttpResult result) {
        if (SYNC == action && result.isSuccess()) {
            try {
                JSONObject reply = result.getJson();
                JSONObject datas = reply.getJSONObject("datas");
                OrderManager dao = OrderManager.getInstance();
                for (String id : SyncPages.deletedIds(datas)) {
                    dao.deleteOrder(id);
                }
                JSONArray items = SyncPages.changed(datas);
                for (int i = 0; i < items.length(); i++) {
                    dao.updateOrder(new UnionOrder(items.getJSONObject(i)));
                }
                String next = SyncPages.nextPage(reply, "unionorder");
                if (next != null) {
                    syncUnionOrders(next);
                    return;
                }
                if (context != null) {
                    context.sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.DownUnionOrderData"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = new HttpResult(HttpResult.ResultCode.parse_error, "联盟订单数据解析失败");
            }
        }
        sendResult(new Bundle(), result);
    }
}
