/*
 * Sends coupon requests to the server and applies the replies to the local coupon table through
 * CouponDao. A paged sync, a delete by id and an upload each start an HttpTask with this object as
 * callback. onResult picks a handler by task type and writes the reply's "datas" into the DAO. For
 * a sync it keeps requesting pages while "hasmore" is true. Every reply ends in sendResult, and
 * every sync reply also sends a coupon-download broadcast.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.db.dao.CouponDao;
import app.model2.Coupon;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.broadcast.StorePrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponsHttpInterface extends ResultDispatcher implements
        ResultCallback {

    public CouponsHttpInterface(Context context, Handler handler, int protocolType) {
        super(context, handler, protocolType);
    }

    /**
     * Wraps the one coupon returned by an upload reply in a single-item list, since updateCoupons
     * takes a list. It returns true on every path, and any exception propagates to onResult, which
     * catches it.
     */
    private boolean saveCoupon(JSONObject datas) throws JSONException {

        CouponDao couponDao = CouponDao.getInstance();

        List<Coupon> couponslist = new ArrayList<Coupon>();
        Coupon coupon = new Coupon(datas);
        couponslist.add(coupon);

        couponDao.updateCoupons(couponslist);

        return true;

    }

    /**
     * The reply's "coupons_id" is a comma-separated string, so "3,17" becomes {"3","17"} and a
     * single id gives a one-element array. A missing key throws before anything is deleted.
     */
    private boolean deleteCouponIds(JSONObject jsonObject) throws JSONException {
        String[] couponsIds = jsonObject.getString("coupons_id").split(",");

        CouponDao couponDao = CouponDao.getInstance();

        couponDao.deleteCoupons(couponsIds);

        return true;

    }

    /**
     * Applies one sync page: ids in the "ditems" array are deleted first, then each "citems"
     * object becomes a Coupon and the list is written with updateCoupons. Because deletion runs
     * first, an id in both arrays is removed and then written back. A missing "ditems" throws
     * before any change, but a missing "citems" throws after the deletions are done.
     */
    private boolean syncCouponsData(JSONObject jsonObject) throws JSONException {

        final String KEY_DELITEMS = "ditems";
        final String KEY_ADDITEMS = "citems";

        CouponDao couponDao = CouponDao.getInstance();

        // 删除
        JSONArray delItems = jsonObject.getJSONArray(KEY_DELITEMS);

        String[] couponsIds = new String[delItems.length()];

        // 获取id
        for (int i = 0; i < delItems.length(); i++) {

            couponsIds[i] = delItems.getString(i);

        }
        // 删除
        couponDao.deleteCoupons(couponsIds);

        // 添加
        List<Coupon> couponslist = new ArrayList<Coupon>();
        JSONArray addItems = jsonObject.getJSONArray(KEY_ADDITEMS);
        for (int i = 0; i < addItems.length(); i++) {

            JSONObject jobjStaff = addItems.getJSONObject(i);

            Coupon coupon = new Coupon(jobjStaff);
            couponslist.add(coupon);

        }

        // 插入
        couponDao.updateCoupons(couponslist);
        return true;

    }

    /**
     * Starts only the first page; later pages are chained from onResult.
     */
    public void requestSyncData() {


        try {
            HttpTask task = new HttpTask(
                    "act=coupons&op=syncdata", this, null);

            // The version is always "0" here. When "hasmore" is true, onResult requests the next
            // page with the version from the reply.
            task.addParam("version", "0");


            task.start();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
    /**
     * The local row is not touched here; it is removed only when the reply arrives and
     * deleteCouponIds reads the ids from its "coupons_id".
     */
    public void deleteCoupon(int couponid){
        HttpTask task = new HttpTask(
                "act=coupons&op=delete", this, null);

        task.addParam("coupons_id", String.valueOf(couponid));

        task.start();
    }

    /**
     * Builds the "content" JSON from the store name and label in StorePrefs plus the coupon's
     * name, amount and limit fields. If a put throws, the request still goes out with the keys
     * added so far. The local copy is written only from the reply, in saveCoupon.
     */
    public void uploadCoupon(Coupon coupon){


            JSONObject couponsKey = new JSONObject();

            try {
                couponsKey.put("store_name",StorePrefs.getInstance().getStoreName());
                couponsKey.put("store_head", StorePrefs.getInstance().getStoreLabel());

                couponsKey.put("coupons_name", coupon.couponName);
                couponsKey.put("coupons_money", coupon.money);
                couponsKey.put("limit_time", coupon.limitTime);
                couponsKey.put("limit_money", coupon.limitMoney);
                couponsKey.put("limit_sales", coupon.limitSales);
                couponsKey.put("limit_class", coupon.limitClass);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            HttpTask addTask = new HttpTask("act=coupons&op=addcoupons", this, null);

            addTask.addParam("content", couponsKey.toString());
            addTask.start();



    }
    @Override
    public void onResult(String taskType, Object tag, HttpResult httpResult) {
        // Never filled in this class, so sendResult always gets an empty bundle next to the raw
        // result.
        Bundle data = new Bundle();

        try {


            if (httpResult.isSuccess()) {
                JSONObject json = httpResult.getJson();

                JSONObject jsonObject = json.getJSONObject("datas");

                if ("act=coupons&op=syncdata" == taskType) {

                    if (syncCouponsData(jsonObject)) {

                        // "version" and "hasmore" sit at the top level beside "datas"; if either
                        // is missing, this throws after the page is already stored.
                        String version = json.getString("version");

                        boolean hasNext = json.getBoolean("hasmore");

                        // Each further page is another task with this object as callback, so
                        // onResult runs once per page until a reply says hasmore is false.
                        if (hasNext) {
                            System.out.println("version=" + version);
                            System.out.println("还有下一页");
                            HttpTask nextTask = new HttpTask(
                                    "act=coupons&op=syncdata", this, null);
                            nextTask.addParam("version", version);
                            nextTask.start();
                        } else {

                            Intent intent = new Intent();

                            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCouponsData");
                            context.sendBroadcast(intent);


                        }
                    } else {
                        Log.v("CouponsHttpInterface", "操作数据库失败");
                    }

                } else if ("act=coupons&op=delete" == taskType) {

                    if (!deleteCouponIds(jsonObject)) {

                        Log.v("CouponsHttpInterface", "操作数据库失败");
                    }
                } else if("act=coupons&op=addcoupons" ==taskType){
                    if (!saveCoupon(jsonObject)) {

                        Log.v("CouponsHttpInterface", "操作数据库失败");
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 同步请求结束后总是发送广播
        if ("act=coupons&op=syncdata" == taskType) {

            Intent intent = new Intent();

            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCouponsData");
            context.sendBroadcast(intent);

        }

        // Both catch blocks fall through, so this runs for every reply, including failed ones and
        // ones whose parsing threw.
        sendResult(data, httpResult);

    }

}
