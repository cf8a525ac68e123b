/*
 * Sends seller operations to the server and copies each successful reply into the local SellerDao
 * cache. Each request method builds an ApiRequest keyed by an operation string and registers this
 * object as the callback. onResult uses that same string to pick the matching save or apply
 * method, and broadcasts an action after a full list sync. It passes the result on through
 * sendResult whether or not the reply succeeded. addSeller and updateSellerMember keep their
 * Seller in a field so the reply handler can write it once the server answers.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.ContextBroadcaster;
import app.db.dao.SellerDao;
import app.model2.Seller;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class SellerSync extends ResultDispatcher implements ResultCallback {

	/**
	 * Seller from the latest addSeller call; applySellerIds fills in the ids the server assigned
	 * and then inserts it. A second addSeller before the first reply replaces it.
	 */
	private Seller pendingAdd;
	/**
	 * Seller from the latest updateSellerMember call, written to the cache only when the reply
	 * reports update as true.
	 */
	private Seller pendingUpdate;

	public SellerSync(Context context, Handler handler, int what) {
		super(context, handler, what);
	}

	@Override
	public void onResult(String flag, Object data, HttpResult result) {
		Bundle resultBundle = new Bundle();
		// Parse errors in any branch are caught here so that sendResult below still runs. Failed
		// results and unknown flags leave the cache alone but are still dispatched.
		try {
			if (result.isSuccess()) {
				JSONObject out = result.getJson();
				// flag is the same interned literal that was handed to ApiRequest
				if ("act=seller&op=syn_seller" == flag) {
					// The store-wide sync replaces the cached sellers, then notifies listeners
					// that seller data has arrived.
					replaceSellerList(out.getJSONArray("datas"));
					ContextBroadcaster.getInstance().sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSellerData");
				} else if ("act=seller&op=get_mallseller" == flag) {
					// Mall sellers go through their own replace call and their own broadcast
					// action.
					saveSellerList(out.getJSONArray("datas"));
					ContextBroadcaster.getInstance().sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMallSellerData");
				} else if ("act=seller&op=del_seller" == flag) {
					applyDeleteResult(out.getJSONObject("datas"));
				} else if ("act=seller&op=add_seller" == flag) {
					applySellerIds(out.getJSONObject("datas"));
				} else if ("act=seller&op=update_seller" == flag) {
					applyServiceResult(out.getJSONObject("datas"));
				} else if ("act=seller&op=update_sellermember" == flag) {
					applyUpdateMemberResult(out.getJSONObject("datas"));
				} else if ("act=seller&op=update_consult" == flag) {
					applyConsultResult(out.getJSONObject("datas"));
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendResult(resultBundle, result);
	}

	/**
	 * Every Seller is built before replaceMallSellers is called once, so a malformed element stops
	 * the method before the DAO is touched.
	 */
	public void saveSellerList(JSONArray out) {
		if (out != null) {
			try {
				ArrayList<Seller> sellers = new ArrayList<Seller>();
				SellerDao dao = SellerDao.getInstance();
				for (int i = 0; i < out.length(); i++) {
					JSONObject json = out.getJSONObject(i);
					Seller seller = new Seller(json);
					sellers.add(seller);
				}
				dao.replaceMallSellers(sellers);
			} catch (JSONException e) {
				System.out.println("同步卖家返回数据错误！");
				e.printStackTrace();
			}
		}
	}

	public void applySellerIds(JSONObject out) {
		try {
			// The insert needs both ids from the server; if either is missing or null, the pending
			// seller is not stored.
			if (!out.isNull("seller_id") && !out.isNull("member_id")) {
				SellerDao dao = SellerDao.getInstance();
				pendingAdd.sellerId = out.getInt("seller_id");
				pendingAdd.memberId = out.getInt("member_id");
				dao.insertSeller(pendingAdd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply arrives in onResult and is passed to replaceSellerList.
	 */
	public void requestSellerSync(int storeId) {
		try {
			ApiRequest request = new ApiRequest("act=seller&op=syn_seller", this, null);
			request.addParam("store_id", String.valueOf(storeId));
			System.out.println("synseller  store_id==" + storeId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestMallSellers(int channelId) {
		try {
			ApiRequest request = new ApiRequest("act=seller&op=get_mallseller", this, null);
			request.addParam("channel_id", String.valueOf(channelId));
			System.out.println("synMallseller  channale_id==" + channelId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the request is sent here. The local row is removed later in applyDeleteResult, using
	 * the seller_id found in the reply.
	 */
	public void deleteSeller(int sellerId, int memberId) {
		try {
			ApiRequest request = new ApiRequest("act=seller&op=del_seller", this, null);
			request.addParam("seller_id", String.valueOf(sellerId));
			request.addParam("member_id", String.valueOf(memberId));
			System.out.println("delseller  seller_id==" + sellerId + "  member_id==" + memberId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The seller is kept in pendingAdd before sending so the reply can complete it; its remark
	 * field is sent as member_passwd.
	 */
	public void addSeller(Seller seller) {
		pendingAdd = seller;
		try {
			ApiRequest request = new ApiRequest("act=seller&op=add_seller", this, null);
			JSONObject json = new JSONObject();
			json.put("member_avatar", seller.memberAvatar);
			json.put("member_sex", String.valueOf(seller.memberSex));
			json.put("member_nickname", seller.memberNickname);
			json.put("member_truename", seller.memberRealName);
			json.put("member_name", seller.memberName);
			json.put("member_passwd", seller.remark);
			json.put("seller_role", seller.sellerRole);
			json.put("allow_order", seller.allowOrder);
			json.put("allow_store", seller.allowStore);
			json.put("description", seller.description);
			request.addParam("seller", json.toString());
			// the password is left out of the log
			JSONObject logged = new JSONObject(json.toString());
			logged.remove("member_passwd");
			System.out.println("addseller:" + logged.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses like saveSellerList but writes through replaceSellers, so a bad element again means
	 * no DAO call.
	 */
	public void replaceSellerList(JSONArray out) {
		if (out != null) {
			try {
				ArrayList<Seller> sellers = new ArrayList<Seller>();
				SellerDao dao = SellerDao.getInstance();
				for (int i = 0; i < out.length(); i++) {
					JSONObject json = out.getJSONObject(i);
					Seller seller = new Seller(json);
					sellers.add(seller);
				}
				dao.replaceSellers(sellers);
			} catch (JSONException e) {
				System.out.println("同步卖家返回数据错误！");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when the reply has no seller_id.
	 */
	public void applyDeleteResult(JSONObject out) {
		try {
			if (out != null && !out.isNull("seller_id")) {
				SellerDao dao = SellerDao.getInstance();
				dao.deleteSeller(out.getInt("seller_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both ids are sent as strings inside a JSON object under the seller parameter;
	 * applyServiceResult applies the reply.
	 */
	public void updateSellerService(int sellerId, int isServer) {
		try {
			ApiRequest request = new ApiRequest("act=seller&op=update_seller", this, null);
			JSONObject json = new JSONObject();
			json.put("seller_id", String.valueOf(sellerId));
			json.put("isserver", String.valueOf(isServer));
			request.addParam("seller", json.toString());
			System.out.println("update-seller:" + json.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Missing fields default to 0, so a reply carrying only seller_id 5 calls updateServer(5, 0).
	 */
	public void applyServiceResult(JSONObject out) {
		if (out != null) {
			try {
				int sellerId = 0;
				int isServer = 0;
				if (!out.isNull("seller_id")) {
					sellerId = out.getInt("seller_id");
				}
				if (!out.isNull("isserver")) {
					isServer = out.getInt("isserver");
				}
				SellerDao dao = SellerDao.getInstance();
				dao.updateServer(sellerId, isServer);
			} catch (JSONException e) {
				System.out.println("更新卖家服务失败！");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For updateConsult(0, 7) the body is seller_id1 7 and seller_id2 7; for updateConsult(3, 7)
	 * it is seller_id1 3 and seller_id2 7.
	 */
	public void updateConsult(int sellerId1, int sellerId2) {
		try {
			ApiRequest request = new ApiRequest("act=seller&op=update_consult", this, null);
			// without a first seller the second one is sent in its place
			int consultSellerId = sellerId1;
			if (sellerId1 == 0) {
				consultSellerId = sellerId2;
			}
			JSONObject json = new JSONObject();
			json.put("seller_id1", consultSellerId);
			json.put("seller_id2", sellerId2);
			request.addParam("consult", json.toString());
			System.out.println("update-consult:" + json.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * As in applyServiceResult, absent ids become 0 before the DAO's updateConsult is called.
	 */
	public void applyConsultResult(JSONObject out) {
		if (out != null) {
			try {
				int sellerId1 = 0;
				int sellerId2 = 0;
				if (!out.isNull("seller_id1")) {
					sellerId1 = out.getInt("seller_id1");
				}
				if (!out.isNull("seller_id2")) {
					sellerId2 = out.getInt("seller_id2");
				}
				SellerDao dao = SellerDao.getInstance();
				dao.updateConsult(sellerId1, sellerId2);
			} catch (JSONException e) {
				System.out.println("更新卖家服务失败！");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike addSeller, the payload carries the existing seller_id and member_id plus phone,
	 * landline and birthday fields. The seller is kept in pendingUpdate for the reply.
	 */
	public void updateSellerMember(Seller seller) {
		pendingUpdate = seller;
		try {
			ApiRequest request = new ApiRequest("act=seller&op=update_sellermember", this, null);
			JSONObject json = new JSONObject();
			json.put("seller_id", seller.sellerId);
			json.put("member_avatar", seller.memberAvatar);
			json.put("member_sex", String.valueOf(seller.memberSex));
			json.put("member_nickname", seller.memberNickname);
			json.put("member_truename", seller.memberRealName);
			json.put("member_id", seller.memberId);
			json.put("member_passwd", seller.remark);
			json.put("seller_role", seller.sellerRole);
			json.put("member_tel", seller.memberTel);
			json.put("member_gdtel", seller.memberLandline);
			json.put("member_birthday", seller.memberBirthday);
			json.put("allow_order", seller.allowOrder);
			json.put("allow_store", seller.allowStore);
			json.put("description", seller.description);
			request.addParam("sellermember", json.toString());
			// the password is left out of the log
			JSONObject logged = new JSONObject(json.toString());
			logged.remove("member_passwd");
			System.out.println("update-sellermember:" + logged.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyUpdateMemberResult(JSONObject out) {
		if (out != null) {
			try {
				// getBoolean throws when update is missing or cannot be read as a boolean; that
				// lands in the catch below and the DAO is not called.
				if (out.getBoolean("update")) {
					SellerDao dao = SellerDao.getInstance();
					dao.updateSellerMember(pendingUpdate);
				} else {
					System.out.println("更新卖家信息失败！");
				}
			} catch (JSONException e) {
				System.out.println("更新卖家信息失败！");
				e.printStackTrace();
			}
		}
	}

}
