/*
 * Keeps a store's profile, plan limits, permission flags and device settings in the private
 * SharedPreferences file named "store", and rebuilds them as StoreInfo and StoreFeatures objects.
 * The static Context must be set through setContext before getInstance first builds the shared
 * object, because the constructor opens the file from it. saveStoreInfo and saveStoreLevels write
 * many keys in one editor each. getStoreInfo, getStoreLevels and the single-key getters read those
 * keys back with fixed defaults, so a key's name and value type must match on both sides.
 * getStoreInfo also parses the "distance_info" JSON into ShippingRule objects, ordered by
 * DistanceComparator.
 */
package app.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.model2.ShippingRule;
import app.model2.StoreFeatures;
import app.model2.StoreInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every accessor goes through the one SharedPreferences object held by the instance. Android
 * returns the same SharedPreferences object for the same file name within a process, so a write
 * made through one instance is seen by any other.
 */
public class StorePrefs {

    /**
     * Shared by all instances and read only by the constructor. It stays null until setContext is
     * called, so constructing before that throws a NullPointerException.
     */
    private static Context context;
    /**
     * Opened once in the constructor and used by every getter and setter below.
     */
    private SharedPreferences preferences;
    /**
     * Set lazily by getInstance. It is public and not final, so other code can replace or clear
     * it; after a clear, the next getInstance builds a new object.
     */
    public static StorePrefs instance;

    /**
     * Must run before getInstance or new StorePrefs(). Setting a different context later does not
     * affect instances already built, because they keep the preferences they opened.
     */
    public static void setContext(Context context1) {
        context = context1;
    }

    /**
     * Builds the object on the first call and returns that same object on every later call while
     * the field is unchanged.
     */
    public static StorePrefs getInstance() {
        if (instance == null) {
            instance = new StorePrefs();
        }
        return instance;
    }

    /**
     * Opens the file in MODE_PRIVATE. The constructor is public, so extra instances can exist, but
     * all of them read and write the same "store" file.
     */
    public StorePrefs() {
        preferences = context.getSharedPreferences("store",
                Context.MODE_PRIVATE);
    }

    /**
     * Gives callers direct access to the file, for keys this class has no accessor for.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    public int getLaiDanDaYinSwitch() {
        return preferences.getInt("lai_dan_da_yin_switch", 0);
    }

    /**
     * commit() writes synchronously on the calling thread. Its boolean result is not checked by
     * this setter or by the other commit-based setters.
     */
    public void setLaiDanDaYinSwitch(int laiDanDaYinSwitch) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lai_dan_da_yin_switch", laiDanDaYinSwitch);
        editor.commit();
    }

    /**
     * Shares the "vip_endtime" key with saveStoreInfo, so whichever of the two runs later decides
     * the stored value.
     */
    public long getVipEndtime() {
        return preferences.getLong("vip_endtime", 0);
    }

    public void setVipEndtime(long vipEndtime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("vip_endtime", vipEndtime);
        editor.commit();
    }

    /**
     * Copies the StoreInfo fields into one editor and commits once at the end. An exception thrown
     * before the commit, for example from a null storeInfo, is printed, and none of the batch is
     * written. Passing null to putString removes that key, so a later read returns the getter's
     * default instead. The goodsList field is not saved; only the raw distanceInfo text is stored,
     * and getStoreInfo rebuilds the list from it.
     */
    public void saveStoreInfo(StoreInfo storeInfo) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("store_id", storeInfo.storeId);
            editor.putString("store_name", storeInfo.storeName);
            editor.putString("store_company_name", storeInfo.companyName);
            editor.putString("store_address", storeInfo.address);
            editor.putString("store_tel", storeInfo.storeTel);
            editor.putString("store_label", storeInfo.label);
            editor.putString("local_label", storeInfo.notes);
            editor.putString("description", storeInfo.description);
            editor.putString("store_workingtime", storeInfo.workingHours);
            editor.putString("store_sendtime", storeInfo.deliveryTime);
            editor.putString("position", storeInfo.position);
            // Doubles are stored as text via String.valueOf, so 120.5 becomes "120.5".
            // getStoreInfo parses that text back with Double.valueOf.
            editor.putString("longitude", String.valueOf(storeInfo.longitude));
            editor.putString("latitude", String.valueOf(storeInfo.latitude));
            editor.putString("store_img", storeInfo.imageUrl);
            editor.putString("exchange_rule", storeInfo.exchangeRule);
            editor.putInt("prize_people", storeInfo.prizePeople);
            editor.putInt("prize_numtimes", storeInfo.prizeTimes);
            editor.putInt("prize_mswitch", storeInfo.prizeSwitch);
            // Stored as text, like longitude and latitude, and read back as a double.
            editor.putString("sendmoney", String.valueOf(storeInfo.sendMoney));
            editor.putInt("cashpay", storeInfo.cashPay);
            editor.putInt("wxpay", storeInfo.wxPay);
            editor.putInt("alipay", storeInfo.alipay);
            editor.putInt("unionpay", storeInfo.unionPay);
            editor.putInt("balancepay", storeInfo.balancePay);
            editor.putString("bindordertel", storeInfo.bindOrderTel);
            // 商家是否有团购商品
            editor.putInt("storeyz", storeInfo.storeYz);
            // memberVip2 goes to "member_vip", the key getMemberVip reads. memberVip is stored
            // separately under "mvip" further down.
            editor.putInt("member_vip", storeInfo.memberVip2);

            // These limit and grade keys are also written by saveStoreLevels, so whichever of the
            // two methods runs last decides their values.
            editor.putInt("store_grade", storeInfo.storeGrade);
            editor.putInt("member_num", storeInfo.memberNum);
            editor.putInt("goods_num", storeInfo.goodsNum);
            editor.putInt("shake", storeInfo.shake);
            editor.putInt("notice", storeInfo.notice);
            editor.putInt("advertise_num", storeInfo.advertiseNum);
            editor.putInt("member_map", storeInfo.memberMap);
            editor.putInt("seller_num", storeInfo.sellerNum);
            editor.putInt("zhuanqu_num", storeInfo.zhuanquNum);
            editor.putInt("goodscode_num", storeInfo.goodsCodeNum);
            // Price is kept as a string on both sides and read back with default "0", so it is
            // never parsed here.
            editor.putString("price", storeInfo.price);
            editor.putString("store_owner", storeInfo.memberName);
            editor.putInt("gclass", storeInfo.goodsClass);
            editor.putInt("commission", storeInfo.commission);
            editor.putInt("gsale", storeInfo.goodsSale);
            editor.putInt("ghot", storeInfo.goodsHot);
            editor.putInt("put_ad", storeInfo.putAd);
            editor.putInt("mvip", storeInfo.memberVip);
            // 套餐
            editor.putString("store_extra", storeInfo.storeExtra);
            // Extra allowances are stored apart from the base limits. getMemberTotal,
            // getGoodsTotal, getSellerTotal, getGoodsCodeTotal and getAdvertiseCount add them to
            // the base values.
            editor.putInt("extra_membernum", storeInfo.extraMemberNum);
            editor.putInt("extra_goodsnum", storeInfo.extraGoodsNum);
            editor.putInt("extra_advertisenum", storeInfo.extraAdvertiseNum);
            editor.putInt("extra_sellernum", storeInfo.extraSellerNum);
            editor.putInt("extra_goodscode", storeInfo.extraGoodsCode);


            // 显示
            editor.putInt("member_grade", storeInfo.memberGrade);
            editor.putInt("goods_grade", storeInfo.goodsGrade);
            editor.putInt("shake_grade", storeInfo.shakeGrade);
            editor.putInt("advertise_grade", storeInfo.advertiseGrade);
            editor.putInt("membermap_grade", storeInfo.memberMapGrade);
            editor.putInt("notice_grade", storeInfo.noticeGrade);
            editor.putInt("sellernum_grade", storeInfo.sellerNumGrade);
            editor.putInt("zhuanqunum_grade", storeInfo.zhuanquNumGrade);
            editor.putInt("goodscode_grade", storeInfo.goodsCodeGrade);
            editor.putInt("putad_grade", storeInfo.putAdGrade);
            editor.putInt("commission_grade", storeInfo.commissionGrade);

            // 服务通道
            editor.putInt("channel_id", storeInfo.channelId);
            editor.putInt("union_channel_id", storeInfo.unionChannelId);
            // 服务通道类型  0 面对面   1 自助
            editor.putInt("channel_type", storeInfo.channelType);
            // Stored as text and read back by getStoreInfo with Double.valueOf, like the other
            // double fields.
            editor.putString("order_sharkmoney",
                    String.valueOf(storeInfo.sharkMoney));
            editor.putInt("order_sharknum", storeInfo.sharkNum);
            editor.putInt("store_parenttype_id", storeInfo.parentTypeId);
            editor.putInt("store_childtype_id", storeInfo.childTypeId);
            // 注册或推荐免费发券
            editor.putInt("register_coupons", storeInfo.registerCoupons);
            editor.putInt("recommend_coupons", storeInfo.recommendCoupons);
            // 店铺配送费说明等信息
            editor.putString("distance_info", storeInfo.distanceInfo);
            // 签到单人金额;vip倍数
            editor.putString("signa_info", storeInfo.signaInfo);
            // 推广链接用
            editor.putString("from", storeInfo.fromName);
            // 地区名
            editor.putString("mall_name", storeInfo.mallName);
            // 保证金链接
            editor.putString("deposit_url", storeInfo.depositUrl);

            editor.putInt("cl_wxpay", storeInfo.clWxPay);
            editor.putInt("cl_cashpay", storeInfo.clCashPay);
            editor.putInt("cl_balancepay", storeInfo.clBalancePay);
            editor.putInt("cl_unionpay", storeInfo.clUnionPay);
            editor.putInt("cl_alipay", storeInfo.clAlipay);
            // Every save resets "jm_tishi" to 0, whatever storeInfo holds, so any value set
            // through setJmTishi lasts only until the next profile save.
            editor.putInt("jm_tishi",0);
            editor.putInt("privilege", storeInfo.privilege);
            // goods_rate stays a string and is read back with default "0" rather than being
            // parsed.
            editor.putString("goods_rate", storeInfo.goodsRate);
            editor.putInt("rateswitch", storeInfo.rateSwitch);
            editor.putInt("storesum_score", storeInfo.storeSumScore);
            editor.putInt("supplier_switch", storeInfo.supplierSwitch);

            editor.putInt("costPms", storeInfo.costPms);
            editor.putString("store_domain", storeInfo.storeDomain);
            editor.putString("map_type", storeInfo.mapType);
            editor.putString("discount_type",storeInfo.discountType);
            // Replaces whatever setVipEndtime stored earlier with the value carried in storeInfo.
            editor.putLong("vip_endtime",storeInfo.vipEndTime);
            editor.putString("currency_symbol",storeInfo.currencySymbol);
            editor.putString("currency_unit",storeInfo.currencyUnit);
            editor.putString("courier_switch",storeInfo.courierSwitch);
            editor.putString("download_share_url",storeInfo.downloadShareUrl);
            editor.putString("pickup_sale_type",storeInfo.pickupSaleType);
            editor.putInt("channel_type", storeInfo.channelType);
            editor.putInt("store_type", storeInfo.storeType);
            // 货号使用版(0：隐藏，1：手动输入，2：自动生成)
            editor.putString("goods_unit_ctrl", storeInfo.goodsUnitCtrl);
            editor.putInt("main_store", storeInfo.mainStore);
            // The single commit that writes the whole batch at once.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** How many goods zones (专区) the store's grade allows. */
    public int getMaxAreaCount() {
        // Builds a complete StoreInfo, including parsing the shipping rules, to read one field.
        // Unlike getZhuanquCount, the result is not capped: a stored 12 is returned as 12.
        return getStoreInfo().zhuanquNum;
    }

    /**
     * Builds a fresh StoreInfo on every call, so changes to the returned object are not persisted
     * until it is passed to saveStoreInfo. Missing keys fall back to defaults: 0 or empty text for
     * most fields; 1 for store_grade, ghot, gsale, mvip and privilege; -1 for the two channel ids,
     * channel_type and store_type; and "0" for price, signa_info and goods_rate.
     */
    public StoreInfo getStoreInfo() {
        StoreInfo storeInfo = new StoreInfo();
        storeInfo.storeId = preferences.getInt("store_id", 0);
        storeInfo.storeName = preferences.getString("store_name", "");
        storeInfo.companyName = preferences.getString("store_company_name", "");
        storeInfo.address = preferences.getString("store_address",
                "");
        storeInfo.storeTel = preferences
                .getString("store_tel", "");
        storeInfo.label = preferences
                .getString("store_label", "");
        storeInfo.notes = preferences.getString("local_label",
                "");
        storeInfo.description = preferences
                .getString("description", "");
        storeInfo.workingHours = preferences.getString(
                "store_workingtime", "");
        storeInfo.deliveryTime = preferences.getString(
                "store_sendtime", "");
        storeInfo.position = preferences
                .getString("position", "");
        // If the stored text is not a number, Double.valueOf throws a NumberFormatException, and
        // this method does not catch it. Values written by saveStoreInfo come from
        // String.valueOf(double), so they parse, and the default "0" parses to 0.0.
        storeInfo.longitude = Double.valueOf(preferences
                .getString("longitude", "0"));
        storeInfo.latitude = Double.valueOf(preferences
                .getString("latitude", "0"));
        storeInfo.advertiseNum = preferences.getInt("advertise_num",
                0);
        storeInfo.sellerNum = preferences.getInt("seller_num", 0);

        storeInfo.imageUrl = preferences.getString("store_img",
                "");
        storeInfo.exchangeRule = preferences.getString(
                "exchange_rule", "");
        storeInfo.prizePeople = preferences.getInt("prize_people", 0);
        storeInfo.prizeTimes = preferences.getInt("prize_numtimes", 0);
        storeInfo.prizeSwitch = preferences.getInt("prize_mswitch", 0);
        // Parsed the same way as longitude. A missing key gives 0.0.
        storeInfo.sendMoney = Double.valueOf(preferences.getString(
                "sendmoney", "0"));
        ImClientFacade.getInstance().getUserId();
        // Defaults to 1, not 0, so a store with no saved grade reads as grade 1. getStoreGrade and
        // getStoreLevels use the same default.
        storeInfo.storeGrade = preferences.getInt("store_grade", 1);
        storeInfo.memberNum = preferences.getInt("member_num", 0);
        storeInfo.goodsNum = preferences.getInt("goods_num", 0);
        storeInfo.shake = preferences.getInt("shake", 0);
        storeInfo.notice = preferences.getInt("notice", 0);
        storeInfo.advertiseNum = preferences.getInt("advertise_num",
                0);
        storeInfo.memberMap = preferences.getInt("member_map", 0);
        storeInfo.sellerNum = preferences.getInt("seller_num", 0);
        storeInfo.zhuanquNum = preferences.getInt("zhuanqu_num", 0);
        storeInfo.goodsCodeNum = preferences.getInt("goodscode_num", 0);
        storeInfo.price = preferences.getString("price", "0");
        storeInfo.memberName = preferences.getString("store_owner", "");

        storeInfo.goodsClass = preferences.getInt("gclass", 0);
        // ghot and gsale default to 1, the same as in getStoreLevels, so these two flags read as 1
        // before anything is saved.
        storeInfo.goodsHot = preferences.getInt("ghot", 1);
        storeInfo.goodsSale = preferences.getInt("gsale", 1);
        storeInfo.commission = preferences.getInt("commission", 0);
        storeInfo.putAd = preferences.getInt("put_ad", 0);
        storeInfo.memberVip = preferences.getInt("mvip", 1);
        storeInfo.storeExtra = preferences.getString("store_extra", "");
        storeInfo.extraMemberNum = preferences.getInt(
                "extra_membernum", 0);
        storeInfo.extraGoodsNum = preferences.getInt("extra_goodsnum",
                0);
        storeInfo.extraAdvertiseNum = preferences.getInt(
                "extra_advertisenum", 0);
        storeInfo.extraSellerNum = preferences.getInt(
                "extra_sellernum", 0);
        storeInfo.extraGoodsCode = preferences.getInt("extra_goodscode",
                0);
        storeInfo.memberGrade = preferences.getInt("member_grade", 0);
        storeInfo.goodsGrade = preferences.getInt("goods_grade", 0);
        storeInfo.shakeGrade = preferences.getInt("shake_grade", 0);
        storeInfo.advertiseGrade = preferences.getInt(
                "advertise_grade", 0);
        storeInfo.memberMapGrade = preferences.getInt(
                "membermap_grade", 0);
        storeInfo.noticeGrade = preferences.getInt("notice_grade",
                0);
        storeInfo.sellerNumGrade = preferences.getInt(
                "sellernum_grade", 0);
        storeInfo.zhuanquNumGrade = preferences.getInt(
                "zhuanqunum_grade", 0);
        storeInfo.goodsCodeGrade = preferences.getInt("goodscode_grade",
                0);
        storeInfo.putAdGrade = preferences.getInt("putad_grade", 0);
        storeInfo.commissionGrade = preferences.getInt("commission_grade",
                0);

        storeInfo.cashPay = preferences.getInt("cashpay", 0);
        storeInfo.wxPay = preferences.getInt("wxpay", 0);
        storeInfo.alipay = preferences.getInt("alipay", 0);
        storeInfo.unionPay = preferences.getInt("unionpay", 0);
        storeInfo.balancePay = preferences.getInt("balancepay", 0);
        storeInfo.storeYz = preferences.getInt("storeyz", 0);
        storeInfo.memberVip2 = preferences.getInt("member_vip", 0);

        // -1 rather than 0 marks an unset channel, matching getChannelId and getUnionChannelId.
        storeInfo.channelId = preferences.getInt("channel_id", -1);
        storeInfo.unionChannelId = preferences.getInt("union_channel_id",
                -1);
        storeInfo.channelType = preferences.getInt("channel_type",
                -1);

        // Text parsed to a double, with the same NumberFormatException rule as longitude.
        storeInfo.sharkMoney = Double.valueOf(preferences.getString(
                "order_sharkmoney", "0"));
        storeInfo.sharkNum = preferences.getInt("order_sharknum", 0);
        storeInfo.distanceInfo = preferences.getString("distance_info",
                "");
        storeInfo.registerCoupons = preferences.getInt(
                "register_coupons", 0);
        storeInfo.recommendCoupons = preferences.getInt(
                "recommend_coupons", 0);
        // goodsList is filled next from the same "distance_info" key, parsed as JSON and sorted,
        // so distanceInfo and goodsList both come from the same saved text.
        storeInfo.signaInfo = preferences.getString("signa_info", "0");
        // 配送方式设置
        storeInfo.goodsList = getDistanceList();

        storeInfo.fromName = preferences.getString("from", "");
        storeInfo.mallName = preferences.getString("mall_name", "");
        storeInfo.depositUrl = preferences.getString("deposit_url",
                "");
        storeInfo.clAlipay = preferences.getInt("cl_alipay", 0);
        storeInfo.clBalancePay = preferences.getInt("cl_balancepay", 0);
        storeInfo.clCashPay = preferences.getInt("cl_cashpay", 0);
        storeInfo.clUnionPay = preferences.getInt("cl_unionpay", 0);
        storeInfo.clWxPay = preferences.getInt("cl_wxpay", 0);
        storeInfo.bindOrderTel = preferences.getString("bindordertel",
                "");
        // privilege defaults to 1, the same as getPrivilege.
        storeInfo.privilege = preferences.getInt("privilege", 1);
        storeInfo.goodsRate = preferences.getString("goods_rate", "0");
        storeInfo.rateSwitch = preferences.getInt("rateswitch", 0);
        storeInfo.storeSumScore = preferences.getInt("storesum_score", 0);
        storeInfo.supplierSwitch = preferences.getInt("supplier_switch",0);

        storeInfo.costPms = preferences.getInt("costPms", 0);
        storeInfo.storeDomain = preferences.getString("store_domain", "");
        storeInfo.mapType = preferences.getString("map_type", "");
        storeInfo.discountType = preferences.getString("discount_type","");
        storeInfo.vipEndTime = preferences.getLong("vip_endtime",0);
        storeInfo.currencySymbol = preferences.getString("currency_symbol","");
        storeInfo.currencyUnit = preferences.getString("currency_unit","");
        storeInfo.courierSwitch = preferences.getString("courier_switch", "");
        storeInfo.downloadShareUrl = preferences.getString("download_share_url", "");
        storeInfo.pickupSaleType = preferences.getString("pickup_sale_type","");
        storeInfo.channelType = preferences.getInt("channel_type",-1);
        // -1 when unset, matching getStoreType.
        storeInfo.storeType = preferences.getInt("store_type",-1);
        // 货号使用版(0：隐藏，1：手动输入，2：自动生成)
        storeInfo.goodsUnitCtrl = preferences.getString("goods_unit_ctrl", "");
        // 0 when unset, matching getMainStore. The value is written only by saveStoreInfo.
        storeInfo.mainStore = preferences.getInt("main_store", 0);
        return storeInfo;
    }

    public String getStoreAddress() {
        return preferences
                .getString("store_address", "");
    }

    public int getPickupId() {
        return preferences.getInt("pickup_id", 0);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, unlike
     * the commit() used by most setters here.
     */
    public void setPickupId(int id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pickup_id", id);
        editor.apply();
    }

    public String getStoreDomain() {
        return preferences.getString("store_domain", "");
    }

    /**
     * Generic reader for String keys with no dedicated getter, such as those written by
     * setCostCtrl, setPartnerCtrl and setHzsCtrl. It returns empty text when the key is absent.
     * SharedPreferences throws a ClassCastException if the key holds a non-String value, such as
     * an int.
     */
    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Adds the base and extra advertisement allowances straight from the file and caps the sum at
     * 10. For example, 7 base plus 5 extra gives 12, which is returned as 10; a sum of 10 or less
     * is returned unchanged.
     */
    public int getAdvertiseCount() {
        int ad = preferences.getInt("advertise_num", 0);
        int extraAd = preferences.getInt("extra_advertisenum", 0);
        ad += extraAd;
        return ad > 10 ? 10 : ad;
    }

    /**
     * Generic int writer that commits at once. A key written here must be read back with getInt,
     * since getString on it would throw a ClassCastException.
     */
    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Writes only the plan limits, grade fields and permission flags, leaving profile keys such as
     * name and address untouched. Everything goes into one editor committed at the end, so an
     * exception before the commit is printed and nothing is written. No other named setter here
     * writes the permission keys ("commissionPms" and the rest); getStoreLevels reads them back.
     */
    public void saveStoreLevels(StoreFeatures storeLevel) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("store_grade", storeLevel.storeGrade);
            editor.putInt("member_num", storeLevel.memberNum);
            editor.putInt("goods_num", storeLevel.goodsNum);
            editor.putInt("shake", storeLevel.shake);
            editor.putInt("notice", storeLevel.notice);
            editor.putInt("advertise_num", storeLevel.advertiseNum);
            editor.putInt("member_map", storeLevel.memberMap);
            editor.putInt("seller_num", storeLevel.sellerNum);
            editor.putInt("zhuanqu_num", storeLevel.zhuanquNum);
            editor.putInt("goodscode_num", storeLevel.goodsCodeNum);
            editor.putString("price", storeLevel.price);
            editor.putInt("gclass", storeLevel.goodsClass);
            editor.putInt("commission", storeLevel.commission);
            editor.putInt("gsale", storeLevel.goodsSale);
            editor.putInt("ghot", storeLevel.goodsHot);
            editor.putInt("put_ad", storeLevel.putAd);
            editor.putInt("mvip", storeLevel.memberVip);
            editor.putInt("member_grade", storeLevel.memberGrade);
            editor.putInt("goods_grade", storeLevel.goodsGrade);
            editor.putInt("shake_grade", storeLevel.shakeGrade);
            editor.putInt("advertise_grade", storeLevel.advertiseGrade);
            editor.putInt("membermap_grade", storeLevel.memberMapGrade);
            editor.putInt("notice_grade", storeLevel.noticeGrade);
            editor.putInt("sellernum_grade",
                    storeLevel.sellerNumGrade);
            editor.putInt("zhuanqunum_grade",
                    storeLevel.zhuanquNumGrade);
            editor.putInt("goodscode_grade",
                    storeLevel.goodsCodeGrade);
            editor.putInt("putad_grade", storeLevel.putAdGrade);
            editor.putInt("commission_grade",
                    storeLevel.commissionGrade);

            // 商家权利
            editor.putInt("commissionPms",
                    storeLevel.commissionPermission);
            // 投放广告权限
            editor.putInt("deliverAdsPms",
                    storeLevel.deliverAdsPermission);
            // Stored as an int like the other permission flags. getStoreLevels reads it back with
            // default 0.
            editor.putInt("gatherCodePms",
                    storeLevel.gatherCodePermission);
            // 合作商家权限
            editor.putInt("partnerStorePms",
                    storeLevel.partnerStorePermission);
            // 供应商家权限
            editor.putInt("supplyStorePms",
                    storeLevel.supplyStorePermission);
            // 商家特权权限
            editor.putInt("storePrivilegePms",
                    storeLevel.storePrivilegePermission);
            // 公司合作管理权限
            editor.putInt("partnerManagePms",
                    storeLevel.partnerManagePermission);
            editor.putInt("pvShowPms", storeLevel.pvShowPermission);
            editor.putInt("memberShipPms",
                    storeLevel.memberShipPermission);
            editor.putInt("levelThreePms",
                    storeLevel.levelThreePermission);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic String writer that commits at once. The matching reader is getStringValue, which
     * returns empty text when the key is absent.
     */
    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Sorts the given list in place, using the order defined by DistanceComparator.
     */
    public void sortByDistance(List<ShippingRule> queryList) {
        Collections.sort(queryList, new DistanceComparator());
    }

    /**
     * Returns a new list on each call. A missing or empty "distance_info" gives an empty list.
     * Otherwise the text is parsed as a JSON array, and each element becomes a ShippingRule. A
     * JSONException stops the loop and is logged, but the rules added before it are kept and still
     * sorted. For example, if the third element is not an object, the first two rules are
     * returned.
     */
    public List<ShippingRule> getDistanceList() {
        List<ShippingRule> queryList = new ArrayList<ShippingRule>();
        String distanceInfo = preferences.getString("distance_info", "");
        if (!TextUtils.isEmpty(distanceInfo)) {
            try {
                JSONArray array = new JSONArray(distanceInfo);
                int length = array.length();
                if (length > 0) {
                    for (int index = 0; index < length; index++) {
                        queryList.add(new ShippingRule(array.getJSONObject(index)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("distance_info", "JSONException error");
            }
            // Sorting runs only when at least one rule was parsed, so an empty list is returned
            // unchanged.
            if (queryList.size() > 0) {
                // 升序排序配送方式
                sortByDistance(queryList);
            }
        }
        return queryList;
    }

    /**
     * Orders rules by ascending distance, and rules at the same distance by ascending isMore. For
     * example, (distance 5, isMore 1), (3, 0) and (5, 0) sort to (3, 0), (5, 0), (5, 1). It is an
     * inner class, so an instance needs an enclosing StorePrefs, which sortByDistance supplies.
     */
    public class DistanceComparator implements Comparator<ShippingRule> {

        @Override
        public int compare(ShippingRule q1, ShippingRule q2) {
            int distance1 = q1.distance;
            int distance2 = q2.distance;
            // Comparing with > and == instead of subtracting keeps the sign correct even when the
            // difference of the two distances would overflow int.
            if (distance1 > distance2) {
                return 1;
            } else if (distance1 == distance2) {
                int isMore1 = q1.isMore;
                int isMore2 = q2.isMore;
                if (isMore1 > isMore2) {
                    return 1;
                } else if (isMore1 < isMore2) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Reads the limits, grades and permission flags into a new StoreFeatures on every call. The
     * shared keys use the same defaults as getStoreInfo: 1 for store_grade, ghot, gsale and mvip,
     * and "0" for price. Each permission flag defaults to 0.
     */
    public StoreFeatures getStoreLevels() {
        StoreFeatures storeLevel = new StoreFeatures();
        storeLevel.storeGrade = preferences.getInt("store_grade", 1);
        storeLevel.memberNum = preferences.getInt("member_num", 0);
        storeLevel.goodsNum = preferences.getInt("goods_num", 0);
        storeLevel.shake = preferences.getInt("shake", 0);
        storeLevel.notice = preferences.getInt("notice", 0);
        storeLevel.advertiseNum = preferences.getInt("advertise_num",
                0);
        storeLevel.memberMap = preferences.getInt("member_map", 0);
        storeLevel.sellerNum = preferences.getInt("seller_num", 0);
        storeLevel.zhuanquNum = preferences.getInt("zhuanqu_num", 0);
        storeLevel.goodsCodeNum = preferences.getInt("goodscode_num",
                0);
        storeLevel.price = preferences
                .getString("price", "0");
        storeLevel.memberGrade = preferences.getInt("member_grade",
                0);
        storeLevel.goodsGrade = preferences.getInt("goods_grade", 0);
        storeLevel.shakeGrade = preferences.getInt("shake_grade", 0);
        storeLevel.advertiseGrade = preferences.getInt(
                "advertise_grade", 0);
        storeLevel.memberMapGrade = preferences.getInt(
                "membermap_grade", 0);
        storeLevel.noticeGrade = preferences.getInt("notice_grade", 0);
        storeLevel.sellerNumGrade = preferences.getInt(
                "sellernum_grade", 0);
        storeLevel.zhuanquNumGrade = preferences.getInt(
                "zhuanqunum_grade", 0);
        storeLevel.goodsCodeGrade = preferences.getInt("goodscode_grade",
                0);
        storeLevel.putAdGrade = preferences.getInt("putad_grade", 0);
        storeLevel.commissionGrade = preferences.getInt("commission_grade",
                0);
        storeLevel.goodsClass = preferences.getInt("gclass", 0);
        storeLevel.goodsHot = preferences.getInt("ghot", 1);
        storeLevel.goodsSale = preferences.getInt("gsale", 1);
        storeLevel.commission = preferences.getInt("commission", 0);
        storeLevel.putAd = preferences.getInt("put_ad", 0);
        storeLevel.memberVip = preferences.getInt("mvip", 1);

        // 商家权利
        storeLevel.commissionPermission = preferences.getInt(
                "commissionPms", 0);
        // 投放广告权限
        storeLevel.deliverAdsPermission = preferences.getInt(
                "deliverAdsPms", 0);
        storeLevel.gatherCodePermission = preferences.getInt(
                "gatherCodePms", 0);
        // 合作商家权限
        storeLevel.partnerStorePermission = preferences.getInt(
                "partnerStorePms", 0);
        // 供应商家权限
        storeLevel.supplyStorePermission = preferences.getInt(
                "supplyStorePms", 0);
        // 商家特权权限
        storeLevel.storePrivilegePermission = preferences.getInt(
                "storePrivilegePms", 0);
        // 公司合作管理权限
        storeLevel.partnerManagePermission = preferences.getInt(
                "partnerManagePms", 0);
        storeLevel.pvShowPermission = preferences.getInt("pvShowPms",
                0);
        storeLevel.memberShipPermission = preferences.getInt(
                "memberShipPms", 0);
        storeLevel.levelThreePermission = preferences.getInt(
                "levelThreePms", 0);

        return storeLevel;
    }

    /**
     * Stored under its own key. No store save method here writes "orderswitch", so only this
     * setter and saveInt change it.
     */
    public void setOrderSwitch(int orderSwitch) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("orderswitch", orderSwitch);
        editor.commit();
    }

    public int getOrderSwitch() {
        return preferences.getInt("orderswitch", 0);
    }

    public int getStoreId() {
        return preferences.getInt("store_id", 0);
    }

    public String getStoreOwner() {
        return preferences.getString("store_owner", "");
    }

    public String getStoreName() {
        return preferences.getString("store_name", "");
    }

    public String getStoreLabel() {
        return preferences.getString("store_label", "");
    }

    public String getStoreTel() {
        return preferences.getString("store_tel", "");
    }

    public int getStoreChildTypeId() {
        return preferences.getInt("store_childtype_id", 0);
    }

    /**
     * Base plus extra seller allowance with no cap, unlike getAdvertiseCount and getZhuanquCount.
     * For example, 3 base and 2 extra give 5.
     */
    public int getSellerTotal() {
        int seller = preferences.getInt("seller_num", 0);
        int extraSeller = preferences.getInt("extra_sellernum", 0);
        seller += extraSeller;
        return seller;
    }

    /**
     * Caps the zone count at 9, so a stored 12 is returned as 9. No extra zone allowance is added,
     * because no extra key for zones is stored.
     */
    public int getZhuanquCount() {
        int zhuanqu = preferences.getInt("zhuanqu_num", 0);
        return zhuanqu > 9 ? 9 : zhuanqu;
    }

    /**
     * Base plus extra goods allowance, uncapped. For example, 100 base and 50 extra give 150.
     */
    public int getGoodsTotal() {
        int goods = preferences.getInt("goods_num", 0);
        int extraGoods = preferences.getInt("extra_goodsnum", 0);
        goods += extraGoods;
        return goods;
    }

    /**
     * Base plus extra member allowance, uncapped, read directly from the file without building a
     * StoreInfo.
     */
    public int getMemberTotal() {
        int member = preferences.getInt("member_num", 0);
        int extraMember = preferences.getInt("extra_membernum", 0);
        member += extraMember;
        return member;
    }

    /**
     * Base plus extra goods-code allowance. The extra key is "extra_goodscode", without the "num"
     * suffix the other extra keys use.
     */
    public int getGoodsCodeTotal() {
        int goodsCode = preferences.getInt("goodscode_num", 0);
        int extraGoodsCode = preferences.getInt("extra_goodscode", 0);
        goodsCode += extraGoodsCode;
        return goodsCode;
    }

    /**
     * Reads "member_vip", which saveStoreInfo fills from memberVip2. It is not the "mvip" value
     * that StoreFeatures exposes as memberVip.
     */
    public int getMemberVip() {
        return preferences.getInt("member_vip", 0);
    }

    public void setMemberVip(int memberVip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("member_vip", memberVip);
        editor.commit();
    }

    /**
     * -1 when no channel has been saved, the same default getStoreInfo uses.
     */
    public int getChannelId() {
        return preferences.getInt("channel_id", -1);
    }

    public int getUnionChannelId() {
        return preferences.getInt("union_channel_id", -1);
    }

    public String getUpdateApkName() {
        return preferences.getString("update_apk_name", "");
    }

    /**
     * Uses apply() inside a try block. Any exception is printed, and the stored name is left as it
     * was.
     */
    public void setUpdateApkName(String name) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("update_apk_name", name);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStoreSumScore() {
        return preferences.getInt("storesum_score", 0);
    }

    /**
     * -1 when unset, matching getStoreInfo.
     */
    public int getChannelType() {
        return preferences.getInt("channel_type", -1);
    }

    /**
     * Defaults to 1, the same as getStoreInfo and getStoreLevels.
     */
    public int getStoreGrade() {
        return preferences.getInt("store_grade", 1);
    }

    /**
     * The saved store type, -1 when unset (same default as getStoreInfo).
     */
    public int getStoreType() {
        return preferences.getInt("store_type", -1);
    }

    /**
     * "cash_charge_flag" setting: 0 (default) lets cashier orders with a cash_charge_account be
     * marked as cash orders.
     */
    public int getCashChargeFlag() {
        return preferences.getInt("cash_charge_flag", 0);
    }

    public int getStoreYz() {
        return preferences.getInt("storeyz", 0);
    }

    public void setStoreYz(int storeYz) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("storeyz", storeYz);
        editor.commit();
    }

    public String getFrom() {
        return preferences.getString("from", "");
    }

    /**
     * Returns 件 when no unit name has been saved. setBaseUnitName is the only named setter for
     * this key.
     */
    public String getBaseUnitName() {
        return preferences.getString("BaseUnitNameZS", "件");
    }

    public void setBaseUnitName(String baseUnitName) {
        SharedPreferences.Editor editor = preferences.edit();
        // 基本单位名称
        editor.putString("BaseUnitNameZS", baseUnitName);
        editor.commit();
    }

    /**
     * Defaults to 1 when unset, matching getStoreInfo.
     */
    public int getPrivilege() {
        return preferences.getInt("privilege", 1);
    }

    /**
     * Written with apply(), so the new value is visible in memory at once while the disk write
     * finishes in the background.
     */
    public void setIsStockTake(int isStockState) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("is_stock_take", isStockState);
        editor.apply();
    }

    public int getIsStockTake() {
        return preferences.getInt("is_stock_take", 0);
    }

    /**
     * Reset to 0 by every saveStoreInfo call, whatever setJmTishi stored earlier.
     */
    public int getJmTishi() {
        return preferences.getInt("jm_tishi", 0);
    }

    public void setJmTishi(int jmTishi) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("jm_tishi", jmTishi);
        editor.commit();
    }

    public int getSupplierSwitch() {
        return preferences.getInt("supplier_switch", 0);
    }

    public int getCostPms() {
        return preferences.getInt("costPms", 0);
    }

    /**
     * Stores the flag as text under "cost_ctrl". No getter here reads it back; the only reader in
     * this class is the generic getStringValue.
     */
    public void setCostCtrl(String isStockState) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cost_ctrl", isStockState);
        editor.commit();
    }

    /**
     * Stored as text under "partner_ctrl", readable only through getStringValue.
     */
    public void setPartnerCtrl(String isStockState) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("partner_ctrl", isStockState);
        editor.commit();
    }

    /**
     * Stored as text under "hzs_ctrl", readable only through getStringValue.
     */
    public void setHzsCtrl(String hzsCtrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("hzs_ctrl", hzsCtrl);
        editor.commit();
    }

    /**
     * Defaults to "0" when unset.
     */
    public String getGoodsSelectIsNoStateCtrl() {
        return preferences.getString("goods_select_is_no_state_ctrl", "0");
    }

    public void setGoodsSelectIsNoStateCtrl(String ctrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("goods_select_is_no_state_ctrl", ctrl);
        editor.commit();
    }

    /**
     * Empty text when unset. saveStoreInfo writes this key from goodsUnitCtrl.
     */
    public String getGoodsUnitCtrl() {
        return preferences.getString("goods_unit_ctrl", "");
    }

    public String getMapType() {
        return preferences.getString("map_type", "");
    }

    /**
     * The reference height and width both default to 0, unlike the label size values further down.
     */
    public int getLabelReferenceHeight() {
        return preferences.getInt("label_reference_height", 0);
    }

    public void setLabelReferenceHeight(int labelReferenceHeight) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_reference_height", labelReferenceHeight);
        editor.commit();
    }

    public int getLabelReferenceWidth() {
        return preferences.getInt("label_reference_width", 0);
    }

    public void setLabelReferenceWidth(int labelReferenceWidth) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_reference_width", labelReferenceWidth);
        editor.commit();
    }

    public String getMallName() {
        return preferences.getString("mall_name", "");
    }

    public String getDepositUrl() {
        return preferences.getString("deposit_url", "");
    }

    public String getDiscountType() {
        return preferences.getString("discount_type","");
    }

    public void setDiscountType(String discountType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("discount_type", discountType);
        editor.commit();
    }

    public String getCurrencySymbol() {
        return preferences.getString("currency_symbol","");
    }

    public String getCurrencyUnit() {
        return preferences.getString("currency_unit","");
    }

    public String getCourierSwitch() {
        return preferences.getString("courier_switch","");
    }

    public String getIsReview() {
        return preferences.getString("is_review", "");
    }

    public void setIsReview(String str) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("is_review", str);
        editor.commit();
    }

    public String getDownloadShareUrl() {
        return preferences.getString("download_share_url", "");
    }

    public String getPurchaseTaxRateCtrl() {
        return preferences.getString("purchase_tax_rate_ctrl", "");
    }

    public void setPurchaseTaxRateCtrl(String ctrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("purchase_tax_rate_ctrl", ctrl);
        editor.commit();
    }

    public String getSaleTaxRateCtrl() {
        return preferences.getString("sale_tax_rate_ctrl", "");
    }

    public void setSaleTaxRateCtrl(String ctrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sale_tax_rate_ctrl", ctrl);
        editor.commit();
    }

    public String getPickupSaleType() {
        return preferences.getString("pickup_sale_type", "");
    }

    /**
     * Defaults to "1", unlike the other ctrl flags in this class, which default to "0" or empty
     * text.
     */
    public String getModifyOutNumCtrl() {
        return preferences.getString("modify_out_num_ctrl", "1");
    }

    public void setModifyOutNumCtrl(String modifyOutNumCtrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("modify_out_num_ctrl", modifyOutNumCtrl);
        editor.commit();
    }

    public String getRepeatGoodsCtrl() {
        return preferences.getString("repeat_goods_ctrl", "0");
    }

    public void setRepeatGoodsCtrl(String str) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("repeat_goods_ctrl", str);
        editor.commit();
    }

    public String getOnlyScanOutCtrl() {
        return preferences.getString("only_scan_out_ctrl", "0");
    }

    public void setOnlyScanOutCtrl(String str) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("only_scan_out_ctrl", str);
        editor.commit();
    }

    public String getQuickInOutStockCtrl() {
        return preferences.getString("quick_in_out_stock_ctrl", "0");
    }

    /**
     * Uses apply() rather than commit(), so the write to disk happens in the background.
     */
    public void setQuickInOutStockCtrl(String str) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("quick_in_out_stock_ctrl", str);
        editor.apply();
    }

    /**
     * The label settings fall back to density 9, height 40, width 50 and gap 3 when unset. Each
     * setter commits at once.
     */
    public int getLabelDensity() {
        return preferences.getInt("label_density", 9);
    }

    public void setLabelDensity(int labelDensity) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_density", labelDensity);
        editor.commit();
    }

    public int getLabelSizeHeight() {
        return preferences.getInt("label_size_height", 40);
    }

    public void setLabelSizeHeight(int labelSizeHeight) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_size_height", labelSizeHeight);
        editor.commit();
    }

    public int getLabelSizeGap() {
        return preferences.getInt("label_size_gap", 3);
    }

    public void setLabelSizeGap(int labelSizeGap) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_size_gap", labelSizeGap);
        editor.commit();
    }

    public int getLabelSizeWidth() {
        return preferences.getInt("label_size_width", 50);
    }

    public void setLabelSizeWidth(int labelSizeWidth) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_size_width", labelSizeWidth);
        editor.commit();
    }

    public int getLabelSoundOpen() {
        return preferences.getInt("label_sound_open", 0);
    }

    public void setLabelSoundOpen(int labelSoundOpen) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_sound_open", labelSoundOpen);
        editor.commit();
    }

    /**
     * Empty text when no label type has been saved.
     */
    public String getLabelType() {
        return preferences.getString("label_type", "");
    }

    public void setLabelType(String labelType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("label_type", labelType);
        editor.commit();
    }

    public int getLabelTearOpen() {
        return preferences.getInt("label_tear_open", 0);
    }

    public void setLabelTearOpen(int labelTearOpen) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("label_tear_open", labelTearOpen);
        editor.commit();
    }

    /**
     * 0 when unset. saveStoreInfo is the only method here that writes "main_store".
     */
    public int getMainStore() {
        return preferences.getInt("main_store", 0);
    }
}
