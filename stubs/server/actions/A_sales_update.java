// Part of the stub server (see server.StubServer): act=sales&op=update (editing a promotion): content =
// {sales_id, newprice, start_time, end_time, num, islongtime}; the kept promotion takes them; datas = the promotion.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_sales_update implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject change = new JSONObject(request.param("content", "{}"));
        JSONObject sale = GoodsBook.find(store, GoodsBook.SALES, "sales_id", change.optString("sales_id"));
        if (sale == null) {
            return Reply.error(1, "促销不存在");
        }
        sale = new JSONObject(sale.toString());
        for (Iterator<String> it = change.keys(); it.hasNext();) {
            String k = it.next();
            sale.put(k, change.get(k));
        }
        store.upsert(GoodsBook.SALES, "sales_id", sale);
        return Reply.ok(sale);
    }
}
