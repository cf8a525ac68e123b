/*
 * Wraps each ERP, goods, stock, transfer, stocktake and anti-fake-code operation on the backend as
 * one method that builds a single request and starts it. Each method keys the request with an
 * "act=...&op=..." string and passes this object as the callback. Form-style calls go through
 * ResultReceiver with string parameters. Most AntiFake calls and the two GoodsPrice batch calls
 * send a JSONObject body through ApiRequest2. Replies come back through onResult, which hands the
 * HttpResult to the inherited sendResult. The only shared state is the Context kept at
 * construction; the request methods need no call order among themselves.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import com.obnovia.srv.im.settings.AppSettings;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the dispatcher that reports to the Handler and as the ResultCallback given to every
 * request it creates, so each request started here reports back to this same instance.
 */
public class ErpApi extends ResultDispatcher implements ResultCallback {

    /**
     * Same Context given to super; the ResultReceiver constructors that take a context and the
     * 15000 argument receive this field.
     */
    private Context context3;

    /**
     * The handler and flag go only to ResultDispatcher; this class reads neither of them itself.
     */
    public ErpApi(Context context, Handler handler, int flag) {
        super(context, handler, flag);
        this.context3 = context;
    }

    /**
     * 线程应该获取到数据时主动调用该方法
     */

    @Override
    public void onResult(String method, Object result, HttpResult state) {
        // method and result are not read here, so the Bundle handed on is always empty and only
        // the HttpResult state goes to sendResult.
        Bundle data = new Bundle();
        sendResult(data, state);
    }

    /**
     * 判断接口是否是 草稿 or 订货单
     */
    public void getDraft(){
        // Like every request method below, any exception thrown while building or starting the
        // request is printed and swallowed. The caller gets no exception, and this method does not
        // call onResult for that failure.
        try {
            // Uses the three-argument constructor with no context or 15000 argument and no
            // parameters, so only the act/op pair identifies the request.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=checkIsDraftFrom", this, null);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 获取等待处理列表信息
     */

    public void queryWaitList(int page, int limit, int stock_type, String status) {
        try {
            // page, limit and stock_type are turned into strings with "" + n, so page 3 is sent as
            // "3". status is passed through as given.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=queryWaitList", this, null, context3, 15000);
            receiver.addParam("page", "" + page);
            receiver.addParam("limit", "" + limit);
            receiver.addParam("stock_type", "" + stock_type);
            receiver.addParam("status", status);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 调拨单据列表
     */
    public void queryDepotTransfer(int page, int limit, String keyword, String create_time_min,
                                   String create_time_max, String order_time_min, String order_time_max,
                                   String depot_id, String status, String object_depot_id,
                                   String object_status, int is_obsolete) {
        try {
            // Every filter is added even when the caller passes null or an empty string; how
            // addParam treats those values decides what reaches the server.
            ResultReceiver receiver = new ResultReceiver("act=DepotTransfer&op=query", this, null, context3, 15000);
            receiver.addParam("page", "" + page);
            receiver.addParam("limit", "" + limit);
            receiver.addParam("keyword", keyword);
            receiver.addParam("create_time_min", create_time_min);
            receiver.addParam("create_time_max", create_time_max);
            receiver.addParam("order_time_min", order_time_min);
            receiver.addParam("order_time_max", order_time_max);
            receiver.addParam("depot_id", depot_id);
            receiver.addParam("status", status);
            receiver.addParam("object_depot_id", object_depot_id);
            receiver.addParam("object_status", object_status);
            // The int flag is sent as text, so 0 becomes "0" and 1 becomes "1".
            receiver.addParam("is_obsolete", "" + is_obsolete);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 加载客户信息
    */
    public void queryCustomerList(int storeId, String keyword) {
        try{
            // page and limit are fixed at "1" and "30", so a search only ever asks for the first
            // 30 customers; storeId is stringified the same way as the paging values above.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryCustomerList", this, null, context3, 15000);
            receiver.addParam("page", "1");
            receiver.addParam("limit", "30");
            receiver.addParam("store_id", "" + storeId);
            receiver.addParam("keyword", keyword);
            receiver.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     *模糊商品列表查询
     */

    public void queryGoodsSpecData( int page, String keyword, String class_id,
                                    String class_level, String depot_id, boolean isAddInventoryDepotFlag,
                                    String goods_supplier_id, String reqTime, int pageType){

        try {
            // reqTime goes both to the receiver constructor and, further down, into the
            // parameters. The queryGoodsSpecData searches below do the same with their own
            // reqTime.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryGoodsSpecData", this, null, context3, 15000, reqTime);
            receiver.addParam("page", page + "");
            // The page size is fixed at 20; only the page number comes from the caller.
            receiver.addParam("limit", "20");
            receiver.addParam("keyword", keyword);
            receiver.addParam("class_id", class_id);
            // This can add page_type before the supplier check below adds it again. For example,
            // flag true, supplier "12" and pageType 3 add "inventory" and then "1"; what is sent
            // then depends on how addParam handles a repeated key.
            if (isAddInventoryDepotFlag) {
                receiver.addParam("page_type", "inventory");
            }
            receiver.addParam("class_level", class_level);
            // Read from the StorePrefs singleton at call time, so a changed preference applies to
            // the next search without rebuilding this object.
            receiver.addParam("is_no_state", StorePrefs.getInstance().getGoodsSelectIsNoStateCtrl());
            receiver.addParam("depot_id", depot_id);
            receiver.addParam("goods_supplier_id", goods_supplier_id);
            // The same supplier id is sent under two keys, goods_supplier_id and supplier_id.
            receiver.addParam("supplier_id", goods_supplier_id);

            // pageType only matters when a supplier id is present: 3 maps to page_type "1", 4 maps
            // to "2", and any other value adds nothing.
            if(!TextUtils.isEmpty(goods_supplier_id)){
                if(pageType == 3){
                    receiver.addParam("page_type", "1");

                }
                if(pageType == 4){
                    receiver.addParam("page_type", "2");
                }
            }

            // Added last, after all filters, so every search request carries the caller's reqTime
            // as a parameter.
            receiver.addParam("reqTime", reqTime);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 扫码  按商品条码查询商品信息
     * @param page
     * @param scanBarcode
     * @param gs_id
     * @param depot_id
     * @param isAddInventoryDepotFlag
     * @param goods_supplier_id
     */
    public void queryGoodsSpecByScan(int page, String scanBarcode, String gs_id, String depot_id,
                                     boolean isAddInventoryDepotFlag, String goods_supplier_id, String reqTime, int pageType) {
        try {
            // Same act/op and paging as queryGoodsSpecData, but it filters by scan_barcode and
            // gs_id instead of keyword and class filters.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryGoodsSpecData", this, null, context3, 15000, reqTime);
            receiver.addParam("page", page + "");
            receiver.addParam("limit", "20");
            // The scanned barcode is passed as read, without the URL-encoding that
            // queryStockByBarcode applies.
            receiver.addParam("scan_barcode", scanBarcode);
            receiver.addParam("gs_id", gs_id);
            if (isAddInventoryDepotFlag) {
                receiver.addParam("page_type", "inventory");
            }
            receiver.addParam("is_no_state", StorePrefs.getInstance().getGoodsSelectIsNoStateCtrl());
            receiver.addParam("depot_id", depot_id);
            receiver.addParam("goods_supplier_id", goods_supplier_id);
            receiver.addParam("supplier_id", goods_supplier_id);

            // Same supplier-dependent page_type mapping as queryGoodsSpecData: pageType 3 adds "1"
            // and pageType 4 adds "2", only when goods_supplier_id is non-empty.
            if(!TextUtils.isEmpty(goods_supplier_id)){
                if(pageType == 3){
                    receiver.addParam("page_type", "1");

                }
                if(pageType == 4){
                    receiver.addParam("page_type", "2");
                }
            }

            receiver.addParam("reqTime", reqTime);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 添加订单
     */

    public void addDepotOrder(String body){
        try{
            // The whole order is passed as one pre-serialised body string built by the caller;
            // nothing here checks its contents.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=addDepotOrder", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * 子码添加接口
     * @param id
     * @param code
     */
    public void checkAddChildCode(String id, String code){

        try{

            // The JSON body is id plus a one-element code_list. checkAddChildCodes sends the same
            // op with the list form.
            JSONObject params1 = new JSONObject();
            params1.put("id", id);
            JSONArray code_list = new JSONArray();
            // Wrapping the single code in an array keeps this body shaped the same as the
            // multi-code variant, for example ["A1"] against ["A1","A2"].
            code_list.put(code);
            params1.put("code_list", code_list);
            // Unlike ResultReceiver, ApiRequest2 receives the body as a JSONObject and gets no
            // parameters added afterwards. A JSONException from put above is caught below, and
            // then nothing is started.
            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=checkAddChildCode", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * 查询价格信息 商品+货号
     */

    public void queryGoodsPrice(String keyword, String gs_id, String pickup_id){
        try{
            // is_main_img is fixed at "1". keyword, gs_id and pickup_id are passed through even
            // when null.
            ResultReceiver receiver = new ResultReceiver("act=GoodsPrice&op=query", this, null, context3, 15000);
            receiver.addParam("keyword", keyword);
            receiver.addParam("gs_id", gs_id);
            receiver.addParam("pickup_id", pickup_id);
            receiver.addParam("is_main_img", "1");
            receiver.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     *批量追踪商品
     */
    public void batchTrackGoods(String goods_id, String spec_id, String depot_id){

        try{
            // query_page is fixed at "add_process". The three ids are Strings, so "" + id only
            // changes null, which is sent as the text "null".
            ResultReceiver receiver = new ResultReceiver("act=ErpBatch&op=batchTrackGoods", this, null, context3, 15000);
            receiver.addParam("query_page", "add_process");
            receiver.addParam("goods_id", "" + goods_id);
            receiver.addParam("spec_id", "" + spec_id);
            receiver.addParam("depot_id", "" + depot_id);
            receiver.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * 商品信息 + 价格信息
     */

    //scan_barcode  扫码
    public void queryGoodsSpecByBarcode(String scan_barcode, String gs_id, String currentDepotId, String reqTime) {

        try {
            // Carries no paging or page_type, unlike queryGoodsSpecByScan; it is a plain lookup by
            // barcode or gs_id within one depot.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryGoodsSpecData", this, null, context3, 15000, reqTime);
            receiver.addParam("scan_barcode", scan_barcode);
            receiver.addParam("gs_id", gs_id);
            receiver.addParam("depot_id", currentDepotId);
            receiver.addParam("reqTime", reqTime);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 条码绑定商品
     * @param code
     * @param sku_id
     * @param goodsUnitId
     * @param productionDateText
     * @param unbind_ctrl
     */
    public void bindGoods(String code, String sku_id, String goodsUnitId, String productionDateText, String unbind_ctrl){
        try{
            // All five fields go into the JSON body as given. unbind_ctrl here is a caller string,
            // whereas the confirmAddChildCode methods always send the integer 1.
            JSONObject params1 = new JSONObject();
            params1.put("code", code);
            params1.put("sku_id", sku_id);
            params1.put("goods_units_id", goodsUnitId);
            params1.put("production_date_text", productionDateText);
            params1.put("unbind_ctrl", unbind_ctrl);

            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=bindGoods", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 库存不足提醒
     * register_num     库存提醒数量
     * goods_id         商品id
     * spec_id          规格id
     * goods_unit_name  单位名称
     * pickup_id        自提点id
     * depot_id         仓库id
     */

    public void addReplenishNotice(String register_num, String goods_id, String spec_id, String goods_unit_name,
                                   String pickup_id, String depot_id){
        try {
            // Uses the three-argument constructor, and store_id and member_id are not taken from
            // the arguments.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=addReplenishNotice", this, null);
            // The store comes from StorePrefs and the member from AppSettings at call time, so
            // both singletons must already hold the current store and user.
            receiver.addParam("store_id", "" + StorePrefs.getInstance().getStoreId());
            receiver.addParam("register_num", register_num);
            receiver.addParam("member_id", "" + AppSettings.getInstance().getUserId());
            receiver.addParam("goods_id", goods_id);
            receiver.addParam("spec_id", spec_id);
            receiver.addParam("goods_unit_name", goods_unit_name);
            receiver.addParam("pickup_id", pickup_id);
            receiver.addParam("depot_id", depot_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 检测加工单防伪码
     * @param order_id
     * @param code
     * @param code_list
     */
    public void checkProcessAntiFakeCode(String order_id, String code,  ArrayList<String> code_list){
        try {
            // Body layout: order_id, code_list holding just the new code, and history_code_list
            // holding every earlier code in list order.
            JSONObject params1 = new JSONObject();
            params1.put("order_id", order_id);
            JSONArray code_arr1 = new JSONArray();
            code_arr1.put(code);
            params1.put("code_list", code_arr1);
            JSONArray code_arr2 = new JSONArray();
            // A null code_list throws here and is swallowed by the catch, so no request starts; an
            // empty list sends an empty history_code_list.
            for(int i=0; i<code_list.size(); i++ ){
                code_arr2.put(code_list.get(i));
            }
            params1.put("history_code_list", code_arr2);
            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=checkProcessAntiFakeCode", this, null, params1);
            request.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 多个子码添加
     * @param id
     * @param code_list
     */
    public void checkAddChildCodes(String id,  ArrayList<String> code_list){
        try {
            // Same op as checkAddChildCode; the caller's list is copied into code_list in order,
            // so ["A","B"] becomes ["A","B"] and an empty list sends [].
            JSONObject params1 = new JSONObject();
            params1.put("id", id);
            JSONArray code_arr2 = new JSONArray();
            for(String code : code_list){
                code_arr2.put(code);
            }
            params1.put("code_list", code_arr2);
            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=checkAddChildCode", this, null, params1);
            request.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * 批量修改商品价格
     * @param params1
     */

    public void batchModifyGoodsPrice(JSONObject params1){
        try{
            // The caller builds the whole JSON body; this method only attaches the act/op pair and
            // starts it.
            ApiRequest2 request = new ApiRequest2("act=GoodsPrice&op=batchModify", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * getGlobalData
     */
    public void getGlobalData(){
        try {
            // type is fixed to "store_config"; no context or 15000 argument is given to this
            // receiver.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=getGlobalData", this, null);
            receiver.addParam("type", "store_config");
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 查询订货单列表
     * @param keyword
     */

    public void queryPurchase( int page,int limit,String keyword,
                               String create_time_min, String create_time_max,
                               String order_time_min, String order_time_max,
                               String depotId, String status,
                               String join_status,
                               String draft_status, int is_obsolete){
        try {

            // Besides the caller's filters, type "105" and is_meta "1" are always added.
            // querySelectPrice and queryDepotOrderGoodsHistory also hard-code type "105".
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=queryPurchase", this, null, context3, 15000);
            receiver.addParam("page", "" + page);
            receiver.addParam("limit", "" + limit);
            receiver.addParam("keyword", keyword);
            receiver.addParam("type", "105");
            receiver.addParam("create_time_min", create_time_min);
            receiver.addParam("create_time_max", create_time_max);
            receiver.addParam("order_time_min", order_time_min);
            receiver.addParam("order_time_max", order_time_max);
            receiver.addParam("depot_id", depotId);
            receiver.addParam("status", status);
            receiver.addParam("is_obsolete", "" + is_obsolete);
            receiver.addParam("draft_status", draft_status);
            receiver.addParam("is_meta", "1");
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    //添加库存的接口
    public void commitStocktake(String body){
        try {
            // Same shape as the other body-only submissions: one pre-serialised body string under
            // the key "body".
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=addInventory", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     *确认添加子码
     */
    public void confirmAddChildCode(String id, String code){

        try{

            // Each entry of code_list is an object rather than a bare string, unlike the check
            // calls: {"code": code, "unbind_ctrl": 1}.
            JSONObject params1 = new JSONObject();
            params1.put("id", id);
            JSONArray code_list = new JSONArray();

            JSONObject codeify = new JSONObject();
            codeify.put("code", code);
            // unbind_ctrl is always the integer 1 here and is not set by the caller.
            codeify.put("unbind_ctrl", 1);


            code_list.put(codeify);
            params1.put("code_list", code_list);
            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=confirmAddChildCode", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * 按条码或货号查询商品库存信息
     */

    public void queryGoods(String scan_barcode, String gs_id, String depot_id, String reqTime) {

        try {
            // page_type is always "inventory", regardless of any caller flag, so this lookup is
            // the stock-oriented form of queryGoodsSpecByBarcode.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryGoodsSpecData", this, null, context3, 15000, reqTime);
            receiver.addParam("scan_barcode", scan_barcode);
            receiver.addParam("gs_id", gs_id);
            receiver.addParam("page_type", "inventory");
            receiver.addParam("depot_id", depot_id);
            receiver.addParam("reqTime", reqTime);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     *确认添加多个子码
     */
    public void confirmAddChildCodes(String id,  ArrayList<String> code_list){
        try {
            // Builds one {"code", "unbind_ctrl": 1} object for each code, in list order. For
            // example ["A","B"] gives two objects, and an empty list sends an empty code_list.
            JSONObject params1 = new JSONObject();
            params1.put("id", id);
            JSONArray code_arr2 = new JSONArray();
            for(String code : code_list){
                JSONObject codeify = new JSONObject();
                codeify.put("code", code);
                codeify.put("unbind_ctrl", 1);
                code_arr2.put(codeify);
            }
            params1.put("code_list", code_arr2);
            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=confirmAddChildCode", this, null, params1);
            request.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 批量替换
     * @param params1
     */
    public void batchModifyPickup(JSONObject params1){
        try{
            // Like batchModifyGoodsPrice, the caller owns the full JSON body; only the op differs.
            ApiRequest2 request = new ApiRequest2("act=GoodsPrice&op=batchModifyPickup", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * getIndexData  获取首页信息
     */
    public void getIndexData(){
        try {
            // No parameters are added, so the act/op pair alone selects what comes back.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=getIndexData", this, null, context3, 15000);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }



    /**
     * 添加盘点明细
     * @param body
     */
    public void createOrder(String body){
        try {
            // Submits new stocktake plan lines; updateOrder sends the same kind of body to the
            // modify op.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=addInventoryPlanDetail", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sends a JSON body naming both the child code's id and its parent_code_id; the two are passed
     * as given.
     */
    public void deleteChildCode(String id, String parent_code_id){
        //id | parent_code_id
        try{
            // Both ids go into the body unchanged; a null value is kept as a null entry by
            // JSONObject.put, which removes the key.
            JSONObject params1 = new JSONObject();
            params1.put("id", id);
            params1.put("parent_code_id", parent_code_id);
            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=deleteChildCode", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 查询商品信息
     */
    public void queryGoodsSpecByCode(String scan_barcode, String gs_id, String reqTime) {

        try {
            // Only barcode, gs_id and reqTime are sent: no depot, paging or page_type, unlike the
            // other queryGoodsSpecData lookups.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryGoodsSpecData", this, null, context3, 15000, reqTime);
            receiver.addParam("scan_barcode", scan_barcode);
            receiver.addParam("gs_id", gs_id);
            receiver.addParam("reqTime", reqTime);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * 查询选择的价格表
     */
    public void querySelectPrice(String goods_id, String spec_id, String goods_unit_id, String supplier_id) {
        try {
            // The goods, spec, unit and supplier ids are sent together with the fixed type "105".
            ResultReceiver receiver = new ResultReceiver("act=Common&op=querySelectPrice", this, null, context3, 15000);
            receiver.addParam("goods_id", goods_id);
            receiver.addParam("spec_id", spec_id);
            receiver.addParam("type", "105");
            receiver.addParam("goods_unit_id", goods_unit_id);
            receiver.addParam("supplier_id", supplier_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 查询商品批次
     */
    public void queryGoodsBatch( String goods_id, String spec_id) {
        try {
            // "" + goods_id leaves a non-null String unchanged and turns null into "null".
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryGoodsBatch", this, null, context3, 15000);
            receiver.addParam("goods_id", "" + goods_id);
            receiver.addParam("spec_id", "" + spec_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 查询商品的历史单据记录
     */
    public void queryDepotOrderGoodsHistory(String goods_id, String spec_id, String goods_unit_id) {
        try {
            // The op string ends in "HistoryList" although the method name does not; type is fixed
            // to "105" as in querySelectPrice.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=queryDepotOrderGoodsHistoryList", this, null, context3, 15000);
            receiver.addParam("goods_id", goods_id);
            receiver.addParam("spec_id", spec_id);
            receiver.addParam("type", "105");
            receiver.addParam("goods_unit_id", goods_unit_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获取下拉框等选择内容
     */

    public void getSelectData() {

        try {
            // Requests several option lists in one call through a single comma-separated type
            // value.
            ResultReceiver receiver = new ResultReceiver("act=Common&op=getSelectData", this, null, context3, 15000);

            // The concatenation yields one string:
            // "depot,depot_pickup,depot_tree,supplier,depot_order_in,depot_order_out,process_order_delivery_type,diy_price_list".
            receiver.addParam("type", "depot,depot_pickup,depot_tree,supplier,depot_order_in,depot_order_out" +
                     ","+"process_order_delivery_type,diy_price_list");

            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 服务下单
     *
     * @param body
     */

    public void addProcessOrder(String body) {
        try {

            // Body-only submission like addDepotOrder, under a different act/op.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=addProcessOrder", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 单条子码修改
     * @param id
     * @param code
     */
    public void modifyCode(String id, String code){

        try{

            // Changes one code by id; the JSON body carries just id and the new code string.
            JSONObject params1 = new JSONObject();
            params1.put("id", id);
            params1.put("code", code);

            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=modifyCode", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * 按条码查询库存
     * @param keyword
     */

    public void queryStockByBarcode(String keyword, String pickup_id, String depot_id){

        try {
            // Shares act=Erp&op=queryStock with queryStockByKeyword but sends the search text
            // under scan_goods_barcode instead of pda_keyword.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=queryStock", this, null, context3, 15000);
            // The barcode is URL-encoded as UTF-8 before it is added, so "a b&c" is sent as
            // "a+b%26c". None of the other methods encode their values.
            receiver.addParam("scan_goods_barcode", URLEncoder.encode(keyword, "UTF-8"));
            receiver.addParam("pickup_id", pickup_id);
            receiver.addParam("depot_id", depot_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up one code through ResultReceiver rather than ApiRequest2, unlike the other AntiFake
     * calls, so code is sent as a plain parameter.
     */
    public  void queryCodeDetail(String code){
        try {
            ResultReceiver receiver = new ResultReceiver("act=AntiFake&op=queryCodeDetail", this, null);
            receiver.addParam("code", code);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 校验选择的商品
     * @param body
     */
    public void checkGoodsStock(String body){
        try {
            // The method name says checkGoodsStock, but the op is checkSelectGoods; the body is
            // forwarded as given.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=checkSelectGoods", this, null);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 按关键字查询库存
     * @param keyword
     */

    public void queryStockByKeyword(String keyword,  String pickup_id, String depot_id){

        try {
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=queryStock", this, null, context3, 15000);
            // The keyword is added raw, without the URL-encoding done in queryStockByBarcode.
            receiver.addParam("pda_keyword", keyword);
            receiver.addParam("pickup_id", pickup_id);
            receiver.addParam("depot_id", depot_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 按商品校验供应商
     */
    public void validateSupplierByGoodsIds( String body){

        try {
            // Uses the three-argument constructor and forwards the caller's serialised body.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=validateSupplierByGoodsIds", this, null);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除子码信息
     * @param select_ids  子码对应的id
     */

    public void deleteCode(String select_ids){

        try{
            // select_ids is sent as one string exactly as given, for example "5,9" stays "5,9"; it
            // is not split into an array.
            JSONObject params1 = new JSONObject();
            params1.put("select_ids", select_ids);
            // is_select_all is always "0" and is not set by the caller.
            params1.put("is_select_all", "0");
            ApiRequest2 request = new ApiRequest2("act=AntiFake&op=deleteCode", this, null, params1);
            request.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 获取调拨单信息
     */
    public void getTransferData(String order_id){

        try {
            // Fetches one transfer by order_id with the three-argument constructor.
            ResultReceiver receiver = new ResultReceiver("act=DepotTransfer&op=getData", this, null);
            receiver.addParam("order_id", order_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same order_id-only request shape as getTransferData, sent to the DepotTransfer obsolete op.
     */
    public void obsoleteTransfer(String order_id){

        try {
            ResultReceiver receiver = new ResultReceiver("act=DepotTransfer&op=obsolete", this, null);
            receiver.addParam("order_id", order_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 添加调拨单
     */
    public void addTransfer(String body) {

        try {
            // Creation goes through the constructor form with context3 and 15000, while
            // getTransferData and obsoleteTransfer use the three-argument form.
            ResultReceiver receiver = new ResultReceiver("act=DepotTransfer&op=add", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 单笔作废
     *  act=Erp&op=obsolete&order_id
     */
    public void obsoleteOrder(String order_id){

        try {
            // Same order_id-only request as obsoleteTransfer but for act=Erp, and it uses the
            // constructor with context3 and 15000.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=obsolete", this, null, context3, 15000);
            receiver.addParam("order_id", order_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     *添加草稿接口
     */

    public void addDraft(String body) {

        try {
            // Draft creation uses act=ErpPurchase; modifyDraft sends the same body shape to
            // modifyDraft.
            ResultReceiver receiver = new ResultReceiver("act=ErpPurchase&op=addDraft", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     *获取添加盘点单数据
     * @param id
     */
    public void getPlanDetail(String id) {
        try {

            // The single id is sent under the key "id".
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=getAddInventoryPlanData", this, null);
            receiver.addParam("id", id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }


    /**
     *盘点单明细
     * @param order_id
     */

    public void getOrderDetail(String order_id) {
        try {

            // Unlike getPlanDetail, the identifier here is sent under the key order_id.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=getInventoryPlanDetail", this, null);
            receiver.addParam("order_id", order_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }


    /**
     * 盘点单列表
     * @param pickup_id
     */

    public void getPlanList(String pickup_id) {
        try {
            // page is fixed at "1" and limit at "-1"; only pickup_id comes from the caller.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=getInventoryPlanList", this, null);
            receiver.addParam("page", "1");
            receiver.addParam("limit", "-1");
            receiver.addParam("pickup_id", pickup_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }


    /**
     * 查询订货单
     * @param order_id
     */

    public void getPurchase(String order_id) {
        try {
            // Both is_get_attachment and is_get_units are "1". getPurchaseForModify sends
            // is_modify in place of is_get_units on the same op.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=getPurchase", this, null);
            receiver.addParam("order_id", order_id);
            receiver.addParam("is_get_attachment", "1");
            receiver.addParam("is_get_units", "1");
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 查询订货单（修改用）
     * @param order_id
     */

    public void getPurchaseForModify(String order_id) {
        try {
            // Same op and order_id as getPurchase; is_modify "1" is added and is_get_units is left
            // out.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=getPurchase", this, null);
            receiver.addParam("order_id", order_id);
            receiver.addParam("is_get_attachment", "1");
            receiver.addParam("is_modify", "1");
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 盘点锁定库存
     * @param order_id
     */
    public void lockPlan(String order_id) {
        try {

            ResultReceiver receiver = new ResultReceiver("act=Erp&op=inventoryLockStock", this, null);
            // The caller's order_id is sent under the key "id", matching forceLockPlan.
            receiver.addParam("id", order_id);
            receiver.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 继续锁定盘点
     * @param id
     */
    public void forceLockPlan(String id) {
        try {

            // Identical to lockPlan except for the extra continue_lock_stock "1" parameter.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=inventoryLockStock", this, null);
            receiver.addParam("id", id);
            receiver.addParam("continue_lock_stock", "1");
            receiver.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 修改盘点明细
     * @param body
     */
    public void updateOrder(String body){
        try {
            // Counterpart of createOrder: the same body-only shape sent to
            // modifyInventoryPlanDetail.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=modifyInventoryPlanDetail", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Counterpart of addDraft: the same act=ErpPurchase body-only request, sent to the modifyDraft
     * op.
     */
    public void modifyDraft(String body){
        try {
            ResultReceiver receiver = new ResultReceiver("act=ErpPurchase&op=modifyDraft", this, null, context3, 15000);
            receiver.addParam("body", body);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *  获取等待处理的单据详情
     * @param order_id
     */


    public void queryWaitDetail(String order_id) {
        try {
            // Fetches one pending document by order_id; queryWaitList supplies the list side of
            // the same data.
            ResultReceiver receiver = new ResultReceiver("act=Erp&op=queryWaitDetail", this, null, context3, 15000);
            receiver.addParam("order_id", order_id);
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Forwards a caller-built body string to act=PrintPriceTag with the three-argument
     * constructor; like every method here it returns nothing, and the outcome arrives only through
     * onResult.
     */
    public void savePriceTagData(String body) {
        try {

            ResultReceiver receiver = new ResultReceiver("act=PrintPriceTag&op=savePriceTagData", this, null);
            receiver.addParam("body", body);

            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
