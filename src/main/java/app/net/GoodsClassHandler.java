/*
 * Fetches goods categories from the API, replaces the local ones through ClassDao, and uploads
 * added or changed categories. The three fetch actions share one reply path. Each item becomes a
 * GoodsCategory, its store_id may be rewritten depending on which action asked, and the matching
 * table is cleared and refilled inside one transaction. A refresh broadcast follows a saved reply,
 * then the handler gets the result, or a parse_error result when saving or parsing failed. Upload
 * replies are passed on as they come.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import app.db.dao.ClassDao;
import app.model2.GoodsCategory;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import com.obnovia.srv.im.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Goods categories (xxclass): the store's own set and the default/supplier sets (kept with
 * store_id -1 for the goods house). Replies carry the categories as an array in datas.
 */
public class GoodsClassHandler extends ResultDispatcher implements ResultCallback {

    private static final String ALL = "act=goods_class&op=getall";
    private static final String DEFAULTS = "act=goods_class&op=getdefault";
    private static final String SUPPLIER_DEFAULTS = "act=goods_class&op=getsupplierdefault";

    public GoodsClassHandler(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    /** The store's categories; they replace the stored ones. */
    public void requestAllClasses() {
        new ApiRequest(ALL, this, null).start();
    }

    /** The platform's default categories, stored as the store's own (to be uploaded next). */
    public void requestDefaultClasses() {
        new ApiRequest(DEFAULTS, this, null).start();
    }

    /** The supplier's (supermarket) default categories, stored as the goods-house set. */
    public void requestSupplierDefaultClasses() {
        new ApiRequest(SUPPLIER_DEFAULTS, this, null).start();
    }

    public void uploadNewClasses(List<GoodsCategory> classes) {
        upload("act=goods_class&op=addclass", classes);
    }

    public void uploadClassUpdates(List<GoodsCategory> classes) {
        upload("act=goods_class&op=updateclass", classes);
    }

    /**
     * Each category becomes one JSON object, and the whole array travels as the single classes
     * parameter; if building it throws, the error is printed and no request is sent.
     */
    private void upload(String action, List<GoodsCategory> classes) {
        try {
            JSONArray array = new JSONArray();
            for (GoodsCategory c : classes) {
                JSONObject o = new JSONObject();
                o.put("gc_id", c.id);
                o.put("gc_mb_id", c.memberId);
                o.put("gc_parent_id", c.parentId);
                o.put("gc_mb_parent_id", c.memberParentId);
                o.put("store_id", c.storeId);
                o.put("gc_sort", c.sort);
                o.put("isdelete", c.deleted);
                o.put("gc_name", c.name);
                array.put(o);
            }
            ApiRequest request = new ApiRequest(action, this, null);
            request.addParam("classes", array.toString());
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String action, Object caller, HttpResult result) {
        // These flags record which fetch the reply answers, because the fetches differ in store_id
        // and in which table is cleared.
        boolean all = ALL == action;
        boolean defaults = DEFAULTS == action;
        boolean supplier = SUPPLIER_DEFAULTS == action;
        if ((all || defaults || supplier) && result.isSuccess()) {
            try {
                // optJSONArray gives null when datas is missing or not an array; the loop then
                // adds nothing, and the clear below still runs.
                JSONArray items = result.getJson().optJSONArray("datas");
                List<GoodsCategory> list = new ArrayList<GoodsCategory>();
                int storeId = AppSettings.getInstance().getStoreId();
                for (int i = 0; items != null && i < items.length(); i++) {
                    GoodsCategory c = new GoodsCategory(items.getJSONObject(i));
                    // Default categories take the current store's id, e.g. 57 for store 57;
                    // supplier defaults take -1 to mark the goods-house set; getall keeps the
                    // store_id from the reply.
                    if (defaults) {
                        c.storeId = storeId;
                    } else if (supplier) {
                        c.storeId = -1;
                    }
                    list.add(c);
                }
                ClassDao dao = ClassDao.getInstance();
                // The clear and the inserts share one transaction, so a failed insert keeps the old rows.
                SQLiteDatabase db = dao.getWriteDatabase();
                boolean saved;
                db.beginTransaction();
                try {
                    // Supplier defaults replace only the default table; getall and getdefault
                    // clear the store's table.
                    if (supplier) {
                        dao.clearDefaultTable();
                    } else {
                        dao.clearTable();
                    }
                    saved = dao.insertAllClasses(list);
                    // Without setTransactionSuccessful, endTransaction rolls back, so the clear is
                    // undone too.
                    if (saved) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    // This runs in finally so that an exception from the clear or the insert still
                    // ends the transaction before the outer catch turns it into parse_error.
                    db.endTransaction();
                }
                if (!saved) {
                    result = new HttpResult(HttpResult.ResultCode.parse_error, "分类保存失败");
                } else if (context != null) {
                    context.sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = new HttpResult(HttpResult.ResultCode.parse_error, "分类数据解析失败");
            }
        }
        sendResult(new Bundle(), result);
    }
}
