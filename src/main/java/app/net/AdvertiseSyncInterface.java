/*
 * Keeps the local advertisement table in step with the server. syncAdvertises fetches the list;
 * onResult then replaces the stored ads with it and sends a broadcast action. updateAdvertises
 * uploads edited ads and keeps them in the advertises field. Its reply is a list of ids in the
 * same order, which is written back onto those ads before they are stored again. onResult tells
 * the two replies apart by the api string of the finished task, and always ends by calling
 * sendResult with an empty Bundle.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.ContextBroadcaster;
import app.db.dao.AdvertiseDao;
import app.model2.Advertise;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.net.result.HttpResult;

public class AdvertiseSyncInterface extends ResultDispatcher implements ResultCallback{

	public AdvertiseSyncInterface(Context context, Handler handler, int what) {
		super(context, handler, what);
	}
	
	/**
	 * Builds an Advertise from each element of the datas array and hands the whole list to
	 * replaceAdvertises in one call. A malformed element throws before that call, so the stored
	 * ads stay as they were.
	 */
	private void saveAdvertises(JSONArray jsonArray){
		if(jsonArray!=null){
			try{
				ArrayList<Advertise> list = new ArrayList<Advertise>();
				AdvertiseDao advertiseDao = AdvertiseDao.getInstance();
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Advertise ad = new Advertise(jsonObject);
					list.add(ad);
				}
				advertiseDao.replaceAdvertises(list);
			}catch(JSONException e){
				System.out.println("同步广告返回数据错误！");
				e.printStackTrace();
			}
		}
		
	}
	
	private void updateAdvertiseStates(JSONArray jsonArray){
		try{
			// Ids are matched to ads by position, so the reply must have exactly one entry per
			// uploaded ad. For example, three ads with a two-element reply skip the update
			// entirely.
			if(jsonArray!=null && advertises.size()==jsonArray.length()){
				AdvertiseDao advertiseDao = AdvertiseDao.getInstance();
				for(int i=0; i<jsonArray.length(); i++){
					advertises.get(i).advertiseId = jsonArray.getInt(i);
				}
				advertiseDao.replaceAdvertises(advertises);
			}
		}catch(JSONException e){
			System.out.println("更新广告返回数据错误！");
			e.printStackTrace();
		}
	}
	
	public void syncAdvertises(){
		try{
			HttpTask task = new HttpTask("act=advertise&op=syncdata", this, null);
			System.out.println("同步广告:" + "synadvertise");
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
				// Both replies carry their payload as an array under datas. A missing key throws
				// and jumps straight to sendResult with nothing saved.
				JSONArray jsonArray = json.getJSONArray("datas");
				if("act=advertise&op=syncdata" == api){
					saveAdvertises(jsonArray);
					ContextBroadcaster.getInstance().sendAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownAdvertiseData");
				}else if("act=advertise&op=update" == api){
					updateAdvertiseStates(jsonArray);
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
	 * Holds the list last passed to updateAdvertises until its reply is handled. A second update
	 * before that reply replaces it.
	 */
	private ArrayList<Advertise> advertises;
	
	public void updateAdvertises(ArrayList<Advertise> ads){
		advertises = ads;
		try{
			HttpTask task = new HttpTask("act=advertise&op=update", this, null);
			JSONArray array = new JSONArray();
			for(int i=0; i<ads.size(); i++){
				JSONObject ad = new JSONObject();
				Advertise adv = ads.get(i);
				ad.put("advertise_id", adv.advertiseId);
				ad.put("advertise_name", adv.advertiseName);
				// advertise_link is sent as a nested object only when the link text starts with
				// '{' and parses as JSON. Otherwise the key is left out of that ad.
				if(!TextUtils.isEmpty(adv.advertiseLink) && adv.advertiseLink.indexOf('{')==0){
					try{
						ad.put("advertise_link", new JSONObject(adv.advertiseLink));
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				ad.put("purl", adv.pictureUrl);
				ad.put("state", adv.state);
				array.put(ad);
			}
			// The whole batch is sent as one JSON array string under the advertise parameter.
			task.addParam("advertise", array.toString());
			System.out.println("广告更新：" + array.toString());
			task.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
