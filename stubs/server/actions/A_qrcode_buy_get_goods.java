// Part of the stub server (see server.StubServer): act=qrcode_buy&op=get_goods (the store's receiving code):
// the store's goods whose barcode (or goods id) is "barcode", from the goods table of the goods jobs, as datas
// {goods_id, goods_name, spec_name, goods_storage, goods_price, goods_pv, goods_figure: [{url}]}.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_qrcode_buy_get_goods implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String code = request.param("barcode", "").trim();
        int storeId = MarketBook.storeId(request, store);
        for (JSONObject g : store.rows("goods_class.syncgoods")) {
            if (g.optInt("store_id", storeId) != storeId) continue;
            if (code.equals(g.optString("goods_barcode")) || code.equals(g.optString("goods_id"))) {
                JSONArray figures;
                try {
                    figures = new JSONArray(g.optString("goods_figure", "[]"));
                } catch (JSONException e) {
                    figures = new JSONArray();
                }
                if (figures.length() == 0) figures.put(new JSONObject().put("url", ""));
                JSONObject d = new JSONObject();
                d.put("goods_id", g.opt("goods_id"));
                d.put("goods_name", g.optString("goods_name"));
                d.put("spec_name", g.optString("spec_name", ""));
                d.put("goods_storage", g.optInt("goods_storage"));
                d.put("goods_price", g.optString("goods_price"));
                d.put("goods_pv", g.optString("goods_pv", "0"));
                d.put("goods_figure", figures);
                return Reply.ok(d);
            }
        }
        return Reply.error(1, "没有找到该商品");
    }
}
