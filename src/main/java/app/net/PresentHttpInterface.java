/*
 * Sends present add, update, delete and paged sync requests and keeps PresentDao in step with
 * successful replies. Sync pages are applied through syncPresentLocal, each version is saved under
 * the "present" key, and syncPresents is called again while hasmore is true; after the last page a
 * fixed action is broadcast through ContextBroadcaster. Add and update keep the Present they were
 * given, because the local write uses that object: the add reply supplies only the new present_id,
 * and the update reply is not read. sendResult is called for every reply.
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
import app.db.dao.PresentDao;
import app.db.dao.VersionDao;
import app.model2.Present;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class PresentHttpInterface extends ResultDispatcher implements ResultCallback{

	/**
	 * These hold the objects passed to addPresent and updatePresent, and the reply writes them
	 * locally. Each request's callback sets the object of that request before its reply is handled.
	 */
	private Present presentToAdd,presentToUpdate;
	
	public PresentHttpInterface(Context context, Handler handler, int action) {
		super(context, handler, action);
	}
	
	/**
	 * The reply's datas must carry present_id, and that id is the one removed locally.
	 */
	public void deletePresent(int presentId){
		try {
			ApiRequest request = new ApiRequest("act=present&op=delete",this,null);
			request.addParam("presentid", String.valueOf(presentId));
			System.out.println("presentid=="+presentId);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each page's reply calls this again with the new version until hasmore is false.
	 */
	public void syncPresents(String version){
		try {
			ApiRequest request = new ApiRequest("act=present&op=syncdata",this,null);
			request.addParam("version", version);
			System.out.println("version=="+version);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addPresent(final Present present){
		presentToAdd = present;
		try {
			// The anonymous callback restores this call's present and then delegates, so onResult
			// receives the same action string and can match it.
			ApiRequest request = new ApiRequest("act=present&op=addpresent",new ResultCallback(){
				@Override
				public void onResult(String action, Object obj, HttpResult result) {
					presentToAdd = present;
					PresentHttpInterface.this.onResult(action, obj, result);
				}
			},null);
			// presentId is not sent, since addPresentLocal takes the id from the reply and copies
			// it onto the kept object.
			JSONObject presentJson = new JSONObject();
			
			presentJson.put("name",present.name);
			presentJson.put("day",present.day);
			presentJson.put("purl",present.pictureUrl);
			presentJson.put("descript",present.description);
			presentJson.put("num",present.num);
			presentJson.put("score",present.score);
			presentJson.put("type", present.type);
			presentJson.put("store_id", present.storeId);
			
			presentJson.put("pnum", present.pointNum);
			presentJson.put("commom_num", present.commonNum);
			presentJson.put("commom_switch", present.commonSwitch);
			presentJson.put("prize_switch", present.prizeSwitch);
			presentJson.put("cnum", present.cashNum);			
			presentJson.put("coupons_id", present.couponsId);
			presentJson.put("lowest_grade",present.lowestGrade);
			
			
			request.addParam("present", presentJson.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResult(String action, Object obj, HttpResult result) {
		Bundle extras = new Bundle();
		
		try {
			if(result.isSuccess()){
				JSONObject o = result.getJson();
				if("act=present&op=syncdata" == action){
					syncPresentLocal(o.getJSONObject("datas"));
					
					String version = o.getString("version");
					boolean hasMore = o.getBoolean("hasmore");
					VersionDao versionDao = VersionDao.getInstance();
					// syncPresentLocal rethrows its JSON errors, so the version is saved only
					// when the page was applied.
					versionDao.saveVersion("present", version);

					// A two-page sync therefore makes two requests and saves two versions; the
					// broadcast follows only the last page.
					if(hasMore){
						syncPresents(version);
						System.out.println("version="+version);
						System.out.println("present还有下一页");
					}else{
						ContextBroadcaster.getInstance().sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData");
					}
				}
				// These checks are separate ifs, but action can equal only one of the literals, so
				// at most one of them runs.
				if("act=present&op=addpresent" == action){
					addPresentLocal(o.getJSONObject("datas"));
				}
				if("act=present&op=delete" == action){
					deletePresentLocal(o.getJSONObject("datas"));
				}
				// The update reply's datas is not read; the object kept by updatePresent is
				// written exactly as it was sent.
				if("act=present&op=update" == action){
					updatePresentLocal();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		sendResult(extras,result);
	}

	private void syncPresentLocal(JSONObject d){
		
		try {
			ArrayList<Present> ps = new ArrayList<Present>();
			PresentDao presentDao = PresentDao.getInstance();
			JSONArray adds= d.optJSONArray("citems");
			// A missing or null list is read as an empty one; a malformed entry jumps to the catch.
			if(adds != null){
				for(int i=0;i<adds.length();i++){
					JSONObject p = adds.getJSONObject(i);
					ps.add(new Present(p));
				}
				// Adds are saved before deletes run, so an id listed in both citems and ditems
				// ends up deleted.
				presentDao.savePresents(ps);
			}
			JSONArray deletes= d.optJSONArray("ditems");
			if(deletes != null){
				for(int i=0;i<deletes.length();i++){
					presentDao.deletePresent(deletes.getInt(i));
					
				}
			}
		} catch (JSONException e) {
			System.out.println("同步礼品返回数据错误！");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copies the server's present_id into the kept object before inserting it, e.g. a reply with
	 * present_id 57 stores the present under 57. If present_id is missing, the JSONException is
	 * printed and nothing is inserted.
	 */
	private void addPresentLocal(JSONObject d){
		try {
			PresentDao presentDao = PresentDao.getInstance();
			int presentId = d.getInt("present_id");
			presentToAdd.presentId = presentId;
			presentDao.insertPresent(presentToAdd);
		} catch (JSONException e) {
			System.out.println("添加数据库礼品失败！");
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing present_id is printed and nothing is deleted.
	 */
	private void deletePresentLocal(JSONObject d){
		try {
			PresentDao presentDao = PresentDao.getInstance();
			presentDao.deletePresent(d.getInt("present_id"));
		} catch (JSONException e) {
			System.out.println("删除数据库礼品失败！");
			e.printStackTrace();
		}
	}
	/**
	 * Sends presentId together with every field addPresent sends, so the caller's object must
	 * already carry the server-assigned id.
	 */
	public void updatePresent(final Present present){
		presentToUpdate = present;
		try {
			ApiRequest request = new ApiRequest("act=present&op=update",new ResultCallback(){
				@Override
				public void onResult(String action, Object obj, HttpResult result) {
					presentToUpdate = present;
					PresentHttpInterface.this.onResult(action, obj, result);
				}
			},null);
			JSONObject presentJson = new JSONObject();
			presentJson.put("present_id", present.presentId);
			presentJson.put("name",present.name);
			presentJson.put("day",present.day);
			presentJson.put("descript",present.description);
			presentJson.put("purl",present.pictureUrl);
			presentJson.put("num",present.num);
			presentJson.put("score",present.score);
			presentJson.put("type", present.type);
			presentJson.put("store_id", present.storeId);
			
			presentJson.put("pnum", present.pointNum);
			presentJson.put("commom_num", present.commonNum);
			presentJson.put("commom_switch", present.commonSwitch);
			presentJson.put("prize_switch", present.prizeSwitch);
			presentJson.put("cnum", present.cashNum);			
			presentJson.put("coupons_id", present.couponsId);			
			presentJson.put("lowest_grade",present.lowestGrade);
			
			request.addParam("present", presentJson.toString());
			System.out.println(presentJson.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * No reply data is used, so the row gets exactly the values sent in the request.
	 */
	private void updatePresentLocal(){
		PresentDao presentDao = PresentDao.getInstance();
		presentDao.updatePresent(presentToUpdate);
	}
}
