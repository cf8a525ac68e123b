/*
 * Keeps the local sales table in step with the server. requestSyncData asks for the changes since
 * a version, and onResult deletes and upserts each page through SalesDao. It requests the next
 * page with the version returned until hasmore is false, then saves that version under the sales
 * key and broadcasts that sales data is downloaded. Add, update and delete replies each write one
 * change into SalesDao, and every reply is then passed on through sendResult.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.broadcast.SalesBroadcaster;
import app.db.dao.SalesDao;
import app.db.dao.VersionDao;
import app.model2.Sale;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesHttpInterface extends ResultDispatcher implements ResultCallback {

	public SalesHttpInterface(Context context, Handler handler, int task) {
		super(context, handler, task);
	}

	/**
	 * Unlike requestSyncData, this and the other single-change request methods do not catch
	 * exceptions. A failure while building or starting the request reaches the caller.
	 */
	public void requestAddSales(String content){
		ApiRequest request = new ApiRequest("act=sales&op=addsales", this, null);
		request.addParam("content", content);
		request.start();
	}

	public void requestDeleteSales(String content){
		ApiRequest request = new ApiRequest("act=sales&op=delete", this, null);
		request.addParam("content", content);
		request.start();
	}

	public void requestSyncData(String version) {
		try {
			System.out.println("sales开始发送" + version);
			ApiRequest request = new ApiRequest("act=sales&op=syncdata",this,null);
			request.addParam("version",version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void requestUpdateSales(String content){
		ApiRequest request = new ApiRequest("act=sales&op=update",this,null);
		request.addParam("content",content);
		request.start();
	}

	@Override
	public void onResult(String action, Object param, HttpResult result) {
		Bundle bundle = new Bundle();
		// Becomes true only when another page has been requested. It holds back the downloaded
		// broadcast until the last page.
		boolean nextPage = false;
		try {
			if(result.isSuccess()){
				JSONObject json = result.getJson();
				JSONObject data = json.getJSONObject("datas");
				System.out.println("sales数据来了" + json.toString());
				if("act=sales&op=syncdata" == action){
					// Paging example: a reply with hasmore true and version 7 sends a new sync
					// request with version 7. When a later page says hasmore false, its version is
					// stored as the sales version.
					if(saveSyncedSales(data)){
						String version = json.getString("version");
						boolean hasMore = json.getBoolean("hasmore");
						if (hasMore) {
							nextPage = true;
							requestSyncData(version);
						}else{
							// Stored only after the final page has been saved. Earlier pages just
							// pass their version on to the next request.
							VersionDao.getInstance().saveVersion("sales", json.getString("version"));
						}
					}else{
						//插入失败
						Log.v("SalesHttpInterface", "插入数据库失败");
					}
				}
				else if("act=sales&op=update" == action) {
					// The update, addsales and delete replies each carry one change in datas,
					// which the matching save method handles.
					if (!saveUpdatedSales(data)) {
						Log.v("SalesHttpInterface", "插入数据库失败");
					}
				}
				else if("act=sales&op=addsales" == action){
					if (!saveAddedSales(data)) {
						Log.v("SalesHttpInterface", "插入数据库失败");
					}
				}
				else if("act=sales&op=delete" == action){
					if (!saveDeletedSales(data)) {
						Log.v("SalesHttpInterface", "插入数据库失败");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// 同步请求处理结束后总是通知销售数据已下载: once, after the last page or a failed reply
		if ("act=sales&op=syncdata" == action && !nextPage) {
			SalesBroadcaster.getInstance().sendDownSales();
		}

		// Every reply, including each intermediate sync page, is passed to sendResult.
		sendResult(bundle, result);
	
	}

	/**
	 * 说明：保存同步商品
	 */

	private boolean saveSyncedSales(JSONObject data) throws JSONException {
		SalesDao repository = SalesDao.getInstance();
		JSONArray jsonArray = data.getJSONArray("ditems");
		// Example: ditems ["4","9"] with two citems objects deletes sales 4 and 9, then upserts
		// the two new records. Deletion runs first, so an id listed in both ends up present.
		String[] ids = new String[jsonArray.length()];
		for(int i = 0; i<jsonArray.length();i++){
			String ditemid = jsonArray.getString(i);
			ids[i] = ditemid;
		}
		repository.deleteSales(ids);
		List<Sale> list = new ArrayList<Sale>();
		JSONArray jsons = data.getJSONArray("citems");
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject cjson = jsons.getJSONObject(i);
			Sale record = new Sale(cjson);
			list.add(record);
		}
		repository.upsertSales(list);
		return true;
	}

	/**
	 * 说明：保存更新的商品
	 */

	private boolean saveUpdatedSales(JSONObject data) throws JSONException{
		SalesDao repository = SalesDao.getInstance();
		Sale sale = new Sale(data);
		// Only the id, new price, start and end times, num and isLongTime are written; the other
		// fields of the parsed Sale are not passed on.
		repository.updateSale(sale.salesId, sale.newPrice,sale.startTime,sale.endTime,sale.num,sale.isLongTime);
		return true;
	}
	/**
	 * 说明：保存添加的商品
	 */

	private boolean saveAddedSales(JSONObject data) throws JSONException{
		SalesDao repository = SalesDao.getInstance();
		List<Sale> list = new ArrayList<Sale>();
		Sale sale = new Sale(data);
		list.add(sale);
		// The single sale is wrapped in a list so that insertSales can be used.
		repository.insertSales(list);
		return true;
	}
	/**
	 * 说明：删除删除的商品
	 */
	private boolean saveDeletedSales(JSONObject data)throws JSONException{
		SalesDao repository = SalesDao.getInstance();
		// Here citems is a comma-separated string of ids, not an array. For example, "12,15"
		// deletes sale 12 and then sale 15, with one call each.
		String ditem = data.getString("citems");
		String[] salesIds = ditem.split(",");
		for(int i=0;i<salesIds.length;i++){
			repository.deleteSale(salesIds[i]);
		}
		return true;
	}
	
}
