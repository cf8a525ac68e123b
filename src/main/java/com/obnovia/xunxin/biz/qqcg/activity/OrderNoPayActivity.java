/*
 * Lists the orders stored with state 6, sorted with the largest closeTime first, and reveals them
 * 100 at a time in an XListView with pull-to-load and swipe-refresh. onCreate sets up the title
 * bar, then initViews registers a receiver, and loadData posts sync command 1 and starts
 * NoPayOrderLoadTask. The task's result becomes both the orders field that message 2 pages through
 * and the adapter's list, and the receiver reruns the task on every DownOrderData broadcast.
 * pageIndex is static, so all instances of this activity share it, and each non-empty load resets
 * it to 1.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.dao.OrderDao;
import app.db.dao.VersionDao;
import app.model2.Order;
import app.net.result.HttpResult;

import com.obnovia.lib.xxbiz.service.RecordSender;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.OrderListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrderNoPayActivity extends BaseActivity2 implements XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener{
	private OrderListAdapter adapter;
	private List<Order> orders = null;
	private TitleBar2 titleBar = null;
	private XListView listView;
	private OrderDao orderRepository;
	private SwipeRefreshLayout refreshLayout;
	public LinearLayout noDataLayout; //无数据状态下的布局
	private LinearLayout loadingLayout;
	private static int pageSize = 100;
	/**
	 * The adapter shows pageIndex * pageSize rows at most, and pageIndex starts at page 1.
	 */
	private static int pageIndex = 1;
	private String orderVersion;
	/**
	 * Handled on the main thread, where it is built. Message 2 comes from onLoadMore, and message
	 * 104 carries an HttpResult under the key "result"; the adapter is given this handler in
	 * initViews.
	 */
	private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					pageIndex = 1;
					break;
				case 2:
					applyPage(pageIndex, orders, 2);
					break;
				case 104:
					HttpResult hr = (HttpResult)msg.getData().getSerializable("result");
					// On success the title count and itemCount drop to 0 and the no-data view
					// shows; on failure only the loading view is hidden and the server message is
					// toasted.
					if (hr.isSuccess()) {
						titleBar.setTitle("未支付订单(0)", Color.rgb(255, 255, 255));
						adapter.itemCount = 0;
						adapter.notifyDataSetChanged();
						listView.setPullLoadEnable(false);
						noDataLayout.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
					}else {
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(OrderNoPayActivity.this, hr.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
				
				}
			}
		};
		/**
		 * Sets adapter.itemCount to the smaller of pageIdx * pageSize and list.size(), and turns
		 * pull-to-load on only while rows stay hidden. Type 1 also passes list to the adapter.
		 * With 130 orders, page 1 gives 100 with load-more on, and page 2 gives 130 with it off.
		 * list must be non-null.
		 */
		private void applyPage(int pageIdx, List<Order> list, int type){
			if (type == 1) {
				adapter.setOrders(list);
				if ((pageIdx * pageSize) < list.size()) 
				{
					adapter.itemCount = pageIdx * pageSize;
					listView.setPullLoadEnable(true);
				}
				else 
				{
					adapter.itemCount = list.size();
					listView.setPullLoadEnable(false);
				}
			}else {				
				if ((pageIdx * pageSize) < list.size()) 
				{
					adapter.itemCount = pageIdx * pageSize;
					listView.setPullLoadEnable(true);
				}
				else 
				{
					adapter.itemCount = list.size();
					listView.setPullLoadEnable(false);
				}
			}
			// Skips the redraw when the page would start past the end; with 130 orders, page 3
			// starts at 200.
			if (((pageIdx - 1) * pageSize) < list.size()) 
			{
				adapter.notifyDataSetChanged();
			}
			
		}
		/**
		 * Sorts descending on closeTime: o1 at 3 and o2 at 7 return 4, so o2 is placed first.
		 */
		public class NoPayOrderTimeComparator implements Comparator<Order> {
			@Override
			public int compare(Order o1, Order o2) {
				return o2.closeTime - o1.closeTime;
			}
		}
		public void sortOrders(List<Order> orders)
		{
		    Collections.sort(orders, new NoPayOrderTimeComparator());
		}
	/**
	 * Relies on initViews for the adapter and views. The spinner shows immediately only at
	 * orderDataState 1, and the local load starts right after sync command 1 is posted.
	 */
	private void loadData() {
		if (XunXinBizApplication.orderDataState==1) {
			refreshLayout.setRefreshing(true);
		}
		loadingLayout.setVisibility(View.VISIBLE);
		XunXinBizApplication.getInstance();
		XunXinBizApplication.postSyncCommand(1);
		new NoPayOrderLoadTask().execute(0);
		adapter.setLoadingView2(loadingLayout);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setFocusable(false);
	}
	
	/**
	 * Builds the adapter around this activity's handler, looks up the views and registers the
	 * receiver for three actions; onDestroy unregisters it.
	 */
	private void initViews() {
		orders = new ArrayList<Order>();
		List<Order> closeTime = new ArrayList<Order>();
		orderRepository = OrderDao.getInstance();
		loadingLayout = getLoadingLayout();
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.id_swipe_ly);
		refreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(this);
		adapter = new OrderListAdapter(this,handler);
		adapter.setLoadingView(loadingLayout);
		listView = (XListView) findViewById(R.id.orderlist_one);
		noDataLayout=(LinearLayout) findViewById(R.id.nodata_ly);
		RecordSender orderService = new RecordSender(OrderNoPayActivity.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
		registerReceiver(receiver, filter);
	}
	/**
	 * The title bar is built before initViews and loadData, which need it, and it gets only a back
	 * button that finishes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.closeorder_activity);
		XunXinBizApplication.getInstance().startSyncService();
		titleBar = getTitleBar();
		titleBar.setTitle("未支付订单", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderNoPayActivity.this.finish();		
			}
		});
		initViews();
		loadData();
	}
	/**
	 * Loads the state 6 orders in the background; onPostExecute stores them in orders and shows
	 * the first page.
	 */
	public class NoPayOrderLoadTask extends AsyncTask<Integer, Integer, List<Order>> {

		@Override
		protected void onPostExecute(List<Order> result) {
			super.onPostExecute(result);
			orders = result;
			if (XunXinBizApplication.orderDataState==2) {
				refreshLayout.setRefreshing(false);
			}
			if ((result == null || result.size() == 0) && XunXinBizApplication.orderDataState==2) {
				adapter.itemCount = 0;
				adapter.setOrders(result);
				loadingLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
				// Redraws so rows from an earlier load disappear once itemCount is 0.
				adapter.notifyDataSetChanged();
			}else if ((result==null || result.size() == 0) && XunXinBizApplication.orderDataState<2) {
				loadingLayout.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);
			}
			else if(result != null && result.size() > 0){
				loadingLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.GONE);
				pageIndex=1;
				applyPage(pageIndex, result, 1);
				refreshLayout.setRefreshing(false);
			}
			if (result!=null) {
				titleBar.setTitle("未支付订单(" + result.size() + ")", Color.rgb(255, 255, 255));
			}else {
				titleBar.setTitle("未支付订单(0)", Color.rgb(255, 255, 255));
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshLayout.setRefreshing(true);
		}
		@Override
		protected List<Order> doInBackground(Integer... paras) {
			// Builds the list that onPostExecute stores in the orders field paged by message 2.
			List<Order> list = orderRepository.listOrdersByState(6);
			orderVersion = VersionDao.getInstance().findVersion("xxorder");
			if (list != null && list.size() > 0) {
				sortOrders(list);
			}
			return list;
		}
	}
	@Override
	public void onRefresh() {
		XunXinBizApplication.postSyncCommand(1);
		finishLoading();
	}
	@Override
	public void onLoadMore() {
		if (pageIndex <= 10) {
			pageIndex += 1;
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
		}
		finishLoading();
	}
	/**
	 * Ends both list indicators and shows the current time, formatted two-digit year first, as the
	 * last refresh time.
	 */
	public void finishLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		listView.setRefreshTime(sdf.format(date));
	
	}
	/**
	 * DownOrderData stops the spinner and reruns the load, and DownOrderDatastart starts the
	 * spinner. order_delete_success hides the loading view and recounts the title from the
	 * adapter's list.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
		{
			String action = paramAnonymousIntent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
				refreshLayout.setRefreshing(false);
				new NoPayOrderLoadTask().execute(0);
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart")) {
				refreshLayout.setRefreshing(true);
			}else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success")) {
				loadingLayout.setVisibility(View.GONE);
				if (adapter.orders!=null && adapter.orders.size()!=0) {
					titleBar.setTitle("未支付订单(" + adapter.orders.size() + ")", Color.rgb(255, 255, 255));
				}else {
					titleBar.setTitle("未支付订单(0)", Color.rgb(255, 255, 255));
				}
				// Turns load-more off unless the list exists and still has rows beyond itemCount;
				// 130 orders with itemCount 130 turn it off.
				if (!(adapter.orders!=null && adapter.itemCount < adapter.orders.size())) {
					listView.setPullLoadEnable(false);
				}
			}
		}
	};

	/**
	 * Undoes the receiver registration made in initViews.
	 */
	protected void onDestroy() {
		unregisterReceiver(this.receiver);
		super.onDestroy();
	}
	/**
	 * On each resume, sends the order.read broadcast once for each of the two newjid values.
	 */
	protected void onResume() {
		super.onResume();
		Intent buyerRead = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
		buyerRead.putExtra("newjid", "system_order_buyer3");
		sendBroadcast(buyerRead);
		Intent sellerRead = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order.read");
		sellerRead.putExtra("newjid", "system_order_seller3");
		sendBroadcast(sellerRead);
	}
}
