// Part of the stub server (see server.StubServer): act=sales&op=addsales (a promotion on a goods item):
// content = the promotion JSON (gid, newprice, start_time, end_time, num, islongtime, ...); kept with a new sales_id
// in table "sales.syncdata" (what the promotion sync hands out); datas = the kept promotion.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_sales_addsales implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sale = new JSONObject(request.param("content", "{}"));
        if (GoodsBook.goods(store, sale.optString("gid")) == null) {
            return Reply.error(1, "商品不存在");
        }
        if (sale.optDouble("newprice", 0) <= 0) {
            return Reply.error(1, "请输入促销价格");
        }
        sale.put("sales_id", GoodsBook.nextId(store, GoodsBook.SALES, "sales_id", 501));
        if (sale.optLong("create_time") == 0) sale.put("create_time", GoodsBook.now());
        if (!sale.has("sales_num")) sale.put("sales_num", 0);
        store.upsert(GoodsBook.SALES, "sales_id", sale);
        return Reply.ok(sale);
    }
}
