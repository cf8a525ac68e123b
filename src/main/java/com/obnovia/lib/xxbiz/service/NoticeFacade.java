package com.obnovia.lib.xxbiz.service;

import android.content.Context;

import app.net.AreaHttp;
import app.net.GoodsApi;
import app.net.GoodsClassHandler;

public class NoticeFacade {
	/**
	 * All fields are static, so instances share each client. A client keeps the context and null
	 * handler it was first built with.
	 */
	public static Context context;
	public static GoodsClassHandler noticeClient;
	public static GoodsApi recordClient;
	public static AreaHttp feedbackClient;

	public NoticeFacade(Context context) {
		this.context = context;
	}

	public void refreshNotice() {
		if (noticeClient == null) {
			noticeClient = new GoodsClassHandler(context, null, 0);
		}
		noticeClient.requestAllClasses();
	}

	public void sendFeedback(String jsonArray) {
		if (feedbackClient == null) {
			feedbackClient = new AreaHttp(context, null, 0);
		}
		feedbackClient.syncArea(jsonArray);
	}

	public void sendRecord(String jsonArray) {
		if (recordClient == null) {
			recordClient = new GoodsApi(context, null, 0);
		}
		recordClient.syncGoodsClass(jsonArray);
	}
}
