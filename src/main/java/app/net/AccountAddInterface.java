/*
 * Sends a request to add an account. addAccount packs its eight string arguments into one JSON
 * object and starts an HttpTask for act=account&op=addaccount with that object as the only
 * parameter. When the task finishes, onResult passes the HttpResult to sendResult with an empty
 * Bundle and parses no data from it.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.net.result.HttpResult;

/**
 * 添加账户
 */
public class AccountAddInterface extends ResultDispatcher implements
		ResultCallback {

	public AccountAddInterface(Context context, Handler handler, int what) {
		super(context, handler, what);
	}

	@Override
	public void onResult(String api, Object caller, HttpResult result) {
		sendResult(new Bundle(), result);
	}

	/**
	 * 添加账户
	 */
	public void addAccount(String account_storename,String account_storeaddress,String account_membername,String account_membertel,
			String account_memberemail,String account_tuijianma,String account_zhucehao,String recommend_name) {
		try {
			// The task gets this object as its callback, so onResult below runs when the request
			// finishes.
			HttpTask task = new HttpTask("act=account&op=addaccount", this,null);
			JSONObject batchOrder = new JSONObject();
			// A JSONException here is only printed. The request is still sent with the keys that
			// were put before the failure.
			try {
				
				batchOrder.put("account_storename", account_storename);
				batchOrder.put("account_storeaddress", account_storeaddress);
				batchOrder.put("account_membername", account_membername);
				batchOrder.put("account_membertel", account_membertel);
				batchOrder.put("account_memberemail", account_memberemail);
				batchOrder.put("account_tuijianma", account_tuijianma);
				batchOrder.put("account_zhucehao", account_zhucehao);
				batchOrder.put("recommend_name", recommend_name);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println("yijian:"+batchOrder.toString());
			// All fields go to the server as one serialized JSON string under "content", not as
			// separate parameters.
			task.addParam("content", batchOrder.toString());
			
			

			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
