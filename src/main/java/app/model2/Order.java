/*
 * Holds an order decoded from a server JSON object. The constructor starts from defaults (payType,
 * payFinished and gouType at -1) and copies each key that is not null into a field. order_content
 * is kept as a string and expanded into the goods list of Goods2 items. When gou_type is 1, the
 * gou_info object is also turned into a Coupon2 held in extraInfo. setOrderContent and
 * parseGouInfo let callers rebuild the same derived data from raw strings later.
 */
package app.model2;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Serializable {
	public int orderId;/* 订单id */
	public int orderState;
	public int isCourier;
	public int createTime;/* 创建时间 */
	public int courierEndTime;
	public int courierId;
	public int acceptTime;/* 接单时间 */
	public int courierCreateTime;
	public String courierName;
	public int deliveryTime;/* 送达时间 */
	public int closeTime;/* 关闭时间 */
	public int buyerId;
	public String courierState;
	public String orderMsg;
	public String closeReason;
	public double mjPrice;
	public double totalPrice;
	public String memberName;
	public String memberTel;
	public String orderMemberName;
	public String orderMemberTel;
	public String address;
	public int top;
	public String orderContent;
	public List<Goods2> goods;
	public double longitude;
	public double latitude;
	public int payType;
	public String payId;
	public String payName;
	public int payFinished;
	public String tag = "OrderBean";
	public int gouType; // 1:购物券

	public double reduceMoney; // 购物券抵扣费用

	public String gouInfo;
	public String waybillNum;
	public double balance;
	public double platformBalance;
	public int getToStore;
	public Coupon2 extraInfo;
	public String morderId;
	public int mergePay;
	public int usePlatformCoupons;
	public int platformCouponsId;
	public double platformCouponsMoney;
	public double creditsNum;
	public double creditsExMoney;
	public double platformCreditsNum;
	public double platformCreditsExMoney;
	public int postage;
	public int cancelNopay;
	public String pickupStoreName;
	public String pickupAddress;
	public String pickupName;
	

	/**
	 * Fields not set here, such as courierName, morderId and the pickup strings, stay null, and
	 * numeric ones stay 0, until the JSON constructor fills them.
	 */
	public Order() {
		this.orderId = 0;
		this.orderState = 0;
		this.createTime = 0;
		this.acceptTime = 0;
		this.deliveryTime = 0;
		this.closeTime = 0;
		this.buyerId = 0;
		this.orderMsg = "";
		this.closeReason = "";
		this.totalPrice = 0;
		this.memberName = "";
		this.memberTel = "";
		this.orderMemberName = "";
		this.orderMemberTel = "";
		this.address = "";
		this.top = 0;
		this.orderContent = "";
		this.goods = new ArrayList<Goods2>();
		this.longitude = 0;
		this.latitude = 0;
		this.payType = -1;
		this.payId = "";
		this.payName = "";
		this.payFinished = -1;
		this.tag = "OrderBean";
		this.gouType = -1;
		this.gouInfo = "";
		this.waybillNum = "";
	}

	public Order(JSONObject jsnObj) {
		this();
		// Everything sits in one try, so a wrong-typed value stops parsing at that key. For
		// example, a non-numeric order_state leaves createTime and every later field at its
		// default.
		try {
			if (!jsnObj.isNull("is_courier"))
				this.isCourier = jsnObj.getInt("is_courier");
			if (!jsnObj.isNull("courier_end_time"))
				this.courierEndTime = jsnObj.getInt("courier_end_time");
			if (!jsnObj.isNull("courier_id"))
				this.courierId = jsnObj.getInt("courier_id");
			if (!jsnObj.isNull("courier_create_time"))
				this.courierCreateTime = jsnObj.getInt("courier_create_time");
			if (!jsnObj.isNull("courier_name"))
				this.courierName = jsnObj.getString("courier_name");
			if (!jsnObj.isNull("courier_state"))
				this.courierState = jsnObj.getString("courier_state");			
			if (!jsnObj.isNull("order_id"))
				this.orderId = jsnObj.getInt("order_id");
			if (!jsnObj.isNull("order_state"))
				this.orderState = jsnObj.getInt("order_state");
			if (!jsnObj.isNull("create_time"))
				this.createTime = jsnObj.getInt("create_time");
			if (!jsnObj.isNull("buyer_id"))
				this.buyerId = jsnObj.getInt("buyer_id");
			if (!jsnObj.isNull("order_msg"))
				this.orderMsg = jsnObj.getString("order_msg");
			if (!jsnObj.isNull("close_reason"))
				this.closeReason = jsnObj.getString("close_reason");
			if (!jsnObj.isNull("totalprice"))
				this.totalPrice = jsnObj.getDouble("totalprice");
			if (!jsnObj.isNull("member_name"))
				this.memberName = jsnObj.getString("member_name");
			if (!jsnObj.isNull("member_tel"))
				this.memberTel = jsnObj.getString("member_tel");
			if (!jsnObj.isNull("address"))
				this.address = jsnObj.getString("address");
			if (!jsnObj.isNull("delivery_time"))
				this.deliveryTime = jsnObj.getInt("delivery_time");
			// The jiedan_time key supplies acceptTime.
			if (!jsnObj.isNull("jiedan_time"))
				this.acceptTime = jsnObj.getInt("jiedan_time");
			if (!jsnObj.isNull("close_time"))
				this.closeTime = jsnObj.getInt("close_time");
			if (!jsnObj.isNull("top"))
				this.top = jsnObj.getInt("top");
			// order_content must be a JSON array; it is stored in its string form and then decoded
			// into goods. A value that is not an array throws and ends parsing here.
			if (!jsnObj.isNull("order_content")) {
				orderContent = jsnObj.getJSONArray("order_content").toString();
				parseOrderContent(orderContent);
			}
			if (!jsnObj.isNull("order_membername"))
				this.orderMemberName = jsnObj.getString("order_membername");
			if (!jsnObj.isNull("order_membertel"))
				this.orderMemberTel = jsnObj.getString("order_membertel");
			if (!jsnObj.isNull("mj_price")) {
				this.mjPrice = jsnObj.getDouble("mj_price");
			}
			if (!jsnObj.isNull("longitude"))
				this.longitude = jsnObj.getDouble("longitude");
			if (!jsnObj.isNull("latitude"))
				this.latitude = jsnObj.getDouble("latitude");
			if (!jsnObj.isNull("pay_id")) {
				this.payId = jsnObj.getString("pay_id");
			}
			if (!jsnObj.isNull("pay_type"))
				this.payType = jsnObj.getInt("pay_type");
			if (!jsnObj.isNull("pay_name"))
				this.payName = jsnObj.getString("pay_name");
			if (!jsnObj.isNull("pay_isfinish")) {
				this.payFinished = jsnObj.getInt("pay_isfinish");
			}
			// gou_type is read before gou_info because the gou_info branch below only runs once
			// gouType is already 1.
			if (!jsnObj.isNull("gou_type"))
				this.gouType = jsnObj.getInt("gou_type");
			if (!jsnObj.isNull("reducemoney"))
				this.reduceMoney = jsnObj.getDouble("reducemoney");
			// gou_info arrives as a string holding a JSON object; it is parsed, wrapped in a
			// Coupon2 and stored back re-serialized. An empty string leaves gouInfo empty and
			// extraInfo null. Invalid JSON throws and ends parsing, so balance and every later
			// field keep their defaults.
			if (this.gouType == 1 && !jsnObj.isNull("gou_info")) {
				String gouInfoStr = jsnObj.getString("gou_info");
				if (TextUtils.isEmpty(gouInfoStr)) {
					this.gouInfo = "";
				} else {
					JSONObject gouJson = new JSONObject(gouInfoStr);
					this.extraInfo = new Coupon2(gouJson);
					this.gouInfo = gouJson.toString();
				}
			}
			if (!jsnObj.isNull("balance")) {
				this.balance = jsnObj.getDouble("balance");
			}
			if (!jsnObj.isNull("platform_balance")) {
				this.platformBalance = jsnObj.getDouble("platform_balance");
			}
			if (!jsnObj.isNull("get_to_store")) {
				this.getToStore = jsnObj.getInt("get_to_store");
			}
			if (!jsnObj.isNull("waybill_num")) {
				this.waybillNum = jsnObj.getString("waybill_num");
			}
			if (!jsnObj.isNull("morder_id")) {
				this.morderId = jsnObj.getString("morder_id");
			}
			if (!jsnObj.isNull("mergepay")) {
				this.mergePay = jsnObj.getInt("mergepay");
			}
			if (!jsnObj.isNull("use_platform_coupons")) {
				this.usePlatformCoupons = jsnObj.getInt("use_platform_coupons");
			}
			if (!jsnObj.isNull("platform_coupons_id")) {
				this.platformCouponsId = jsnObj.getInt("platform_coupons_id");
			}
			if (!jsnObj.isNull("platform_coupons_money")) {
				this.platformCouponsMoney = jsnObj
						.getDouble("platform_coupons_money");
			}
			if (!jsnObj.isNull("credits_num")) {
				this.creditsNum = jsnObj.getDouble("credits_num");
			}
			if (!jsnObj.isNull("credits_exmoney")) {
				this.creditsExMoney = jsnObj.getDouble("credits_exmoney");
			}
			if (!jsnObj.isNull("platform_credits_num")) {
				this.platformCreditsNum = jsnObj
						.getDouble("platform_credits_num");
			}
			if (!jsnObj.isNull("platform_credits_exmoney")) {
				this.platformCreditsExMoney = jsnObj
						.getDouble("platform_credits_exmoney");
			}
			if (!jsnObj.isNull("postage")) {
				this.postage = jsnObj.getInt("postage");
			}
			if (!jsnObj.isNull("cancel_nopay")) {
				this.cancelNopay = jsnObj.getInt("cancel_nopay");
			}

			if (!jsnObj.isNull("pickup_store_name")) {
				this.pickupStoreName = jsnObj.getString("pickup_store_name");
			}

			if (!jsnObj.isNull("pickup_address")) {
				this.pickupAddress = jsnObj.getString("pickup_address");
			}

			if (!jsnObj.isNull("pickup_name")) {
				this.pickupName = jsnObj.getString("pickup_name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty or null content leaves goods as the constructor's empty list.
	 */
	private void parseOrderContent(String orderContent) {
		if (!TextUtils.isEmpty(orderContent)) {
			parseGoods(orderContent);
		}
	}

	/**
	 * The list is replaced only for a non-empty array, so [] keeps the current goods. A bad entry
	 * stops the loop and is logged under tag, and the items built before it are kept. Unlike
	 * setOrderContent, this does not expand send_goods entries.
	 */
	private void parseGoods(String orderContent) {
		JSONArray array;
		try {
			array = new JSONArray(orderContent);
			int length = array.length();
			if (length > 0) {
				goods = new ArrayList<Goods2>();
			}
			for (int i = 0; i < length; i++) {
				JSONObject object = array.getJSONObject(i);
				Goods2 item = new Goods2(object);
				goods.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(tag, "JSONException error");
		}
	}

	/**
	 * Rebuilds goods from a raw order_content string. After each item, it appends one Goods2 per
	 * entry of that item's send_goods array, marked enabled with specOpen 1, with send_num,
	 * goods_name, goods_img and spec_name copied over. Example: [{A, send_goods:[g1,g2]}, {B}]
	 * gives goods [A, g1, g2, B]. An empty array leaves the previous goods untouched.
	 */
	public void setOrderContent(String orderContent) {
		this.orderContent = orderContent;
		JSONArray array;
		try {
			array = new JSONArray(orderContent);
			int length = array.length();
			if (length > 0) {
				goods = new ArrayList<Goods2>();
			}
			for (int i = 0; i < length; i++) {
				JSONObject object = array.getJSONObject(i);
				Goods2 item = new Goods2(object);
				goods.add(item);
				JSONObject jo = array.getJSONObject(i);
				if (!jo.isNull("send_goods")) {
					JSONArray ja = array.getJSONObject(i).getJSONArray(
							"send_goods");
					for (int j = 0; j < ja.length(); j++) {
						// A send_goods entry missing any of send_num, goods_name, goods_img or
						// spec_name is skipped silently, while the other entries are still added.
						try {
							JSONObject jObj = ja.getJSONObject(j);
							Goods2 goodsBean = new Goods2();
							goodsBean.enabled = true;
							goodsBean.gouNum = jObj.getInt("send_num");
							goodsBean.goodsName = jObj.getString("goods_name");
							goodsBean.goodsDesc = jObj.getString("goods_name");
							goodsBean.goodsFigureUrls.add(jObj
									.getString("goods_img"));
							goodsBean.specOpen = 1;
							goodsBean.specName = jObj.getString("spec_name");
							goods.add(goodsBean);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * gouInfo is stored before parsing, so it keeps the raw string even when that string is not
	 * valid JSON; in that case extraInfo keeps its previous value.
	 */
	public void parseGouInfo(String gouInfo) {
		this.gouInfo = gouInfo;
		try {
			JSONObject gouJson = new JSONObject(gouInfo);
			this.extraInfo = new Coupon2(gouJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
