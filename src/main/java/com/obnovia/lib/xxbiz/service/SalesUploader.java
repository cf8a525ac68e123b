/*
 * Turns sale operations into requests on SalesHttpInterface. Add and update pack Sale fields into
 * a JSON object string, the delete methods pass a comma-separated id string, and sync passes a
 * version. Each request goes through getSender, which builds a new interface from the static
 * context and the caller's handler and type.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Sale;
import app.net.SalesHttpInterface;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesUploader {

	/**
	 * Static and set by every constructor call, so the most recently created SalesUploader decides
	 * the context that all senders use; the constructor does not keep its handler argument.
	 */
	public static Context context;

	public SalesUploader(Context ctx, Handler handler) {
		context = ctx;
	}

	public static SalesHttpInterface sender;

	// 获取发送对象实例
	public static SalesHttpInterface getSender(Handler handler, int type) {
		// A new interface is created on every call and replaces the shared static sender.
		sender = new SalesHttpInterface(context, handler, type);
		return sender;
	}

	// 请求删除优惠商品
	public void deleteSales(int id, Handler handler, int type) {
		// A single id is sent in the same comma-list format as the list deleteSales uses, as a list of
		// one.
		String ids = "" + id;
		getSender(handler, type).requestDeleteSales(ids);
	}

	// 请求添加新的优惠商品
	public void addSales(Sale task, Handler handler, int type) {

		JSONObject jobj = new JSONObject();

		try {
			jobj.put("goodsname", task.title);
			jobj.put("goodsurl", task.goodsUrl);
			jobj.put("oldprice", task.discount);
			jobj.put("newprice", task.newPrice);
			jobj.put("start_time", task.startTime);
			jobj.put("end_time", task.endTime);
			jobj.put("num", task.num);
			jobj.put("gid", task.goodsId);
			jobj.put("islongtime", task.isLongTime);
			jobj.put("create_time", task.createTime);
		} catch (JSONException e) {
			// After a failed put the method carries on and sends the fields that were added before
			// the failure.
			e.printStackTrace();
		}

		getSender(handler, type).requestAddSales(jobj.toString());
	}

	// 请求同步优惠数据
	public void syncSales(String version) {
		getSender(null, 0).requestSyncData(version);
	}

	// 请求删除优惠商品
	public void deleteSales(List<Sale> tasks, Handler handler, int type) {
		// Example: sales ids 3, 8 and 12 give "3,8,12", because every id except the last is
		// followed by a comma; an empty list sends an empty string.
		String ids = "";

		for (int i = 0; i < tasks.size(); i++) {
			if (i < tasks.size() - 1) {
				ids = ids + String.valueOf(tasks.get(i).salesId) + ",";
			} else if (i == tasks.size() - 1) {
				ids = ids + String.valueOf(tasks.get(i).salesId);
			}
		}
		getSender(handler, type).requestDeleteSales(ids);
	}

	// 请求修改优惠价格
	public void updateSales(Sale task, Handler handler, int type) {
		JSONObject jobj = new JSONObject();

		try {
			jobj.put("sales_id", task.salesId);
			jobj.put("newprice", task.newPrice);
			jobj.put("start_time", task.startTime);
			jobj.put("end_time", task.endTime);
			jobj.put("num", task.num);
			jobj.put("islongtime", task.isLongTime);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only sales_id, newprice, the two times, num and islongtime are sent, so the other Sale
		// fields are left out of an update.
		getSender(handler, type).requestUpdateSales(jobj.toString());
	}
}
