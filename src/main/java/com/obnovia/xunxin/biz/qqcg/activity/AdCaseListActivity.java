/*
 * Shows the user's published ads, loaded from the local database and refreshed from the server.
 * onCreate first starts LoadAdListTask to show the stored ads and the pay and balance totals, then
 * sends the ad-list and commission requests, whose responses come back to CaseListHandler. The
 * ad-list response rewrites the stored ads and sends the refreshadlist broadcast; refreshReceiver
 * catches it and reruns LoadAdListTask, so the list is rebuilt from the database. Long-pressing an
 * ad in state 4 asks for confirmation and sends a delete request, whose response removes that ad
 * from adList.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.AdCaseListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.broadcast.StorePrefs;
import app.db.dao.AdlmDao;
import app.model2.AdFlow;
import app.model2.AdSpot;
import app.net.AdRequester;
import app.net.result.HttpResult;
import app.util.NetworkUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdCaseListActivity extends BaseActivity2 {

	private Context context;
	/**
	 * Replaced by LoadAdListTask.onPostExecute with the same list given to the adapter, so the
	 * click listeners' positions index the rows shown.
	 */
	private List<AdSpot> adList = new ArrayList<AdSpot>();
	private ListView listView;
	private AdCaseListAdapter adapter;
	private IntentFilter filter;
	/**
	 * The handler is static and holds the activity only weakly, so a late network response neither
	 * keeps a finished activity alive nor touches it once it has been collected.
	 */
	private CaseListHandler handler = new CaseListHandler(this);
	private boolean refreshing = false;

	private View loadingView;
	/**
	 * Each message carries an HttpResult under the "result" key of its data bundle; msg.what is
	 * the code passed to the AdRequester that sent the request.
	 */
	static class CaseListHandler extends Handler {

		WeakReference<AdCaseListActivity> activityRef;
		CaseListHandler(AdCaseListActivity activity){
			activityRef = new WeakReference<AdCaseListActivity>(activity);
		}
		// 0: ad list, 1: commission settings, 2: ad removal
		@Override
		public void handleMessage(Message msg) {
			final AdCaseListActivity activity = activityRef.get();
			if(activity == null){
				return;
			}
			switch (msg.what) {
			case 0:
				// Hidden before the result is checked, so the loading view goes away on success,
				// on failure and on a parse error alike.
				activity.loadingView.setVisibility(View.GONE);
				HttpResult result0 = (HttpResult) msg.getData().getSerializable("result");
				if(result0.isSuccess()){
					JSONObject response;
					try {
						response = result0.getJson();
						// isNull is true for a missing key as well as an explicit JSON null; in
						// that case the stored ads are left as they are.
						if(response.isNull("datas")){
							Toast.makeText(activity.context, "您没有发布广告", Toast.LENGTH_SHORT).show();
						}else{
							JSONArray datas = response.getJSONArray("datas");
							// adList is cleared only when the array has items, so the old entries
							// stay until a non-empty reply replaces them.
							if(datas.length()>0){
								activity.adList.clear();
								for(int i=0; i<datas.length();i++){
									JSONObject data = datas.getJSONObject(i);
									AdSpot item = new AdSpot(data);
									activity.adList.add(item);
								}
								AdlmDao.getInstance().updateAdCases(activity.adList);
							}else{
								// Clearing the stored ads makes the reload triggered by the
								// broadcast below show an empty list and zero totals.
								AdlmDao.getInstance().clearAdCases();
								Toast.makeText(activity.context, "您没有发布广告", Toast.LENGTH_SHORT).show();
							}
						}
						// Sent whenever parsing succeeds, including the null-datas case, so
						// refreshReceiver reloads the list and totals from the database after
						// every successful response.
						Intent intent = new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadlist");
						activity.context.sendBroadcast(intent);
					} catch (JSONException e) {
						Toast.makeText(activity.context, "数据解析有误", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}else{
					Toast.makeText(activity.context, "加载失败"+result0.message, Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				HttpResult result1 = (HttpResult) msg.getData().getSerializable("result");
				if(result1.isSuccess()){
					JSONObject response1;
					try {
						response1 = result1.getJson();
						if(response1.isNull("datas")){
							return;
						}
						JSONObject datas = response1.getJSONObject("datas");
						// Both values are kept as strings in a private preferences file named
						// "commission"; if either getString throws, commit is never reached and
						// nothing is saved.
						SharedPreferences sp = activity.getSharedPreferences("commission", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("commission", datas.getString("commission"));
						editor.putString("percent", datas.getString("percent"));
						editor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				HttpResult result2 = (HttpResult) msg.getData().getSerializable("result");
				if(result2.isSuccess()){
					JSONObject response2;
					try {
						response2 = result2.getJson();
						if(response2.isNull("datas")){
							return;
						}
						// The server returns the removed ad id as a string, so each adId is turned
						// into a string before comparing; only the first match is removed, and the
						// adapter is notified even when none matches.
						String adid = response2.getString("datas");
						for(int i=0;i<activity.adList.size();i++){
							if(adid.equals(""+activity.adList.get(i).adId)){
								activity.adList.remove(i);
								break;
							}
						}
						activity.adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(activity.context, result2.message, Toast.LENGTH_SHORT).show();
				}
				
				break;
			default:
				break;
			}
		}
	}
	
	private TextView payText;
	private TextView balanceText;
	private DecimalFormat amountFormat = new DecimalFormat("0.00");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_case_list_activity);
		listView = (ListView) findViewById(R.id.list_view);
		// The activity itself serves as the context for the receiver, the dialogs, the requests
		// and the intents built in the inner classes.
		context = AdCaseListActivity.this;
		
		filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadlist");
		// Registered before the requests below are sent, so the broadcast from the ad-list
		// response is received; it is unregistered in onDestroy.
		context.registerReceiver(refreshReceiver, filter);
		loadingView = findViewById(R.id.loading_layout);

		TitleBar2 tb = getTitleBar();
		tb.setTitle("我的广告", Color.rgb(255, 255, 255));
		tb.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdCaseListActivity.this.finish();
			}
		});
		tb.setRightButton("投放广告", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, AdAddAndEditActivity.class);
				// open_type 1 opens the editor for a new ad; editing an existing ad passes it
				// under "AdCaseBean" instead.
				intent.putExtra("open_type", 1);
				startActivity(intent);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Ads in state 4, 7 or 8 open their flow report, the others open the editor
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if(adList.get(position).state==4||adList.get(position).state==7||adList.get(position).state==8){
					Intent intent = new Intent();
					intent.putExtra("ad_id", adList.get(position).adId);
					intent.putExtra("ad_name", adList.get(position).description);
					intent.setClass(context, AdFlowDetailActivity.class);
					context.startActivity(intent);
				}else{
					Bundle bundle = new Bundle();
					// The cast needs AdSpot to be Serializable, otherwise it throws
					// ClassCastException.
					bundle.putSerializable("AdCaseBean", (Serializable) adList.get(position));
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(context, AdAddAndEditActivity.class);
					context.startActivity(intent);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// Only ads in state 4 can be removed; for any other state the long press returns
				// false and is not consumed.
				if(adList.get(position).state==4){
					final ConfirmDialog deleteDialog = new ConfirmDialog(context, "", 1);
					deleteDialog.setMessage("确定移除该广告和相关数据？");
					deleteDialog.setTitle("");
					deleteDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							// Request code 2 routes the delete response to the handler branch that
							// drops the ad from adList.
							AdRequester lr = new AdRequester(AdCaseListActivity.this.context, 
									AdCaseListActivity.this.handler, 2);
							lr.deleteAd(""+adList.get(position).adId);
							deleteDialog.dismiss();
						}
					},"确定");
					deleteDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
						}
					},"取消");
					deleteDialog.show();
					return true;
				}
				return false;
			}
		});
		
		

		((TextView)findViewById(R.id.yuan1)).setText(StorePrefs.getInstance().getCurrencyUnit());
		((TextView)findViewById(R.id.yuan2)).setText(StorePrefs.getInstance().getCurrencyUnit());
		payText = (TextView)findViewById(R.id.my_pay);
		balanceText = (TextView)findViewById(R.id.my_balance);
		
		adapter = new AdCaseListAdapter(context);
		listView.setAdapter(adapter);
		
		// The local load shows the stored ads at once, while the server requests below run; the
		// loading view stays visible until the ad-list response arrives.
		LoadAdListTask load = new LoadAdListTask();
		load.execute("");
		
		loadingView.setVisibility(View.VISIBLE);
		AdRequester lr2 = new AdRequester(AdCaseListActivity.this.context, 
				AdCaseListActivity.this.handler, 0);
		lr2.requestMyAds();
		AdRequester lr1 = new AdRequester(AdCaseListActivity.this.context, 
				AdCaseListActivity.this.handler, 1);
		lr1.requestCommission();
		if(NetworkUtil.checkNetworkAvailable(context)){
			// The sync command is posted only when a network is available.
			XunXinBizApplication.postSyncCommand(16);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		context.unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(refreshing){
			refreshing = false;
		}
	}

	private class LoadAdListTask extends AsyncTask<String, String, List<AdSpot>>{

        @Override
        protected List<AdSpot> doInBackground(String... params)
        {
        	// Builds a new list on the background thread. onPostExecute stores it in the adList
        	// field, which the click handlers then read.
        	List<AdSpot> list = AdlmDao.getInstance().getAdCases();
        	// Store each ad's number of type 2 flows in its rank
        	for(int i=0;i<list.size();i++){
        		List<AdFlow> flowList = AdlmDao.getInstance().getAdFlowsByAdId(
        				""+list.get(i).adId);
        		int count = 0;
        		for(int j=0;j<flowList.size();j++){
        			if(flowList.get(j).type==2){
        				count++;
        			}
        		}
        		// For example, an ad whose stored flows have types 2, 1 and 2 gets rank 2.
        		list.get(i).rank = count;
        	}
			return list;
        }

        @Override
        protected void onPostExecute(List<AdSpot> result) {
        	// Runs on the UI thread, so swapping the list here cannot race with the click
        	// listeners that read adList.
        	adList = result;
        	adapter.setItems(result);
			adapter.notifyDataSetChanged();
			
			double pay = 0.0;
			double balance = 0.0;
			for(int i=0;i<result.size();i++){
				// Ads in state 7 or 8 are left out of both totals. With ad A (totalInvest 100,
				// balance 30) and ad B in state 7 (50, 50), pay is 100 and balance 30, so payText
				// shows "70.00" and balanceText "30.00".
				if(result.get(i).state==7||result.get(i).state==8){
					continue;
				}
				pay += result.get(i).totalInvest;
				balance += result.get(i).balance;
			}
			payText.setText(amountFormat.format(pay-balance));
			balanceText.setText(amountFormat.format(balance));
			super.onPostExecute(result);
		}
	}
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// The filter holds only this action; the check makes sure no other action triggers a
			// reload.
			if (arg1.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadlist")) {
				LoadAdListTask load = new LoadAdListTask();
				load.execute("");

			}
		}
	};
}
