// Part of the stub server (see server.StubServer): act=goods_class&op=updateclass (GoodsClassActivity 保存):
// the store's whole category list as the app now has it ("classes", JSON array): isdelete 1 removes a category
// (its goods become unclassified, gc_id "0"), gc_id 0 or below is a new one (given the next gc_id; the app sends -1), the rest are renamed /
// re-sorted in place. act=goods_class&op=getall then answers the new list.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_class_updateclass implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONArray classes = new JSONArray(request.param("classes", "[]"));
        int storeId = GoodsBook.storeId(request, store);
        JSONArray saved = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = new JSONObject(classes.getJSONObject(i).toString());
            String id = c.optString("gc_id", "0");
            boolean isNew = c.optInt("gc_id", 0) <= 0;
            if (c.optInt("isdelete") == 1) {
                if (!isNew) {
                    store.delete(GoodsBook.CLASSES, id);
                    for (JSONObject g : store.rows(GoodsBook.GOODS)) {
                        if (g.optString("gc_id").equals(id)) {
                            JSONObject moved = new JSONObject(g.toString());
                            moved.put("gc_id", "0");
                            GoodsBook.save(store, moved);
                        }
                    }
                }
                continue;
            }
            if (c.optString("gc_name").trim().isEmpty()) {
                return Reply.error(1, "分类名称不能为空");
            }
            if (isNew) {
                c.put("gc_id", GoodsBook.nextId(store, GoodsBook.CLASSES, "gc_id", 1));
            }
            c.put("store_id", storeId);
            store.upsert(GoodsBook.CLASSES, "gc_id", c);
            saved.put(c);
        }
        return Reply.ok(saved);
    }
}
