/*
 * Sends member coupon requests (add one coupon, send a coupon to several members, and page through
 * a versioned sync) and handles every reply in onResult before passing it on through sendResult. A
 * sync reply deletes the listed coupon ids and stores the changed coupons. It then either asks for
 * the next page with the returned version or, on the last page, saves that version under
 * "membercoupons" and broadcasts the coupon-download action. A failed or unparsable sync reply
 * also sends that broadcast, so a listener hears once the chain stops either way. An add reply
 * stores the returned coupon locally.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.dao.MemberCouponDao;
import app.db.dao.VersionDao;
import app.model2.Coupon2;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

/**
 * @ClassName: MemberCouponHttpInterface
 * @Description: 会员优惠券管理接口
 */
public class MemberCouponHttpInterface extends ResultDispatcher implements
		ResultCallback {

	public MemberCouponHttpInterface(Context context, Handler handler,
			int requestId) {
		super(context, handler, requestId);
	}

	/**
	 * A failure while building or starting the request is only printed and the call returns
	 * normally; the same holds for the other two request methods in this class.
	 */
	public void addCoupons(int coupons_id, int member_id) {
		try {
			String url = "act=member_coupons&op=addcoupons";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("coupons_id", String.valueOf(coupons_id));
			request.addParam("member_id", String.valueOf(member_id));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void syncCoupons(String version) {// 同步数据

		try {
			String url = "act=member_coupons&op=syncdata";
			ApiRequest request = new ApiRequest(url, this, null);
			request.addParam("version", version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void sendCoupons(int coupons_id, List<String> member_ids) {
		try {
			String url = "act=member_coupons&op=sendcoupons";

			ApiRequest request = new ApiRequest(url, this, null);

			request.addParam("coupons_id", String.valueOf(coupons_id));
			// Each id becomes its own object, so ids ["5","9"] are sent as member_data
			// [{"member_id":"5"},{"member_id":"9"}]; a null list throws here and no request
			// starts.
			JSONArray memberjsonarray = new JSONArray();
			for (int i = 0; i < member_ids.size(); i++) {
				JSONObject object = new JSONObject();
				object.put("member_id", member_ids.get(i));
				memberjsonarray.put(object);
			}
			request.addParam("member_data", memberjsonarray.toString());
			System.out.println("群发礼券：" + memberjsonarray.toString());
			request.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletions run before inserts, and getJSONArray throws if ditems or citems is absent, which
	 * makes onResult treat the whole page as failed; on every path that does not throw it returns
	 * true.
	 */
	private boolean saveCouponItems(JSONObject result) throws JSONException {
		MemberCouponDao couponDao = MemberCouponDao.getInstance();
		JSONArray dependitems = result.getJSONArray("ditems");
		String[] idArr = new String[dependitems.length()];
		for (int i = 0; i < dependitems.length(); i++) {
			idArr[i] = dependitems.getString(i);
		}
		couponDao.deleteCoupons(idArr);

		ArrayList<Coupon2> insertCoupons = new ArrayList<Coupon2>();
		JSONArray changeditems = result.getJSONArray("citems");
		for (int i = 0; i < changeditems.length(); i++) {
			JSONObject object = changeditems.getJSONObject(i);
			Coupon2 coupon = new Coupon2(object);
			insertCoupons.add(coupon);
		}
		couponDao.saveCoupons(insertCoupons);
		return true;
	}

	private boolean addCoupon(JSONObject result) {
		MemberCouponDao couponDao = MemberCouponDao.getInstance();
		Coupon2 coupon = new Coupon2(result);
		couponDao.insertCoupon(coupon);
		return true;
	}

	@Override
	public void onResult(String action, Object data, HttpResult response) {
		Bundle bundle = new Bundle();
		boolean isSuccess = false;
		try {
			if (response.isSuccess()) {
				JSONObject ret = response.getJson();
				JSONObject result = ret.getJSONObject("datas");
				// A page with more data chains the next request from its own version, and no
				// broadcast goes out until the last page.
				if ("act=member_coupons&op=syncdata" == action) {
					if (saveCouponItems(result)) {
						String versionStr = ret.getString("version");
						boolean hasmore = ret.getBoolean("hasmore");
						if (hasmore) {
							syncCoupons(versionStr);
						} else {
							VersionDao.getInstance().saveVersion(
									"membercoupons",
									ret.getString("version"));

							Intent intent = new Intent();
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberCouponsData");
							context.sendBroadcast(intent);
						}
						
					} else {
						Log.v("MemberCouponsHttpInterface", "操作数据库失败");
					}
				} else if ("act=member_coupons&op=addcoupons" == action) {
					// Stores the coupon object that the server returns in datas as a new local
					// row.
					addCoupon(result);
				}
				isSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also covers an exception thrown while parsing or storing a sync page, since isSuccess is
		// only set after the branches finish.
		if (!isSuccess && "act=member_coupons&op=syncdata" == action) {
			Intent intent = new Intent();
			intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberCouponsData");
			context.sendBroadcast(intent);
		}
		sendResult(bundle, response);
	}

}
