// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=Store&op=getAdminIndexData: the workspace's figures for today, worked out from the orders the
 * server holds (table "order.syncdata", the one act=order&op=syncdata sends): orders created today
 * (count, sum of totalprice, sum of totalprice - reducemoney) and orders closed today (the same
 * three), in datas.order_meta. An unknown session key is refused with 103.
 */
public class A_Store_getAdminIndexData implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (store.sessionUser(request.param("key", "")) == null) {
            return Reply.error(103, "请重新登录");
        }
        long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        long dayEnd = dayStart + 24 * 3600;
        int added = 0, refunded = 0;
        double addTotal = 0, addShould = 0, refundTotal = 0, refundShould = 0;
        for (JSONObject o : store.rows("order.syncdata")) {
            double total = o.optDouble("totalprice", 0);
            double should = total - o.optDouble("reducemoney", 0);
            long created = o.optLong("create_time", 0);
            long closed = o.optLong("close_time", 0);
            if (created >= dayStart && created < dayEnd) {
                added++;
                addTotal += total;
                addShould += should;
            }
            if (closed >= dayStart && closed < dayEnd) {
                refunded++;
                refundTotal += total;
                refundShould += should;
            }
        }
        JSONObject meta = new JSONObject();
        meta.put("today_add_num", String.valueOf(added));
        meta.put("today_total_price", money(addTotal));
        meta.put("today_should_price", money(addShould));
        meta.put("today_refund_num", String.valueOf(refunded));
        meta.put("today_refund_total_price", money(refundTotal));
        meta.put("today_refund_should_price", money(refundShould));
        return Reply.ok(new JSONObject().put("order_meta", meta));
    }

    private static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }
}
