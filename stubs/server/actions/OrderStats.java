// Part of the stub server (see server.StubServer): the cashier and scan-order statistics.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import server.Request;
import server.Store;

/**
 * The paid orders the server holds (table "order.syncdata": pay_type > 0, not unpaid) created between start_time
 * and end_time ("yyyy-MM-dd HH:mm", end inclusive to the minute); a closed one (state 3) counts as refunded.
 */
final class OrderStats {

    private OrderStats() {
    }

    static List<JSONObject> paidOrders(Request request, Store store) throws JSONException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long start, end;
        try {
            start = f.parse(request.param("start_time", "")).getTime() / 1000;
            end = f.parse(request.param("end_time", "")).getTime() / 1000 + 59;
        } catch (ParseException e) {
            throw new JSONException("bad time range: " + request.params);
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : store.rows(OrderBook.ORDERS)) {
            long t = o.optLong("create_time");
            if (t >= start && t <= end && o.optInt("pay_type") > 0 && o.optInt("order_state") != 6) out.add(o);
        }
        out.sort((a, b) -> Long.compare(b.optLong("create_time"), a.optLong("create_time")));
        return out;
    }

    static boolean refunded(JSONObject o) {
        return o.optInt("order_state") == 3;
    }

    static double should(JSONObject o) {
        return o.optDouble("totalprice", 0) - o.optDouble("reducemoney", 0);
    }

    static double coupons(JSONObject o) {
        return o.optDouble("platform_coupons_money", 0);
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static String time(JSONObject o) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(o.optLong("create_time") * 1000));
    }
}
