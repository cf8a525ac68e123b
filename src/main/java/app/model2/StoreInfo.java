/*
 * Holds the full profile of a store on top of the quotas and permissions inherited from
 * StoreFeatures. This covers contact details, location, payment and stored-value switches, coupon
 * settings, currency and display options. The JSON constructor first runs the superclass
 * constructor on the same object, then reads its own keys in a second try block, so a bad value in
 * one part does not stop the reads in the other. Missing or JSON-null keys keep the declared
 * defaults, and a value of the wrong type ends this block with a printed stack trace.
 * buildFeeTiersJson reads no fields and only formats its four arguments as a JSON array.
 */
package app.model2;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfo extends StoreFeatures implements Serializable {
    /**
     * Version id for this subclass; StoreFeatures declares its own.
     */
    private static final long serialVersionUID = 1L;

    public int storeId = 0;  //商城id
    public String storeName = "";
    public String companyName = "";
    public String memberName = "";
    public String storeTel = "";
    public String label = "";
    public String notes = "";
    /**
     * address comes from the key store_address, and label, companyName and storeTel likewise come
     * from store_-prefixed keys rather than keys matching their names.
     */
    public String address = "";
    public String description = "";
    public String workingHours = "";
    public String deliveryTime = "";
    public String position = "";
    /**
     * The coordinates default to 0, so a store without longitude and latitude in the JSON reads as
     * position 0, 0.
     */
    public double longitude = 0;
    public double latitude = 0;
    public String imageUrl = "";
    public String exchangeRule = "";
    public int prizePeople = 0;
    public int prizeTimes = 0;
    public int prizeSwitch = 0;
    public double sendMoney = 0;
    public int isShow = 0;

    public List<ShippingRule> goodsList;
    public int unusedInt = 0;
    /**
     * sharkMoney and sharkNum come from order_sharkmoney and order_sharknum; the fields drop the
     * order_ prefix.
     */
    public double sharkMoney = 0;
    public int sharkNum = 0;
    /**
     * The payment switches come from cashpay, wxpay, alipay, unionpay and balancepay. balancepay
     * is read much later, after the cl_ keys, so a failure in between leaves balancePay at 0 even
     * when the others were set.
     */
    public int cashPay = 0;
    public int wxPay = 0;
    public int alipay = 0;
    public int unionPay = 0;
    public int balancePay = 0;

    public int storeYz = 0;
	/**
	 * Filled from member_vip and kept separate from the inherited memberVip, which the superclass
	 * reads from mvip, so the two can hold different values.
	 */
	public int memberVip2=0;
    public String bindOrderTel = "";//订单手机号码

    /**
     * storeType, channelType and channelId default to -1 rather than 0, so a store whose JSON
     * lacks these keys can be told apart from one with type or id 0.
     */
    public int storeType = -1;
    public int channelType = -1;
    public int channelId = -1;//渠道id
    public int parentTypeId = 0;
    public int childTypeId = 0;

    /**
     * registerCoupons and recommendCoupons come from register_coupons and recommend_coupons. Their
     * text details come from the matching _info keys, which are read a few steps later, after
     * distance_info and signa_info.
     */
    public int registerCoupons = 0;
    public int recommendCoupons = 0;
    public String registerCouponsInfo = "";
    public String recommendCouponsInfo = "";

    public String distanceInfo = "";
    public String signaInfo = "";
    public String storeExtra = "";//配置标志
    public int extraMemberNum = 0;//额外增加会员数量
    public int extraGoodsNum = 0;//额外增加商品类目数量
    public int extraAdvertiseNum = 0;//额外增加的广告数量
    public int extraSellerNum = 0;//额外添加的员工数量
    public int extraGoodsCode = 0;//专区码拓展个数

    /**
     * fromName, mallName and depositUrl stay empty text unless from_name, mall_name and
     * deposit_url are present.
     */
    public String fromName = "";
    public String mallName = "";
    public String depositUrl = "";
    //储值
    public int clWxPay=0;
    /**
     * Like clWxPay above, this field and the next three come from the cl_-prefixed keys
     * cl_cashpay, cl_balancepay, cl_unionpay and cl_alipay; each stays 0 when its key is absent.
     */
    public int clCashPay=0;
    public int clBalancePay=0;
    public int clUnionPay=0;
    public int clAlipay=0;

    public int unionChannelId = 0;//联盟渠道id

    //门店权限
    public int privilege =1;

    //评分开关
    public String goodsRate = "0";
    /**
     * rateSwitch and storeSumScore come from rateswitch and storesum_score, while goodsRate above
     * is kept as text with the default "0".
     */
    public int rateSwitch = 0;
    public int storeSumScore = 0;

    //供应商模式
    public int supplierSwitch = 0;

    //商城域名
    public String storeDomain = "";

    //会员折扣
    public String discountType = "0";
    /**
     * vipEndTime is a long filled with getLong, so values beyond the int range fit, unlike the int
     * time fields of the other model classes.
     */
    public long vipEndTime = 0;

    //地图类型
    public String mapType = "";
    //货币符号
    public String currencySymbol = "¥";
    //货币单位
    public String currencyUnit = "元";

    //积分管理拓展权限
    public int costPms = 0;

    //配送员控制开关配置
    public String courierSwitch = "0";

    /**
     * 下载分享链接
     */
    public String downloadShareUrl = "";
    /**
     * 到店自取和送货上门
     */
    public String pickupSaleType = "";

	/**
     * 商品单位管理
     */
    public String goodsUnitCtrl = "";
    
    /**
     * Filled from main_store; stays 0 when that key is absent.
     */
    public int mainStore = 0; //是否主店

    /**
     * Leaves every field at its declared default, including those inherited from StoreFeatures.
     */
    public StoreInfo() {
        super();
    }

    /**
     * Java requires the superclass call first, so the inherited fields are set before any of
     * these. This block catches any Exception, not only JSONException, so a failure in the reads
     * below still returns the object with whatever was filled so far.
     */
    public StoreInfo(JSONObject jsonObject) {
        super(jsonObject);
        try {
            // Read order matters here. A value of the wrong type at any key skips every later key;
            // for example, a text store_type leaves storeYz, memberVip2 and everything read after
            // them at their defaults.
            if (!jsonObject.isNull("store_id")) {
                storeId = jsonObject.getInt("store_id");
            }
            if (!jsonObject.isNull("store_name")) {
                storeName = jsonObject.getString("store_name");
            }
            if (!jsonObject.isNull("store_company_name")) {
                companyName = jsonObject.getString("store_company_name");
            }
            if (!jsonObject.isNull("store_address")) {
                address = jsonObject.getString("store_address");
            }
            if (!jsonObject.isNull("store_tel")) {
                storeTel = jsonObject.getString("store_tel");
            }
            if (!jsonObject.isNull("store_label")) {
                label = jsonObject.getString("store_label");
            }
            if (!jsonObject.isNull("description")) {
                description = jsonObject.getString("description");
            }
            if (!jsonObject.isNull("store_workingtime")) {
                workingHours = jsonObject.getString("store_workingtime");
            }
            if (!jsonObject.isNull("store_sendtime")) {
                deliveryTime = jsonObject.getString("store_sendtime");
            }
            if (!jsonObject.isNull("position")) {
                position = jsonObject.getString("position");
            }
            if (!jsonObject.isNull("longitude")) {
                longitude = jsonObject.getDouble("longitude");
            }
            if (!jsonObject.isNull("latitude")) {
                latitude = jsonObject.getDouble("latitude");
            }
            if (!jsonObject.isNull("store_img")) {
                imageUrl = jsonObject.getString("store_img");
            }
            if (!jsonObject.isNull("exchange_rule")) {
                exchangeRule = jsonObject.getString("exchange_rule");
            }
            if (!jsonObject.isNull("prize_people")) {
                prizePeople = jsonObject.getInt("prize_people");
            }
            if (!jsonObject.isNull("prize_numtimes")) {
                prizeTimes = jsonObject.getInt("prize_numtimes");
            }
            if (!jsonObject.isNull("prize_mswitch")) {
                prizeSwitch = jsonObject.getInt("prize_mswitch");
            }
            if (!jsonObject.isNull("sendmoney")) {
                sendMoney = jsonObject.getDouble("sendmoney");
            }
            // store_extra is kept as raw text; this class does not parse it further.
            if (!jsonObject.isNull("store_extra")) {
                storeExtra = jsonObject.getString("store_extra");
            }
            if (!jsonObject.isNull("extra_membernum")) {
                extraMemberNum = jsonObject.getInt("extra_membernum");
            }
            if (!jsonObject.isNull("extra_goodsnum")) {
                extraGoodsNum = jsonObject.getInt("extra_goodsnum");
            }
            if (!jsonObject.isNull("extra_advertisenum")) {
                extraAdvertiseNum = jsonObject.getInt("extra_advertisenum");
            }
            if (!jsonObject.isNull("extra_sellernum")) {
                extraSellerNum = jsonObject.getInt("extra_sellernum");
            }
            if (!jsonObject.isNull("extra_goodscode")) {
                extraGoodsCode = jsonObject.getInt("extra_goodscode");
            }
            if (!jsonObject.isNull("member_name")) {
                memberName = jsonObject.getString("member_name");
            }
            if (!jsonObject.isNull("cashpay")) {
                cashPay = jsonObject.getInt("cashpay");
            }
            if (!jsonObject.isNull("wxpay")) {
                wxPay = jsonObject.getInt("wxpay");
            }
            if (!jsonObject.isNull("alipay")) {
                alipay = jsonObject.getInt("alipay");
            }
            if (!jsonObject.isNull("unionpay")) {
                unionPay = jsonObject.getInt("unionpay");
            }

            if (!jsonObject.isNull("channel_type")) {
                channelType = jsonObject.getInt("channel_type");
            }
            if (!jsonObject.isNull("channel_id")) {
                channelId = jsonObject.getInt("channel_id");
            }
            if (!jsonObject.isNull("union_channel_id")) {
                unionChannelId = jsonObject.getInt("union_channel_id");
            }
            if (!jsonObject.isNull("member_id")) {
                jsonObject.getInt("member_id");
            }
            if (!jsonObject.isNull("isshow")) {
                isShow = jsonObject.getInt("isshow");
            }
            if (!jsonObject.isNull("store_type")) {
                storeType = jsonObject.getInt("store_type");
            }
            if (!jsonObject.isNull("store_yz")) {
                storeYz = jsonObject.getInt("store_yz");
            }
            
    		if(!jsonObject.isNull("member_vip")){
    			memberVip2=jsonObject.getInt("member_vip");
    		}

            if (!jsonObject.isNull("order_sharkmoney")) {
                sharkMoney = jsonObject.getDouble("order_sharkmoney");
            }
            if (!jsonObject.isNull("order_sharknum")) {
                sharkNum = jsonObject.getInt("order_sharknum");
            }

            if (!jsonObject.isNull("store_parenttype_id")) {
                parentTypeId = jsonObject.getInt("store_parenttype_id");
            }
            if (!jsonObject.isNull("store_childtype_id")) {
                childTypeId = jsonObject.getInt("store_childtype_id");
            }
            if (!jsonObject.isNull("register_coupons")) {
                registerCoupons = jsonObject.getInt("register_coupons");
            }
            if (!jsonObject.isNull("recommend_coupons")) {
                recommendCoupons = jsonObject.getInt("recommend_coupons");
            }

            if (!jsonObject.isNull("distance_info")) {
                distanceInfo = jsonObject.getString("distance_info");
            }
            if (!jsonObject.isNull("signa_info")) {
                signaInfo = jsonObject.getString("signa_info");
            }

            if (!jsonObject.isNull("register_coupons_info")) {
                registerCouponsInfo = jsonObject.getString("register_coupons_info");
            }
            if (!jsonObject.isNull("recommend_coupons_info")) {
                recommendCouponsInfo = jsonObject.getString("recommend_coupons_info");
            }

            if (!jsonObject.isNull("from_name")) {
                fromName = jsonObject.getString("from_name");
            }
            if (!jsonObject.isNull("mall_name")) {
                mallName = jsonObject.getString("mall_name");
            }
            if (!jsonObject.isNull("deposit_url")) {
                depositUrl = jsonObject.getString("deposit_url");
            }
            //储值
            if (!jsonObject.isNull("cl_wxpay")) {
                clWxPay = jsonObject.getInt("cl_wxpay");
            }
            if (!jsonObject.isNull("cl_cashpay")) {
                clCashPay = jsonObject.getInt("cl_cashpay");
            }
            if (!jsonObject.isNull("cl_balancepay")) {
                clBalancePay = jsonObject.getInt("cl_balancepay");
            }
            if (!jsonObject.isNull("cl_unionpay")) {
                clUnionPay = jsonObject.getInt("cl_unionpay");
            }
            if (!jsonObject.isNull("cl_alipay")) {
                clAlipay = jsonObject.getInt("cl_alipay");
            }

            if (!jsonObject.isNull("balancepay")) {
                balancePay = jsonObject.getInt("balancepay");
            }

            if (!jsonObject.isNull("bindordertel")) {
                bindOrderTel = jsonObject.getString("bindordertel");
            }
            //门店权限
            if (!jsonObject.isNull("privilege")) {
                // Without a privilege key the field keeps its default of 1, not 0.
                privilege = jsonObject.getInt("privilege");
            }
            //评分开关
            if (!jsonObject.isNull("goods_rate")) {
                goodsRate = jsonObject.getString("goods_rate");
            }
            if (!jsonObject.isNull("rateswitch")) {
                rateSwitch = jsonObject.getInt("rateswitch");
            }
            if (!jsonObject.isNull("storesum_score")) {
                storeSumScore = jsonObject.getInt("storesum_score");
            }
            //供应商开关
            if (!jsonObject.isNull("supplier_switch")) {
                supplierSwitch = jsonObject.getInt("supplier_switch");
            }
            //积分拓展权限
            if (!jsonObject.isNull("costPms")) {
                costPms = jsonObject.getInt("costPms");
            }

            if (!jsonObject.isNull("store_domain")) {
                storeDomain = jsonObject.getString("store_domain");
            }
            //折扣类型
            if (!jsonObject.isNull("discount_type")) {
                discountType = jsonObject.getString("discount_type");
            }
            //套餐id
            if (!jsonObject.isNull("package_id")) {
                jsonObject.getInt("package_id");
            }
            //套餐价格
            if (!jsonObject.isNull("market_price1")) {
                jsonObject.getDouble("market_price1");
            }
            if (!jsonObject.isNull("market_price2")) {
                jsonObject.getDouble("market_price2");
            }
            if (!jsonObject.isNull("market_price3")) {
                jsonObject.getDouble("market_price3");
            }

            //VIP结束时间
            if (!jsonObject.isNull("vip_endtime")) {
                vipEndTime = jsonObject.getLong("vip_endtime");
            }
            //地图类型
            if (!jsonObject.isNull("map_type")) {
                mapType = jsonObject.getString("map_type");
            }
            //货币符号
            if (!jsonObject.isNull("currency_symbol")) {
                // Only an explicit currency_symbol or currency_unit replaces the defaults ¥ and 元;
                // a missing key or a JSON null keeps them.
                currencySymbol = jsonObject.getString("currency_symbol");
            }

            //货币单位
            if (!jsonObject.isNull("currency_unit")) {
                currencyUnit = jsonObject.getString("currency_unit");
            }
            //配送员开关
            if (!jsonObject.isNull("courier_switch")) {
                // courier_switch is stored as text with the default "0", not parsed as a number.
                courierSwitch = jsonObject.getString("courier_switch");
            }

            if (!jsonObject.isNull("download_share_url")) {
                downloadShareUrl = jsonObject.getString("download_share_url");
            }

            //到店自取和送货上门
            if (!jsonObject.isNull("pickup_sale_type")) {
                pickupSaleType = jsonObject.getString("pickup_sale_type");
            }
            //商品单位管理
            if (!jsonObject.isNull("goods_unit_ctrl")) {
                goodsUnitCtrl = jsonObject.getString("goods_unit_ctrl");
            }
            
            if(!jsonObject.isNull("main_store")) {
            	mainStore = jsonObject.getInt("main_store");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON array of four distance-price tiers. The first three use distances 300, 500 and
     * 1000 with ismore 0 and prices p1, p2 and p3; the fourth uses distance 1000 with ismore 1 and
     * price p4. For example, prices 2, 3.5, 5 and 8 give four objects whose money values are 2,
     * 3.5, 5 and 8 and whose distances are 300, 500, 1000 and 1000. The keys inside each object
     * may print in any order.
     */
    public String buildFeeTiersJson(double p1, double p2, double p3, double p4) {
        String json = "";
        try {
            // Tiers are appended in ascending distance, so they occupy array positions 0 to 3 in
            // that order.
            JSONArray fetchTiers = new JSONArray();
            JSONObject distanceMoney1 = new JSONObject();
            distanceMoney1.put("distance", 300);
            distanceMoney1.put("money", p1);
            distanceMoney1.put("ismore", 0);
            fetchTiers.put(distanceMoney1);
            JSONObject distanceMoney2 = new JSONObject();
            distanceMoney2.put("distance", 500);
            distanceMoney2.put("money", p2);
            distanceMoney2.put("ismore", 0);
            fetchTiers.put(distanceMoney2);
            JSONObject distanceMoney3 = new JSONObject();
            distanceMoney3.put("distance", 1000);
            distanceMoney3.put("money", p3);
            distanceMoney3.put("ismore", 0);
            fetchTiers.put(distanceMoney3);
            JSONObject distanceMoney4 = new JSONObject();
            // The fourth tier repeats distance 1000; only ismore 1 tells it apart from the third.
            distanceMoney4.put("distance", 1000);
            distanceMoney4.put("money", p4);
            distanceMoney4.put("ismore", 1);
            fetchTiers.put(distanceMoney4);

            json = fetchTiers.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            json = "";
        }
        return json;
    }
}
