/*
 * Shows the flow records stored locally for one ad, taken from the "ad_id" and "ad_name" extras,
 * with a header count of the records of type 2. FlowLoadTask reads the records on a background
 * thread and fills the adapter, the header and the empty view. It runs from onCreate, on each
 * refreshadflow broadcast and after a successful response with code 26 or 27. Pull-to-refresh
 * posts a sync command when a network is available and ends the refresh right away; the list
 * changes only when one of those reloads runs.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.FlowDetailAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import app.db.dao.AdlmDao;
import app.model2.AdFlow;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.NetworkUtil;

import java.util.List;

import org.json.JSONException;

public class AdFlowDetailActivity extends BaseActivity2 implements XListView.XListViewListener {
	/**
	 * Overwritten in onCreate by the "ad_name" extra, which is null when the intent does not carry
	 * it.
	 */
	private String adName = "数据报表";
	private TextView incomeText;
	private Context context;
	
	private FlowDetailAdapter adapter;
	private List<AdFlow> flowList;
	private XListView listView;
	private TextView emptyText;
	
	private int adId;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
			switch (msg.what) {
			case 1:
				XunXinBizApplication.removePending((String) msg.obj);
				break;
			case 26:
				if(result.isSuccess()){
					try{
						// Fails when the response carries no datas object
						result.getJson().getJSONObject("datas");
					}catch(JSONException e){
						e.printStackTrace();
					}
					Toast.makeText(context, "", Toast.LENGTH_LONG).show();
					loadFlowData();
				}else{
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				}
				
				break;
			case 27:
				if(result.isSuccess()){
					Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
					loadFlowData();
				}else{
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				}
				
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_flow_detail_activity);
		XunXinBizApplication.getInstance().startSyncService();
		context = this;
		
		Intent intent = this.getIntent();
		// -1 when the extra is missing, in which case the query is made with the id "-1".
		adId = intent.getIntExtra("ad_id", -1);
		adName = intent.getStringExtra("ad_name");
		
		// The title bar reads adName, and initViews must create the adapter and views before
		// loadFlowData, because onPostExecute writes to them.
		setupTitleBar();
		initViews();
		loadFlowData();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflow");
		AdFlowDetailActivity.this.registerReceiver(refreshReceiver, filter);
		
		if(NetworkUtil.checkNetworkAvailable(context))
			XunXinBizApplication.postSyncCommand(16);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drops queued responses with codes 26 and 27 so none of them starts a reload after the
		// activity is destroyed.
		handler.removeMessages(26);
		handler.removeMessages(27);
		AdFlowDetailActivity.this.unregisterReceiver(refreshReceiver);
	}
	
	private void loadFlowData(){
		FlowLoadTask tast = new FlowLoadTask();
		tast.execute(0);
	}
	private void setupTitleBar() {
		TitleBar2 tb = getTitleBar();
		tb.setTitle(adName, Color.rgb(255, 255, 255));
		tb.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdFlowDetailActivity.this.finish();
			}
		});
	}
	private void initViews() {
		TextView textView = (TextView) findViewById(R.id.exchangedetail_tv);
		textView.setText("花费("+StorePrefs.getInstance().getCurrencyUnit()+")");
		incomeText = (TextView) findViewById(R.id.yinliu_num);
		adapter = new FlowDetailAdapter(this);
		listView = (XListView) findViewById(R.id.CreditsDital_list);
		emptyText = (TextView) findViewById(R.id.noexchange);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Loading more is turned off; onLoadMore only ends the loading indicator.
		listView.setPullLoadEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {

			}

		});
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshadflow")) {
				loadFlowData();
			}
		}
	};

	@Override
	public void onRefresh() {
		// Without a network the sync is not posted; stopRefresh is called either way.
		if(NetworkUtil.checkNetworkAvailable(context)){
			XunXinBizApplication.postSyncCommand(16);
		}
		stopRefresh();
	}

	@Override
	public void onLoadMore() {
		stopRefresh();
	}
	public void stopRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The refresh label shows the current time, such as "24-03-05  14:07:09" in this
		// two-digit-year pattern.
		listView.setRefreshTime(DateUtil.formatNow("yy-MM-dd  HH:mm:ss"));
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Sent on each resume, announcing the "system_exchange" entry as read.
		Intent intent = new Intent();
		intent.putExtra("newjid", "system_exchange");
		intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.exchange.read");
		sendBroadcast(intent);
	}

	public class FlowLoadTask extends AsyncTask<Integer, Integer, List<AdFlow>> {

		@Override
		protected List<AdFlow> doInBackground(Integer... params) {
			// Also stored in the flowList field, which onPostExecute checks before showing the
			// list.
			flowList = AdlmDao.getInstance().getAdFlowsByAdId(""+adId);
			return flowList;
		}

		@Override
		protected void onPostExecute(List<AdFlow> result) {
			super.onPostExecute(result);
			adapter.setItems(result);
			// The adapter's count is set to the new size even when it is zero.
			adapter.count = result.size();
			// With five records of which three have type 2, the list is shown and the header reads
			// "已引流3位"; an empty result shows the empty-state text instead.
			if (flowList != null && result.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				int count = 0;
				for(int i=0;i<result.size();i++){
					if(result.get(i).type==2){
						count++;
					}
				}
				incomeText.setText("已引流"+count+"位");
			} else {
				incomeText.setText("已引流0位");
				emptyText.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				emptyText.setText("无引流记录");
			}
		}

	}
	
}
