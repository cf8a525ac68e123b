/*
 * Builds notice requests and sends them through NoticeHttpInterface. getClient makes a new client
 * on every call and stores it in the static client field, so each request carries its own handler
 * and what code, and the field holds only the latest client. The context is static and shared by
 * every instance.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Notice;
import app.net.NoticeHttpInterface;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeHelper {
	public static Context context;
	public static NoticeHttpInterface client;

	public NoticeHelper(Context context) {
		this.context = context;
	}

	public NoticeHelper(Context context, Handler handler) {
		this.context = context;
	}

	public static NoticeHttpInterface getClient(Handler handler, int what) {
		client = new NoticeHttpInterface(context, handler, what);
		return client;
	}

	/**
	 * The notice type is always sent as "1" here, while updateNotice sends the notice's own type.
	 * A JSONException is printed, and the request is still sent with whatever fields were already
	 * put.
	 */
	public void submitNotice(Notice notice, Handler handler, int what) {
		JSONObject jsonNotice = new JSONObject();
		try {
			jsonNotice.put("notice_type", "1");
			jsonNotice.put("content", notice.content);
			jsonNotice.put("voiceurl", notice.voiceUrl);
			jsonNotice.put("voicelong", notice.voiceLong);
			jsonNotice.put("title", notice.title);
			jsonNotice.put("notice_figure", notice.toJsonArray());
			jsonNotice.put("voice_automatic", notice.voiceAutomatic);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getClient(handler, what).requestAddNotice(jsonNotice.toString());
	}

	/**
	 * The sync goes out with no handler and what code 0.
	 */
	public void syncNotices(String version) {
		getClient(null, 0).requestSyncNotices(version);
	}

	/**
	 * Joins ids with commas, so [a, b, c] becomes "a,b,c"; an empty list sends an empty string.
	 */
	public void deleteNotices(List<String> idList, Handler handler, int what) {
		String idsStr = "";
		for (int index = 0; index < idList.size(); index++) {
			if (index < idList.size() - 1) {
				idsStr = idsStr + idList.get(index) + ",";
			} else if (index == idList.size() - 1) {
				idsStr = idsStr + idList.get(index);
			}
		}
		getClient(handler, what).requestDeleteNotice(idsStr);
	}

	public void updateNotice(Notice notice, Handler handler, int what) {
		JSONObject jsonNotice = new JSONObject();
		try {
			jsonNotice.put("notice_id", notice.noticeId);
			jsonNotice.put("notice_type", notice.noticeType);
			jsonNotice.put("content", notice.content);
			jsonNotice.put("voiceurl", notice.voiceUrl);
			jsonNotice.put("voicelong", notice.voiceLong);
			jsonNotice.put("title", notice.title);
			jsonNotice.put("notice_figure", notice.toJsonArray());
			jsonNotice.put("voice_automatic", notice.voiceAutomatic);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getClient(handler, what).requestUpdateNotice(jsonNotice.toString());
	}
}
