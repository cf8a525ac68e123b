// Part of the stub server (see server.StubServer): act=Goods&op=getData (the goods editor reloading a goods):
// the stored goods record as datas, its specs (new_spec) included.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Goods_getData implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject goods = GoodsBook.goods(store, request.param("goods_id", ""));
        if (goods == null) {
            return Reply.error(1, "商品不存在");
        }
        goods = new JSONObject(goods.toString());
        if (GoodsBook.newSpec(goods) == null) {
            // A goods kept without specs is handed out with its one "默认" spec (price and stock of the goods).
            String key = "moren" + goods.optString("goods_id");
            JSONObject spec = new JSONObject().put("spec", new JSONArray().put(new JSONObject().put("title", "默认")
                    .put("item", new JSONArray().put(new JSONObject().put("id", key).put("title", "默认")))));
            spec.put("goods_options", new JSONArray().put(new JSONObject().put("id", "0").put("specs", key)
                    .put("specs_name", "默认").put("goods_price", goods.optString("goods_price"))
                    .put("stock", goods.optString("goods_storage", "-1")).put("goods_barcode", goods.optString("goods_barcode"))));
            goods.put("spec_open", 1);
            goods.put("new_spec", spec);
        } else if (!(goods.opt("new_spec") instanceof JSONObject)) {
            goods.put("new_spec", GoodsBook.newSpec(goods));
        }
        // Each spec's opening stock is kept per depot of the store (总仓, 门店仓): rows not set yet start at 0.
        JSONArray options = GoodsBook.newSpec(goods).optJSONArray("goods_options");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            if (option.optJSONArray("init_stock_list") == null) {
                option.put("init_stock_list", new JSONArray()
                        .put(new JSONObject().put("depot_id", 1).put("depot_name", "总仓").put("init_stock", 0))
                        .put(new JSONObject().put("depot_id", 2).put("depot_name", "门店仓").put("init_stock", 0)));
            }
        }
        return Reply.ok(goods);
    }
}
