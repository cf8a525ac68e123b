/*
 * Shows the orders stored with state 3, latest closeTime first, in an XListView that reveals them
 * 100 at a time and lets the user delete all of them. onCreate builds the title bar, and initViews
 * registers a broadcast receiver. loadData then posts sync command 1 and starts
 * CloseOrderLoadTask, whose result becomes both the orders field and the adapter's list. Load-more
 * and delete replies reach the UI as handler messages 2 and 104, and the receiver reruns the load
 * task whenever DownOrderData arrives. The static pageIndex is shared by every instance of this
 * activity, and each non-empty load sets it back to 1.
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

import com.obnovia.lib.view.ConfirmDialog;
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

public class OrderCloseActivity extends BaseActivity2 implements XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener{
	private OrderListAdapter adapter;
	private List<Order> orders = null;
	private TitleBar2 titleBar = null;
	private XListView listView;
	private OrderDao orderRepository;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Static and assigned in initViews, so it holds the view of the most recently created
	 * instance.
	 */
	public static LinearLayout noDataLayout; //无数据状态下的布局
	private LinearLayout loadingLayout;
	private RecordSender orderService;
	/**
	 * pageSize rows are added per load-more, and pageIndex counts the pages shown from 1, so
	 * adapter.itemCount never exceeds pageIndex * pageSize.
	 */
	private static int pageSize = 100;
	private static int pageIndex = 1;
	private String orderVersion;
	
	/**
	 * Built during construction on the main thread, so messages are handled there; the same
	 * handler is passed to the adapter in initViews and to deleteOrders.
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
					// onLoadMore has already raised pageIndex before it sends this message.
					applyPage(pageIndex, orders, 2);
					break;
				case 104:
					HttpResult hr = (HttpResult)msg.getData().getSerializable("result");
					// On success the list is emptied and itemCount set to 0. The loading
					// view shown by the dialog is hidden either way.
					if (hr.isSuccess()) {
						adapter.orders.clear();
						titleBar.setTitle("已关闭订单(0)", Color.rgb(255, 255, 255));
						adapter.itemCount = 0;
						adapter.notifyDataSetChanged();
						listView.setPullLoadEnable(false);
						noDataLayout.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
					}else {
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(OrderCloseActivity.this, hr.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
				
				}
			}
		};
		/**
		 * Shows the first pageIdx * pageSize orders, capped at list.size(), and enables
		 * pull-to-load only while rows stay hidden. Type 1 also hands list to the adapter, as a
		 * fresh load needs; type 2 keeps what the adapter holds. With 250 orders, pages 1, 2 and 3
		 * give itemCount 100, 200 and 250, and the third turns load-more off. list must not be
		 * null, since its size is read.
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
			// Redraws only when the page starts inside the list; with 250 orders, page 4 would
			// start at 300 and skips the redraw.
			if (((pageIdx - 1) * pageSize) < list.size()) 
			{
				adapter.notifyDataSetChanged();
			}
			
		}
		
		
		/**
		 * Asks for confirmation before deleting every order the adapter holds; the negative button
		 * only dismisses the dialog.
		 */
		private void showClearDialog(){
			final ConfirmDialog dialog = new ConfirmDialog(this, "CloseOrderActivity", 1);
			dialog.setMessage("确定清空订单项？\n（清空后将无法恢复）");
			dialog.setTitle("");
			dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
				@Override
				public void onClick() {
					// The list is emptied only once the reply, message 104 on handler, reports
					// success.
					orderService.deleteOrders(adapter.orders, handler, 104);
					dialog.dismiss();
					// The loading view stays up until message 104 or the order_delete_success
					// broadcast hides it.
					loadingLayout.setVisibility(View.VISIBLE);
				}
			}, "确定");
			dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
				@Override
				public void onClick() {
					dialog.dismiss();
				}
			}, "取消");
			dialog.show();
		}
		/**
		 * A positive result puts o1 after o2, so the larger closeTime sorts first: o1 at 5 and o2
		 * at 9 give 4, and o2 comes first.
		 */
		public class CloseOrderTimeComparator implements Comparator<Order> {
			@Override
			public int compare(Order o1, Order o2) {
				return o2.closeTime - o1.closeTime;
			}
		}
		public void sortOrders(List<Order> orders)
		{
		    Collections.sort(orders, new CloseOrderTimeComparator());
		}
	/**
	 * Needs initViews to have run, since it uses the adapter, list view and layouts made there.
	 * The spinner shows at once only when orderDataState is 1. After sync command 1 is posted, the
	 * local load starts straight away, and later data shows only when the receiver reruns the
	 * task.
	 */
	private void loadData() {
		if (XunXinBizApplication.orderDataState==1) {
			refreshLayout.setRefreshing(true);
		}
		loadingLayout.setVisibility(View.VISIBLE);
		XunXinBizApplication.getInstance();
		XunXinBizApplication.postSyncCommand(1);
		new CloseOrderLoadTask().execute(0);
		adapter.setLoadingView2(loadingLayout);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setFocusable(false);
	}
	
	/**
	 * Creates the list state, views and adapter, giving the adapter this activity's handler. It
	 * registers the receiver for three actions, and onDestroy undoes that registration.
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
		orderService = new RecordSender(OrderCloseActivity.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
		registerReceiver(receiver, filter);
	}
	/**
	 * The layout must be set before any view lookup, and the title bar must exist before initViews
	 * and loadData, whose task sets its title. The clear button opens the dialog only when the
	 * adapter holds at least one order; a null or empty list shows a toast instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.closeorder_activity);
		XunXinBizApplication.getInstance().startSyncService();
		titleBar = getTitleBar();
		titleBar.setTitle("已关闭订单", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderCloseActivity.this.finish();		
			}
		});
		titleBar.setRightButton("清空", new View.OnClickListener() {//清空所有关闭订单项
			@Override
			public void onClick(View v) {
				if (adapter.orders!=null) {
					if (adapter.orders.size() > 0) {
						showClearDialog();
					}else {
						Toast.makeText(OrderCloseActivity.this, "暂无订单项", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(OrderCloseActivity.this, "暂无订单项", Toast.LENGTH_SHORT).show();
				}
			}
		});
		initViews();
		loadData();
	}
	/**
	 * Reads the state 3 orders off the main thread and applies them in onPostExecute; each run
	 * replaces the orders field and restarts paging at page 1.
	 */
	public class CloseOrderLoadTask extends AsyncTask<Integer, Integer, List<Order>> {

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
				titleBar.setTitle("已关闭订单(" + result.size() + ")", Color.rgb(255, 255, 255));
			}else {
				titleBar.setTitle("已关闭订单(0)", Color.rgb(255, 255, 255));
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshLayout.setRefreshing(true);
		}
		@Override
		protected List<Order> doInBackground(Integer... paras) {
			// onPostExecute replaces the orders field that message 2 pages through, so load-more
			// works on the latest loaded list.
			List<Order> orders = orderRepository.listOrdersByState(3);
			orderVersion = VersionDao.getInstance().findVersion("xxorder");
			if (orders != null && orders.size() > 0) {
				sortOrders(orders);
			}
			return orders;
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
	 * Stops both XListView indicators and records the current time as the last refresh, in a
	 * two-digit-year format with two spaces before the time.
	 */
	public void finishLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		listView.setRefreshTime(sdf.format(date));
	
	}
	/**
	 * DownOrderData hides the spinner and reloads, and DownOrderDatastart shows it.
	 * order_delete_success hides the loading view, recounts the title from the adapter's list and
	 * turns load-more off when no hidden rows remain.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
		{
			String action = paramAnonymousIntent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData")) {
				refreshLayout.setRefreshing(false);
				new CloseOrderLoadTask().execute(0);
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderDatastart")) {
				refreshLayout.setRefreshing(true);
			}else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success")) {
				loadingLayout.setVisibility(View.GONE);
				if (adapter.orders!=null && adapter.orders.size()!=0) {
					titleBar.setTitle("已关闭订单(" + adapter.orders.size() + ")", Color.rgb(255, 255, 255));
				}else {
					titleBar.setTitle("已关闭订单(0)", Color.rgb(255, 255, 255));
				}
				// Load-more stays on only when the list exists and holds more orders than
				// itemCount shows; 250 orders with itemCount 100 keep it on.
				if (!(adapter.orders!=null && adapter.itemCount < adapter.orders.size())) {
					listView.setPullLoadEnable(false);
				}
			}
		}
	};

	/**
	 * Removes the receiver registered in initViews before the activity is torn down.
	 */
	protected void onDestroy() {
		unregisterReceiver(this.receiver);
		super.onDestroy();
	}
	/**
	 * Every time the screen comes to the front, it sends the order.read broadcast twice, once for
	 * each newjid value.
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
