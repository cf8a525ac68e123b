// Part of the stub server (see server.StubServer): act=goods&op=batcheditgoods (batch edit of prices and stock):
// goodsbeans [{goods_id, goods_price, goods_storage, goods_pv[, goods_spec]}] change the goods;
// editsalesbeans [{sales_id, newprice}] / delsalesbeans [{sales_id}] / addsalesbeans [{gid, newprice}] change
// their promotions.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_batcheditgoods implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONArray goodsBeans = new JSONArray(request.param("goodsbeans", "[]"));
        for (int i = 0; i < goodsBeans.length(); i++) {
            JSONObject change = goodsBeans.getJSONObject(i);
            JSONObject goods = GoodsBook.goods(store, change.optString("goods_id"));
            if (goods == null) {
                return Reply.error(1, "商品不存在");
            }
            if (change.optDouble("goods_price", 0) <= 0) {
                return Reply.error(1, "商品价格不能为空");
            }
            goods = new JSONObject(goods.toString());
            for (Iterator<String> it = change.keys(); it.hasNext();) {
                String k = it.next();
                goods.put(k, change.get(k) instanceof JSONArray ? change.get(k).toString() : change.get(k));
            }
            GoodsBook.save(store, goods);
        }
        JSONArray edits = new JSONArray(request.param("editsalesbeans", "[]"));
        for (int i = 0; i < edits.length(); i++) {
            JSONObject sale = GoodsBook.find(store, GoodsBook.SALES, "sales_id", edits.getJSONObject(i).optString("sales_id"));
            if (sale != null) {
                sale = new JSONObject(sale.toString());
                sale.put("newprice", edits.getJSONObject(i).optDouble("newprice"));
                store.upsert(GoodsBook.SALES, "sales_id", sale);
            }
        }
        JSONArray dels = new JSONArray(request.param("delsalesbeans", "[]"));
        for (int i = 0; i < dels.length(); i++) {
            store.delete(GoodsBook.SALES, dels.getJSONObject(i).optString("sales_id"));
        }
        JSONArray adds = new JSONArray(request.param("addsalesbeans", "[]"));
        for (int i = 0; i < adds.length(); i++) {
            JSONObject sale = new JSONObject(adds.getJSONObject(i).toString());
            sale.put("sales_id", GoodsBook.nextId(store, GoodsBook.SALES, "sales_id", 501));
            sale.put("islongtime", 1);
            sale.put("create_time", GoodsBook.now());
            sale.put("start_time", GoodsBook.now());
            store.upsert(GoodsBook.SALES, "sales_id", sale);
        }
        return Reply.ok("true");
    }
}
