/*
 * Syncs sign records with the server and applies the replies to the local SignDao cache.
 * requestSign and deleteSign send requests with this object as the callback. onResult routes a
 * successful reply by its operation string to saveSignList or applyDeleteSignResult, and
 * broadcasts an action after a sync. It forwards the result through sendResult in every case.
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
import app.db.dao.SignDao;
import app.model2.SignRecord;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class SignSync extends ResultDispatcher implements ResultCallback {

	public SignSync(Context context, Handler handler, int what) {
		super(context, handler, what);
	}

	@Override
	public void onResult(String flag, Object data, HttpResult result) {
		Bundle resultBundle = new Bundle();
		try {
			if (result.isSuccess()) {
				JSONObject out = result.getJson();
				// flag is the same interned literal that was handed to ApiRequest
				if ("act=sign&op=syn_sign" == flag) {
					saveSignList(out.getJSONArray("datas"));
					ContextBroadcaster.getInstance().sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSignData");
				} else if ("act=sign&op=del_sign" == flag) {
					applyDeleteSignResult(out.getJSONObject("datas"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendResult(resultBundle, result);
	}

	/**
	 * All records are parsed before a single insertSigns call, so one malformed entry means none
	 * are inserted.
	 */
	public void saveSignList(JSONArray out) {
		if (out != null) {
			try {
				ArrayList<SignRecord> signs = new ArrayList<SignRecord>();
				SignDao dao = SignDao.getInstance();
				for (int i = 0; i < out.length(); i++) {
					JSONObject json = out.getJSONObject(i);
					signs.add(new SignRecord(json));
				}
				dao.insertSigns(signs);
			} catch (JSONException e) {
				System.out.println("同步签到返回数据错误！");
				e.printStackTrace();
			}
		}
	}

	public void requestSign(int signId) {
		try {
			ApiRequest request = new ApiRequest("act=sign&op=syn_sign", this, null);
			request.addParam("sign_id", String.valueOf(signId));
			System.out.println("synsign  sign_id==" + signId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The all value is sent as given. The all field in the reply, not this argument, decides
	 * whether one record or every record is removed locally.
	 */
	public void deleteSign(int signId, int all) {
		try {
			ApiRequest request = new ApiRequest("act=sign&op=del_sign", this, null);
			request.addParam("sign_id", String.valueOf(signId));
			request.addParam("all", String.valueOf(all));
			System.out.println("delsign  sign_id==" + signId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyDeleteSignResult(JSONObject out) {
		if (out != null) {
			try {
				SignDao dao = SignDao.getInstance();
				// An all value of 1 clears every record; any other value deletes only sign_id. A
				// missing all field throws, is caught, and deletes nothing.
				if (out.getInt("all") == 1) {
					dao.deleteAllSigns();
				} else {
					dao.deleteSign(out.getInt("sign_id"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
