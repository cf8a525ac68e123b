/*
 * Uploads and syncs the store's business extension items. createBusiness, changeBusiness and
 * changeBusinessState each send one StoreItem as a JSON string under businessbean; syncBusiness
 * fetches changes after a version. On a sync reply, onResult deletes and upserts items through
 * BusinessDao and saves the returned version under "business" after each page that stored cleanly.
 * It keeps requesting pages while hasmore is true. A getadpoint reply only stores its version
 * under "adpoint" and broadcasts. Every reply ends in sendResult, sometimes with an error result
 * put in its place.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.dao.BusinessDao;
import app.db.dao.VersionDao;
import app.model2.StoreItem;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.net.result.HttpResult;

/**
 *业务扩展同步
 */
public class BusinessHttpInterface extends ResultDispatcher implements ResultCallback {
	public BusinessHttpInterface(Context context, Handler handler, int what) {
		super(context, handler, what);
	}
	
	/**
	 * Settings are written to the same VersionDao table that holds sync versions, keyed by name.
	 */
	private void saveSetting(String key, String value){
		VersionDao versionDao = VersionDao.getInstance();
		versionDao.saveVersion(key, value);
	}
	
	/**
	 * Deletes the ids under ditems, where each element is an object with an id field, then upserts
	 * the StoreItems under citems. Either array may be absent or null and is then skipped. Returns
	 * false on the first DAO failure or malformed JSON; steps already done for this page stay
	 * applied.
	 */
	private boolean saveBusinessData(JSONObject jsonObject, boolean hasMore){
		ArrayList<String> ditems = new ArrayList<String>();
		JSONArray jsonArray;
		ArrayList<StoreItem> citems = new ArrayList<StoreItem>();
		try {
			if (!jsonObject.isNull("ditems")) {
				jsonArray = jsonObject.getJSONArray("ditems");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					ditems.add(jsonItem.getString("id"));
				}
				if (!BusinessDao.getInstance().deleteBusinesses(ditems))
					return false;
			}

			if (!jsonObject.isNull("citems")) {
				jsonArray = jsonObject.getJSONArray("citems");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					citems.add(new StoreItem(jsonItem));
				}
				if (!BusinessDao.getInstance().syncBusinesses(citems))
					return false;
			}
			
			// The refresh broadcast is sent only on the last page, so listeners reload once per
			// full sync rather than once per page.
			if(!hasMore){
				//全部同步完成
				Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshbusinesslist");
				context.sendBroadcast(intent);
			}
			
			return true;
		}catch(JSONException e){
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * 编辑业务
	 * @param storeItem
	 */
	public void changeBusiness(StoreItem storeItem){
		try {
			HttpTask task = new HttpTask("act=business_exp&op=change", this,null);
			// 参数
			JSONObject businessbean = new JSONObject();
			businessbean.put("id", storeItem.id);
			businessbean.put("name", storeItem.name);
			businessbean.put("detail", storeItem.detail);
			businessbean.put("img", storeItem.image);
			businessbean.put("auto_reply", storeItem.autoReply);
			
			task.addParam("businessbean", businessbean.toString());
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 同步业务
	 */
	public void syncBusiness(String version){
		try{
			HttpTask task = new HttpTask("act=business_exp&op=sync", this, null);
			task.addParam("version", version);
			task.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onResult(String api, Object caller, HttpResult result) {
		Bundle data = new Bundle();
		try{
			if(result.isSuccess()){
				JSONObject json = result.getJson();
				if("act=business_exp&op=sync" == api)
				{
					// The reply is skipped only when version is missing and hasmore is false. A
					// missing version with hasmore true becomes an error result with code -1.
					// Every other case reads version, datas and hasmore, and if one of them is
					// missing the exception goes to the catch with result unchanged.
					if(!json.isNull("version") || json.isNull("hasmore") || json.getBoolean("hasmore")){
						if(json.isNull("version") && !json.isNull("hasmore") && json.getBoolean("hasmore")){
							result = new HttpResult(-1, "分页同步时出错");
						}else{
							String uversion = json.getString("version");
							JSONObject jsonObject = json.getJSONObject("datas");
							boolean hasMore = json.getBoolean("hasmore");
							// The version is saved after each stored page. For example, page one
							// returning version 50 with hasmore true saves 50 and then requests
							// from 50.
							if(saveBusinessData(jsonObject, hasMore)){
								saveSetting("business", uversion);
								System.out.println("保存业务扩展的最大版本号  = " + uversion);
								if(hasMore)
									syncBusiness(uversion);
							}else
								result = new HttpResult(-1, "同步后插入本地数据库失败");
						}
					}
				}
				else if("act=ad_case&op=change" != api && "act=ad_case&op=getadpoint" == api){
					JSONObject jsonObject = json.getJSONObject("datas");
					// When datas has no version, nothing is stored and no broadcast is sent.
					if(!jsonObject.isNull("version")){
						saveSetting("adpoint", jsonObject.getString("version"));
						
						Intent intent = new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadpoint");
						context.sendBroadcast(intent);
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		sendResult(data, result);
	}
	
	/**
	 * 修改业务状态及排序
	 * @param storeItem
	 */
	public void changeBusinessState(StoreItem storeItem){
		try {
			HttpTask task = new HttpTask("act=business_exp&op=change_state", this,null);
			JSONObject businessbean = new JSONObject();
			businessbean.put("id", storeItem.id);
			businessbean.put("state", storeItem.state);//更改状态
			businessbean.put("sort", storeItem.sort);//更改排序
			task.addParam("businessbean", businessbean.toString());
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 新增业务扩展
	 * 用于上传业务相关信息
	 */ 
	public void createBusiness(StoreItem storeItem){
		try {
			// Unlike changeBusiness, no id is sent here, and sort is included.
			HttpTask task = new HttpTask("act=business_exp&op=create", this,null);
			// 参数
			JSONObject businessbean = new JSONObject();
			businessbean.put("name", storeItem.name);
			businessbean.put("detail", storeItem.detail);
			businessbean.put("img", storeItem.image);
			businessbean.put("auto_reply", storeItem.autoReply);
			businessbean.put("sort", storeItem.sort);
			task.addParam("businessbean", businessbean.toString());
			
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
