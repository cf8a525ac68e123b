/*
 * Mirrors the server's balance records into BalanceDao and posts balance operations. syncBalance
 * requests one page of changes after a version. onResult deletes the listed ids, inserts the new
 * records, and calls syncBalance again with the returned version while hasmore is true; it stores
 * that version under "balance" only on the last page. operationBalance posts one operation, and
 * onResult stores the record that comes back. Every sync reply triggers a broadcast, and every
 * reply is passed to sendResult.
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

import app.broadcast.StorePrefs;
import app.db.dao.BalanceDao;
import app.db.dao.VersionDao;
import app.model2.BalanceRecord;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.net.result.HttpResult;
import com.obnovia.srv.im.settings.AppSettings;

/**
 *同步挂账
 *
 */
public class BalanceHttpInterface extends ResultDispatcher implements ResultCallback {
	public BalanceHttpInterface(Context context, Handler handler, int what) {
		super(context, handler, what);
	}
	
	/**
	 * Stores the one record returned for an operation by wrapping it in a list for the list-based
	 * addBalances.
	 */
	private boolean saveOperationBalance(JSONObject jsonObject) throws JSONException{
		BalanceDao balanceDao = BalanceDao.getInstance();
		List<BalanceRecord> balanceRecord = new ArrayList<BalanceRecord>();
		BalanceRecord balance = new BalanceRecord(jsonObject);
		balanceRecord.add(balance);
		balanceDao.addBalances(balanceRecord);
		return true;
	}
	
	/**
	 * Applies one page of a sync. Ids under ditems are deleted first, then records under citems
	 * are inserted. If citems is missing or malformed, the deletions are already applied when the
	 * JSONException reaches onResult.
	 */
	private boolean saveBalanceItems(JSONObject jsonObject) throws JSONException{
		// 处理服务器端删除的数据
		BalanceDao balanceDao = BalanceDao.getInstance();
		JSONArray deletes;
		deletes = jsonObject.getJSONArray("ditems");
		String[] udeletes = new String[deletes.length()];
		for(int i=0; i<deletes.length(); i++){
			udeletes[i] = deletes.getString(i);
		}
		balanceDao.deleteBalances(udeletes);
		
		// 处理服务器端新增的数据
		ArrayList<BalanceRecord> serverRecords = new ArrayList<BalanceRecord>();
		JSONArray jsonArray = jsonObject.getJSONArray("citems");
		for(int i=0; i<jsonArray.length(); i++){
			JSONObject item = jsonArray.getJSONObject(i);
			BalanceRecord balance = new BalanceRecord(item);
			serverRecords.add(balance);
		}
		balanceDao.insertBalances(serverRecords);
		
		return true;
	}
	
	/**
	 * 同步挂账
	 */
	public void syncBalance(String version){
		try{
			HttpTask task = new HttpTask("act=balance&op=syncdata", this, null);
			task.addParam("version", version);
			// The store id is read from StorePrefs at send time, so each page request carries the
			// current store.
			task.addParam("storeid", String.valueOf(StorePrefs.getInstance().getStoreId()));
			task.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onResult(String api, Object caller, HttpResult result) {
		Bundle data = new Bundle();
		boolean isSuccess = false;
		try{
			if(result.isSuccess()){
				JSONObject json = result.getJson();
				JSONObject jsonObject = json.getJSONObject("datas");
				System.out.println("credits数据来了"+json.toString()); 
				if("act=balance&op=syncdata" == api)
				{
					if(saveBalanceItems(jsonObject)){
						// When version is null, "0" is sent as the version for the next page.
						String uversion = "0";
						if(!json.isNull("version")){
							uversion = json.getString("version");
						}

						// Paging example: a reply with version 120 and hasmore true requests the
						// next page from 120 without saving it. Only the final page saves its
						// version, so an interrupted sync starts again from the last saved
						// version.
						if(json.getBoolean("hasmore")){
							System.out.println("version="+uversion);
							System.out.println("还有下一页");
							syncBalance(uversion);
						}else{
							System.out.println("保存最大版本号");
							VersionDao.getInstance().saveVersion("balance", json.getString("version"));
						}
					}else{
						Log.v("BalanceHttpInterface", "插入数据库失败");
					}
				}else if("act=balance&op=operationBalance" == api){
					if(saveOperationBalance(jsonObject)){
						
					}else{
						Log.v("BalanceHttpInterface", "插入数据库失败");
					}
				}
				isSuccess = true;
			}
			if(result.code == -1){
				if("act=balance&op=syncdata" == api)
					isSuccess = true;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		// 同步请求结束后总是通知刷新
		boolean notify = "act=balance&op=syncdata" == api || isSuccess;
		// The broadcast is sent for every sync reply, failed or not, so listeners reload from
		// whatever the database now holds. Operation replies never broadcast.
		if(notify && "act=balance&op=syncdata" == api){
			Intent intent = new Intent();
			intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownBalanceData");
			context.sendBroadcast(intent);
		}
		sendResult(data, result);
	}
	
	public void operationBalance(String storeId,String memberId,String tid, String reservedSignature,String money,String ps){
		// This method has no try/catch, so an exception while building or starting the task
		// reaches the caller. The seller name is read from AppSettings at call time, and
		// reservedSignature is sent as psw.
		HttpTask task = new HttpTask("act=balance&op=operationBalance", this, null);
		task.addParam("storeid",storeId);
		task.addParam("memberid",memberId);
		task.addParam("tid",tid);
		task.addParam("psw",reservedSignature);
		task.addParam("money",money);
		task.addParam("ps", ps);
		task.addParam("seller_name",AppSettings.getInstance().getUsername());
		task.start();		
	}

	
}
