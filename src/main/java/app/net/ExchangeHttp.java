/*
 * Talks to the exchange API and, for the sync action, copies the server's gift exchanges into the
 * local table through ExchangeDao. Sync replies are applied one page at a time: deleted ids are
 * removed, changed items saved, and the next page requested while SyncPages reports one. The
 * handler gets a single result at the end of a sync. Updates, deletes and failed requests reach it
 * straight away.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.db.dao.ExchangeDao;
import app.model2.PresentExchange;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gift exchanges (members trading credits for presents): sync into the exchange table, update, delete. */
public class ExchangeHttp extends ResultDispatcher implements ResultCallback {

    private static final String SYNC = "act=exchange&op=syncdata";

    public ExchangeHttp(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void syncExchange(String version) {
        // caller is null; onResult tells replies apart by action alone.
        HttpTask task = new HttpTask(SYNC, this, null);
        task.addParam("version", version);
        task.start();
    }

    /** Sends the exchange's new state (e.g. handed over: exchange_type and finished_time). */
    public void updateExchange(PresentExchange exchange) {
        HttpTask task = new HttpTask("act=exchange&op=update", this, null);
        task.addParam("exchange_id", String.valueOf(exchange.exchangeId));
        task.addParam("exchange_type", String.valueOf(exchange.exchangeType));
        // exchange_type and finished_time are sent as they stand in the object, so the caller sets
        // them before calling.
        task.addParam("finished_time", String.valueOf(exchange.finishedTime));
        task.addParam("exchange_code", exchange.exchangeCode);
        task.start();
    }

    public void deleteExchange(int exchangeId) {
        HttpTask task = new HttpTask("act=exchange&op=delete", this, null);
        task.addParam("exchange_id", String.valueOf(exchangeId));
        task.start();
    }

    @Override
    public void onResult(String action, Object caller, HttpResult result) {
        if (SYNC == action && result.isSuccess()) {
            try {
                JSONObject reply = result.getJson();
                JSONObject datas = reply.getJSONObject("datas");
                ExchangeDao dao = ExchangeDao.getInstance();
                // Ids arrive as strings and are parsed one by one. A non-numeric id throws
                // NumberFormatException, which the catch below turns into a parse_error, after
                // earlier ids were already deleted.
                for (String id : SyncPages.deletedIds(datas)) {
                    dao.deleteExchange(Integer.parseInt(id));
                }
                JSONArray items = SyncPages.changed(datas);
                List<PresentExchange> list = new ArrayList<PresentExchange>();
                for (int i = 0; i < items.length(); i++) {
                    list.add(new PresentExchange(items.getJSONObject(i)));
                }
                dao.syncExchanges(list);
                String next = SyncPages.nextPage(reply, "exchange");
                if (next != null) {
                    // Requests the next page and returns, so the broadcast and the handler's
                    // result wait for the last page.
                    syncExchange(next);
                    return;
                }
                if (context != null) {
                    // Sent only after the final page has been saved.
                    context.sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.DownExchangeData"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = new HttpResult(HttpResult.ResultCode.parse_error, "兑换数据解析失败");
            }
        }
        sendResult(new Bundle(), result);
    }
}
