/*
 * Keeps the local goods-house table in step with the server's catalogue, and sends catalogue goods
 * and barcode lookups to the API. Sync replies are applied page by page: deleted entries are
 * removed by barcode, changed items saved through GoodsHouseDao, and the sync requested again
 * while SyncPages reports a next page. After the last page a refresh broadcast goes out and the
 * handler gets one result. Barcode and upload replies reach the handler unchanged for the caller
 * to read.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.db.dao.GoodsHouseDao;
import app.model2.Goods2;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The goods house (the supplier's catalogue kept in goods_house): its sync, barcode lookups in
 * the product library, and putting catalogue goods on the store's shelf (reply: one {goods_id}
 * per goods sent, in order).
 */
public class GoodsHouseHandler extends ResultDispatcher implements ResultCallback {

    private static final String SYNC = "act=goods_house&op=syncdata";

    public GoodsHouseHandler(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void requestGoodsHouseSync(String version) {
        ApiRequest request = new ApiRequest(SYNC, this, null);
        request.addParam("version", version);
        request.start();
    }

    /** Product-library lookup: datas is a list of {name, price, specification, ...} for the barcode. */
    public void queryBarcode(String barcode) {
        // The reply is not stored; the caller reads datas from the forwarded result.
        ApiRequest request = new ApiRequest("act=goods_house&op=barcode", this, null);
        request.addParam("barcode", barcode);
        request.start();
    }

    public void uploadGoodsHouse(List<Goods2> goods) {
        try {
            // All goods go up in one goods parameter; if building the array throws, the error is
            // printed and no request goes out.
            JSONArray array = new JSONArray();
            for (Goods2 g : goods) {
                JSONObject o = new JSONObject();
                o.put("goods_name", g.goodsName);
                o.put("goods_price", g.goodsPrice);
                o.put("goods_desc", g.goodsDesc);
                o.put("goods_barcode", g.goodsBarcode);
                o.put("goods_figure", g.goodsFigure);
                o.put("gc_id", g.categoryId);
                array.put(o);
            }
            ApiRequest request = new ApiRequest("act=goods_house&op=upload", this, null);
            request.addParam("goods", array.toString());
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String action, Object caller, HttpResult result) {
        if (SYNC == action && result.isSuccess()) {
            try {
                JSONObject reply = result.getJson();
                JSONObject datas = reply.getJSONObject("datas");
                GoodsHouseDao dao = GoodsHouseDao.getInstance();
                // The deleted ids are handed to deleteByBarcodes, so for this table they are
                // matched as barcodes.
                dao.deleteByBarcodes(new ArrayList<String>(Arrays.asList(SyncPages.deletedIds(datas))));
                JSONArray items = SyncPages.changed(datas);
                List<Goods2> list = new ArrayList<Goods2>();
                for (int i = 0; i < items.length(); i++) {
                    list.add(new Goods2(items.getJSONObject(i)));
                }
                dao.saveGoods(list);
                // nextPage is asked with the key goodshouse; a non-null value becomes the version
                // for the next request.
                String next = SyncPages.nextPage(reply, "goodshouse");
                if (next != null) {
                    requestGoodsHouseSync(next);
                    return;
                }
                if (context != null) {
                    context.sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsHouse"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Pages saved before the failure stay in the table.
                result = new HttpResult(HttpResult.ResultCode.parse_error, "商品库数据解析失败");
            }
        }
        sendResult(new Bundle(), result);
    }
}
