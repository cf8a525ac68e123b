// Stub-server actions of the stocktake module (stands in for the vendor's ERP endpoints of
// <server>/xxapi/index.php?act=X&op=Y). It keeps depots, suppliers, order types, goods specs with their
// stock per depot, and the orders sent to it, answers from them in the reply shapes the stocktake screens
// parse, and changes stock as stocktakes and stock orders are submitted.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StocktakeActions {

    /** One goods spec: its fields as the app reads them, and its stock per depot id. */
    public static final class Spec {
        public final String goodsId, specId, name, barcode, number, unit;
        public final Map<String, Double> stock = new LinkedHashMap<>();
        public String price = "10.00", cost = "6.00";

        Spec(String goodsId, String specId, String name, String barcode, String number, String unit) {
            this.goodsId = goodsId; this.specId = specId; this.name = name;
            this.barcode = barcode; this.number = number; this.unit = unit;
        }
    }

    public final List<String[]> depots = new ArrayList<>();
    public final List<String[]> suppliers = new ArrayList<>();
    public final List<Spec> specs = new ArrayList<>();
    /** Every order sent: act/op, then the body or params as JSON. */
    public final List<JSONObject> orders = new ArrayList<>();
    /** Pending in/out orders (waiting lists): type "in"/"out", status. */
    public final List<JSONObject> waitOrders = new ArrayList<>();
    public final Map<String, String> storeConfig = new LinkedHashMap<>();
    private int nextOrderId = 1000;

    public StocktakeActions() {
        depots.add(new String[]{"1", "总仓"});
        depots.add(new String[]{"2", "门店仓"});
        suppliers.add(new String[]{"11", "华东供应商", "1", "1", "S001"});
        suppliers.add(new String[]{"12", "停用供应商", "0", "1", "S002"});
        Spec a = new Spec("501", "5011", "矿泉水", "6901234567890", "KS001", "瓶");
        a.stock.put("1", 20.0); a.stock.put("2", 5.0);
        Spec b = new Spec("502", "5021", "苹果汁", "6909876543210", "PG001", "盒");
        b.stock.put("1", 8.0); b.stock.put("2", 0.0);
        specs.add(a); specs.add(b);
        storeConfig.put("only_scan_out_ctrl", "0");
        storeConfig.put("repeat_goods_ctrl", "1");
        storeConfig.put("modify_out_num_ctrl", "1");
        try {
            waitOrders.add(new JSONObject().put("id", "9001").put("type", "out").put("status", "1"));
            waitOrders.add(new JSONObject().put("id", "9002").put("type", "out").put("status", "1"));
            waitOrders.add(new JSONObject().put("id", "9003").put("type", "in").put("status", "1"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Spec spec(String specId) {
        for (Spec s : specs) if (s.specId.equals(specId)) return s;
        return null;
    }

    public double stockOf(String specId, String depotId) {
        Spec s = spec(specId);
        Double v = s == null ? null : s.stock.get(depotId);
        return v == null ? 0 : v;
    }

    /**
     * Answers act/op with the reply object {"result":0,"datas":…} (or result≠0 with "error"), or null when
     * the action is not a stocktake one. params holds the form fields, or the fields of a JSON body.
     */
    public synchronized JSONObject handle(String act, String op, Map<String, String> params) throws JSONException {
        String key = act + "/" + op;
        switch (key) {
            case "Common/getSelectData": return ok(selectData());
            case "Common/getGlobalData": return ok(new JSONObject().put("store_config", new JSONObject(storeConfig)));
            case "Erp/getIndexData": return ok(indexData());
            case "Common/queryGoodsSpecData": return ok(querySpecs(params));
            case "Erp/addInventory": return addInventory(params);
            case "Erp/addDepotOrder": return addDepotOrder(params);
            default: return null;
        }
    }

    private JSONObject selectData() throws JSONException {
        JSONObject d = new JSONObject();
        JSONArray depot = new JSONArray(), tree = new JSONArray();
        for (String[] x : depots) {
            depot.put(node(x[0], x[1]));
            tree.put(node(x[0], x[1]).put("child", new JSONArray()));
        }
        JSONArray sup = new JSONArray();
        for (String[] x : suppliers) {
            sup.put(node(x[0], x[1]).put("is_purchase", x[2]).put("supplier_type", Integer.parseInt(x[3])).put("supplier_sn", x[4]));
        }
        d.put("depot", depot).put("supplier", sup).put("depot_tree", tree);
        d.put("depot_order_in", new JSONArray().put(node("101", "其他入库")).put(node("102", "盘盈入库")));
        d.put("depot_order_out", new JSONArray().put(node("201", "其他出库")).put(node("202", "报损出库")));
        d.put("depot_pickup", new JSONArray().put(node("0", "总部")));
        d.put("process_order_delivery_type", new JSONArray().put(node("1", "自提")).put(node("2", "配送")));
        d.put("diy_price_list", new JSONArray().put(node("1", "会员价")));
        return d;
    }

    private JSONObject indexData() throws JSONException {
        int out = 0, in = 0;
        for (JSONObject o : waitOrders) {
            if (!"1".equals(o.getString("status"))) continue;
            if ("out".equals(o.getString("type"))) out++; else in++;
        }
        return new JSONObject().put("wait_out_num", String.valueOf(out)).put("wait_in_num", String.valueOf(in));
    }

    /** queryGoodsSpecData: by scan_barcode (barcode or goods number) or gs_id (goods id), stock of depot_id. */
    private JSONObject querySpecs(Map<String, String> p) throws JSONException {
        String code = p.getOrDefault("scan_barcode", ""), gid = p.getOrDefault("gs_id", "");
        String depot = p.getOrDefault("depot_id", "1");
        JSONArray list = new JSONArray();
        for (Spec s : specs) {
            boolean hit = (!code.isEmpty() && (code.equals(s.barcode) || code.equals(s.number)))
                    || (!gid.isEmpty() && gid.equals(s.goodsId))
                    || (code.isEmpty() && gid.isEmpty());
            if (!hit) continue;
            String stock = fmt(s.stock.containsKey(depot) ? s.stock.get(depot) : 0);
            JSONObject sp = new JSONObject().put("goods_id", s.goodsId).put("primary_id", s.specId).put("goods_name", s.name)
                    .put("spec_name", "").put("goods_barcode", s.barcode).put("spec_goods_barcode", s.barcode)
                    .put("goods_number", s.number).put("spec_goods_number", s.number).put("base_unit_name", s.unit)
                    .put("goods_unit_name", s.unit).put("goods_unit_id", "0").put("default_unit_id", "0")
                    .put("spec_stock", stock).put("spec_price", s.price).put("goods_price", s.price)
                    .put("cost_price", s.cost).put("goods_cost", s.cost).put("depot_id", depot)
                    .put("shelf_life_ctrl", "0").put("is_more_unit", "0");
            list.put(new JSONObject().put("goods_id", s.goodsId).put("goods_name", s.name).put("is_more_unit", "0")
                    .put("spec_attr", new JSONArray().put(sp)));
        }
        return new JSONObject().put("list", list);
    }

    /** addInventory: body {depot_id, details:[{spec_id, actual_stock, …}]}: the counted stock replaces the book stock. */
    private JSONObject addInventory(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONArray details = body.optJSONArray("details");
        if (details == null || details.length() == 0) return error(1, "盘点商品不能为空");
        String depot = body.optString("depot_id", "1");
        for (int i = 0; i < details.length(); i++) {
            JSONObject g = details.getJSONObject(i);
            Spec s = spec(g.optString("spec_id"));
            if (s == null) return error(1, "商品不存在: " + g.optString("goods_name"));
            s.stock.put(depot, Double.parseDouble(g.optString("actual_stock", "0").isEmpty() ? "0" : g.optString("actual_stock")));
        }
        return recordOrder("Erp/addInventory", body);
    }

    /** addDepotOrder: order_type 1xx = in, 2xx = out; goods_list/details [{spec_id, number|actual_stock}]. */
    private JSONObject addDepotOrder(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONArray lines = body.has("goods_list") ? body.optJSONArray("goods_list") : body.optJSONArray("details");
        if (lines == null || lines.length() == 0) return error(1, "商品不能为空");
        String depot = body.optString("depot_id", "1");
        boolean out = body.optString("order_type", "101").startsWith("2");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject g = lines.getJSONObject(i);
            Spec s = spec(g.optString("spec_id"));
            if (s == null) return error(1, "商品不存在: " + g.optString("goods_name"));
            double n = Double.parseDouble(g.optString("number", g.optString("actual_stock", "0")));
            double now = stockOf(s.specId, depot);
            s.stock.put(depot, out ? now - n : now + n);
        }
        return recordOrder("Erp/addDepotOrder", body);
    }

    private JSONObject recordOrder(String what, JSONObject body) throws JSONException {
        String id = String.valueOf(nextOrderId++);
        orders.add(new JSONObject().put("action", what).put("id", id).put("body", body));
        return ok(new JSONObject().put("id", id));
    }

    private static JSONObject node(String id, String name) throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static String fmt(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    static JSONObject ok(Object datas) throws JSONException {
        return new JSONObject().put("result", 0).put("datas", datas);
    }

    static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("result", code).put("datas", "").put("error", msg);
    }
}
