/*
 * Talks to the server about the current store: it fetches store info, grade and global settings,
 * sends store and VIP updates, and checks for app updates. Most calls start an HttpTask with this
 * object as callback. onResult saves the replies for get_store, update_store, getGlobalData and
 * get_storegrade into StorePrefs, and replies to other tasks only reach sendResult. updateStore
 * and updateStoreField leave the pending change in fields so that the update_store reply can save
 * it locally, so only one update should be in flight at a time. The two version checks skip
 * HttpTask: they make a blocking GET and broadcast the raw response.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.config.ServerConfig;
import app.model2.StoreFeatures;
import app.model2.StoreInfo;
import app.broadcast.ContextBroadcaster;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreHttpInterface extends ResultDispatcher implements ResultCallback {

    /**
     * The last StoreInfo passed to updateStore. It is saved to StorePrefs when an update_store
     * reply arrives while fieldName is empty.
     */
    private StoreInfo store;

    /**
     * Set by the most recent version check; if building the URL fails, the previous value is used
     * again.
     */
    private String updateUrl;

    /**
     * 更新字段
     */
    private String fieldValue = "";

    /**
     * Together with fieldValue, this holds the single field last sent by updateStoreField. Empty
     * means the pending update_store came from updateStore and covers the whole store.
     */
    private String fieldName = "";


    public StoreHttpInterface(Context context, Handler handler,
                              int protocolType) {
        super(context, handler, protocolType);
    }

    /**
     * 获取全局配置
     */
    public void requestGlobalData() {
        try {
            HttpTask task = new HttpTask("act=Common&op=getGlobalData", this, null);

            // One request asks for both blocks that the getGlobalData branch reads back.
            task.addParam("type", "store_config,store_grade");

            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResult(String taskType, Object tag, HttpResult httpResult) {
        Bundle data = new Bundle();

        try {

            if (httpResult.isSuccess()) {
                JSONObject json = httpResult.getJson();

                if ("act=store&op=get_store" == taskType) {

                    if (!json.isNull("datas")) {

                        // Only the first element of "datas" is used. An empty array makes get(0)
                        // throw, which is caught below, so nothing is saved.
                        JSONArray array = json.getJSONArray("datas");

                        // 保存店铺信息
                        StoreInfo storeinfo = new StoreInfo(
                                (JSONObject) array.get(0));

                        // The reply is saved only when its store id equals the one already in
                        // StorePrefs. A reply for another store changes nothing and sends no
                        // refresh broadcast.
                        if (storeinfo.storeId == StorePrefs.getInstance()
                                .getStoreId()) {


                            StorePrefs.getInstance().saveStoreInfo(storeinfo);
                            StorePrefs.getInstance().saveStoreLevels(storeinfo);

                            // 发送广播
                            ContextBroadcaster.getInstance().sendAction(
                                    "com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
                        }
                    }

                } else if ("act=store&op=update_store" == taskType) {
                    // 更新店铺信息

                    if (TextUtils.isEmpty(fieldName)) {
                        // 多个字段
                        StorePrefs.getInstance().saveStoreInfo(store);
                    } else {

                        // These five fields are kept as ints and every other field as a string. An
                        // empty value saves 0. A non-numeric value throws, is caught below and
                        // leaves fieldName set.
                        if (fieldName.equals("prize_people")
                                || fieldName.equals("prize_numtimes")
                                || fieldName.equals("prize_mswitch")
                                || fieldName.equals("wxpay")
                                || fieldName.equals("cashpay")) {

                            StorePrefs.getInstance().saveInt(fieldName,
                                    TextUtils.isEmpty(fieldValue) ? 0
                                            : Integer.valueOf(fieldValue));

                        } else {

                            StorePrefs.getInstance().saveString(fieldName,
                                    fieldValue);
                        }

                        // Clearing fieldName makes the next update_store reply take the
                        // whole-store branch, unless updateStoreField runs again first.
                        fieldName = "";

                    }
                } else if ("act=Common&op=getGlobalData" == taskType) {
                    JSONObject jsonObject = json.getJSONObject("datas");

                    // Each flag is copied only when its key is present and not null, so a reply
                    // without it leaves the stored value as it was.
                    if (!jsonObject.isNull("store_config")) {
                        JSONObject storeConfig = jsonObject.getJSONObject("store_config");

                        if (!storeConfig.isNull("hzs_ctrl"))
                            StorePrefs.getInstance().setHzsCtrl(storeConfig.getString("hzs_ctrl"));

                        if (!storeConfig.isNull("sale_tax_rate_ctrl"))
                            StorePrefs.getInstance().setSaleTaxRateCtrl(storeConfig.getString("sale_tax_rate_ctrl"));

                        if (!storeConfig.isNull("purchase_tax_rate_ctrl"))
                            StorePrefs.getInstance().setPurchaseTaxRateCtrl(storeConfig.getString("purchase_tax_rate_ctrl"));

                        if (!storeConfig.isNull("cost_ctrl"))
                            StorePrefs.getInstance().setCostCtrl(storeConfig.getString("cost_ctrl"));
                    }

                    // The grade block follows the same rule for its one partner flag.
                    if (!jsonObject.isNull("store_grade")) {
                        JSONObject storeGrade = jsonObject.getJSONObject("store_grade");

                        if (!storeGrade.isNull("partner_ctrl"))
                            StorePrefs.getInstance().setPartnerCtrl(storeGrade.getString("partner_ctrl"));
                    }
                } else if ("act=store&op=get_storegrade" == taskType) {
                    // A missing "datas" array throws here, and an empty one is ignored by
                    // saveStoreGrade.
                    saveStoreGrade(json.getJSONArray("datas"));

                }

            }

        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs for every reply, including task types with no branch above and replies whose
        // parsing threw.
        sendResult(data, httpResult);

    }

    /**
     * 更新店铺信息
     */
    public void updateStoreField(String fieldName, String fieldValue) {
        try {

            // Stored before the request starts, so onResult can save the same field locally once
            // the reply arrives.
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;

            HttpTask task = new HttpTask("act=store&op=update_store", this, null);

            JSONObject obj = new JSONObject();
            // Only this one key is sent: ("wxpay","1") goes out as {"wxpay":"1"}. The value is
            // sent as a string even for the fields that are saved locally as ints.
            obj.put(fieldName, fieldValue);

            task.addParam("store", obj.toString());

            System.out.println(obj.toString());
            task.start();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * 获取店铺等级
     */
    public void requestStoreGrade(int storeId) {

        try {

            HttpTask task = new HttpTask(
                    "act=store&op=get_storegrade", this, null);

            // The reply is handled by the get_storegrade branch, which saves the first grade entry
            // through saveStoreGrade.
            task.addParam("storeid", String.valueOf(storeId));

            task.start();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * 请求店铺等级
     */

    public void requestGrade() {
        try {
            // onResult has no branch for get_grade, so this reply only reaches sendResult.
            HttpTask task = new HttpTask("act=store&op=get_grade", this, null);

            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取所有店铺等级
     *
     * @param storeGrade
     */
    public void requestAllStoreGrades(int storeGrade) {
        try {
            // Like get_grade, this reply is not saved locally by onResult.
            HttpTask task = new HttpTask("act=store&op=get_allstoregrade", this, null);

            task.addParam("store_grade", String.valueOf(storeGrade));

            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取该店铺摇摇信息
     */
    public void requestYaoyao() {
        try {
            // No branch in onResult handles this task, so its reply only reaches sendResult.
            HttpTask task = new HttpTask("act=store&op=get_storeyaoyao", this, null);

            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStore(int storeId) {
        try {
            HttpTask task = new HttpTask(
                    "act=store&op=get_store", this, null);


            // Two tasks start here, store info and then grade, and each reply is saved by its own
            // branch in onResult.
            task.addParam("storeid", String.valueOf(storeId));

            task.start();
            requestStoreGrade(storeId);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * 更新会员VIP
     */
    public void updateMemberVip(int memberVip) {
        try {
            // onResult does not handle updateVip, so nothing is written to StorePrefs on reply.
            HttpTask task = new HttpTask("act=store&op=updateVip", this, null);

            task.addParam("member_vip", String.valueOf(memberVip));

            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新店铺yz
     */
    public void updateStoreYz(int storeYz) {
        try {
            // The reply to updateyz is not saved locally either; it only reaches sendResult.
            HttpTask task = new HttpTask("act=store&op=updateyz", this, null);

            task.addParam("store_yz", String.valueOf(storeYz));

            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存店铺等级信息
     *
     * @param storejsonarray
     */
    public void saveStoreGrade(JSONArray storejsonarray) {
        try {
            // Only the first entry is used. An empty array saves nothing, and any parse error is
            // printed and dropped.
            if (storejsonarray.length() > 0) {
                JSONObject jsonobject = storejsonarray.getJSONObject(0);
                StoreFeatures storeFeatures = new StoreFeatures(jsonobject);
                StorePrefs.getInstance().saveStoreLevels(storeFeatures);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void checkUpdate(int requestNum) {

        try {
            // The variable called versionCode holds the package's versionName. It goes with the
            // channel_id meta-data into String.format on UrlConfig.checkVersionUrl.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String versionCode = info.versionName;

            String channelId = DeviceUtils.getMetaData(context, "channel_id");
            this.updateUrl = String.format(UrlConfig.checkVersionUrl, versionCode, channelId);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HttpURLConnection urlConnection = null;
        try {
            // If updateUrl was never set, new URL throws and the generic catch prints it, so no
            // broadcast is sent.
            URL url = new URL(updateUrl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);

            // Both values are in milliseconds. 10000 ms is 10 s.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("User-Agent",
                    "XunXin/Biz/Android/1.0");

            // getResponseCode performs the request on the calling thread and can block for up to
            // the timeouts, so Android does not allow this method on the main thread.
            int responseCode = urlConnection.getResponseCode();
            Log.v("post", "http responseCode == " + responseCode);
            // Only a 200 reply is read and broadcast. Any other code returns without a broadcast,
            // and the finally block still disconnects.
            if (responseCode == 200) {
                InputStream in = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));
                StringBuilder returnStringBuffer = new StringBuilder();
                String curLine = "";

                // readLine drops line breaks, so the "response" extra is the body with its lines
                // joined.
                while ((curLine = bufferedReader.readLine()) != null) {

                    returnStringBuffer.append(curLine);
                }

                bufferedReader.close();

                in.close();
                urlConnection.disconnect();

                String responseString = returnStringBuffer.toString();

                Intent intent = new Intent();
                intent.putExtra("response", responseString);

                // requestNum 0 selects the first update action and any other value the second, so
                // the caller's number decides which receivers get the response.
                if (requestNum == 0) {

                    intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin");
                } else {

                    intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin2");
                }

                context.sendBroadcast(intent);

                return;
            }
            return;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after the explicit disconnect on success.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * 检查盘点应用的版本更新
     */
    public void checkStocktakeUpdate(int requestNum) {

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String versionCode = info.versionName;

            String channelId = DeviceUtils.getMetaData(context, "channel_id");
            // The URL is built from the server base with app=stocktake. %1$s takes the versionName
            // and %2$s the channel id, so version 2.1 and channel 5 give
            // ...checkversion.php?app=stocktake&version=2.1&channelid=5.
            this.updateUrl = String.format(ServerConfig.getServerUrl()
                            + "/update/checkversion.php?app=stocktake&version=%1$s&channelid=%2$s",
                    versionCode, channelId);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(updateUrl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("User-Agent",
                    "XunXin/Biz/Android/1.0");

            int responseCode = urlConnection.getResponseCode();
            Log.v("post", "http responseCode == " + responseCode);
            // Same handling as checkUpdate: only a 200 body is read, and other codes return
            // silently.
            if (responseCode == 200) {
                InputStream in = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));
                StringBuilder returnStringBuffer = new StringBuilder();
                String curLine = "";

                while ((curLine = bufferedReader.readLine()) != null) {

                    returnStringBuffer.append(curLine);
                }

                bufferedReader.close();

                in.close();
                urlConnection.disconnect();

                String responseString = returnStringBuffer.toString();

                Intent intent = new Intent();
                intent.putExtra("response", responseString);

                // These are the same two actions checkUpdate uses, so a receiver cannot tell which
                // check produced the response.
                if (requestNum == 0) {

                    intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin");
                } else {

                    intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin2");
                }

                context.sendBroadcast(intent);

                return;
            }
            return;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * 请求店铺VIP设置
     */
    public void requestStoreVip() {
        try {
            // onResult has no storevip branch, so the settings only reach the caller through
            // sendResult.
            HttpTask task = new HttpTask("act=storevip&op=get_storevip", this, null);
            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新店铺VIP设置
     */

    public void updateStoreVip(int vipLevel, double vipPrice, double vipDiscount) {

        try {

            // The price keeps two decimals and the discount one, so 12.5 becomes "12.50" and 8
            // becomes "8.0". The decimal separator is always a dot.
            DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));//构造方法的字符格式这里如果小数不足2位,会以0补足.
            DecimalFormat decimalFormat1 = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));//构造方法的字符格式这里如果小数不足1位,会以0补足.
            String p = decimalFormat.format(vipPrice);//format 返回的是字符串
            String d = decimalFormat1.format(vipDiscount);

            HttpTask task = new HttpTask("act=storevip&op=update",
                    this, null);

            // The level goes out as a plain decimal string, and the formatted price and discount
            // are sent beside it. The reply is not saved locally.
            task.addParam("vip_level", String.valueOf(vipLevel));
            task.addParam("vip_price", p);
            task.addParam("discount", d);

            task.start();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void updateStore(StoreInfo store) {

        try {
            // Keeping the object and clearing fieldName makes the update_store reply save this
            // whole StoreInfo rather than a single field.
            this.store = store;
            this.fieldName = "";

            HttpTask task = new HttpTask("act=store&op=update_store", this, null);


            JSONObject obj = new JSONObject();
            // Every field is sent on each call, so the server receives the full store record even
            // when only one value changed.
            obj.put("store_id", store.storeId);
            obj.put("store_name", store.storeName);
            obj.put("store_company_name", store.companyName);
            obj.put("store_tel", store.storeTel);
            obj.put("store_label", store.label);
            obj.put("store_address", store.address);
            obj.put("description", store.description);
            obj.put("store_workingtime", store.workingHours);
            obj.put("store_sendtime", store.deliveryTime);
            obj.put("position", store.position);
            obj.put("longitude", store.longitude);
            obj.put("latitude", store.latitude);
            obj.put("store_img", store.imageUrl);
            obj.put("wxpay", store.wxPay);
            obj.put("cashpay", store.cashPay);
            obj.put("unionpay", store.unionPay);
            obj.put("balancepay", store.balancePay);
            obj.put("alipay", store.alipay);
            obj.put("bindordertel", store.bindOrderTel);
            obj.put("isshow", store.isShow);
            obj.put("order_sharkmoney",store.sharkMoney);
            obj.put("order_sharknum",store.sharkNum);

            obj.put("distance_info",store.distanceInfo);
            obj.put("register_coupons",store.registerCoupons);
            obj.put("recommend_coupons",store.recommendCoupons);
            obj.put("signa_info",store.signaInfo);
            obj.put("register_coupons_info",store.registerCouponsInfo);
            obj.put("recommend_coupons_info",store.recommendCouponsInfo);



            task.addParam("store", obj.toString());

            System.out.println(obj.toString());
            // The JSON is printed to standard output before the task starts.
            task.start();
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

}
