/*
 * Shows the stored store areas in a list and opens GoodsZhuanquAddActivity to add a new area or
 * edit a tapped one. onCreate sets up the title bar, the list, its adapter and a broadcast
 * receiver, then starts LoadAreasTask, which reads every area from AreaDao and hands the result to
 * the adapter. The refresh broadcast makes the receiver re-read the areas and rebind the adapter,
 * so another screen can ask this list to update. zhuanquList is shared by both loaders and by the
 * click handlers, which index into it by row position.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.StoreAreaListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsZhuanquAddActivity;
import app.db.dao.AreaDao;
import app.broadcast.StorePrefs;
import app.model2.Area;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodsZhuanquManageActivity extends BaseActivity2 {

	private Context activityContext;

	private StoreAreaListAdapter adapter;
	private ListView listView;
	
	private List<Area> zhuanquList = new ArrayList<Area>();
	
	private RelativeLayout emptyLayout;
	private View loadingLayout;
	
	private IntentFilter refreshFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.goods_zhuanqu_manage_activity);
		 
		 listView = (ListView) findViewById(R.id.list_view);
		 activityContext = this;
		 
		 refreshFilter = new IntentFilter();
		 refreshFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshZhuanqu");
		 // Registered here and unregistered in onDestroy. The two calls must stay paired, because
		 // unregistering a receiver that was never registered throws.
		 activityContext.registerReceiver(refreshReceiver, refreshFilter);
		 
		 loadingLayout = (View) findViewById(R.id.loading_layout);
		 emptyLayout = (RelativeLayout) findViewById(R.id.area_empty);
		 // 初始化头部标题控制
		TitleBar2 titleBar = this.getTitleBar();
		titleBar.setTitle("专区管理", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		titleBar.setRightButton("添加", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Adding is allowed only while the count is below both 9 and the stored maximum.
				// For example, with a maximum of 5 and 5 areas, the toast shows instead.
				if(zhuanquList.size() < 9 && zhuanquList.size() <StorePrefs.getInstance().getMaxAreaCount()){
					Intent intent = new Intent();
					// The new area's position is the current count, which is the index it will
					// take at the end of the list.
					intent.putExtra("pos", zhuanquList.size());
					intent.setClass(activityContext, GoodsZhuanquAddActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(activityContext, "您当前版本专区容量已满", Toast.LENGTH_SHORT).show();
				}
			}
		});
		adapter = new StoreAreaListAdapter(activityContext);
		listView.setAdapter(adapter);
		new LoadAreasTask().execute("");
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				Bundle bundle = new Bundle();
				// arg2 is the tapped row, used directly as an index into zhuanquList, so the
				// adapter must show the items in that list's order. open_type 1 is set only on
				// this edit path, not on the add path.
				bundle.putSerializable("areaBean", (Serializable) zhuanquList.get(arg2));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.putExtra("open_type", 1);
				intent.putExtra("pos", arg2);
				intent.setClass(activityContext, GoodsZhuanquAddActivity.class);
				activityContext.startActivity(intent);
			}
		});
		
	}

	
	private class LoadAreasTask extends AsyncTask<String, String, List<Area>>{

		@Override
		protected List<Area> doInBackground(String... params) {
			// Runs off the UI thread and replaces the shared list, so the click handlers see the
			// new list once the read finishes.
			zhuanquList = AreaDao.getInstance().getAreas();
			return zhuanquList;
		}
		
		protected void onPostExecute(java.util.List<Area> result) {
			super.onPostExecute(result);
			// This only shows the empty view; hiding it again is left to the refresh receiver.
			if(result == null || result.size() == 0){
				emptyLayout.setVisibility(View.VISIBLE);
			}
			adapter.setItems(result);
			adapter.notifyDataSetChanged();
			int limit = StorePrefs.getInstance().getMaxAreaCount();
			// Warns when more areas are stored than the current maximum allows, for example 6
			// stored with a maximum of 5. The adapter still shows all of them.
			if(result != null && result.size() > StorePrefs.getInstance().getMaxAreaCount()){
				Toast.makeText(activityContext, "您当前版本专区容量已满", Toast.LENGTH_SHORT).show();
			} 
		};
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activityContext.unregisterReceiver(refreshReceiver);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		  if(keyCode == KeyEvent.KEYCODE_BACK){
		  return super.onKeyDown(keyCode, event);
		  }
		  else{
		   // Only the back key reaches the base class; any other key is reported as not handled.
		   return false;}
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// onReceive runs on the main thread, so this database read is synchronous, and the
			// loading view is shown and hidden within the same call.
			if(arg1.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshZhuanqu")){
				loadingLayout.setVisibility(View.VISIBLE);
				zhuanquList = AreaDao.getInstance().getAreas();
				if(zhuanquList == null || zhuanquList.size() == 0){
					emptyLayout.setVisibility(View.VISIBLE);
				}else{
					emptyLayout.setVisibility(View.GONE);
				}
				adapter.setItems(zhuanquList);
		        adapter.notifyDataSetChanged();
		        loadingLayout.setVisibility(View.GONE);
			}
		}
		
	};
	
}
