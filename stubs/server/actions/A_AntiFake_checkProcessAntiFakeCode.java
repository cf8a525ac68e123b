// Part of the stub server (see server.StubServer): act=AntiFake&op=checkProcessAntiFakeCode, the check of an
// anti-fake code scanned while a pending stock-in/stock-out order is picked (WaitGoodsSelectActivity). It answers from
// the codes and pending orders kept in server.StocktakeActions, in the shape the screen reads:
// datas.code_list[0] = {code, result ("200" = ok), msg, goods_id, sku_id, goods_units_id, translated_num, goods{auxiliary_units}}.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.StocktakeActions;
import server.Store;

public class A_AntiFake_checkProcessAntiFakeCode implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        StocktakeActions state = StocktakeActions.of(store);
        synchronized (state) {
            JSONObject order = null;
            for (JSONObject o : state.waitOrders) {
                if (o.getString("order_id").equals(request.param("order_id", ""))) order = o;
            }
            if (order == null) return Reply.error(1, "单据不存在");
            JSONArray list = new JSONArray(request.param("code_list", "[]"));
            JSONArray history = new JSONArray(request.param("history_code_list", "[]"));
            String code = list.length() > 0 ? list.getString(0) : "";
            JSONObject answer = new JSONObject().put("code", code);
            JSONObject c = state.codes.get(code);
            for (int i = 0; i < history.length(); i++) {
                if (history.getString(i).equalsIgnoreCase(code)) return answer(answer.put("result", "110005").put("msg", "该码已扫描"));
            }
            if (c == null) return answer(answer.put("result", "110001").put("msg", "防伪码不存在"));
            if (!c.has("sku_id")) return answer(answer.put("result", "110002").put("msg", "防伪码未绑定商品"));
            if ("1".equals(c.optString("processed"))) return answer(answer.put("result", "110008").put("msg", "该码已出入库"));
            StocktakeActions.Spec spec = state.spec(c.getString("sku_id"));
            boolean inOrder = false;
            JSONArray lines = order.getJSONArray("details");
            for (int i = 0; i < lines.length(); i++) {
                if (lines.getJSONObject(i).optString("spec_id").equals(spec.specId)) inOrder = true;
            }
            if (!inOrder) return answer(answer.put("result", "110006").put("msg", "该码的商品不在本单中"));
            int unit = c.optInt("unit_index", 0);
            int rate = spec.boxRate > 0 ? spec.boxRate : 6;
            JSONArray units = new JSONArray().put(new JSONObject().put("id", "0").put("name", spec.unit).put("translated", 1))
                    .put(new JSONObject().put("id", "1").put("name", spec.boxUnit.isEmpty() ? "箱" : spec.boxUnit).put("translated", rate));
            return answer(answer.put("result", "200").put("msg", "").put("goods_id", spec.goodsId).put("sku_id", spec.specId)
                    .put("goods_units_id", String.valueOf(unit)).put("translated_num", unit == 0 ? 1 : rate)
                    .put("goods", new JSONObject().put("goods_id", spec.goodsId).put("goods_name", spec.name).put("auxiliary_units", units)));
        }
    }

    private static Reply answer(JSONObject one) throws JSONException {
        return Reply.ok(new JSONObject().put("code_list", new JSONArray().put(one)));
    }
}
