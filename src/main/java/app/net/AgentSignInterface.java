/*
 * Queries agent sign records for a date. queryAgentSign sends date, is_meta and is_member on
 * act=AgentSign&op=query. onResult passes the raw HttpResult to sendResult with an empty Bundle
 * and leaves all parsing to the receiver.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.net.result.HttpResult;

/**
 * 代理签收查询
 */
public class AgentSignInterface extends ResultDispatcher implements
		ResultCallback {

	private Context context4;

	public AgentSignInterface(Context context, Handler handler, int what) {
		super(context, handler, what);
		context4 = context;
	}

	@Override
	public void onResult(String api, Object caller, HttpResult result) {
		sendResult(new Bundle(), result);
	}

	/**
	 * 查询
	 * 
	 * @param date 查询日期
	 * @param is_meta
	 * @param is_member
	 */
	public void queryAgentSign(String date, String is_meta, String is_member) {
		try {
			HttpTask task;
			// This form of the constructor also takes the stored context and a timeout of 15 *
			// 1000 = 15000 ms.
			task = new HttpTask("act=AgentSign&op=query", this, null,
					context4, 15 * 1000);
			// 查询日期
			task.addParam("date", date);
			task.addParam("is_meta", is_meta);
			// 是否需要会员列表
			task.addParam("is_member", is_member);
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
