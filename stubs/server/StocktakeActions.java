// Stub-server actions of the stocktake module (stands in for the vendor's ERP endpoints of
// <server>/xxapi/index.php?act=X&op=Y). It keeps depots, suppliers, order types, goods specs with their
// stock per depot, and the orders sent to it, answers from them in the reply shapes the stocktake screens
// parse, and changes stock as stocktakes and stock orders are submitted.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one stocktake state per Store in a synchronized weak map, made afresh by of() whenever the
 * store's marker table is empty, which is how a store reset brings back the seeded depots, goods,
 * pending orders, plan and codes. reply() passes the request's act, op and params to handle(),
 * which picks a handler by "act/op" and returns a {"result","datas","error"} object; reply() turns
 * that into a Reply, or into an error when no case matches. Most handlers read a JSON "body"
 * parameter, change stock through bookOrder() and move(), and take their order ids from one
 * counter shared by every kind of order. handle() is synchronized on the state, so one call's
 * changes finish before the next begins.
 */
public final class StocktakeActions {

    private static final Map<Store, StocktakeActions> STATES = Collections.synchronizedMap(new WeakHashMap<Store, StocktakeActions>());
    private static final String MARKER = "stocktake.state";

    /** The stocktake state of this store; made afresh after the store is reset to its seed. */
    public static StocktakeActions of(Store store) {
        synchronized (STATES) {
            StocktakeActions a = STATES.get(store);
            if (a == null || store.rows(MARKER).isEmpty()) {
                a = new StocktakeActions();
                STATES.put(store, a);
                try {
                    store.upsert(MARKER, "id", new JSONObject().put("id", "1"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return a;
        }
    }

    /** Answers any stocktake act/op (the server.actions.A_* classes of the stocktake acts hand on to this). */
    public static Reply reply(Request request, Store store) throws JSONException {
        JSONObject r = of(store).handle(request.act, request.op, request.params);
        if (r == null) return Reply.error(1, "no action " + request.act + "&op=" + request.op);
        if (r.getInt("result") == 0) return Reply.ok(r.get("datas"));
        return Reply.error(r.getInt("result"), r.optString("error")).with("datas", r.opt("datas"));
    }

    /** One goods spec: its fields as the app reads them, and its stock per depot id. */
    public static final class Spec {
        public final String goodsId, specId, name, barcode, number, unit;
        public final Map<String, Double> stock = new LinkedHashMap<>();
        public String price = "10.00", cost = "6.00", pickupPrice = "10.00";
        /** Counted per batch (shelf-life control) when true. */
        public boolean shelfLife;
        /** A second (packing) unit, e.g. 箱 of 6, when boxRate > 0. */
        public String boxUnit = "";
        public int boxRate = 0;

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
    /** Customers for stock-out: id, name, nickname, tel. */
    public final List<String[]> customers = new ArrayList<>();
    /** Stocktake plans: id, sn, depot, lock_time ("0" = not locked), spec ids in the plan. */
    public final List<JSONObject> plans = new ArrayList<>();
    /** Counts saved against plans (status "0" draft, "1" submitted). */
    public final List<JSONObject> planOrders = new ArrayList<>();
    /** Purchases (105), purchase returns (205) and purchase drafts, by order id. */
    public final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    public final Map<String, JSONObject> transfers = new LinkedHashMap<>();
    /** Anti-fake codes by code: id, code, sku_id, goods_name, children (codes), parent. */
    public final Map<String, JSONObject> codes = new LinkedHashMap<>();
    private int nextOrderId = 1000;
    private int nextCodeId = 1;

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
        Spec c = new Spec("503", "5031", "整箱茶饮", "6905550000011", "CY001", "瓶");
        c.boxUnit = "箱"; c.boxRate = 6;
        c.stock.put("1", 12.0); c.stock.put("2", 0.0);
        specs.add(c);
        Spec milk = new Spec("504", "5041", "鲜牛奶", "6907770000018", "NN001", "盒");
        milk.shelfLife = true;
        milk.stock.put("1", 10.0); milk.stock.put("2", 0.0);
        specs.add(milk);
        storeConfig.put("only_scan_out_ctrl", "0");
        storeConfig.put("repeat_goods_ctrl", "1");
        storeConfig.put("modify_out_num_ctrl", "1");
        customers.add(new String[]{"31", "张三", "小张", "13800000001"});
        customers.add(new String[]{"32", "李四", "老李", "13800000002"});
        try {
            waitOrders.add(waitOrder("9001", "out", "5011", 3));
            waitOrders.add(waitOrder("9002", "out", "5021", 2));
            waitOrders.add(waitOrder("9003", "in", "5011", 6));
            // 苹果汁 of the stock-out 9002 is kept by batch (shelf life): it comes with the batch it was booked from (the
            // batch list's, production date as yyyy-MM-dd), which is picked again before it goes out
            waitOrders.get(1).getJSONArray("details").getJSONObject(0).put("shelf_life_ctrl", "1").put("shelf_life_days", 365)
                    .put("batch", "B502101").put("dgb_id", "502101").put("production_date_text", "2026-10-01").put("depot_id", "1");
            plans.add(new JSONObject().put("id", "71").put("sn", "PD0071").put("depot_id", "1").put("depot_name", "总仓")
                    .put("lock_time", "0").put("remark", "月末盘点").put("create_time", "1795971600").put("range_type", "1")
                    .put("start_time", "1795971600").put("end_time", "1798563600").put("process_status", "0").put("build_status", "1")
                    .put("specs", new JSONArray().put("5011")));
            addCode("AX1001", "5011", null);
            addCode("AX2001", "5011", "AX1001");
            addCode("AX2002", null, null);
            addCode("AX2003", null, null);
            addCode("BX3001", null, null);
            addCode("AX2004", null, null);
            // a code's unit level (index into auxiliary_units: 0 瓶, 1 箱): AX1xxx / BXxxxx are box codes
            codes.get("AX1001").put("unit_index", 1);
            codes.get("BX3001").put("unit_index", 1);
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
            case "Common/queryCustomerList": return ok(customers(params));
            case "Common/querySelectPrice": return ok(selectPrice(params));
            case "Common/queryGoodsBatch":
            case "ErpBatch/batchTrackGoods": return ok(batches(params));
            case "Common/queryDepotOrderGoodsHistoryList": return ok(priceHistory(params));
            // join a stocktake plan
            case "Erp/checkIsDraftFrom": return ok(draft());
            case "Erp/getInventoryPlanList": return ok(planList());
            case "Erp/inventoryLockStock": return lockPlan(params);
            case "Erp/getAddInventoryPlanData": return planData(params.get("id"));
            case "Erp/checkSelectGoods": return ok(checkPlanGoods(params));
            case "Erp/addInventoryPlanDetail":
            case "Erp/modifyInventoryPlanDetail": return savePlanOrder(params);
            case "Erp/getInventoryPlanDetail": return planOrderDetail(params.get("order_id"));
            // purchases
            case "ErpPurchase/addDraft": return addDraft(params, null);
            case "ErpPurchase/modifyDraft": return addDraft(params, new JSONObject(params.getOrDefault("body", "{}")).optString("order_id"));
            case "Erp/validateSupplierByGoodsIds": return ok(validateSupplier(params));
            case "Erp/queryPurchase": return ok(queryPurchase(params));
            case "Erp/getPurchase": return getPurchase(params.get("order_id"));
            case "Erp/obsolete": return obsolete(params.get("order_id"));
            // transfers
            case "DepotTransfer/add": return addTransfer(params);
            case "DepotTransfer/query": return ok(queryTransfers(params));
            case "DepotTransfer/getData": return getTransfer(params.get("order_id"));
            case "DepotTransfer/obsolete": return obsoleteTransfer(params.get("order_id"));
            // pending stock-in / stock-out orders
            case "Erp/queryWaitList": return ok(waitList(params));
            case "Erp/queryWaitDetail": return waitDetail(params.get("order_id"));
            case "Erp/addProcessOrder": return processWait(params);
            // stock lookup, restock reminder
            case "Erp/queryStock": return ok(queryStock(params));
            case "Erp/addReplenishNotice": return recordOrder("Erp/addReplenishNotice", new JSONObject(params));
            // prices
            case "GoodsPrice/query": return ok(queryPrices(params));
            case "GoodsPrice/batchModify": return modifyPrices(params, false);
            case "GoodsPrice/batchModifyPickup": return modifyPrices(params, true);
            // anti-fake codes and packaging
            case "AntiFake/queryCodeDetail": return codeDetail(params.get("code"));
            case "AntiFake/bindGoods": return bindGoods(params);
            case "AntiFake/checkAddChildCode": return checkChildCodes(params);
            case "AntiFake/confirmAddChildCode": return addChildCodes(params);
            case "AntiFake/deleteChildCode": return deleteChildCode(params);
            case "AntiFake/modifyCode": return modifyCode(params);
            case "AntiFake/deleteCode": return deleteCodes(params);
            case "AntiFake/checkProcessAntiFakeCode": return checkProcessCode(params);
            // price tags
            case "PrintPriceTag/savePriceTagData": return recordOrder("PrintPriceTag/savePriceTagData",
                    new JSONObject(params.getOrDefault("body", "{}")));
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
        d.put("depot_pickup", new JSONArray().put(node("0", "总部")).put(node("1", "一号门店")));
        d.put("process_order_delivery_type", new JSONArray().put(node("1", "自提")).put(node("2", "配送")));
        d.put("diy_price_list", new JSONArray().put(node("1", "会员价")));
        // the shelf locations of each depot (the opening stock's location picker, type=depot_location)
        d.put("depot_location", new JSONArray().put(new JSONObject().put("id", "1").put("location", "A区-01").put("depot_id", "1"))
                .put(new JSONObject().put("id", "2").put("location", "B区-01").put("depot_id", "2")));
        // goods helper: the freight templates the goods editor offers (GoodsTCPSActivity, type=freight_tpl)
        d.put("freight_tpl", new JSONArray().put(new JSONObject().put("tpl_id", 1).put("tpl_name", "同城配送"))
                .put(new JSONObject().put("tpl_id", 2).put("tpl_name", "全国包邮")));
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

    /** queryGoodsSpecData: by scan_barcode (barcode or goods number) or gs_id (goods id), stock of depot_id; all goods on one page, counted in total. */
    private JSONObject querySpecs(Map<String, String> p) throws JSONException {
        String code = p.getOrDefault("scan_barcode", ""), gid = p.getOrDefault("gs_id", "");
        String depot = p.getOrDefault("depot_id", "1");
        JSONArray list = new JSONArray();
        for (Spec s : specs) {
            boolean hit = (!code.isEmpty() && (code.equals(s.barcode) || code.equals(s.number)
                    || (s.boxRate > 0 && code.equals(s.barcode + "1"))))   // the packing unit's barcode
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
                    .put("shelf_life_ctrl", s.shelfLife ? "1" : "0").put("is_more_unit", "0");
            JSONObject goods = new JSONObject().put("goods_id", s.goodsId).put("goods_name", s.name).put("is_more_unit", "0")
                    .put("spec_attr", new JSONArray().put(sp));
            if (s.boxRate > 0) {   // the packing unit after the base unit
                JSONArray units = new JSONArray().put(new JSONObject().put("id", "1").put("name", s.boxUnit).put("translated", String.valueOf(s.boxRate)));
                sp.put("is_more_unit", "1").put("auxiliary_units", units).put("goods_unit_name_1", s.boxUnit)
                        .put("goods_unit_translated_1", String.valueOf(s.boxRate)).put("goods_barcode_1", s.barcode + "1");
                goods.put("is_more_unit", "1").put("auxiliary_units", units);
            }
            list.put(goods);
        }
        return new JSONObject().put("list", list).put("total", list.length());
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

    /**
     * addDepotOrder: order_type 1xx books goods in, 2xx out (105 purchase, 205 purchase return, others from the
     * order-type lists); details [{spec_id, goods_num}]. Purchases and returns are also kept for the purchase list.
     */
    private JSONObject addDepotOrder(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONArray lines = body.optJSONArray("details");
        if (lines == null || lines.length() == 0) return error(1, "商品不能为空");
        String depot = body.optString("depot_id", "1");
        boolean out = body.optString("order_type", "101").startsWith("2");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject g = lines.getJSONObject(i);
            if (spec(g.optString("spec_id")) == null) return error(1, "商品不存在: " + g.optString("goods_name"));
            if (out && stockOf(g.optString("spec_id"), depot) < num(g, "goods_num")) return error(1, g.optString("goods_name") + " 库存不足");
        }
        String type = body.optString("order_type");
        boolean purchase = "105".equals(type) || "205".equals(type);
        // Purchases and returns book their goods only when saved with is_audit=1; other stock orders book at once.
        if (!purchase) bookOrder(body);
        JSONObject r = recordOrder("Erp/addDepotOrder", body);
        if (purchase) purchaseRecord(body, r.getJSONObject("datas").getString("id"), false);
        return r;
    }

    // ---- shared goods helpers ----

    private JSONObject specJson(Spec s, String depot) throws JSONException {
        String stock = fmt(s.stock.containsKey(depot) ? s.stock.get(depot) : 0);
        return new JSONObject().put("goods_id", s.goodsId).put("primary_id", s.specId).put("spec_id", s.specId)
                .put("goods_name", s.name).put("spec_name", "").put("goods_barcode", s.barcode)
                .put("spec_goods_barcode", s.barcode).put("goods_number", s.number).put("spec_goods_number", s.number)
                .put("base_unit_name", s.unit).put("goods_unit_name", s.unit).put("goods_unit_id", "0")
                .put("default_unit_id", "0").put("spec_stock", stock).put("stock", stock).put("spec_price", s.price)
                .put("goods_price", s.price).put("cost_price", s.cost).put("goods_cost", s.cost).put("depot_id", depot)
                .put("shelf_life_ctrl", "0").put("is_more_unit", "0");
    }

    private JSONObject waitOrder(String id, String type, String specId, double num) throws JSONException {
        Spec s = spec(specId);
        return new JSONObject().put("id", id).put("order_id", id).put("order_sn", "WO" + id).put("type", type)
                .put("stock_type", "in".equals(type) ? 0 : 1).put("status", "1").put("depot_id", "1").put("depot_name", "总仓")
                .put("supplier_name", "华东供应商").put("order_type_text", "in".equals(type) ? "采购入库" : "销售出库")
                .put("order_time_text", "2026-12-10 10:00").put("status_text", "待处理")
                .put("details", new JSONArray().put(new JSONObject().put("id", id + "1").put("goods_id", s.goodsId)
                        .put("spec_id", s.specId).put("goods_name", s.name).put("goods_barcode", s.barcode)
                        .put("goods_number", s.number).put("goods_unit_name", s.unit).put("goods_unit_id", "0")
                        .put("goods_num", fmt(num)).put("process_num", "0").put("units_num", fmt(num))
                        .put("units_process_num", "0").put("shelf_life_ctrl", "0")));
    }

    private void addCode(String code, String specId, String parent) throws JSONException {
        JSONObject c = new JSONObject().put("id", String.valueOf(nextCodeId++)).put("code", code)
                .put("children", new JSONArray()).put("parent", parent == null ? "" : parent);
        if (specId != null) c.put("sku_id", specId).put("goods_name", spec(specId).name);
        codes.put(code, c);
        if (parent != null) codes.get(parent).getJSONArray("children").put(code);
    }

    private JSONObject codeById(String id) throws JSONException {
        for (JSONObject c : codes.values()) if (c.getString("id").equals(id)) return c;
        return null;
    }

    private void move(String specId, String depot, double delta) {
        Spec s = spec(specId);
        if (s != null) s.stock.put(depot, stockOf(specId, depot) + delta);
    }

    private static double num(JSONObject g, String... keys) {
        String v = first(g, keys);
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    /** The first of these fields that is sent and not empty, else "". */
    private static String first(JSONObject g, String... keys) {
        for (String k : keys) {
            String v = g.optString(k, "");
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    // ---- lookups ----

    private JSONObject customers(Map<String, String> p) throws JSONException {
        String kw = p.getOrDefault("keyword", "");
        JSONArray list = new JSONArray();
        for (String[] c : customers) {
            if (!kw.isEmpty() && !(c[1].contains(kw) || c[2].contains(kw) || c[3].contains(kw))) continue;
            list.put(new JSONObject().put("member_id", c[0]).put("member_name", c[1]).put("member_nickname", c[2]).put("member_tel", c[3]));
        }
        return new JSONObject().put("list", list).put("total", list.length());
    }

    /** querySelectPrice: the price choices of the purchase popup, [{type_name, value}]. */
    private JSONArray selectPrice(Map<String, String> p) throws JSONException {
        Spec s = spec(p.getOrDefault("spec_id", ""));
        String price = s == null ? "0" : s.cost;
        return new JSONArray().put(new JSONObject().put("type_name", "最近进价").put("value", price))
                .put(new JSONObject().put("type_name", "成本价").put("value", price));
    }

    private JSONObject batches(Map<String, String> p) throws JSONException {
        Spec s = spec(p.getOrDefault("spec_id", ""));
        JSONArray list = new JSONArray();
        if (s != null) {
            String depot = p.getOrDefault("depot_id", "1");
            list.put(new JSONObject().put("batch", "B" + s.specId + "01").put("dgb_id", s.specId + "01").put("goods_id", s.goodsId)
                    .put("spec_id", s.specId).put("storage", fmt(stockOf(s.specId, depot.isEmpty() ? "1" : depot)))
                    .put("surplus_days", 120).put("overdue_days", 0).put("production_date_text", "2026-10-01"));
        }
        return new JSONObject().put("list", list);
    }

    private JSONObject priceHistory(Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject o : purchases.values()) {
            JSONArray d = o.getJSONObject("body").optJSONArray("details");
            for (int i = 0; d != null && i < d.length(); i++) {
                JSONObject g = d.getJSONObject(i);
                if (g.optString("spec_id").equals(p.get("spec_id"))) {
                    list.put(new JSONObject().put("order_sn", o.getString("order_sn")).put("price", first(g, PRICE))
                            .put("supplier_name", o.getJSONObject("body").optString("supplier_name")).put("order_time", o.optString("order_time")));
                }
            }
        }
        return new JSONObject().put("list", list);
    }

    private JSONObject queryStock(Map<String, String> p) throws JSONException {
        String code = p.getOrDefault("scan_goods_barcode", ""), kw = p.getOrDefault("pda_keyword", "");
        String depot = p.getOrDefault("depot_id", "");
        JSONArray list = new JSONArray();
        for (Spec s : specs) {
            boolean hit = (!code.isEmpty() && (code.equals(s.barcode) || code.equals(s.number) || code.equals(s.goodsId)))
                    || (!kw.isEmpty() && (s.name.contains(kw) || s.barcode.contains(kw) || s.number.contains(kw)));
            if (!hit) continue;
            double stock = 0;
            if (depot.isEmpty()) { for (double v : s.stock.values()) stock += v; } else { stock = stockOf(s.specId, depot); }
            JSONObject g = new JSONObject().put("id", s.specId).put("goods_id", s.goodsId).put("goods_name", s.name).put("title", s.name)
                    .put("goods_barcode", s.barcode).put("goods_number", s.number).put("base_unit_name", s.unit)
                    .put("goods_unit_name", s.unit).put("goods_unit_id", "0").put("default_unit_id", "0").put("is_more_unit", "0")
                    .put("auxiliary_units", "[]").put("stock", fmt(stock)).put("stock_0", fmt(stock)).put("can_use_stock", fmt(stock))
                    .put("zy_stock", "0").put("wait_in_stock", "0").put("wait_out_stock", "0").put("goods_price", s.price)
                    .put("new_price", s.price).put("location", "").put("main_image", "").put("supplier_id", "11")
                    .put("supplier_name", "华东供应商").put("supplier_sn", "S001").put("purchase_sale_type", "1")
                    .put("purchase_sale_ctrl", "1").put("hz_sale_ctrl", "0").put("hz_supplier_id", "0").put("hz_supplier_name", "")
                    .put("hz_supplier_sn", "");
            for (int u = 1; u <= 3; u++) g.put("goods_price_" + u, "").put("new_price_" + u, "");   // no packing units listed here
            list.put(g);
        }
        return new JSONObject().put("list", list);
    }

    /**
     * validateSupplierByGoodsIds: body {supplier_id, goods_id:[…]}: per goods, is_true 1 when that supplier supplies it.
     * Supplier 11 supplies every goods here; any other supplier none.
     */
    private JSONArray validateSupplier(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        boolean supplies = "11".equals(body.optString("supplier_id"));
        JSONArray ids = body.optJSONArray("goods_id"), out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            out.put(new JSONObject().put("goods_id", ids.getString(i)).put("is_true", supplies ? 1 : 0));
        }
        return out;
    }

    // ---- join a stocktake plan ----

    private JSONObject draft() throws JSONException {
        for (JSONObject o : planOrders) if ("0".equals(o.getString("status"))) return new JSONObject().put("order_id", o.getString("order_id"));
        return new JSONObject();
    }

    private JSONObject planList() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject pl : plans) {
            JSONObject c = new JSONObject(pl.toString());
            c.remove("specs");
            list.put(c);
        }
        return new JSONObject().put("list", list);
    }

    private JSONObject plan(String id) throws JSONException {
        for (JSONObject pl : plans) if (pl.getString("id").equals(id)) return pl;
        return null;
    }

    /** Locking a plan whose goods lack a cost price needs continue_lock_stock=1 (reply 1001 with the count). */
    private JSONObject lockPlan(Map<String, String> p) throws JSONException {
        JSONObject pl = plan(p.getOrDefault("id", ""));
        if (pl == null) return error(1, "盘点计划不存在");
        int noCost = 0;
        JSONArray sp = pl.getJSONArray("specs");
        for (int i = 0; i < sp.length(); i++) { Spec s = spec(sp.getString(i)); if (s != null && s.cost.isEmpty()) noCost++; }
        if (noCost > 0 && !"1".equals(p.get("continue_lock_stock"))) {
            return new JSONObject().put("result", 1001).put("datas", new JSONObject().put("total", String.valueOf(noCost)).toString())
                    .put("error", noCost + "个商品没有成本价");
        }
        pl.put("lock_time", String.valueOf(System.currentTimeMillis() / 1000));
        return ok(new JSONObject().put("id", pl.getString("id")));
    }

    private JSONObject planData(String id) throws JSONException {
        JSONObject pl = plan(id);
        if (pl == null) return error(1, "盘点计划不存在");
        return ok(new JSONObject().put("depot_id", pl.getString("depot_id")).put("depot_name", pl.getString("depot_name"))
                .put("sn", pl.getString("sn")).put("remark", pl.getString("remark")).put("lock_time", pl.getString("lock_time")));
    }

    /** checkSelectGoods: goods in the plan get their book stock and batches, others come back as errors. */
    private JSONObject checkPlanGoods(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONObject pl = plan(body.optString("id"));
        JSONArray ok = new JSONArray(), bad = new JSONArray();
        JSONArray goods = body.optJSONArray("goods_list");
        for (int i = 0; goods != null && i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            boolean inPlan = false;
            JSONArray sp = pl == null ? new JSONArray() : pl.getJSONArray("specs");
            for (int k = 0; k < sp.length(); k++) if (sp.getString(k).equals(g.optString("spec_id"))) inPlan = true;
            if (inPlan) {
                ok.put(new JSONObject().put("goods_id", g.optString("goods_id")).put("spec_id", g.optString("spec_id"))
                        .put("system_stock", fmt(stockOf(g.optString("spec_id"), pl.getString("depot_id")))).put("batch_list", new JSONArray()));
            } else {
                bad.put(new JSONObject().put("goods_id", g.optString("goods_id")).put("spec_id", g.optString("spec_id")).put("code", "901"));
            }
        }
        // "error" is present only when some goods are refused; the screen shows a popup whenever it is there.
        JSONObject r = new JSONObject().put("success", ok);
        return bad.length() > 0 ? r.put("error", bad) : r;
    }

    /** Saves a count against a plan: status "0" keeps a draft, "1" submits it and the stock becomes the counts. */
    private JSONObject savePlanOrder(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONObject pl = plan(body.optString("plan_id"));
        if (pl == null) return error(1, "请选择盘点计划");
        JSONArray details = body.optJSONArray("details");
        if (details == null || details.length() == 0) return error(1, "盘点商品不能为空");
        String id = body.optString("order_id", "");
        JSONObject order = null;
        for (JSONObject o : planOrders) if (o.getString("order_id").equals(id)) order = o;
        if (order == null) {
            order = new JSONObject().put("order_id", String.valueOf(nextOrderId++));
            planOrders.add(order);
        }
        order.put("status", body.optString("status", "0")).put("plan_id", pl.getString("id")).put("depot_id", body.optString("depot_id"))
                .put("sn", "PDD" + order.getString("order_id")).put("remark", body.optString("remark")).put("details", details);
        if ("1".equals(order.getString("status"))) {
            for (int i = 0; i < details.length(); i++) {
                JSONObject g = details.getJSONObject(i);
                Spec s = spec(g.optString("spec_id"));
                if (s != null) s.stock.put(body.optString("depot_id"), num(g, "actual_stock"));
            }
            pl.put("process_status", "1");
        }
        return ok(new JSONObject().put("order_id", order.getString("order_id")));
    }

    private JSONObject planOrderDetail(String id) throws JSONException {
        for (JSONObject o : planOrders) {
            if (!o.getString("order_id").equals(id)) continue;
            JSONObject pl = plan(o.getString("plan_id"));
            JSONArray out = new JSONArray();
            JSONArray d = o.getJSONArray("details");
            for (int i = 0; i < d.length(); i++) {
                JSONObject g = d.getJSONObject(i);
                Spec s = spec(g.optString("spec_id"));
                JSONObject row = s == null ? new JSONObject() : specJson(s, o.getString("depot_id"));
                row.put("spec_id", g.optString("spec_id")).put("actual_stock", g.optString("actual_stock"))
                        .put("system_stock", g.optString("system_stock"));
                out.put(row);
            }
            return ok(new JSONObject().put("depot_id", o.getString("depot_id")).put("depot_name", pl.getString("depot_name"))
                    .put("order_time", (int) (System.currentTimeMillis() / 1000)).put("sn", o.getString("sn"))
                    .put("plan_id", o.getString("plan_id")).put("remark", o.getString("remark"))
                    .put("lock_time", pl.getString("lock_time")).put("details", out));
        }
        return error(1, "盘点单不存在");
    }

    // ---- purchases ----

    /**
     * A purchase line's quantity and price: a new purchase sends goods_num / goods_price, a draft saved again from its
     * edit screen (AddDepotCGActivity) sends its lines as counted goods, actual_stock / cost_price.
     */
    private static final String[] QUANTITY = {"goods_num", "actual_stock"}, PRICE = {"goods_price", "cost_price"};

    /**
     * A purchase (105) or purchase return (205): draft_status "0" while it is a draft, "1" once submitted;
     * status "1" once its goods are booked (is_audit=1, "save and stock in"), else "0".
     */
    private JSONObject purchaseRecord(JSONObject body, String id, boolean draft) throws JSONException {
        boolean booked = !draft && "1".equals(body.optString("is_audit"));
        JSONObject o = new JSONObject().put("order_id", id).put("order_sn", ("205".equals(body.optString("order_type")) ? "TH" : "CG") + id)
                .put("body", body).put("draft_status", draft ? "0" : "1").put("status", booked ? "1" : "0")
                .put("is_obsolete", "0").put("order_time", body.optString("order_time"));
        purchases.put(id, o);
        if (booked) bookOrder(body);
        return o;
    }

    /** addDraft / modifyDraft: a purchase draft; modifyDraft with draft_status "1" submits it. */
    private JSONObject addDraft(Map<String, String> p, String id) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONArray d = body.optJSONArray("details");
        if (d == null || d.length() == 0) return error(1, "商品不能为空");
        if (id != null && !id.isEmpty()) {
            JSONObject old = purchases.get(id);
            if (old == null) return error(1, "采购单不存在");
            if (!"0".equals(old.getString("draft_status"))) return error(1, "单据已提交，不能修改");
        } else {
            id = String.valueOf(nextOrderId++);
        }
        purchaseRecord(body, id, !"1".equals(body.optString("draft_status", "0")));
        return ok(new JSONObject().put("order_id", id));
    }

    private void bookOrder(JSONObject body) throws JSONException {
        JSONArray lines = body.optJSONArray("details");
        String depot = body.optString("depot_id", "1");
        boolean out = body.optString("order_type", "101").startsWith("2");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject g = lines.getJSONObject(i);
            double n = num(g, "goods_num", "number", "actual_stock");
            move(g.optString("spec_id"), depot, out ? -n : n);
        }
    }

    private JSONObject queryPurchase(Map<String, String> p) throws JSONException {
        String kw = p.getOrDefault("keyword", ""), depot = p.getOrDefault("depot_id", ""), status = p.getOrDefault("status", "");
        String draft = p.getOrDefault("draft_status", "");
        boolean obsolete = "1".equals(p.get("is_obsolete"));
        JSONArray list = new JSONArray();
        double total = 0;
        for (JSONObject o : purchases.values()) {
            JSONObject b = o.getJSONObject("body");
            if (!kw.isEmpty() && !o.getString("order_sn").contains(kw) && !b.optString("supplier_name").contains(kw)) continue;
            if (!depot.isEmpty() && !depot.equals(b.optString("depot_id"))) continue;
            if (!status.isEmpty() && !status.equals(o.getString("status"))) continue;
            if (!draft.isEmpty() && !draft.equals(o.getString("draft_status"))) continue;
            if (obsolete != "1".equals(o.getString("is_obsolete"))) continue;
            double price = 0, n = 0;
            JSONArray d = b.optJSONArray("details");
            for (int i = 0; d != null && i < d.length(); i++) {
                n += num(d.getJSONObject(i), QUANTITY);
                price += num(d.getJSONObject(i), QUANTITY) * num(d.getJSONObject(i), PRICE);
            }
            total += price;
            list.put(new JSONObject().put("order_id", o.getString("order_id")).put("order_sn", o.getString("order_sn"))
                    .put("store_id", "1").put("depot_id", b.optString("depot_id")).put("depot_name", depotName(b.optString("depot_id")))
                    .put("supplier_name", b.optString("supplier_name")).put("supplier_type", "1").put("status", o.getString("status"))
                    .put("object_status", o.getString("draft_status"))
                    .put("status_text", "0".equals(o.getString("draft_status")) ? "草稿" : "1".equals(o.getString("status")) ? "已入库" : "未入库")
                    .put("is_process", o.getString("status"))
                    .put("order_time_text", o.optString("order_time")).put("total_num", fmt(n)).put("total_price", fmt(price))
                    .put("units_num", fmt(n)).put("remark", b.optString("remark")));
        }
        return new JSONObject().put("list", list).put("total", list.length()).put("meta", new JSONObject().put("total_price", fmt(total)));
    }

    private String depotName(String id) {
        for (String[] d : depots) if (d[0].equals(id)) return d[1];
        return "";
    }

    private JSONObject getPurchase(String id) throws JSONException {
        JSONObject o = purchases.get(id);
        if (o == null) return error(1, "采购单不存在");
        JSONObject b = o.getJSONObject("body");
        JSONArray details = new JSONArray();
        JSONArray d = b.optJSONArray("details");
        for (int i = 0; d != null && i < d.length(); i++) {
            JSONObject g = d.getJSONObject(i);
            Spec s = spec(g.optString("spec_id"));
            JSONObject row = s == null ? new JSONObject() : specJson(s, b.optString("depot_id", "1"));
            row.put("goods_num", first(g, QUANTITY)).put("units_num", first(g, QUANTITY))
                    .put("goods_price", first(g, PRICE)).put("cost_price", first(g, PRICE)).put("remark", g.optString("remark"));
            details.put(row);
        }
        return ok(new JSONObject().put("order_id", id).put("order_sn", o.getString("order_sn")).put("status", o.getString("status"))
                .put("draft_status", o.getString("draft_status"))
                .put("is_process", o.getString("status")).put("depot_id", b.optString("depot_id")).put("depot_name", depotName(b.optString("depot_id")))
                .put("supplier_id", b.optString("supplier_id")).put("supplier_name", b.optString("supplier_name")).put("supplier_type", "1")
                .put("order_time", o.optString("order_time")).put("handle_name", "店长").put("remark", b.optString("remark"))
                .put("attachment", b.optJSONArray("attachment") == null ? new JSONArray() : b.getJSONArray("attachment")).put("details", details));
    }

    /** Voiding a booked purchase takes its goods back out of stock. */
    private JSONObject obsolete(String id) throws JSONException {
        JSONObject o = purchases.get(id);
        if (o == null) return error(1, "采购单不存在");
        if ("1".equals(o.getString("is_obsolete"))) return error(1, "单据已作废");
        o.put("is_obsolete", "1");
        if ("1".equals(o.getString("status"))) {
            JSONObject b = new JSONObject(o.getJSONObject("body").toString());
            b.put("order_type", b.optString("order_type", "105").startsWith("2") ? "105" : "205");
            bookOrder(b);
        }
        return ok(new JSONObject().put("order_id", id));
    }

    // ---- transfers ----

    private JSONObject addTransfer(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONArray d = body.optJSONArray("details");
        if (d == null || d.length() == 0) return error(1, "调拨商品不能为空");
        String from = body.optString("depot_id"), to = body.optString("object_depot_id");
        if (from.equals(to)) return error(1, "调出仓库和调入仓库不能相同");
        for (int i = 0; i < d.length(); i++) {
            JSONObject g = d.getJSONObject(i);
            double n = num(g, "goods_num", "number");
            if (stockOf(g.optString("spec_id"), from) < n) return error(1, g.optString("goods_name") + " 库存不足");
        }
        for (int i = 0; i < d.length(); i++) {
            JSONObject g = d.getJSONObject(i);
            double n = num(g, "goods_num", "number");
            move(g.optString("spec_id"), from, -n);
            move(g.optString("spec_id"), to, n);
        }
        String id = String.valueOf(nextOrderId++);
        transfers.put(id, new JSONObject().put("order_id", id).put("order_sn", "DB" + id).put("body", body).put("is_obsolete", "0"));
        return ok(new JSONObject().put("order_id", id));
    }

    private JSONObject queryTransfers(Map<String, String> p) throws JSONException {
        boolean obsolete = "1".equals(p.get("is_obsolete"));
        String depot = p.getOrDefault("depot_id", ""), kw = p.getOrDefault("keyword", "");
        JSONArray list = new JSONArray();
        for (JSONObject t : transfers.values()) {
            JSONObject b = t.getJSONObject("body");
            if (obsolete != "1".equals(t.getString("is_obsolete"))) continue;
            if (!depot.isEmpty() && !depot.equals(b.optString("depot_id"))) continue;
            if (!kw.isEmpty() && !t.getString("order_sn").contains(kw)) continue;
            list.put(new JSONObject().put("order_id", t.getString("order_id")).put("order_sn", t.getString("order_sn"))
                    .put("store_id", "1").put("depot_id", b.optString("depot_id")).put("depot_name", depotName(b.optString("depot_id")))
                    .put("object_depot_id", b.optString("object_depot_id")).put("object_depot_name", depotName(b.optString("object_depot_id")))
                    .put("status", "1").put("object_status", "1").put("status_text", "已调拨").put("order_time_text", b.optString("order_time"))
                    .put("remark", b.optString("remark")));
        }
        return new JSONObject().put("list", list).put("total", list.length());
    }

    private JSONObject getTransfer(String id) throws JSONException {
        JSONObject t = transfers.get(id);
        if (t == null) return error(1, "调拨单不存在");
        JSONObject b = t.getJSONObject("body");
        JSONArray details = new JSONArray();
        JSONArray d = b.optJSONArray("details");
        for (int i = 0; d != null && i < d.length(); i++) {
            JSONObject g = d.getJSONObject(i);
            Spec s = spec(g.optString("spec_id"));
            JSONObject row = s == null ? new JSONObject() : specJson(s, b.optString("depot_id"));
            details.put(row.put("goods_num", g.optString("goods_num")).put("units_num", g.optString("goods_num")));
        }
        return ok(new JSONObject().put("order_id", id).put("order_sn", t.getString("order_sn")).put("order_time", b.optString("order_time"))
                .put("depot_name", depotName(b.optString("depot_id"))).put("object_depot_name", depotName(b.optString("object_depot_id")))
                .put("pickup_name", "总部").put("object_pickup_name", "总部").put("handle_name", "店长").put("originator_name", "店长")
                .put("create_time_string", b.optString("order_time")).put("remark", b.optString("remark"))
                .put("depot_id", b.optString("depot_id")).put("object_depot_id", b.optString("object_depot_id")).put("details", details));
    }

    /** Voiding a transfer moves the goods back. */
    private JSONObject obsoleteTransfer(String id) throws JSONException {
        JSONObject t = transfers.get(id);
        if (t == null) return error(1, "调拨单不存在");
        if ("1".equals(t.getString("is_obsolete"))) return error(1, "单据已作废");
        JSONObject b = t.getJSONObject("body");
        JSONArray d = b.getJSONArray("details");
        for (int i = 0; i < d.length(); i++) {
            JSONObject g = d.getJSONObject(i);
            double n = num(g, "goods_num", "number");
            move(g.optString("spec_id"), b.optString("object_depot_id"), -n);
            move(g.optString("spec_id"), b.optString("depot_id"), n);
        }
        t.put("is_obsolete", "1");
        return ok(new JSONObject().put("order_id", id));
    }

    // ---- pending stock-in / stock-out ----

    private JSONObject waitList(Map<String, String> p) throws JSONException {
        String type = "0".equals(p.getOrDefault("stock_type", "0")) ? "in" : "out";
        String status = p.getOrDefault("status", "");
        JSONArray list = new JSONArray();
        for (JSONObject o : waitOrders) {
            if (!type.equals(o.getString("type"))) continue;
            if (!status.isEmpty() && !status.equals(o.getString("status"))) continue;
            JSONObject row = new JSONObject(o.toString());
            row.remove("details");
            list.put(row);
        }
        return new JSONObject().put("list", list).put("total", list.length());
    }

    private JSONObject waitOrderById(String id) throws JSONException {
        for (JSONObject o : waitOrders) if (o.getString("order_id").equals(id)) return o;
        return null;
    }

    private JSONObject waitDetail(String id) throws JSONException {
        JSONObject o = waitOrderById(id);
        if (o == null) return error(1, "单据不存在");
        JSONObject r = new JSONObject(o.toString());
        r.put("order_time", o.getString("order_time_text")).put("create_time_string", o.getString("order_time_text"))
                .put("originator_name", "店长").put("remark", "");
        return ok(r);
    }

    /** addProcessOrder: body {order_id, details_wait:[{id, actual_num}]}: books the goods and closes the order when all are done. */
    private JSONObject processWait(Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject(p.getOrDefault("body", "{}"));
        JSONObject o = waitOrderById(body.optString("order_id"));
        if (o == null) return error(1, "单据不存在");
        if ("2".equals(o.getString("status"))) return error(1, "单据已处理");
        JSONArray done = body.optJSONArray("details_wait");
        JSONArray lines = o.getJSONArray("details");
        boolean all = true;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            for (int k = 0; done != null && k < done.length(); k++) {
                JSONObject d = done.getJSONObject(k);
                if (!d.optString("id").equals(line.getString("id"))) continue;
                double n = num(d, "actual_num");
                double processed = num(line, "process_num") + n;
                line.put("process_num", fmt(processed)).put("units_process_num", fmt(processed));
                move(line.getString("spec_id"), o.getString("depot_id"), "in".equals(o.getString("type")) ? n : -n);
                JSONArray scanned = d.optJSONObject("anti_fake_code") == null ? null : d.optJSONObject("anti_fake_code").optJSONArray("list");
                for (int m = 0; scanned != null && m < scanned.length(); m++) {   // codes booked with the goods
                    JSONObject c = codes.get(scanned.getJSONObject(m).optString("code"));
                    if (c != null) c.put("processed", "1");
                }
            }
            if (num(line, "process_num") < num(line, "goods_num")) all = false;
        }
        o.put("status", all ? "2" : "3").put("status_text", all ? "已完成" : "部分处理");
        return recordOrder("Erp/addProcessOrder", body);
    }

    // ---- prices ----

    private JSONObject queryPrices(Map<String, String> p) throws JSONException {
        String kw = p.getOrDefault("keyword", ""), gid = p.getOrDefault("gs_id", "");
        JSONArray list = new JSONArray();
        for (Spec s : specs) {
            if (!gid.isEmpty() ? !gid.equals(s.goodsId) : !(kw.isEmpty() || kw.equals(s.barcode) || kw.equals(s.number) || s.name.contains(kw))) continue;
            JSONObject g = specJson(s, "1");
            g.put("id", s.specId).put("dg_id", s.specId).put("goods_promoteprice", "0").put("pickup_price", s.pickupPrice);
            list.put(g);
        }
        return new JSONObject().put("list", list).put("rule_list", new JSONArray());
    }

    /**
     * batchModify (headquarters prices) / batchModifyPickup (store price): select_ids ["specId|unitId"],
     * modify_rule.rule_list [{price_type, modify_based_on, calculate, value}]; an empty modify_based_on sets the value.
     */
    private JSONObject modifyPrices(Map<String, String> p, boolean store) throws JSONException {
        JSONArray ids = new JSONArray(p.getOrDefault("select_ids", "[]"));
        if (ids.length() == 0) return error(1, "请选择商品");
        JSONArray rules = new JSONObject(p.getOrDefault("modify_rule", "{}")).optJSONArray("rule_list");
        for (int i = 0; i < ids.length(); i++) {
            Spec s = spec(ids.getString(i).split("\\|")[0]);
            if (s == null) return error(1, "商品不存在");
            for (int k = 0; rules != null && k < rules.length(); k++) {
                JSONObject r = rules.getJSONObject(k);
                String type = r.optString("price_type"), value = r.optString("value");
                if (value.isEmpty()) continue;
                double base = 0;
                String on = r.optString("modify_based_on");
                if ("goods_price".equals(on)) base = Double.parseDouble(s.price);
                else if ("goods_cost".equals(on)) base = Double.parseDouble(s.cost);
                double v = "-".equals(r.optString("calculate")) ? base - Double.parseDouble(value) : base + Double.parseDouble(value);
                if (store && "pickup_price".equals(type)) s.pickupPrice = fmt(v);
                else if (!store && "goods_price".equals(type)) s.price = fmt(v);
                else if (!store && "goods_cost".equals(type)) s.cost = fmt(v);
            }
        }
        return recordOrder(store ? "GoodsPrice/batchModifyPickup" : "GoodsPrice/batchModify", new JSONObject(p));
    }

    // ---- anti-fake codes ----

    private JSONObject codeDetail(String code) throws JSONException {
        JSONObject c = codes.get(code);
        if (c == null) return error(1, "防伪码不存在");
        JSONArray children = new JSONArray();
        JSONArray ch = c.getJSONArray("children");
        for (int i = 0; i < ch.length(); i++) {
            JSONObject k = codes.get(ch.getString(i));
            children.put(new JSONObject().put("id", k.getString("id")).put("code", k.getString("code")));
        }
        JSONObject r = new JSONObject().put("id", c.getString("id")).put("code", code).put("build_name", "店长")
                .put("build_time_text", "2026-12-01 08:00").put("child_list", children).put("main_code", c.optString("parent"))
                .put("unit_index", c.optInt("unit_index", 0)).put("goods_name", c.optString("goods_name")).put("sku_name", "")
                .put("goods_units_name", c.optInt("unit_index", 0) == 0 ? "瓶" : "箱").put("production_date_text", c.optString("production_date_text"))
                .put("auxiliary_units", new JSONArray().put(new JSONObject().put("id", "0").put("name", "瓶").put("translated", 1))
                        .put(new JSONObject().put("id", "1").put("name", "箱").put("translated", 6)));
        if (!c.optString("parent").isEmpty()) r.put("parent_code_1", c.getString("parent"));
        return ok(r);
    }

    private JSONObject bindGoods(Map<String, String> p) throws JSONException {
        JSONObject c = codes.get(p.getOrDefault("code", ""));
        if (c == null) return error(1, "防伪码不存在");
        if (c.has("sku_id") && !"1".equals(p.get("unbind_ctrl"))) return error(110004, "该码已绑定商品，是否重新绑定？");
        Spec s = spec(p.getOrDefault("sku_id", ""));
        c.put("sku_id", p.get("sku_id")).put("goods_name", s == null ? "" : s.name)
                .put("production_date_text", p.getOrDefault("production_date_text", ""));
        return ok(new JSONObject().put("id", c.getString("id")).put("code", c.getString("code")));
    }

    /** Per code: 200 can be added, 110003 is already in a package, other codes do not exist. */
    private JSONArray codeResults(JSONArray list) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            Object item = list.get(i);
            String code = item instanceof JSONObject ? ((JSONObject) item).optString("code") : String.valueOf(item);
            JSONObject c = codes.get(code);
            String result = c == null ? "110001" : !c.optString("parent").isEmpty() ? "110003" : "200";
            out.put(new JSONObject().put("code", code).put("result", result)
                    .put("msg", "200".equals(result) ? "" : c == null ? "防伪码不存在" : "该码已关联其他包装"));
        }
        return out;
    }

    private JSONObject checkChildCodes(Map<String, String> p) throws JSONException {
        if (codeById(p.getOrDefault("id", "")) == null) return error(1, "包装码不存在");
        return ok(new JSONObject().put("code_list", codeResults(new JSONArray(p.getOrDefault("code_list", "[]")))));
    }

    private JSONObject addChildCodes(Map<String, String> p) throws JSONException {
        JSONObject parent = codeById(p.getOrDefault("id", ""));
        if (parent == null) return error(1, "包装码不存在");
        JSONArray list = new JSONArray(p.getOrDefault("code_list", "[]"));
        JSONArray results = codeResults(list);
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i);
            if (!"200".equals(r.getString("result"))) continue;
            JSONObject c = codes.get(r.getString("code"));
            c.put("parent", parent.getString("code"));
            if (parent.has("sku_id")) c.put("sku_id", parent.getString("sku_id")).put("goods_name", parent.optString("goods_name"));
            parent.getJSONArray("children").put(c.getString("code"));
        }
        return ok(new JSONObject().put("code_list", results));
    }

    private void unlink(JSONObject child) throws JSONException {
        JSONObject parent = codes.get(child.optString("parent"));
        if (parent == null) return;
        JSONArray ch = parent.getJSONArray("children"), keep = new JSONArray();
        for (int i = 0; i < ch.length(); i++) if (!ch.getString(i).equals(child.getString("code"))) keep.put(ch.getString(i));
        parent.put("children", keep);
        child.put("parent", "");
    }

    private JSONObject deleteChildCode(Map<String, String> p) throws JSONException {
        JSONObject c = codeById(p.getOrDefault("id", ""));
        if (c == null) return error(1, "防伪码不存在");
        unlink(c);
        return ok(new JSONObject().put("id", c.getString("id")));
    }

    /** modifyCode: the code with this id is replaced by the new code, which takes over its goods and package. */
    private JSONObject modifyCode(Map<String, String> p) throws JSONException {
        JSONObject old = codeById(p.getOrDefault("id", ""));
        JSONObject neu = codes.get(p.getOrDefault("code", ""));
        if (old == null || neu == null) return error(1, "防伪码不存在");
        if (neu.has("sku_id") || !neu.optString("parent").isEmpty()) return error(1, "新码已被使用");
        String parent = old.optString("parent");
        unlink(old);
        if (old.has("sku_id")) neu.put("sku_id", old.getString("sku_id")).put("goods_name", old.optString("goods_name"));
        old.remove("sku_id");
        if (!parent.isEmpty()) { neu.put("parent", parent); codes.get(parent).getJSONArray("children").put(neu.getString("code")); }
        JSONArray ch = old.getJSONArray("children");
        for (int i = 0; i < ch.length(); i++) codes.get(ch.getString(i)).put("parent", neu.getString("code"));
        neu.put("children", ch);
        old.put("children", new JSONArray());
        return ok(new JSONObject().put("id", neu.getString("id")).put("code", neu.getString("code")));
    }

    private JSONObject deleteCodes(Map<String, String> p) throws JSONException {
        for (String id : p.getOrDefault("select_ids", "").split(",")) {
            JSONObject c = codeById(id.trim());
            if (c == null) continue;
            unlink(c);
            JSONArray ch = c.getJSONArray("children");
            for (int i = 0; i < ch.length(); i++) codes.get(ch.getString(i)).put("parent", "");
            codes.remove(c.getString("code"));
        }
        return ok(new JSONObject());
    }

    /** checkProcessAntiFakeCode: the code must be bound to goods of the pending order and not scanned before. */
    private JSONObject checkProcessCode(Map<String, String> p) throws JSONException {
        JSONObject o = waitOrderById(p.getOrDefault("order_id", ""));
        if (o == null) return error(1, "单据不存在");
        JSONArray list = new JSONArray(p.getOrDefault("code_list", "[]"));
        JSONArray history = new JSONArray(p.getOrDefault("history_code_list", "[]"));
        String code = list.length() > 0 ? list.getString(0) : "";
        for (int i = 0; i < history.length(); i++) if (history.getString(i).equals(code)) return error(1, "该码已扫描");
        JSONObject c = codes.get(code);
        if (c == null || !c.has("sku_id")) return error(1, "防伪码未绑定商品");
        JSONArray all = new JSONArray().put(code);
        JSONArray ch = c.getJSONArray("children");
        for (int i = 0; i < ch.length(); i++) all.put(ch.getString(i));
        return ok(new JSONObject().put("spec_id", c.getString("sku_id")).put("code_list", all).put("num", ch.length() == 0 ? 1 : ch.length()));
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
