/*
 * Manages the store's customer groups on the server. syncStoreGroups fetches all groups, and
 * onResult replaces the local StoreGroupDao contents with them. addGroup, updateGroup, deleteGroup
 * and updateDiscountType each send one change, and their replies are passed on without local
 * storage. Every reply reaches sendResult with an empty Bundle.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.db.dao.StoreGroupDao;
import app.model2.StoreGroup;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.net.result.HttpResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*主要用于客户分组*/
public class StoreGroupHttpInterface extends ResultDispatcher implements ResultCallback {

	public StoreGroupHttpInterface(Context context, Handler handler, int what) {
		super(context, handler, what);
	}
	
	public void syncStoreGroups(){
		try{
			HttpTask task = new HttpTask("act=storegroup&op=getdata", this, null);
			task.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void deleteGroup(int kid) {
		try{
			HttpTask task = new HttpTask("act=storegroup&op=delgroup", this, null);
			// Ids and discounts are sent in their String.valueOf form; for example, a discount of
			// 0.9 is sent as "0.9".
			task.addParam("group_id", String.valueOf(kid));
			task.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void updateGroup(int kid,String kname,double kdiscount){
		try{
			HttpTask task = new HttpTask("act=storegroup&op=updategroup", this, null);
			task.addParam("group_id", String.valueOf(kid));
			task.addParam("group_name", kname);
			task.addParam("discount", String.valueOf(kdiscount));
			task.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void updateDiscountType(String discount_type){
		try{
			HttpTask task = new HttpTask("act=storegroup&op=update_discount_type", this, null);
			task.addParam("discount_type", discount_type);
			task.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void addGroup(String kname, double kdiscount){
		try{
			HttpTask task = new HttpTask("act=storegroup&op=addgroup", this, null);
			task.addParam("group_name", kname);
			task.addParam("discount", String.valueOf(kdiscount));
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
				// Only the getdata reply is parsed. Replies to the change requests store nothing
				// locally.
				if("act=storegroup&op=getdata" == api)
				{
					JSONArray mbgroups = json.getJSONArray("datas");
					saveStoreGroups(mbgroups);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		sendResult(data, result);
	}

	/**
	 * Builds every StoreGroup first and then replaces the table in one call, so a malformed
	 * element leaves the stored groups unchanged. A null array does nothing.
	 */
	public void saveStoreGroups(JSONArray jsonArray){
		if(jsonArray!=null){
			try{
				ArrayList<StoreGroup> list = new ArrayList<StoreGroup>();
				
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					StoreGroup sgroup = new StoreGroup(jsonObject);
					list.add(sgroup);
				}
				StoreGroupDao storeGroupDao = StoreGroupDao.getInstance();
				storeGroupDao.replaceStoreGroups(list);
			}catch(JSONException e){
				System.out.println("同步分组返回数据错误！");
				e.printStackTrace();
			}
		}
	}
	
}
